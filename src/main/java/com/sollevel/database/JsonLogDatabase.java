/*
 * Keeps a SQLite queue of log zip files waiting to be uploaded, in two tables, activation and
 * connection, each keyed by transactionid. Callers insert one row per zip file, later set its
 * ticketId and status or count an upload attempt, read rows back as TicketHelper.LogTicket
 * objects, and delete them by zip file name. Every public method is synchronized on the single
 * shared instance. Database errors are logged and turned into 0 or an empty list. The readers map
 * columns by position, so they depend on the column order that the open helper creates and its
 * upgrade appends.
 */
package com.sollevel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollevel.device.Logger2;
import com.sollevel.logs.TicketHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Json log database tracking the logs zipfiles that need to be uploaded to the server.
 *
 */
public class JsonLogDatabase 
{
	/**
	 * Passed to every LogTicket built by the read methods; it is the context the singleton was
	 * first created with.
	 */
	private Context context;
	
	private JsonLogOpenHelper dbHelper = null;
	
	private static JsonLogDatabase instance = null;
	
	private JsonLogDatabase(Context context)
	{
		this.context = context;
		dbHelper = new JsonLogOpenHelper(context);
	}
	
	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized JsonLogDatabase getInstance(Context context)
	{
		if (instance == null)
			instance = new JsonLogDatabase(context);
		return instance;
	}
	
	/**
	 * Adds one activation row; attempts, uploadTimestamp and ticketId stay NULL until an update
	 * sets them. Returns the new row id, or 0 when insertOrThrow throws, for example for a second
	 * row with the same transactionid, which is the primary key.
	 */
	public synchronized long insertActivationData(String transactionId, String timestamp, String fileName, String status)
	{
		long rc = 0;
		try
		{
		    SQLiteDatabase mSQLiteDatabase = dbHelper.getWritableDatabase();
	        ContentValues values = new ContentValues();
	        values.put("transactionid", transactionId);
	        values.put("timestamp", timestamp);
	        values.put("zipfilename", fileName);
	        values.put("status", status);
	        rc = mSQLiteDatabase.insertOrThrow("activation", null, values);
		}
		catch (SQLiteException e)
		{
			Logger2.error("OM.JsonLogDatabase", e.getMessage());			
		}
		return rc;
	}
	
	/**
	 * userId is stored in the column that readRecord reads back as nai, and metaInfo is the text
	 * later parsed by TicketHelper.JsonMetaInfo.parseJson. Returns the row id, or 0 when the
	 * insert fails, as with a duplicate transactionid.
	 */
	public synchronized long insertConnectionData(String transactionId, String ssid, String bssid,String userId, String timestamp, String fileName, String status, int errorType, String metaInfo)
	{
		long rc = 0;
		try
		{
			SQLiteDatabase mSQLiteDatabase = dbHelper.getWritableDatabase();
			Logger2.info("OM.JsonLogDatabase", new Object[]{"inserting connection data to mSQLiteDatabase : ", transactionId, ssid, bssid, timestamp, fileName, status});
	        ContentValues values = new ContentValues();
	        values.put("transactionid", transactionId);
	        values.put("ssid", ssid);
	        values.put("bssid", bssid);
	        values.put("userId", userId);
	        values.put("timestamp", timestamp);
	        values.put("zipfilename", fileName);
	        values.put("status", status);
	        values.put("errorType", errorType);
	        values.put("metaInfo", metaInfo);
	        rc = mSQLiteDatabase.insertOrThrow("connection", null, values);
		}
		catch (SQLiteException e)
		{
			Logger2.error("OM.JsonLogDatabase", e.getMessage());			
		}
		return rc;
	}
	
	/**
	 * Removes every connection row whose zipfilename equals fileName and returns how many were
	 * removed; 0 means none matched or the delete failed.
	 */
	public synchronized int deleteConnectionData(String fileName)
	{
		int rowDeleted = 0;
		SQLiteDatabase mSQLiteDatabase = null;
		try
		{
			mSQLiteDatabase = dbHelper.getWritableDatabase();
			rowDeleted = mSQLiteDatabase.delete("connection", "zipfilename=?", new String[]{fileName});
		}
		catch (Exception e)
		{
			Logger2.error("OM.JsonLogDatabase", e.getMessage());
		}
		return rowDeleted;	
	}
	
	public synchronized int deleteActivationData(String fileName)
	{
		int rowDeleted = 0;
		SQLiteDatabase mSQLiteDatabase = null;
		try
		{
			mSQLiteDatabase = dbHelper.getWritableDatabase();
			rowDeleted = mSQLiteDatabase.delete("activation", "zipfilename=?", new String[]{fileName});
		}
		catch (Exception e)
		{
			Logger2.error("OM.JsonLogDatabase", e.getMessage());
		}
		return rowDeleted;	
	}
	
	/**
	 * Dispatches on the table name carried in LogTicket.flow, either "connection" or "activation";
	 * any other flow deletes nothing and yields 0.
	 */
	public synchronized long deleteEntry(String flow, String zipFileName, Context context)
	{
		long rowAffected = 0;
		switch(flow)
		{
		case "connection":
			rowAffected = deleteConnectionData(zipFileName);
			break;
		case "activation":
			rowAffected = deleteActivationData(zipFileName);
			break;
		default:
			rowAffected = 0; 
		}
		return rowAffected;
	}
	
	/**
	 * Sets ticketId and status on the activation row with this transactionid and returns the rows
	 * changed, so 0 means no such transaction or an error.
	 */
	public synchronized int updateActivationTicketIdAndStatus(String ticketId, String status, String transactionId)
	{
		int rowAffected = 0;
		try
		{
			SQLiteDatabase mSQLiteDatabase = dbHelper.getWritableDatabase();
			Logger2.info("OM.JsonLogDatabase", new Object[]{"updating activation data to mSQLiteDatabase : ", ticketId,status, transactionId});
			ContentValues values = new ContentValues();
			values.put("ticketId", ticketId);
			values.put("status", status);
			rowAffected = mSQLiteDatabase.update("activation", values, "transactionid=?", new String[]{transactionId});
		}
		catch(Exception e)
		{
			Logger2.error("OM.JsonLogDatabase", e.getMessage());
		}
		return rowAffected;
	}
	
	/**
	 * Same update as for activation, applied to the connection table.
	 */
	public synchronized int updateConnectionTicketIdAndStatus(String ticketId, String status, String transactionId)
	{
		int rowAffected = 0;
		try
		{
			SQLiteDatabase mSQLiteDatabase = dbHelper.getWritableDatabase();
			Logger2.info("OM.JsonLogDatabase", new Object[]{"updating connection data to mSQLiteDatabase : ", ticketId,status, transactionId});
			ContentValues values = new ContentValues();
			values.put("ticketId", ticketId);
			values.put("status", status);
			rowAffected = mSQLiteDatabase.update("connection", values, "transactionid=?", new String[]{transactionId});
		}
		catch(Exception e)
		{
			Logger2.error("OM.JsonLogDatabase", e.getMessage());
		}
		return rowAffected;
	}
	
	/**
	 * ticket.flow is used directly as the table name, so the ticket must come from a read method,
	 * which sets it to "activation" or "connection". The new count is the ticket's in-memory
	 * uploadAttempts plus one, not the stored value: a ticket read with 2 attempts writes 3.
	 * uploadTimestamp gets the current time in milliseconds.
	 */
	public synchronized long updateUploadAttempt(TicketHelper.LogTicket ticket) {
		long rowAffected = 0;
		try {
			SQLiteDatabase mSQLiteDatabase = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("attempts", ticket.uploadAttempts + 1);
			values.put("uploadTimestamp", System.currentTimeMillis());
			rowAffected = mSQLiteDatabase.update(ticket.flow, values, "transactionid=?",
				new String[] { ticket.transactionId });
		} catch (Exception e) {
			Logger2.error("OM.JsonLogDatabase", e.getMessage());
		}
		return rowAffected;
	}
	
	 /**
	  * Reads the whole activation table into tickets. On an error, the tickets built before it are
	  * still returned, and the cursor is always closed.
	  */
	 public synchronized List<TicketHelper.LogTicket> getAllActivationData() {
		List<TicketHelper.LogTicket> ticketList = new ArrayList<TicketHelper.LogTicket>();
	    Cursor c = null;
	    try {
	      SQLiteDatabase db = dbHelper.getReadableDatabase();
	      c = db.query("activation", null, null, null, null, null, null);
	      while (c.moveToNext()) {
	    	TicketHelper.LogTicket ticket = new TicketHelper.LogTicket(context);
	        // Positions follow the activation schema: 0 transactionid, 1 timestamp, 2
	        // uploadTimestamp, 3 attempts, 4 zipfilename, 5 status, 6 ticketId.
	        ticket.transactionId = c.getString(0);
	      
	        ticket.createdAt = c.getString(1);
	        ticket.lastUploadAttempt = c.getLong(2);
	        ticket.uploadAttempts = c.getInt(3);
	        ticket.zipFileName = c.getString(4);
	        ticket.ticketStatus = c.getString(5);
	        ticket.ticketId = c.getString(6);
	        ticket.flow = "activation";
	        ticketList.add(ticket);
	      }
	    } catch (Exception e) {
	      Logger2.error("OM.JsonLogDatabase", e.getMessage());
	    } finally {
	      if (c != null)
	        c.close();
	    }
	    return ticketList;
	  }
	 
	 /**
	  * Same as getAllActivationData but for the connection table, with each row mapped by
	  * readRecord.
	  */
	 public synchronized List<TicketHelper.LogTicket> getAllConnectionData() {
		    List<TicketHelper.LogTicket> ticketList = new ArrayList<TicketHelper.LogTicket>();
		    Cursor c = null;
		    try {
		      SQLiteDatabase db = dbHelper.getReadableDatabase();
		      c = db.query("connection", null, null, null, null, null, null);
		      while (c.moveToNext()) {
		    	TicketHelper.LogTicket ticket = readRecord(c);
		        ticketList.add(ticket);
		      }
		    } catch (Exception e) {
		      Logger2.error("OM.JsonLogDatabase", e.getMessage());
		    } finally {
		      if (c != null)
		        c.close();
		    }
		    return ticketList;
	}

  /**
   * Maps one connection row by position: 0 transactionid, 1 ssid, 2 bssid, 3 userId into nai, 4
   * timestamp, 5 uploadTimestamp, 6 attempts, 7 zipfilename, 8 status, 9 ticketId, 10 errorType,
   * 11 metaInfo. The cursor must already sit on a row that selects all connection columns.
   */
  private TicketHelper.LogTicket readRecord(Cursor c) {
    TicketHelper.LogTicket ticket = new TicketHelper.LogTicket(context);
    ticket.transactionId = c.getString(0);
    ticket.ssid = c.getString(1);
    ticket.bssid = c.getString(2);
    ticket.nai = c.getString(3);
    ticket.createdAt = c.getString(4);
    ticket.lastUploadAttempt = c.getLong(5);
    ticket.uploadAttempts = c.getInt(6);
    ticket.zipFileName = c.getString(7);
    ticket.ticketStatus = c.getString(8);
    ticket.ticketId = c.getString(9);
    ticket.errorType = c.getInt(10);
    ticket.issue = TicketHelper.JsonMetaInfo.parseJson(c.getString(11));
    ticket.flow = "connection";
    return ticket;
  }
  
  /**
   * Returns a list of authentication failures.If number is <=0 returns all records , else returns number of records=  num.
   */
	
	public synchronized List<TicketHelper.LogTicket> getLatestAuthErrors(int num) {
		return queryErrors(num, false, true);
	}
	
	/**
	 * Rows whose errorType is not 1, oldest first; num of 0 or less returns all of them.
	 */
	public synchronized List<TicketHelper.LogTicket> getNonAuthFailures(int num) {
		return queryErrors(num, true, false);
	}
	
	/**
	 * Filters the connection table by comparing errorType with 1, orders by timestamp and
	 * optionally limits the count. getLatestAuthErrors(5) becomes errorType = ? with argument "1",
	 * order "timestamp DESC" and limit "5", which gives the five newest authentication failures.
	 * Rows with a NULL errorType match neither filter, because SQL comparisons with NULL are never
	 * true.
	 */
	private synchronized List<TicketHelper.LogTicket> queryErrors(int num, boolean asc, boolean authErrors) {
	    List<TicketHelper.LogTicket> ticketList = new ArrayList<TicketHelper.LogTicket>();
	    Cursor c = null;
	    try {
	      SQLiteDatabase db = dbHelper.getReadableDatabase();
	      // errorType 1 marks authentication failures
	      String whereClause = authErrors ? "%s = ?" : "%s != ?";
	      String order = asc ? "" : " DESC";
	      // A null limit means no LIMIT clause, so num of 0 or less returns every matching row.
	      String limit = num <= 0 ? null : (String.valueOf(num));
	      c = db.query("connection", null,
	        String.format(whereClause, "errorType"),
	        new String[] {String.valueOf(1)},
	        null, null,
	        "timestamp"+order,
	        limit);
	      if (c == null) return ticketList;
	      while (c.moveToNext()) {
	        TicketHelper.LogTicket ticket = readRecord(c);
	        ticketList.add(ticket);
	      }
	    } catch (Exception e) {
	      Logger2.error("OM.JsonLogDatabase", e.getMessage());
	    } finally {
	      if (c != null)
	        c.close();
	    }
	    return ticketList;		
	}
	
	/**
	 * Creates and upgrades jsonlog.db at schema version 3.
	 */
	private static class JsonLogOpenHelper extends SQLiteOpenHelper
	{
		private static final String jsonLog_database_name = "jsonlog.db";
		private static final int database_version = 3;
		
		public JsonLogOpenHelper(Context context)
		{
			super(context, jsonLog_database_name, null, database_version);
		}

		@Override
		public void onCreate(SQLiteDatabase mSQLiteDatabase) {
			try
			{
				// The column order here fixes the cursor positions used by getAllActivationData
				// and readRecord.
				String createActivationTableSQL = "create table activation("
					+ "transactionid char(100) primary key, "
					+ "timestamp long, "
					+ "uploadTimestamp long, "
					+ "attempts int, "
					+ "zipfilename char(100), "
					+ "status char(100),"
					+ "ticketId char(100)"
					+ ");";
				
				String createConnectionTableSQL = "create table connection("
					+ "transactionid char(100) primary key, "
					+ "ssid char(100), "
					+ "bssid char(100), "
					+ "userId char(100), "
					+ "timestamp long, "
					+ "uploadTimestamp long, "
					+ "attempts int, "
					+ "zipfilename char(100), "
					+ "status char(100),"
					+ "ticketId char(100), "
					+ "errorType int, "
					+ "metaInfo text"
					+ ");";
				mSQLiteDatabase.execSQL(createActivationTableSQL);
				mSQLiteDatabase.execSQL(createConnectionTableSQL);
			}
			catch (Exception e)
			{
				Logger2.error("OM.JsonLogDatabase", e.getMessage());
			}
		}

		/**
		 * Columns added here land at the end of the table, errorType before metaInfo, so they take
		 * positions 10 and 11, where readRecord reads them.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase mSQLiteDatabase, int oldVersion,
				int newVersion) 
		{
			// version 1 lacks errorType, versions 1 and 2 lack metaInfo
			if (oldVersion == 1) {
			  mSQLiteDatabase.execSQL("ALTER TABLE connection ADD COLUMN errorType int");
			}
			mSQLiteDatabase.execSQL("ALTER TABLE connection ADD COLUMN metaInfo text");
		}
		
	}
}
