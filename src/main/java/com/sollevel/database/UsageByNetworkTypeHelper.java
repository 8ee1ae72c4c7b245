package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.device.Logger2;
import com.sollevel.usage.DataUsage;
import com.sollevel.usage.LabeledDataUsage;
import com.sollevel.usage.TrafficCounter;
import com.sollevel.usage.UsageTimeUtil;

/**
 * Database implementation using a usage_by_network_type table:
 * TABLE: usage_by_network_type
 *  id          - auto increment id
 *  date        - date string
 *  type        - mds or wifi value based on TrafficCounter name for either type
 *  bytes_tx    - number of bytes tx for this network type for the date record
 *  bytes_rx    - number of bytes rx for this network type for the date record
 *  ts          - time stamp
 *
 * The usage for wifi and mds is tracked separately by the wifiCounter and mdsCounter.
 * On each time boundary a record for each type is inserted into the database for the date,
 * and the counters are then reset to 0.
 */
public class UsageByNetworkTypeHelper {

    private static UsageByNetworkTypeHelper instance;
    private Context context;
    private final SQLiteOpenHelper database;
    private SQLiteStatement insertStatement;
    private final TrafficCounter wifiCounter;
    private final TrafficCounter mdsCounter;

    private UsageByNetworkTypeHelper(Context c) {
        context = c;
        database = new NetworkUsageDbHelper(context, "usage_by_network_type.db", null, 2);
        // Both counters accumulate usage for the current interval and are reset at every time
        // boundary.
        wifiCounter = new TrafficCounter(TrafficCounter.wifiName, "media");
        mdsCounter = new TrafficCounter(TrafficCounter.mdsName, "media");
    }

    private static class NetworkUsageDbHelper extends SQLiteOpenHelper {
        public NetworkUsageDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql;
            sql = "create table usage_by_network_type " +
                    "(id integer primary key autoincrement, " +
                    " date text, " +
                    " type text, " +
                    " bytes_tx integer, " +
                    " bytes_rx integer, " +
                    " ts text)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table usage_by_network_type");
            onCreate(db);
        }
    }

    /**
     *  insert for a date, type, bytes tx and rx
     */
    private boolean insertRecord(String date, String type, long tx, long rx, String ts) {
        boolean result = false;
        try {
            // The insert statement is compiled once and reused; all five parameters are rebound on
            // every call.
            if (insertStatement == null) {
                insertStatement = database.getWritableDatabase().compileStatement("insert into usage_by_network_type " +
                        "(date, type, bytes_tx, bytes_rx, ts) values " +
                        "(?,?,?,?,?)");
            }
            insertStatement.bindString(1, date);
            insertStatement.bindString(2, type);
            insertStatement.bindLong(3, tx);
            insertStatement.bindLong(4, rx);
            insertStatement.bindString(5, ts);

            // executeInsert returns -1 when no row was inserted.
            long rowId = insertStatement.executeInsert();
            result = (rowId != -1);
            Logger2.v("OM.UsageByNetworkTypeHelper", String.format("RECORDED: %s tx=%d rx=%d", type, tx,rx));
            if (!result) {
                Logger2.e("OM.UsageByNetworkTypeHelper", "DB INSERT FAILED");
            }
        } catch (SQLiteException e) {
            Logger2.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
        return result;
    }

    /**
     * Insert current counts for a network type, skipped when both counts are zero
     * @param date
     * @param type
     * @param inCounts
     * @return true if a record was inserted
     */
    private boolean insertCounters(String date, String type, DataUsage inCounts) {
        // Nothing is inserted when both counts are zero or below; a record is written if either
        // direction has bytes.
        if (inCounts.getBytesTx() <= 0 && inCounts.getBytesRx() <= 0) {
            Logger2.v("OM.UsageByNetworkTypeHelper", "insert: counters are zero, skipping db insert");
            return false;
        }

        return insertRecord(date, type, inCounts.getBytesTx(), inCounts.getBytesRx(), UsageTimeUtil.getCurrentTimeString());
    }

    public static synchronized UsageByNetworkTypeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UsageByNetworkTypeHelper(context);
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
        Logger2.i("OM.UsageByNetworkTypeHelper", String.format("consolidate: %s %d", date, getRecordCount()));
        String[] cols = new String[] {"date", "type", "sum(bytes_tx)", "sum(bytes_rx)"};
        int consolidatedRecordCount = 0;
        Cursor cursor = null;

        try {
            beginTransaction();
            // Rows already marked CONSOLIDATED are left out, so repeated runs keep existing
            // summaries intact.
            String where = String.format("date<'%s' and ts<>'%s'", date, "CONSOLIDATED");
            // One summed row per date and network type replaces all raw rows for that pair.
            cursor = database.getReadableDatabase().query(true, "usage_by_network_type", cols, where, null, "date, type", null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (!insertRecord(cursor.getString(0),
                            cursor.getString(1),
                            cursor.getLong(2),
                            cursor.getLong(3),
                            "CONSOLIDATED")) {
                        throw new SQLiteException("consolidate: insert failed");
                    }
                    ++consolidatedRecordCount;
                }
                cursor.close();

                // The delete reuses the same where clause, so it removes only the raw rows summed
                // above and not the new CONSOLIDATED rows.
                int count = database.getWritableDatabase().delete("usage_by_network_type", where, null);
                Logger2.i("OM.UsageByNetworkTypeHelper", String.format("consolidate: %d records consolidated to %d records", count, consolidatedRecordCount));
            }
            // An SQLiteException before this point skips this call, so the transaction is
            // rolled back when it ends.
            setTransactionSuccessful();
        } catch (SQLiteException e) {
            consolidatedRecordCount = 0;
            Logger2.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            endTransaction();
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
            // Dates compare as text, so the date format must sort lexically in date order.
            database.getWritableDatabase().execSQL(String.format("delete from usage_by_network_type where date < '%s'", date));
            // Vacuum rebuilds the file to reclaim space freed by the delete.
            database.getWritableDatabase().execSQL("vacuum");
        } catch (Exception e) {
            Logger2.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
    }

    public void endTransaction() {
        try {
            database.getWritableDatabase().endTransaction();
        } catch (Exception e) {
            Logger2.e("OM.UsageByNetworkTypeHelper", "Exception:", e.getMessage());
        }
    }

    /**
     * A single shared cursor is kept open after a successful query and is only closed by the next
     * call, which is why this method is synchronized.
     */
    private Cursor cursor;
    public synchronized LabeledDataUsage getNetworkUsage(String where, String type) {
        LabeledDataUsage result = null;
        try {
            String[] cols = new String[] {"sum(bytes_tx)", "sum(bytes_rx)"};
            Logger2.i("OM.UsageByNetworkTypeHelper", "getNetworkUsage: " + where);
            // close the cursor left open by the previous query
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            // sum over no rows still returns one row, so an empty match yields a result whose
            // getLong gives 0.
            cursor = database.getReadableDatabase().query(true, "usage_by_network_type", cols, where, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = new LabeledDataUsage("usage", type, cursor.getLong(0), cursor.getLong(1));
                } else {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            if (cursor != null)
            {
                cursor.close();
            }
            Logger2.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
        return result;
    }

    public LabeledDataUsage getNetworkUsage(String date1, String date2, String type) {
        // create where clause based on one date or beginDate to endDate
        String where;
        // Equal dates use a single-date match; otherwise the range includes both end dates.
        if (date1.equals(date2)) {
            where = String.format("date='%s' and type='%s'", date1, type);
        } else {
            where = String.format("date>='%s' and date<='%s' and type='%s'", date1,date2,type);
        }
        return getNetworkUsage(where, type);
    }

    /**
     * Get number of records in database
     * @return count
     */
    public int getRecordCount() {
        int count = 0;
        try {
            Cursor cursor = database.getReadableDatabase().query("usage_by_network_type", new String[] {"count(*)"}, null, null, null, null, null);
            if (cursor != null) {
                count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();
            }
        } catch (SQLiteException e) {
            Logger2.e("OM.UsageByNetworkTypeHelper", e.getMessage());
            return 0;
        }
        return count;
    }

    public void handleTimeBoundary(String date) {
        synchronized (this) {
            // save the interval counters for the date
            if (date != null) {
                insertCounters(date, TrafficCounter.wifiName, wifiCounter);
                insertCounters(date, TrafficCounter.mdsName, mdsCounter);
            }

            // reset the counters because we are starting on a new boundary
            wifiCounter.reset();
            mdsCounter.reset();
        }
    }

    /**
     * Records whose date sorts before the date retainDays back are removed.
     */
    public void purge(int retainDays) {
        int recordCount = getRecordCount();

        // delete records older than specified number of days
        String date = UsageTimeUtil.getDateString(retainDays);
        delete(date);

        int recordCountAfter = getRecordCount();
        Logger2.i("OM.UsageByNetworkTypeHelper",
                String.format("purge: records before/after %d/%d", recordCount, recordCountAfter));
    }

    public void setLastMdsCounters(DataUsage counters) {
        mdsCounter.setLastCounters(counters);
    }

    public void setLastWifiCounters(DataUsage counters) {
        wifiCounter.setLastCounters(counters);
    }

    public void setTransactionSuccessful() {
        database.getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * Accumulate the wifi and mds counters for the current interval
     * @param wifiUsage
     * @param mdsUsage
     */
    public void updateCounters(DataUsage wifiUsage, DataUsage mdsUsage) {
        synchronized (this) {
            if (wifiUsage != null) {
                // A null usage leaves that network type's counter unchanged for this update.
                wifiCounter.updateCounters(wifiUsage);
                Logger2.v("OM.UsageByNetworkTypeHelper", String.format("updateCounters: mIntervalWifiCounter tx=%d rx=%d", wifiCounter.getBytesTx(), wifiCounter.getBytesRx()));
            }
            if (mdsUsage != null) {
                mdsCounter.updateCounters(mdsUsage);
                Logger2.v("OM.UsageByNetworkTypeHelper", String.format("updateCounters: mIntervalMdsCounter tx=%d rx=%d", mdsCounter.getBytesTx(), mdsCounter.getBytesRx()));
            }
        }
    }

}
