/*
 * Records network connection history in the recent_connections table of recent_connections.db, and
 * mirrors each recorded NetworkRecord in an in-memory map keyed by ssid and bssid.
 * recordRecentConnection caches the record and then inserts it through one compiled statement that
 * is reused across calls. The cache empties itself once it holds 200 records or more than two
 * hours have passed since its last reset; purge also clears it. purge deletes rows older than 90
 * days by systime and then keeps only the newest rows up to a requested count. The open helper
 * migrates versions 1 and 2 by copying the old rows into a rebuilt table.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.config.NetworkRecord;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Database helper to insert entries in the recent_connections table.
 * Recent entries are also cached in memory, up to 200 records.
 *
 */
public class RecentConnectionHelper {

	/**
	 * Equals 86,400,000 ms. Being a long, it keeps days * millisPerDay from overflowing: 90 days
	 * is 7,776,000,000 ms.
	 */
	private final long millisPerDay = 1000 * 60 * 60 * 24;
	/**
	 * The order matches the insert's bind positions 1 to 15. The migrations and purge also pick
	 * columns by index; for example, index 3 is systime.
	 */
	private final static String[] columnNames = 
	new String[] {
			"ssid",
			"timestamp",
			"dirId",
			"systime",
			"bssid",
			"connectionstatus",
			"connectionstatuscode",
			"rtnstatus",
			"latitude",
			"longitude",
			"connect_mode",
			"require_auth",
			"display",
			"active",
			"credstatus"
	};
	
	private RecentConnectionOpenHelper dbHelper = null;
	private Context context = null;

	/**
	 * Keys come from cacheKey. Access is guarded by synchronizing on this map itself, not on the
	 * helper.
	 */
	private HashMap<String, List<NetworkRecord>> cache = new HashMap<String, List<NetworkRecord>>();
	
	/**
	 * Compiled on the first insert and reused afterwards; its bindings are shared state.
	 */
	private SQLiteStatement insertStatement=null;

	private static RecentConnectionHelper instance = null;
	
	/**
	 * Start of the current two-hour cache window; reset whenever trimCache clears the cache.
	 */
	private long lastResetTime = System.currentTimeMillis();

	/**
	 * Caps the in-memory cache, counted across all keys; it does not limit the database table.
	 */
	private static final long TABLESIZE = 200;
	private final int retentionDays = 90;
	private static final long TWO_HRS_IN_MILLIS = 1000 * 60 * 60 * 2;
	
	private void cacheRecord(NetworkRecord conn) {
		List<NetworkRecord> list = new ArrayList<NetworkRecord>();
		list.add(conn);
		cacheRecords(conn.getSsid(), conn.getBssid(), list);		
	}
	
	/**
	 * Trimming runs before adding, so with single-record additions the cache never exceeds 200: at
	 * 200 the next call clears it and then adds one. A non-empty list is appended to an existing
	 * key's list. Otherwise the key is mapped to the given list, replacing earlier records, even
	 * when that list is empty or null.
	 */
	private void cacheRecords(String ssid, String bssid, List<NetworkRecord> list) {
		synchronized(cache) {
			trimCache();
			String key = cacheKey(ssid, bssid);
			List <NetworkRecord> records = cache.get(key);
			if (records != null && list != null && list.size() > 0) {
				records.addAll(list);
			} else
				cache.put(key, list);			
		}
	}
	
	/**
	 * Counts records over all keys. At 200 or more, or once the window has expired, everything is
	 * dropped and a new window starts.
	 */
	private void trimCache() {
		int size = 0;
		for (List<NetworkRecord> list : cache.values()) {
			size += list.size();
		}
		if (size >= RecentConnectionHelper.TABLESIZE || isCacheExpired()) {
			lastResetTime = System.currentTimeMillis();
			cache.clear();
		}
	}

	/**
	 * True once strictly more than 7,200,000 ms have passed since lastResetTime.
	 */
	private boolean isCacheExpired() {
		long delta = (System.currentTimeMillis() - lastResetTime);
		if (delta > TWO_HRS_IN_MILLIS)
			return true;
		return false;
	}

	/**
	 * A null part is formatted as "null", so ssid "Home" with no bssid gives "Home-null".
	 */
	private String cacheKey(String ssid, String bssid) {
		return String.format("%s-%s", ssid, bssid);
	}

	private static class RecentConnectionOpenHelper extends SQLiteOpenHelper {
		public RecentConnectionOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Renames the old table to a backup, creates the current table, and copies ssid,
		 * timestamp, dirId and systime. It fills connectionstatus 1, rtnstatus 0, display 1,
		 * active 1 and credstatus -1; columns it does not name get NULL, and id is assigned
		 * afresh. Each step logs its SQLiteException, and the next step still runs.
		 */
		private void migrateFromVersion1(SQLiteDatabase db) {
			Logger2.info("OM.RecentConnectionHelper", new Object[] { "Migarting from version 1" });
			try {
				db.execSQL("alter table recent_connections rename to recent_connections_bk");
			} catch (SQLiteException e){
				Logger2.error("OM.RecentConnectionHelper", e.getMessage());
			}
			onCreate(db);
            try {
                db.execSQL(
                        String.format(
                                "insert into %s ( %s,%s,%s,%s,%s,%s ,%s,%s,%s) select %s,%s,%s,%s,1,0,1,1, %s from %s",
                                "recent_connections",
                                columnNames[0], columnNames[1], columnNames[2], columnNames[3], columnNames[5],
                                columnNames[7], columnNames[12], columnNames[13], columnNames[14],
                                columnNames[0], columnNames[1], columnNames[2], columnNames[3], -1, "recent_connections_bk"
                        )
                );
                db.execSQL("drop table recent_connections_bk");
            }
            catch (SQLiteException e) {
                Logger2.error("OM.RecentConnectionHelper", e.getMessage());
            }
		}

		/**
		 * The positional select * copies every backup column in order, id included, and -1 fills
		 * the trailing credstatus. This works only if the version 2 table matches the current
		 * layout minus credstatus.
		 */
		private void migrateFromVersion2(SQLiteDatabase db) {
			Logger2.info("OM.RecentConnectionHelper", new Object[] { "Migarting from version 2" });
			try {
				db.execSQL("alter table recent_connections rename to recent_connections_bk");
			} catch (SQLiteException e){
				Logger2.error("OM.RecentConnectionHelper", e.getMessage());
			}
			onCreate(db);
            try {
                db.execSQL(
                        String.format(
                                "insert into %s select *, %s from %s",
                                "recent_connections", -1, "recent_connections_bk"
                        )
                );

                db.execSQL("drop table recent_connections_bk");
            }
            catch (SQLiteException e)
            {
                Logger2.error("OM.RecentConnectionHelper", e.getMessage());
            }
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger2.info("OM.RecentConnectionHelper", new Object[] { "Creating Table ", "recent_connections" });
			try {
				db.execSQL("create table  recent_connections (id integer primary key autoincrement,  ssid text,  timestamp text,  dirId text , systime long , bssid text , connectionstatus integer , connectionstatuscode integer , rtnstatus integer , latitude real , longitude real , connect_mode integer ,  require_auth integer , display integer , active integer , credstatus integer )");
			} catch (SQLiteException e){
				Logger2.error("OM.RecentConnectionHelper", e.getMessage());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Any stored version other than 1 or 2 drops the table and starts it empty, so its
			// history is lost.
			switch (oldVersion) {
                case 1:
                    migrateFromVersion1(db);
                    break;
                case 2:
                    migrateFromVersion2(db);
                    break;
                default:
                    try {
                        db.execSQL("drop table recent_connections");
                        onCreate(db);
                    } catch (SQLiteException e) {
                        Logger2.error("OM.RecentConnectionHelper", e.getMessage());
                    }
			}
		}
	}

	private RecentConnectionHelper(Context context) {
		this.context = context;
		// Schema version 3; a database stored at a lower version goes through onUpgrade when first
		// opened.
		dbHelper = new RecentConnectionOpenHelper(context, "recent_connections.db",
				null, 3);
		
	}
	
	public static synchronized RecentConnectionHelper getInstance(Context context) {
		if(instance == null)
			instance = new RecentConnectionHelper(context);
		return instance;
	}

	/**
	 * Counts all rows with count(*); returns 0 when the query yields no row or throws
	 * SQLiteException.
	 */
	public int getRecordCount() {
		int rc = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor c = db.query("recent_connections",
					new String[] { "count(*)" }, null, null, null, null, null);
			if ( c != null ) {
				rc = c.moveToFirst() ? c.getInt(0) : 0;
				c.close();
			}
		} catch (SQLiteException e) {
			Logger2.error("OM.RecentConnectionHelper", e.getMessage());
			rc = 0;
		}
		return rc;
	}

	/**
	 * Cleans up all recent connection records older than the retention period
	 * Keeps last 'num' records 
	 */
	public void purge(int num) {
		// The cache is cleared even when the deletes below fail.
		synchronized(cache) {
			cache.clear();
		}
		// Age cutoff of now minus 90 days, compared against the systime column.
		long systime = timeMillisDaysAgo(retentionDays);
		Logger2.info("OM.RecentConnectionHelper", new Object[] { String.format("Purging records older than timestamp %s",
						timeSqlDaysAgo(retentionDays)) });
		try {
			dbHelper.getWritableDatabase().execSQL(
					"delete from recent_connections"
							+ " where systime < "
							+ Long.toString(systime));
			// vacuum rebuilds the database file so the space freed by the delete is released.
			dbHelper.getWritableDatabase().execSQL("vacuum");
		} catch (Exception e) {
			Logger2.error("OM.RecentConnectionHelper", e.getMessage());
		}
		int rc1 = getRecordCount();
		// When the count is already within num, only the age-based delete applies.
		if (rc1 <= num) {
			Logger2.info("OM.RecentConnectionHelper",
					new Object[] { String.format("%d entries, skipping purge", rc1) });
			return;
		}
		String[] syscolumns = new String[] { columnNames[3] };
		// Fetches the newest num systime values in descending order; the last one is the num-th
		// newest and becomes the new cutoff.
		Cursor c = dbHelper.getReadableDatabase().query(false,
				"recent_connections", syscolumns, null, null,
				null, null, "systime desc",
				java.lang.Integer.toString(num));
		// num of 0 with rows present gives an empty cursor, so it ends in the error branch below.
		if (c != null && c.moveToLast()) {
			systime = c.getLong(0);
			try {
				// Only strictly older rows go, so all rows sharing the cutoff systime survive.
				// With num 100 and 150 rows, about 100 remain, more if several rows share the
				// 100th time.
				dbHelper.getWritableDatabase().execSQL(
						"delete from recent_connections"
								+ " where systime < "
								+ java.lang.Long.toString(systime));				
				dbHelper.getWritableDatabase().execSQL("vacuum");
			} catch (Exception e) {
				Logger2.error("OM.RecentConnectionHelper", e.getMessage());
			} finally {
				c.close();
			}
		} else {
			Logger2.error("OM.RecentConnectionHelper", "Unable to purge records");
			return;
		}
		int rc2 = getRecordCount();
		Logger2.info("OM.RecentConnectionHelper", new Object[] { String.format("purge: records before/after %d/%d", rc1, rc2) });
		
	}

	private long timeMillisDaysAgo(int days) {
		long now = System.currentTimeMillis();
		return now - (days * millisPerDay);
	}
	
	/**
	 * Used only to print the cutoff in the purge log, formatted by StringUtils.getTimeSqlInUTC.
	 */
	private String timeSqlDaysAgo(int days) {
		long time = timeMillisDaysAgo(days);
		return StringUtils.getTimeSqlInUTC(time);
	}

	/**
	 * The record is cached before the insert, so it stays cached even if the insert fails. Returns
	 * true only when executeInsert gives a row id other than -1; any exception yields false.
	 */
	private boolean insertRecord(NetworkRecord conn, int singleExport) {
		String sqlstring;
		
		cacheRecord(conn);
		try {
			if ( insertStatement == null ) {
				sqlstring = String.format("insert into %s (%s,%s,%s ,%s,%s,%s,%s,%s"
						+ ",%s,%s,%s,%s,%s,%s,%s) values(?,?,?,?, ?,?,?,?, ?,?,?,? ,?,?,?)",
						"recent_connections",
						columnNames[0], columnNames[1], columnNames[2], columnNames[3],
						columnNames[4], columnNames[5], columnNames[6], columnNames[7],
						columnNames[8], columnNames[9], columnNames[10], columnNames[11],
						columnNames[12], columnNames[13], columnNames[14]);
				insertStatement = dbHelper.getWritableDatabase()
						.compileStatement(sqlstring);
			}
			// Positions follow columnNames. Strings pass through StringUtils.null2Empty because
			// bindString rejects null.
			insertStatement.bindString(1, StringUtils.null2Empty(conn.getSsid()));
			insertStatement.bindString(2, StringUtils.null2Empty(conn.getTimeStamp()));
			insertStatement.bindString(3, StringUtils.null2Empty(conn.getDirId()));
			insertStatement.bindLong(4, conn.getSysTime());

			insertStatement.bindString(5, StringUtils.null2Empty(conn.getBssid()));
			insertStatement.bindLong(6, (long) conn.getConnectionStatus());
			insertStatement.bindLong(7, (long) conn.getConnectionStatusCode());
			insertStatement.bindDouble(8, (double) conn.getRtnStatus());

			insertStatement.bindDouble(9, conn.getLatitude());
			insertStatement.bindDouble(10, conn.getLongitude());
			insertStatement.bindLong(11, conn.getConnect_mode());
			insertStatement.bindLong(12, conn.getRequireAuth());

			// singleExport fills both the display and the active column.
			insertStatement.bindLong(13, singleExport);
			insertStatement.bindLong(14, singleExport);
			insertStatement.bindLong(15, conn.getCredStatus());
			long rc = insertStatement.executeInsert();
			Logger2.info("OM.RecentConnectionHelper", new Object[] { "inserted client connection history record :",
							rc, ",ssid:", StringUtils.null2Empty(conn.getSsid()), ",BSSID:",
							StringUtils.null2Empty(conn.getBssid()) });
			return (rc != -1);
		} catch (SQLiteException e){
			Logger2.error("OM.RecentConnectionHelper", e.getMessage());
			return false;
		}catch (Exception e) {
			Logger2.error("OM.RecentConnectionHelper", e.getMessage());
			return false;
		}
	}

	/**
	 * Synchronized so the shared insertStatement is bound and executed by one thread at a time;
	 * whether the insert succeeded is not reported to the caller.
	 */
	public synchronized void recordRecentConnection(NetworkRecord conn, int singleExport) {
		if (!insertRecord(conn, singleExport)) {
			return;
		}
	}

}
