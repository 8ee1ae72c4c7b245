/*
 * Keeps network blacklist rows (ssid, mac, filterAction, filter) in two SQLite files, blnwrk_a.db
 * and blnwrk_b.db, so one can be reloaded while the other answers queries. getInstance opens the
 * query file and getUpdateInstance opens the update file, with the choice taken from a stored
 * preference. loadBlacklistNetworkRecords clears the update file and feeds each blacklist XML file
 * to a parser built on the update instance. swapInstances then closes both cached instances and
 * flips the preference, so the next getInstance reads the freshly loaded file.
 */
package com.sollevel.blacklist;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.config.BlacklistParser;
import com.sollevel.config.CMPolicyParser;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.PolicyFileName;
import com.sollevel.config.UserPreferences;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * BlacklistDatabase is the class that is used to retrieve and insert a single 
 * transaction into the current/update database. 
 *
 */
public class BlacklistDatabase
{
    private static final String TAG = "OM.ManualLoginNetworkHelper";

    private SQLiteStatement insertStatement;
    private DatabaseHelper dbHelper;

    private String columns[] = new String[] { "ssid", "mac","filterAction", "filter" };
    private static BlacklistDatabase instance;
    private static BlacklistDatabase updateInstance;
    private static int generation;

    /**
     * Both getInstance and getUpdateInstance set this, so it holds the context of whichever was
     * called last.
     */
    private static Context appContext;
    
    /**
     * Read .xml data containing list of ssid,mac,filterAction,filter 
     * and using BlacklistParser parse it so that the contents can be
     * inserted into the database for later retrieval. 
     *
     * @param context - Android Context
     * @return - boolean indicating success of parsing the .xml file, and inserting into the database
     */
    public static boolean loadBlacklistNetworkRecords(Context context)
    {
        ArrayList<CachedNetworkRecord> tmp = new ArrayList<CachedNetworkRecord>();
        BlacklistDatabase helper = null;
        InputStream fs = null;
        try
        {
            // When the update configuration is invalid, this returns false before the update file
            // is touched, so its previous contents stay.
            if (!ConfigManager.getUpdateInstance(context).isValid())
            {
                Logger2.error(TAG, "NO VALID PROFILE/CONFIG FOUND");
                return false;
            }
            // getUpdateInstance also stores the context in appContext, which the file-list lookup
            // below relies on; an empty file list leaves the table empty and still returns true.
            helper = BlacklistDatabase.getUpdateInstance(context);
            // Empty the table before reloading
            helper.delete();
            BlacklistParser parser = new BlacklistParser(helper);
            final ArrayList<String> xmlFiles = BlacklistParser.getBlacklistNetworkFile(appContext, false);
            for (int i = 0; i < xmlFiles.size(); i++)
            {
                fs = null;
                try
                {
                    fs = new FileInputStream(xmlFiles.get(i));
                    parser.readXML(fs);
                }
                catch (Exception e)
                {
                    Logger2.error(TAG, e.getMessage());
                    // A failure in any file stops the load with false, but rows already parsed
                    // from earlier files stay in the update table; the finally block closes the
                    // stream first.
                    return false;
                }
                finally
                {
                    closeQuietly(fs);
                }
            }
            return true;
        }
        catch (Exception e)
        {
            Logger2.error(TAG, e.getMessage());
        }
        return false;
    }

    public static synchronized BlacklistDatabase getInstance(Context context)
    {
        // Created lazily, and its file is fixed at construction, so a flipped preference only
        // takes effect after swapInstances clears this field.
        if (null == instance) instance = new BlacklistDatabase(context, false);
        appContext = context;

        return instance;
    }

    public static synchronized BlacklistDatabase getUpdateInstance(Context context)
    {
        if (null == updateInstance)
        { updateInstance = new BlacklistDatabase(context, true); }
        appContext = context;
        return updateInstance;
    }

    public static synchronized void swapInstances(Context context)
    {
        if (null != instance) instance.close();
        if (null != updateInstance) updateInstance.close();
        instance = null;
        updateInstance = null;
        // switch what database instance will be opened/closed 
        UserPreferences.getInstance(context).setUsingBlacklistDbA(!UserPreferences.getInstance(context).isUsingBlacklistDbA());
        Logger2.info(TAG, "swapInstances: isUsingBlNwrkDbA=" + UserPreferences.getInstance(context).isUsingBlacklistDbA());
        generation = 0;
    }

    private BlacklistDatabase(Context context, boolean update)
    {
        final String queryDbFile;
        final String updateDbFile;

        if (UserPreferences.getInstance(context).isUsingBlacklistDbA())
        {
        	queryDbFile = "blnwrk_a.db";
        	updateDbFile = "blnwrk_b.db";
        }
        else
        {
        	queryDbFile = "blnwrk_b.db";
        	updateDbFile = "blnwrk_a.db";
        }

        Logger2.info(TAG, String.format("query=%s update=%s", queryDbFile, updateDbFile));
        final String dbFile = update ? updateDbFile : queryDbFile;

        try {
            // Version 1 is passed to SQLiteOpenHelper, which opens the file lazily on the first
            // getReadableDatabase or getWritableDatabase call; an older file version triggers
            // onUpgrade.
            dbHelper = new DatabaseHelper(context, dbFile, null, 1);
        } catch (Exception e) {
            Logger2.warn(TAG, e.getMessage());
        }
    }
    
    public void close()
    {
        if (null != insertStatement) insertStatement.close();
        if (null != dbHelper) dbHelper.close();
    }

    /**
     * SQLiteOpenHelper returns its cached open database, so begin, mark-successful and end all act
     * on one connection. Rows inserted in between commit only if setTransactionSuccessful was
     * called.
     */
    public void beginTransaction()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.endTransaction();
    }

    public CachedNetworkRecord select(String ssid, String mac, String action, String subCase)
    {
        try {
            // The mac is left out of the WHERE clause; sqlEscapeString quotes the other three
            // values, and the mac is checked row by row below.
            String where = String.format(
                    "ssid=%s AND filterAction=%s AND filter=%s",
                    DatabaseUtils.sqlEscapeString(ssid),
                    DatabaseUtils.sqlEscapeString(action),
                    DatabaseUtils.sqlEscapeString(subCase));        	
        
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // This is a distinct query with no ORDER BY, so the first match means the first row in
            // the order SQLite returns.
            Cursor cursor = db.query(true, "blacklist_network", columns, where, null, null, null, null, null);
            
            if (null != cursor) {
                CachedNetworkRecord retval = null;
                // use first match if there are multiple entries for ssid
                if (cursor.moveToFirst()) {
                    do {
                    	// rows with "any" or an empty mac match every address
                        if (cursor.getString(1).equalsIgnoreCase("any") || StringUtils.isNullOrEmpty(cursor.getString(1))) {
                            retval = new CachedNetworkRecord(cursor.getString(0),"any");
                            break;
                        }
                    	// second find rows that actually match the mac address 
                        else if (cursor.getString(1).equals(mac)) {
                            retval = new CachedNetworkRecord(cursor.getString(0),cursor.getString(1));
                            break;
                        }
                    }
                    while (cursor.moveToNext());
                }

                cursor.close();
                return retval;
            }
        } catch (SQLiteException e) {
        	Logger2.error(TAG, e.getMessage());
        }
        return null;             
    }

    public boolean insert(String ssid, String mac, String action, String subCase)
    {
        try {
            // The statement is compiled once per instance and rebound for each row; close releases
            // it.
            if (insertStatement == null)
            {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
            insertStatement = db.compileStatement("insert into blacklist_network " +
                    "(ssid, mac,filterAction, filter) values (?, ?, ?, ?)");
            }
            // bindString rejects null, so null fields are stored as empty strings; select later
            // reads an empty mac as a wildcard.
            insertStatement.bindString(1, nullToEmpty(ssid));
            insertStatement.bindString(2, nullToEmpty(mac));
            insertStatement.bindString(3, nullToEmpty(action));
            insertStatement.bindString(4, nullToEmpty(subCase));
            insertStatement.executeInsert();
            return true;
        } catch (SQLiteException e)
        {
        	Logger2.error(TAG, e.getMessage());
            return false;
        }
    }

    public void delete()
    {
        try {
            // Errors are logged and swallowed, so loadBlacklistNetworkRecords goes on parsing even
            // if the clear failed.
            dbHelper.getWritableDatabase().execSQL("delete from blacklist_network");
            // VACUUM rebuilds the file to reclaim the space of the deleted rows; it cannot run
            // inside a transaction.
            dbHelper.getWritableDatabase().execSQL("vacuum"); // really cleanup
        } catch (Exception e) {
        	Logger2.error(TAG, e.getMessage());
        }
    }
    
    private String nullToEmpty(String s)
    {
        return (s == null) ? "" : s;
    }

    private static void closeQuietly(InputStream io)
    {
        try {
            if (io != null) {
                io.close();
            }
        } catch (IOException e) {
            // Close failures are logged and not rethrown, so they never change the load's return
            // value.
            Logger2.error(TAG, "IOException: " , e.getMessage());
        }
    }

    private static final PolicyFileName policyLog = new PolicyFileName(
            "GlobalCMPolicy", "XML".toLowerCase(Locale.US));
    
    private static final PolicyFileName log = CMPolicyParser.log;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        private boolean upgraded;

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
            upgraded = false;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Logger2.info(TAG, "onCreate");
            // The autoincrement id precedes four text columns whose order matches the columns
            // array: select reads ssid at index 0 and mac at index 1.
            db.execSQL("create table blacklist_network (" +
                       "id integer primary key autoincrement, " +
                       " ssid text, " +
                       " mac text, " +
                       " filterAction text, " +
                       " filter text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        	Logger2.info(TAG, String.format("onUpgrade from %d to %d", oldVersion, newVersion));
            // Any version change drops the table with all its rows, then recreates it empty.
            db.execSQL("drop table blacklist_network");
            onCreate(db);
            upgraded = true;
        }
    }
}
