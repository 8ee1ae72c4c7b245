package com.sollevel.themis.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.device.Logger2;
import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.ThemisCnResponse;

import java.util.LinkedHashMap;

/**
 * Themis cache/db manager for ThemisCnResponse. It provides in-memory and local
 * storage capability for ThemisCnResponse object corresponding to different cellular networks.
 */
public class CellularNetworkCache {
	/**
	 * Time to live of each added response: 3600000 ms = 60 × 60 × 1000, one hour from the moment
	 * of adding.
	 */
	private final int ttlMillis = 3600000; //1 hour

	// In memory cache, containing themis cell network responses, keyed by it's id
	private LinkedHashMap<String, CacheEntry> responseCache = new LinkedHashMap<String, CacheEntry>();

	private synchronized void removeEntry(SQLiteDatabase db, CellularNetwork network) {
		String id = network.getUniqueId();
		try {
			db.delete("cellular_networks_cache", String.format("%s =?", "id"), new String[] { id });
		} catch (Exception e) {
			Logger2.error("OM.Themis.Cellular.CNCacheManager", "Could not delete data from cellular networks cache id = ",
					id);
		}
		responseCache.remove(id);
	}

	private void cacheLocally(CellularNetwork network, String themisCnResponse, long expiryTime) {
		CacheEntry entry = new CacheEntry(expiryTime, themisCnResponse);
		responseCache.put(network.getUniqueId(), entry);
	}

	/**
	 * Method to add Themis response for a particular Cellular
	 * network to the cache.
	 *
	 * @param db
	 *            Database in which the row has to be added.
	 * @param response
	 *            Themis Cell Network response object
	 */
	public synchronized void add(SQLiteDatabase db, ThemisCnResponse response) {
		if (response == null)
			return;

		CellularNetwork network = response.cellularNetwork;
		String id = network.getUniqueId();
		try {
			Logger2.debug("OM.Themis.Cellular.CNCacheManager", "Adding data for cellular network ", id);
			String themisCnResponseString = response.toJsonString();
			long expiryTime = System.currentTimeMillis() + ttlMillis;
			// Deleting first turns the insert into a replacement, since id is the primary key and
			// a second insert of the same id would fail.
			removeEntry(db, network);
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("response", themisCnResponseString);
			values.put("expiry_time", expiryTime);
			long status = db.insert("cellular_networks_cache", null, values);
			// The in-memory entry is updated even when the insert returns -1, so this process
			// still sees the new response until maintenance clears memory.
			cacheLocally(network, themisCnResponseString, expiryTime);
			if (status == -1) {
				Logger2.info("OM.Themis.Cellular.CNCacheManager",
						String.format("Failed to add %s data to cellular networks cache",id));
			} else {
				Logger2.debug("OM.Themis.Cellular.CNCacheManager",
						String.format("Added data for cellular %s => %s", id, themisCnResponseString));
			}
		} catch (Exception e) {
			Logger2.error("OM.Themis.Cellular.CNCacheManager", "Could not add %s data to networks cache ", id);
		}
	}

	public void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run on every start without dropping cached rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS cellular_networks_cache(id TEXT PRIMARY KEY,response TEXT NOT NULL,expiry_time INTEGER NOT NULL)");
	}

	/**
	 * Method to get the Themis response for the cell network
	 * through the cached response if it exists.
	 *
	 * @param db
	 *            Database from which the row is read.
	 * @param network
	 *            Cellular network
	 * @param expired
	 *            Whether an expired entry may be returned.
	 * @return returns the Themis response if it exists, else null.
	 */
	public synchronized ThemisCnResponse getResponse(SQLiteDatabase db, CellularNetwork network, boolean expired) {
		// Memory is checked first; the database is read only on a miss or, when expired is false,
		// a stale entry.
		ThemisCnResponse response = getResponseFromLocalCache(network, expired);
		if(response != null)
			return response;

		Cursor cursor = null;
		try {
			String id = network.getUniqueId();
			String selection = String.format("%s = ?", "id");
			cursor = db.query("cellular_networks_cache", new String[] { "id", "response",
					"expiry_time" }, selection, new String[] { id }, null, null, null);

			// With id as primary key at most one row matches; it is loaded into memory so the
			// second lookup below can apply the expiry rule.
			while (cursor.moveToNext()) {
				String uid = cursor.getString(0);
				String themisCnResponseString = cursor.getString(1);
				long expiryTime = cursor.getLong(2);
				cacheLocally(network, themisCnResponseString, expiryTime);
			}
		} catch (Exception e) {
			Logger2.error("OM.Themis.Cellular.CNCacheManager", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// Repeats the memory lookup so rows read from the database get the same expiry check as
		// entries already held.
		response = getResponseFromLocalCache(network, expired);
		if(response != null)
			Logger2.info("OM.Themis.Cellular.CNCacheManager",
					String.format("Cached response for cellular network %s => %s", network.getUniqueId(), response.toJsonString()));

		return response;
	}

	/**
	 * Returns Themis response for the network from local storage (in-memory cache).
	 * @param network Cellular network
	 * @param expired Whether an expired entry may be returned.
	 * @return ThemisCnResponse object
	 */
	public ThemisCnResponse getResponseFromLocalCache(CellularNetwork network, boolean expired) {
		CacheEntry entry = responseCache.get(network.getUniqueId());
		// The stored JSON is parsed on every lookup, so each call returns a new object.
		ThemisCnResponse themisCnResponse = entry != null ? ThemisCnResponse.parseJson(entry.responseJson) : null;
		if (!expired) {
			// An entry whose expiry time equals now already counts as expired here, matching the
			// "<=" rule used for deleting rows.
			if (entry != null && entry.expiryTime > System.currentTimeMillis())
				return themisCnResponse;
			return null;
		}
		return themisCnResponse;
	}

	/**
	 * Deletes row based on their expired date.
	 *
	 * @param db
	 *            Database from which the row has to be deleted.
	 */
	public void performCacheMaintenance(SQLiteDatabase db) {
		// Clear local cache first
		responseCache.clear();

		// Find rows based on their expiration time.
		long now = System.currentTimeMillis();
		try {
			// Rows expiring exactly now are removed too, e.g. expiry_time 1000 with now 1000.
			String whereClause = String.format("%s <=?", "expiry_time");
			String[] whereArgs = new String[] { Long.toString(now) };
			int rows = db.delete("cellular_networks_cache", whereClause, whereArgs);
			Logger2.info("OM.Themis.Cellular.CNCacheManager", "Deleted expired rows, count = ", rows);
		} catch (Exception e) {
			Logger2.error("OM.Themis.Cellular.CNCacheManager", "Could not delete expired data from cellular networks cache");
		}
	}
}
