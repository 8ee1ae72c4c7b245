package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.device.Logger2;
import com.sollevel.usage.AppDataUsage;
import com.sollevel.usage.UsageTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * While the app is running, the usage per app counters are maintained in cached hashmaps
 * and copied to the database on each time boundary.
 *
 * Database implementation using a usage_by_app table:
 * TABLE: usage_by_app
 *  id          - auto increment id
 *  date        - date string
 *  app         - app name
 *  package     - app package name
 *  pid         - app pid
 *  bytes_tx    - number of bytes tx for this app during the date
 *  bytes_rx    - number of bytes rx for this app during the date
 *  ts          - time stamp
 */
public class UsageByAppHelper {

    private static UsageByAppHelper instance;
    private SQLiteOpenHelper database;
    private Context context;
    private SQLiteStatement insertStatement;
    private HashMap<String,AppDataUsage> boundaryStarts;
    private HashMap<String,AppDataUsage> lastCounters = new HashMap<String,AppDataUsage>();

    /*
     * name: usage_by_app.db
     * version: 2
     */
    private UsageByAppHelper(Context context) {
        this.context = context;
        database = new AppUsageDbHelper(context, "usage_by_app.db", null, 2);
    }

    private static class AppUsageDbHelper extends SQLiteOpenHelper {
        public AppUsageDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql;
            sql = "create table usage_by_app " +
                    "(id integer primary key autoincrement, " +
                    " date text, " +
                    " app text, " +
                    " package text, " +
                    " pid integer, " +
                    " bytes_tx integer, " +
                    " bytes_rx integer, " +
                    " ts text)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table usage_by_app");
            onCreate(db);
        }
    }

    /**
     * add usage delta for an app based on raw stats counts
     * @param date the date of the delta
     */
    private boolean recordDelta(String date, AppDataUsage lastUsage, AppDataUsage startUsage) {
        // Deltas are the last seen raw counters minus the counters at the start of this boundary,
        // e.g. last tx 5000 minus start tx 1200 records 3800 bytes.
        long deltaTx = lastUsage.getBytesTx() - startUsage.getBytesTx();
        long deltaRx = lastUsage.getBytesRx() - startUsage.getBytesRx();
        // values should not be negative
        if (deltaTx < 0 || deltaRx < 0) {
            Logger2.w("OM.UsageByAppHelper", String.format("ignoring negative values lastTx=%d lastRx%d startTx=%d startRx=%d",
                lastUsage.getBytesTx(), lastUsage.getBytesRx(),
                startUsage.getBytesTx(), startUsage.getBytesRx()));
            return false;
        }
        return insertRecord(date, lastUsage.getAppName(), lastUsage.getPackageName(), lastUsage.getPid(),
                deltaTx,
                deltaRx,
                UsageTimeUtil.getCurrentTimeString());
    }

    /**
     *  insert an record for a date, app, and bytes tx and rx
     */
    private boolean insertRecord(String date, String app, String pkg, long pid, long tx, long rx, String ts) {
        boolean result = false;
        try {
            // The insert statement is compiled once and reused; every call rebinds all seven
            // parameters before executing.
            if (insertStatement == null) {
                insertStatement = database.getWritableDatabase().compileStatement("insert into usage_by_app " +
                        "(date, app, package, pid, bytes_tx, bytes_rx, ts) values " +
                        "(?,?,?,?,?,?,?)");
            }
            insertStatement.bindString(1, date);
            insertStatement.bindString(2, app);
            insertStatement.bindString(3, pkg);
            insertStatement.bindLong(4, pid);
            insertStatement.bindLong(5, tx);
            insertStatement.bindLong(6, rx);
            insertStatement.bindString(7, ts);

            // ignore zero byte counters, no point recording them
            if (tx == 0 && rx == 0) {
                return true;
            }

            // executeInsert returns -1 when the row was not inserted, which is the only failure
            // reported without an exception.
            long rowId = insertStatement.executeInsert();
            result = (rowId != -1);
            Logger2.v("OM.UsageByAppHelper",
                    String.format("RECORDED: %s:%d %s tx=%d rx=%d", app, pid, date, tx,rx));
            if (!result) {
                Logger2.e("OM.UsageByAppHelper", "DB INSERT FAILED");
            }
        } catch (SQLiteException e) {
            Logger2.e("OM.UsageByAppHelper", e.getMessage());
        }
        return result;
    }

    public static synchronized UsageByAppHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UsageByAppHelper(context);
        }
        return instance;
    }

    public void beginTransaction() {
        database.getWritableDatabase().beginTransaction();
    }

    /**
     * consolidate all usage before `date`
     * @param date
     * @return number of consolidated records
     */
    public int consolidate(String date) {
        Logger2.i("OM.UsageByAppHelper", String.format("consolidate: %s %d", date, getRecordCount()));
        String[] cols = new String[] {"date", "app", "package", "pid", "sum(bytes_tx)", "sum(bytes_rx)"};
        int consolidatedRecordCount = 0;
        boolean transactionStarted = false;
        try {
            beginTransaction();
            transactionStarted = true;
            // Rows already marked CONSOLIDATED are excluded, so running this again does not fold
            // earlier summaries into each other.
            String where = String.format("date<'%s' and ts<>'%s'", date, "CONSOLIDATED");
            // Grouping by date, app and package yields one summed row per app per day; pid is
            // taken from whichever row SQLite picks for the group.
            Cursor cursor = database.getReadableDatabase().query(true, "usage_by_app", cols, where, null, "date, app, package", null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The summary rows are inserted before the delete below; they carry the
                    // CONSOLIDATED marker, so the same where clause will not remove them.
                    if (!insertRecord(cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                            cursor.getLong(4),
                            cursor.getLong(5),
                            "CONSOLIDATED")) {
                        cursor.close();
                        throw new SQLiteException("consolidate: summary insert failed");
                    }
                    ++consolidatedRecordCount;
                }
                cursor.close();
            }

            // This deletes exactly the raw rows that were summed above, inside the same
            // transaction, so a failure before commit leaves the raw rows in place.
            int count = database.getWritableDatabase().delete("usage_by_app", where, null);
            // The transaction is ended in the finally block; it is only committed when marked
            // successful here.
            setTransactionSuccessful();
            Logger2.i("OM.UsageByAppHelper", String.format("consolidate: %d records consolidated to %d records", count, consolidatedRecordCount));
        } catch (SQLiteException e) {
            Logger2.e("OM.UsageByAppHelper", e.getMessage());
        } finally {
            if (transactionStarted) {
                endTransaction();
            }
        }
        return consolidatedRecordCount;
    }

    /**
     * delete records before date
     * @param date
     */
    public void delete(String date)
    {
        try {
            // Dates are compared as text, so the date strings must sort lexically in date order
            // for this cutoff to hold.
            database.getWritableDatabase().execSQL(String.format("delete from usage_by_app where date < '%s'", date));
            // Vacuum rebuilds the file to reclaim space freed by the delete.
            database.getWritableDatabase().execSQL("vacuum");
        } catch (Exception e) {
            Logger2.e("OM.UsageByAppHelper", e.getMessage());
        }
    }

    public void endTransaction() {
        database.getWritableDatabase().endTransaction();
    }

    /**
     * Get number of records in database
     * @return count
     */
    public int getRecordCount() {
        int count = 0;
        try {
            Cursor cursor = database.getReadableDatabase().query("usage_by_app", new String[] {"count(*)"}, null, null, null, null, null);
            if (cursor != null) {
                count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();
            }
        } catch (SQLiteException e) {
            Logger2.e("OM.UsageByAppHelper", e.getMessage());
            return 0;
        }
        return count;
    }

    public void handleTimeBoundary(String date, ArrayList<AppDataUsage> counters) {
        synchronized (this) {
            // The previous boundary is closed out first, using the old start counters, before they
            // are replaced; no record is written on the first boundary or when date is null.
            if (boundaryStarts != null && date != null) {
                recordUsage(date);
            }

            Logger2.v("OM.UsageByAppHelper", "=== handleTimeBoundary ===");

            // reset boundary start counters to current counters values
            boundaryStarts = new HashMap<String,AppDataUsage>();
            for (AppDataUsage usage: counters) {
                boundaryStarts.put(usage.getKey(), usage);
                Logger2.v("OM.UsageByAppHelper", "new start: " + usage);
            }

            // purge any apps that are not in boundary start
            if (lastCounters.values() != null) {
                // Apps missing from the new counter list are dropped from the cached last
                // counters, so they stop producing deltas.
                for (Iterator<AppDataUsage> iter = lastCounters.values().iterator(); iter.hasNext();) {
                    AppDataUsage da = iter.next();
                    if (boundaryStarts.containsKey(da.getKey()) == false) {
                        Logger2.v("OM.UsageByAppHelper", "purging: " + da.toString());
                        iter.remove();
                    }
                }
            }
        }
    }

    public void purge(int retainDays) {
        int recordCount = getRecordCount();

        // delete records older than specified number of days
        String date = UsageTimeUtil.getDateString(retainDays);
        delete(date);

        int recordCountAfter = getRecordCount();
        Logger2.i("OM.UsageByAppHelper", String.format("purge: records before/after %d/%d", recordCount, recordCountAfter));
    }

    /**
     * Record usage per app based on last updated counts and starting counts for a new boundary
     * @param date
     */
    public boolean recordUsage(String date) {
        Logger2.v("OM.UsageByAppHelper", "== recordUsage ==");
        synchronized (this) {
            if (lastCounters.values() != null) {
                for (AppDataUsage lastUsage: lastCounters.values()) {
                    // Apps without a start value for this boundary have no baseline, so no delta
                    // is recorded for them.
                    AppDataUsage startUsage = boundaryStarts.get(lastUsage.getKey());
                    if (startUsage != null) {
                        recordDelta(date, lastUsage, startUsage);
                    }
                }
            }
        }
        return true;
    }

    public void setTransactionSuccessful() {
        database.getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * Update internal cached counters. They are used to compute deltas on the next time boundary.
     * @param counters
     * @return true
     */
    public boolean updateCounters(ArrayList<AppDataUsage> counters) {
        synchronized (this) {
            for (AppDataUsage curUsage: counters) {
                AppDataUsage lastUsage = lastCounters.get(curUsage.getKey());

                // if boundaryStart is not set for this app, add it using the current counters
                if (boundaryStarts != null && boundaryStarts.get(curUsage.getKey()) == null) {
                    boundaryStarts.put(curUsage.getKey(), new AppDataUsage(curUsage));
                    Logger2.v("OM.UsageByAppHelper", "recordUsage (new start): " + curUsage.toString());
                }

                // if no previous lastCounters for this app, just add it
                if (lastUsage == null) {
                    // A copy is stored so later changes to the caller's object do not alter the
                    // cached value.
                    lastCounters.put(curUsage.getKey(), new AppDataUsage(curUsage));
                    Logger2.v("OM.UsageByAppHelper", "recordUsage (new): " + curUsage.toString());

                } else {
                    // if previous record exists just update values
                    lastUsage.setBytesTx(curUsage.getBytesTx());
                    lastUsage.setBytesRx(curUsage.getBytesRx());
                    Logger2.v("OM.UsageByAppHelper", "recordUsage (existing): " + lastUsage.toString());
                }
            }
        }
        return true;
    }

}
