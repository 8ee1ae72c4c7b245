/*
 * Caches Themis Wi-Fi and cellular lookup responses in a SQLite database, with an in-memory map in
 * front of the Wi-Fi table. Wi-Fi responses are written per SSID/BSSID pair by add and read
 * through loadResponse, which fills the map from networks_cache on a miss. TTLs are raised or
 * lowered afterwards from connection outcomes. Cellular responses arrive as bus events and go to a
 * CellularNetworkCache that shares this helper's database. A daily broadcast alarm reaches the
 * registered maintenance receiver, and uninitialize undoes the receiver, the alarm and the
 * subscription. Many methods are synchronized on this instance, which guards the shared map.
 */
package com.sollevel.themis.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.network.WifiScanResult;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.ThemisCnResponse;
import com.sollevel.themis.policy.CellularUsePreference;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class CacheManager extends SQLiteOpenHelper
{

	private final static String TAG = "OM.Themis.Db.CacheManager";

	/**
	 * Stored as text in the eval_res column. add checks for an empty Themis response before it
	 * checks for a false positive, so an empty false-positive response is recorded as
	 * ipass_unknown.
	 */
	private enum CacheEvalResult
	{
		yes_ipass, ipass_unknown, false_positive
	}

	/**
	 * Supplies the Kronos state checked in addResponse and is handed to the maintenance receiver.
	 */
	private ThemisHandler themisConfig;

	/**
	 * Used to reach NetworkService, which lists the BSSIDs associated with an SSID.
	 */
	private Context context;

	private final int oneSecondMs = 1000;

	private final int oneMinuteMs = 60 * 1000;

	private final int oneHourMs = 60 * oneMinuteMs;

	private final int oneDayMs = 24 * oneHourMs;

	/**
	 * Four hours is 14,400,000 ms. upgradeSuccessfullyConnectedNetwork matches rows on this exact
	 * ttl value, so changing it also changes which rows get upgraded.
	 */
	private final int defaultTtlMs = 4 * oneHourMs;

	/**
	 * One hour, used for false-positive networks on insert and by downgradeFailedNetwork.
	 */
	private final int falsePositiveTtlMs = oneHourMs;

	/**
	 * 72 h is 259,200,000 ms; the product of the int constants still fits in an int before it
	 * widens to long.
	 */
	private final long connectedTtlMs = 72 * oneHourMs;

	private final long successfulTtlMs = 15 * oneMinuteMs;

	/**
	 * Age after which evictStaleEntries empties the map, measured from lastClearTime.
	 */
	private final long cacheStaleMs = 120 * oneMinuteMs;

	/**
	 * Set at construction and on each eviction. The clear() calls elsewhere do not reset it, so
	 * they don't restart the staleness window.
	 */
	private long lastClearTime = System.currentTimeMillis();

	/**
	 * Front cache for networks_cache rows, keyed by createId. It is emptied as a whole rather than
	 * trimmed.
	 */
	private LinkedHashMap<String, CacheEntry> memoryCache;

	private CacheMaintenanceReceiver maintenanceReceiver;

	private PendingIntent maintenanceIntent;

	private AlarmManager alarmManager;

	/**
	 * Receives this helper's database on each call; its table is created in onCreate.
	 */
	private final CellularNetworkCache responseStore;

	private FindResponseListener findResponseListener;

	public CacheManager(final Context context, final ThemisHandler themisConfig)
	{
		// On an existing database with a lower version number, opening it runs onUpgrade.
		super(context, "themis_db", null, 2);
		memoryCache = new LinkedHashMap<String, CacheEntry>();
		this.context = context;
		this.themisConfig = themisConfig;
		maintenanceReceiver = new CacheMaintenanceReceiver(themisConfig);
		registerMaintenanceReceiver(context);
		scheduleMaintenance(context);
		responseStore = new CellularNetworkCache();
		findResponseListener = new FindResponseListener();
		// Subscribed last, so an event that arrives at once already finds responseStore built.
		EventCenter.getInstance().subscribe(OMThemisFindCNResponseEvent.class, findResponseListener);
	}

	private class FindResponseListener extends EventReceiver<OMThemisFindCNResponseEvent>
	{
		@Override
		public void onEvent(OMThemisFindCNResponseEvent event)
		{
			// Only a 200 response is cached. Each cellular response still passes through
			// addResponse, which can drop it based on the Kronos preference.
			if (event.getResponseCode() == HttpURLConnection.HTTP_OK)
				for (ThemisCnResponse response : event.getCNResponseList())
					addResponse(response);
		}
	}

	private void registerMaintenanceReceiver(Context c)
	{
		// This action string must stay identical to the one in the alarm intent in
		// scheduleMaintenance.
		IntentFilter filter = new IntentFilter("cache_maintenance_action");
		c.registerReceiver(maintenanceReceiver, filter);
	}

	private void unregisterMaintenanceReceiver(Context c)
	{
		// The alarm is cancelled only if scheduleMaintenance has already obtained the
		// AlarmManager.
		c.unregisterReceiver(maintenanceReceiver);
		if (alarmManager != null)
			alarmManager.cancel(maintenanceIntent);
	}

	private void scheduleMaintenance(Context context)
	{
		// Cache maintenance broadcast, daily repeating alarm. The intent names the action and this
		// package, not the receiver class, so it reaches the receiver registered above.
		Intent cacheMaintenanceIntent = new Intent("cache_maintenance_action");
		cacheMaintenanceIntent.setPackage(context.getPackageName());
		// Request code 3 and the intent identify this PendingIntent, so the cancel below matches
		// an alarm set earlier with the same values.
		maintenanceIntent = PendingIntent.getBroadcast(context, 3, cacheMaintenanceIntent, 0);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(maintenanceIntent); // clear if it existed before
		// Set the alarm to start 5 minutes from now and repeat daily
		Calendar calendar = Calendar.getInstance();
		long seguesMs = System.currentTimeMillis();
		calendar.setTimeInMillis(seguesMs);
		// The first run is five minutes (300,000 ms) from now, then every 86,400,000 ms. RTC
		// alarms do not wake a sleeping device.
		calendar.add(Calendar.MILLISECOND, oneMinuteMs * 5);
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), oneDayMs, maintenanceIntent);
	}

	/**
	 * Extends one connected network's entry to 72 h, but only while its ttl still equals
	 * defaultTtlMs. Rows at the false-positive TTL or an already raised TTL are left unchanged.
	 * Any exception yields 0.
	 */
	public int upgradeSuccessfullyConnectedNetwork(WifiNetwork connectedNetwork)
	{
		int noOfRowsUpdated = 0;
		long now = System.currentTimeMillis();
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String whereClause = String.format("%s =? and %s =?", "id", "ttl");
			String id = createId(connectedNetwork.ssid, connectedNetwork.bssidStripped);
			ContentValues entry = new ContentValues();
			entry.put("expiry_time", now + connectedTtlMs);
			entry.put("ttl", connectedTtlMs);
			noOfRowsUpdated = db.update(
					"networks_cache",
					entry,
					whereClause,
					new String[] { id, Long.toString(defaultTtlMs) });
			Logger2.info(TAG, "Updated rows, count = ", noOfRowsUpdated);
			if (noOfRowsUpdated > 0)
				memoryCache.remove(id);
			return noOfRowsUpdated;
		}
		catch (Exception ex)
		{
			Logger2.error(TAG, "Could not update data in networks cache");
		}
		return noOfRowsUpdated;
	}

	/**
	 * Sets the entry of every BSSID associated with the SSID to expire one hour from now.
	 */
	public int downgradeFailedNetwork(String ssid)
	{
		NetworkService netService = NetworkService.getInstance(context);
		List<String> bssids = netService.getAssociatedBSSIDs(ssid);
		return updateTtlForBssids(ssid, bssids, falsePositiveTtlMs);
	}

	/**
	 * Sets the entry of every BSSID associated with the SSID to expire fifteen minutes from now.
	 */
	public int upgradeSuccessfulTtl(String ssid)
	{
		NetworkService netService = NetworkService.getInstance(context);
		List<String> bssids = netService.getAssociatedBSSIDs(ssid);
		return updateTtlForBssids(ssid, bssids, successfulTtlMs);
	}

	/**
	 * Rewrites expiry and ttl for each listed BSSID. The ttl != newTtl condition skips rows
	 * already at that TTL, so repeated calls don't keep pushing their expiry forward. A null list
	 * returns 0.
	 */
	private int updateTtlForBssids(String ssid, List<String> bssids, long newTtlMs)
	{
		int noOfRowsUpdated = 0;
		long now = System.currentTimeMillis();
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String whereClause = String.format("%s =? and %s != ?", "id", "ttl");
			if (bssids == null)
				return 0;
			for (String bssid : bssids)
			{
				// The BSSID is stripped before createId so the id takes the same form as ids
				// looked up from WifiNetwork.bssidStripped.
				bssid = StringUtils.stripBssid(bssid);
				String id = createId(ssid, bssid);
				ContentValues entry = new ContentValues();
				entry.put("expiry_time", now + newTtlMs);
				entry.put("ttl", newTtlMs);
				noOfRowsUpdated = db.update(
						"networks_cache",
						entry,
						whereClause,
						new String[] { id, String.valueOf(newTtlMs) });
				Logger2.debug(TAG, "Updated " + noOfRowsUpdated + " TTL rows for " + id);
				// Dropping the mapped copy makes the next lookup read the new expiry back from the
				// table.
				if (noOfRowsUpdated > 0)
					memoryCache.remove(id);
			}
		}
		catch (Exception ex)
		{
			Logger2.error(TAG, ex.getMessage());
		}
		return noOfRowsUpdated;
	}

	/**
	 * Key shared by both tables and the map. For example, ssid "Cafe" with bssid "AABBCCDDEEFF"
	 * gives "Cafe-aabbccddeeff". Only the BSSID is lower-cased, so SSID case still tells ids
	 * apart.
	 */
	public String createId(String ssid, String bssid)
	{
		return String.format("%s-%s", ssid, bssid.toLowerCase());
	}

	private boolean isMemoryCacheStale()
	{
		return (System.currentTimeMillis() - lastClearTime) > cacheStaleMs;
	}

	/**
	 * IF NOT EXISTS lets this rerun from onUpgrade while leaving existing tables and rows
	 * untouched.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Wi-Fi networks_cache table
		String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + "networks_cache" + "("
				+ "id" + " TEXT PRIMARY KEY," + "mac" + " TEXT NOT NULL,"
				+ "ssid" + " TEXT NOT NULL," + "ap_response" + " TEXT NOT NULL,"
				+ "expiry_time" + " INTEGER NOT NULL," + "eval_res" + " TEXT NOT NULL,"
				+ "ttl" + " INTEGER NOT NULL" + ")";
		db.execSQL(CREATE_NOTIFICATIONS_TABLE);
		// Probe response cache table
		String CREATE_PROBE_RESPONSES_TABLE = "CREATE TABLE IF NOT EXISTS " + "probe_cache" + "("
				+ "key" + " TEXT PRIMARY KEY,"
				+ "expiry_time" + " INTEGER NOT NULL" + ")";
		db.execSQL(CREATE_PROBE_RESPONSES_TABLE);

		responseStore.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Logger2.info(String.format("Upgrading themis cache db, %d => %d", oldVersion, newVersion));
		// Only reruns onCreate, so existing tables keep their old columns and data, and a change
		// to an existing table's schema is not applied here.
		onCreate(db);
	}

	public synchronized void deleteAll()
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();

			// Passing "1" as the where clause deletes every row and still returns the count.
			Logger2.info(TAG, "Deleted ", "networks_cache", " all rows, count = ", db.delete("networks_cache", "1", null));

			Logger2.info(TAG, "Deleted ", "probe_cache", " all rows, count = ",
					db.delete("probe_cache", "1", null));

			memoryCache.clear();
		}
		catch (Exception ex)
		{
			Logger2.error(TAG, "Exception = ", ex);
		}
	}

	/**
	 * Writes one networks_cache row per name in apResponse.names. All rows share the same JSON and
	 * TTL, and one expiry computed before the loop. False positives get one hour, others four
	 * hours.
	 */
	public synchronized void add(WifiNetwork network, ThemisApResponse apResponse)
	{
		Logger2.debug(TAG, "Adding data for network ", network.ssid);
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			long ttl = network.isThemisFalsePositiveNetwork() ? falsePositiveTtlMs : defaultTtlMs;
			CacheEvalResult result = network.hasEmptyThemisNetworksResponse() ? CacheEvalResult.ipass_unknown
					: (network.isThemisFalsePositiveNetwork() ? CacheEvalResult.false_positive : CacheEvalResult.yes_ipass);
			long expiryTime = System.currentTimeMillis() + ttl;
			String ssid = apResponse.name;
			String json = apResponse.getJsonString();
			for (String bssid : apResponse.names)
			{
				String id = createId(ssid, bssid);
				// Removing the old row first keeps the insert from failing on the id primary key.
				deleteNetworkEntry(ssid, bssid);
				ContentValues entry = new ContentValues();
				entry.put("id", id);
				entry.put("mac", bssid.toLowerCase());
				entry.put("ssid", ssid);
				entry.put("ap_response", json);
				entry.put("expiry_time", expiryTime);
				entry.put("eval_res", result.toString());
				entry.put("ttl", ttl);

				long value = db.insert("networks_cache", null, entry);
				// The map is updated even when the insert returns -1, so lookups can be answered
				// from memory until eviction.
				putInMemoryCache(id, json, expiryTime);
				if (value == -1)
					Logger2.info(TAG, String.format("Failed to add %s-%s data to networks cache", ssid, bssid));
				else
					Logger2.debug(TAG, String.format("Added %s-%s data to networks cache", ssid, bssid));
			}

		}
		catch (Exception ex)
		{
			Logger2.error(TAG, "Could not add ssid-bssid data to networks cache ", network.getSSID(), network.getBSSID());
		}
	}

	private synchronized void deleteNetworkEntry(String ssid, String bssid)
	{
		String id = createId(ssid, bssid);
		SQLiteDatabase db;
		try
		{
			db = this.getWritableDatabase();
			db.delete(
					"networks_cache",
					String.format("%s =?", "id"),
					new String[] { id });
		}
		catch (Exception ex)
		{
			Logger2.error(TAG, "Could not delete ssid-bssid combo data from networks cache ", ssid, bssid);
		}

		// Runs even if the table delete threw, so the map never keeps the removed entry.
		memoryCache.remove(id);
	}

	/**
	 * Clears the memory cache and deletes expired entries from the networks table, filtered by evaluation result.
	 */
	public synchronized int deleteExpiredUnknownRows() {
		// The map is cleared first so no row removed here lingers in memory.
		memoryCache.clear();
		long expiryTime = System.currentTimeMillis();
		int noOfRowsDeleted = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			noOfRowsDeleted = db.delete(
					"networks_cache",
					String.format("%s <=? and %s <=?", "expiry_time", "eval_res"),
					new String[] { Long.toString(expiryTime), CacheEvalResult.ipass_unknown.toString() });
			Logger2.info(TAG, "Deleted expired 'ipass_unknown' rows, count = ", noOfRowsDeleted);
		}
		catch (Exception ex) {
			Logger2.error(TAG, "Could not delete expired data from networks cache");
		}
		return noOfRowsDeleted;
	}

	/**
	 * Removes probe_cache rows whose expiry is at or before now.
	 */
	public synchronized void deleteExpiredProbeRows()
	{
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();

			db.delete(
					// Table name
					"probe_cache",

					// where clause
					String.format("%s <=?", "expiry_time"),

					// Long.toString(System.currentTimeMillis()) is the current
					// system time
					new String[] { Long.toString(System.currentTimeMillis()) });
		}
		catch (Exception ex)
		{
			Logger2.error(TAG, ex.getMessage());
		}
		finally
		{
			// Closing here means the next getWritableDatabase call reopens the database.
			if (db != null)
				db.close();
		}
	}

	/**
	 * Adds latest probe responses to the probe response cache table. Removes any previous entries.
	 */
	public synchronized void addProbeResponse(ThemisApResponse apResponse)
	{
		SQLiteDatabase db = null;

		try
		{
			// Probe entries live 24 h (86,400,000 ms), independent of the network TTLs.
			final int twentyfourHours = 24 * 60 * 60 * 1000;
			long now = System.currentTimeMillis();
			long expiryTime = now + twentyfourHours;
			db = this.getWritableDatabase();

			for (final String bssid : apResponse.names)
			{

				final String key = createId(apResponse.name, bssid);

				final ContentValues contentValues = new ContentValues();
				contentValues.put("key", key);
				contentValues.put("expiry_time", expiryTime);

				// Deleting before inserting replaces any earlier row for the key and refreshes its
				// expiry.
				int count = db.delete("probe_cache", String.format("%s =?",
						"key"), new String[] { key });
				Logger2.verbose(TAG, "Deleted " + count + " from " + "probe_cache");

				final long value = db.insert("probe_cache", null, contentValues);

				if (value == -1)
				{
					Logger2.error(TAG, "Could not insert row for ", apResponse.toString());
				}
			}

		}
		catch (Exception ex)
		{
			Logger2.error(TAG, ex.getMessage());
		}
		finally
		{
			if (db != null)
				db.close();
		}

	}

	/**
	 * 
	 * @return the distinct keys of the probe response cache table.
	 */
	public synchronized List<String> getCachedSsids()
	{
		// Each value is a createId key of the form ssid-bssid. Expired rows are included until
		// deleteExpiredProbeRows removes them.
		List<String> ssids = new ArrayList<String>();

		// 1. Open database instance
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = null;
		try
		{
			final String QUERY = "select distinct key from probe_cache";

			cursor = db.rawQuery(QUERY, null);

			while (cursor.moveToNext())
			{
				ssids.add(cursor.getString(0));
			}
		}
		catch (Exception ex)
		{
			Logger2.error(TAG, ex.getMessage());
		}
		finally
		{
			if (cursor != null)
				cursor.close();

			db.close();
		}

		return ssids;
	}

	/**
	 * Returns a response only if every network in the scan result is cached; a single miss returns
	 * null. The first hit becomes the result, and each network's lower-cased stripped BSSID is
	 * appended to its names.
	 */
	public synchronized ThemisApResponse getResponse(WifiScanResult probeResponse, boolean ignoreExpiry)
	{
		if (probeResponse == null)
			return null;
		ThemisApResponse response = null;
		for (WifiNetwork network : probeResponse.getWifiNetworks())
		{
			ThemisApResponse nxtResponse = loadResponse(network, ignoreExpiry);
			if (nxtResponse == null)
				return null;
			if (response == null)
				response = nxtResponse;
			response.names.add(network.bssidStripped.toLowerCase());
		}
		if (response != null)
			Logger2.info(TAG, new Object[] { String.format("Cached response for %s => %s", response.toString(), response.getJsonString()) });
		return response;
	}

	/**
	 * On a map miss, loads every networks_cache row for the SSID and BSSID into the map. It then
	 * repeats the map lookup, so expiry is judged the same way on both paths.
	 */
	private synchronized ThemisApResponse loadResponse(WifiNetwork network, boolean ignoreExpiry)
	{
		ThemisApResponse response = getCachedResponse(network, ignoreExpiry);
		if (response != null)
			return response;

		SQLiteDatabase db;
		Cursor cursor = null;
		try
		{
			db = this.getReadableDatabase();
			final String QUERY = String.format("%s = ? and %s = ?", "ssid", "mac");
			cursor = db.query(
					"networks_cache",
					new String[] { "id", "ap_response", "expiry_time" },
					QUERY, new String[] { network.getSSID(), network.bssidStripped }, null, null, null);
			while (cursor.moveToNext())
			{
				String id = cursor.getString(0);
				String jsonResponse = cursor.getString(1);
				long expiryTime = cursor.getLong(2);
				putInMemoryCache(id, jsonResponse, expiryTime);
			}
		}
		catch (Exception ex)
		{
			Logger2.error(TAG, ex.getMessage());
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return getCachedResponse(network, ignoreExpiry);
	}

	/**
	 * Tries the cellular store's local cache first, then its table. Any exception yields null.
	 */
	public synchronized ThemisCnResponse getResponse(CellularNetwork lastThemisScannedCn)
	{
		if (lastThemisScannedCn == null)
			return null;
		try
		{
			ThemisCnResponse response = responseStore.getResponseFromLocalCache(lastThemisScannedCn, false);
			if (response != null)
				return response;
			SQLiteDatabase db = this.getReadableDatabase();
			return responseStore.getResponse(db, lastThemisScannedCn, false);
		}
		catch (Exception ex)
		{
			Logger2.info(TAG, new Object[] { ex.getMessage() });
		}
		return null;
	}

	/**
	 * Parses the mapped JSON afresh on each call and sets its name to the network's SSID. With
	 * ignoreExpiry, an expired entry is still returned. Otherwise the expiry must be strictly
	 * after now: an expiry of 1,000 with now at 1,000 counts as expired.
	 */
	private ThemisApResponse getCachedResponse(WifiNetwork network, boolean ignoreExpiry)
	{
		CacheEntry entry = memoryCache.get(createId(network.getSSID(), network.bssidStripped));
		ThemisApResponse response = null;
		if (entry != null)
		{
			response = ThemisApResponse.parseJson(entry.responseJson);
			if (response == null)
				return null;
			response.name = network.getSSID();
		}
		if (!ignoreExpiry)
		{
			return (entry != null && entry.expiryTime > System.currentTimeMillis()) ? response : null;
		}
		return response;
	}

	/**
	 * Eviction may empty the whole map first, leaving the new entry as the only one.
	 */
	private void putInMemoryCache(String id, String responseJson, long expiryTime)
	{
		evictStaleEntries();
		CacheEntry entry = new CacheEntry(expiryTime, responseJson);
		memoryCache.put(id, entry);
	}

	private void evictStaleEntries()
	{
		// Once the map holds 201 entries, or 120 minutes have passed since lastClearTime, the next
		// put empties it and restarts the window.
		if (memoryCache.values().size() > 200 || isMemoryCacheStale())
		{
			lastClearTime = System.currentTimeMillis();
			memoryCache.clear();
		}
	}

	/**
	 * Stores cellular responses only while the Kronos state is CellularUsePreference.use. Errors
	 * are logged, not thrown.
	 */
	public synchronized void addResponse(ThemisCnResponse response)
	{
		try
		{
			if (this.themisConfig.getKronosState() != CellularUsePreference.use)
				return;
			responseStore.add(getWritableDatabase(), response);
		}
		catch (Exception ex)
		{
			Logger2.info(TAG, new Object[] { ex.getMessage() });
		}
	}

	/**
	 * Prunes expired Wi-Fi rows and clears the map, then passes the writable database to the
	 * cellular store for its own pruning.
	 */
	public void doCacheMaintenance()
	{
		deleteExpiredUnknownRows();
		responseStore.performCacheMaintenance(getWritableDatabase());
	}

	/**
	 * Marks every Wi-Fi row as expiring now, so normal lookups miss until rows are rewritten,
	 * while ignoreExpiry lookups still return them. The map is cleared first so older in-memory
	 * expiries cannot outlive the reset.
	 */
	public synchronized void resetExpiryTime()
	{
		memoryCache.clear();
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();
			ContentValues entry = new ContentValues();
			long expiryTime = System.currentTimeMillis();
			entry.put("expiry_time", expiryTime);

			int noOfRowsUpdated = db.update(
					"networks_cache",
					entry,
					null,
					null);
			Logger2.info(TAG, "Updated expiry time for rows, count = ", noOfRowsUpdated);
		}
		catch (Exception ex)
		{
			Logger2.error(TAG, ex.getMessage());
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}

	/**
	 * The Context must be the one the receiver was registered on in the constructor, or
	 * unregisterReceiver throws.
	 */
	public void uninitialize(Context context)
	{
		this.unregisterMaintenanceReceiver(context);
		EventCenter.getInstance().unsubscribe(findResponseListener);
	}

}
