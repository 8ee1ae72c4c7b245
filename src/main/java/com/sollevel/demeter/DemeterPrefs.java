/*
 * Persists Demeter usage data as JSON strings in one private shared-preferences file: the current
 * session, lists of cell-usage, VPN and inactive speed records, the last single cell and VPN
 * records, and an integer inactive cellular rating. Each list is stored as one JSON array under
 * its own key, so appending reads the whole array, adds one record and writes it all back. Loaders
 * turn missing or unparsable data into null, or into whatever the record parser builds from an
 * empty array, logging parse errors instead of throwing. Every write uses commit, which finishes
 * the disk write before returning.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sollevel.demeter.records.CellUsageRecord;
import com.sollevel.demeter.records.SessionRecord;
import com.sollevel.demeter.records.SpeedRecord;
import com.sollevel.demeter.records.VpnRecord;
import com.sollevel.device.StringUtils;
import com.sollevel.ticket.activation.ActivationLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class saves session and usage records to shared preferences and loads them again.
 */
@SuppressLint("CommitPrefEdits")
class DemeterPrefs
{

	/**
	 * Name of the shared-preferences file every method here opens; the constants below are keys
	 * inside it.
	 */
	private static final String PREFS = "demeter_usage_pref";
	private static final String SESSION_REC = "session_record";
	private static final String CELL_RECORDS = "cell_records";
	private static final String VPN_RECORDS = "vpn_records";
	private static final String INACTIVE_SPEED_RECORD = "inactive_speed_record";
	private static final String INACTIVE_CELLULAR_RATING = "inactive_cellular_rating";
	private static final String LAST_CELL_RECORD = "last_cell_record";
	private static final String LAST_VPN_RECORD = "last_vpn_record";

	static SessionRecord loadSession(Context context, List<CellUsageRecord> cellRecords, List<VpnRecord> vpnRecords)
	{
		// Stays null when no session string is stored, when it is empty, or when parsing or
		// SessionRecord.fromJson throws, since the catch covers every Exception; the cell and VPN
		// lists are handed to fromJson as given.
		SessionRecord sessionRecord = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String sessionStr = prefs.getString(SESSION_REC, null);
		if (!StringUtils.isNullOrEmpty(sessionStr))
		{
			try
			{
				sessionRecord = SessionRecord.fromJson(new JSONObject(sessionStr), cellRecords, vpnRecords);
			}
			catch (Exception e)
			{
				ActivationLogger.error("OM.DemeterPrefs", e.getMessage());
			}	
		}
		return sessionRecord;
	}
	
	static void clearSession(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// commit writes synchronously, so a load right after this call already sees the key gone.
		prefs.edit().remove(SESSION_REC).commit();
	}
	
	static List<CellUsageRecord> loadCellRecords(Context context)
	{
		List<CellUsageRecord> cellRecords = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Defaults to empty array text, so a missing key is parsed like an empty list; only stored
		// text that is not a JSON array reaches the catch and leaves the result null.
		String recordsStr = prefs.getString(CELL_RECORDS, "[]");
		try
		{
			cellRecords = CellUsageRecord.fromJson(new JSONArray(recordsStr));
		}
		catch (JSONException e)
		{
			ActivationLogger.error("OM.DemeterPrefs", e.getMessage());
		}
		
		return cellRecords;
	}
	
	static void clearCellRecords(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().remove(CELL_RECORDS).commit();
	}
	
	
	
	static void saveSession(Context context, SessionRecord sessionRecord)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// Overwrites any earlier session; sessionRecord must not be null because its JSON is read
		// directly.
		editor.putString(SESSION_REC, sessionRecord.getJSONObject().toString());
		editor.commit();
	}
	
	static void saveLastCellRecord(Context context, CellUsageRecord cellRecord)
	{
		// Saving is skipped, leaving any earlier last cell record in place, when the record or its
		// JSON form is null.
		if(cellRecord == null)
			return;
		
		JSONObject jsonObj = cellRecord.getJSONObject();
		if(jsonObj == null)
			return;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(LAST_CELL_RECORD, jsonObj.toString());
		editor.commit();
	}
	
	/**
	 * Takes the record before the context, the reverse order of saveLastCellRecord; the record is
	 * dereferenced without a null check.
	 */
	static void saveLastVpnRecord(final VpnRecord vpnRecord, Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putString(LAST_VPN_RECORD, vpnRecord.getJSONObject().toString());
		edit.commit();
	}
	
	static CellUsageRecord loadLastCellRecord(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String cellRecordStr = prefs.getString(LAST_CELL_RECORD, null);
		// A missing or empty key returns null without calling the parser.
		if(StringUtils.isNullOrEmpty(cellRecordStr))
			return null;
		return CellUsageRecord.fromJson(cellRecordStr);
	}
	
	
	static void clearLastCellRecord(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().remove(LAST_CELL_RECORD).commit();
	}
	
	static void appendCellRecord(final Context context, final CellUsageRecord cellRecord)
	{
		// Read-modify-write of the whole array: with two stored records the loaded list holds two,
		// the new one makes three, and all three are written back. If the stored text fails to
		// parse, the load yields null, the list restarts empty, and the stored array is replaced
		// by the new record alone.
		List<CellUsageRecord> cellRecords = loadCellRecords(context);
		if (cellRecords == null)
			cellRecords = new ArrayList<CellUsageRecord>();
		cellRecords.add(cellRecord);
		JSONArray jsonArray = new JSONArray();
		for(CellUsageRecord record : cellRecords)
		{
			JSONObject cellRecordJsonObj = record.getJSONObject();
			// Records whose JSON form is null are left out of the written array, so they disappear
			// from storage on this append.
			if(cellRecordJsonObj != null)
				jsonArray.put(cellRecordJsonObj);
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(CELL_RECORDS, jsonArray.toString());
		editor.commit();
	}
	
	static List<VpnRecord> loadVpnRecords(Context context)
	{
		List<VpnRecord> vpnRecords = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Same empty-array default and null-on-parse-failure rule as loadCellRecords.
		String recordsStr = prefs.getString(VPN_RECORDS, "[]");
		try
		{
			vpnRecords = VpnRecord.fromJson(new JSONArray(recordsStr));
		}
		catch (JSONException e)
		{
			ActivationLogger.error("OM.DemeterPrefs", e.getMessage());
		}
		
		return vpnRecords;
	}
	
	static void clearVpnRecords(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().remove(VPN_RECORDS).commit();
	}
	
	static VpnRecord loadLastVpnRecord(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String vpnRecordStr = prefs.getString(LAST_VPN_RECORD, null);
		if(StringUtils.isNullOrEmpty(vpnRecordStr))
			return null;
		return VpnRecord.fromJson(vpnRecordStr);
		
	}

	static void clearLastVpnRecord(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().remove(LAST_VPN_RECORD).commit();
	}

	static void appendVpnRecord(final VpnRecord vpnRecord, final Context context)
	{
		// Same rewrite-the-whole-array approach as appendCellRecord, except that each record's
		// JSON is put into the array with no null filter.
		List<VpnRecord> vpnRecords = loadVpnRecords(context);
		if (vpnRecords == null)
			vpnRecords = new ArrayList<VpnRecord>();
		vpnRecords.add(vpnRecord);
		JSONArray jsonArray = new JSONArray();
		for(VpnRecord record : vpnRecords)
		{
			jsonArray.put(record.getJSONObject());
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(VPN_RECORDS, jsonArray.toString());
		editor.commit();
	}
	
	static List<SpeedRecord> loadInactiveSpeedRecords(Context context)
	{
		List<SpeedRecord> speedRecords = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String recordsStr = prefs.getString(INACTIVE_SPEED_RECORD, "[]");
		try
		{
			speedRecords = SpeedRecord.fromJson(new JSONArray(recordsStr));
		}
		catch (JSONException e)
		{
			ActivationLogger.error("OM.DemeterPrefs", e.getMessage());
		}
		
		return speedRecords;
	}
	
	static void clearInactiveSpeedRecords(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().remove(INACTIVE_SPEED_RECORD).commit();
	}
	
	
	static void saveInactiveSpeedRecords(Context context, List<SpeedRecord> speedRecords)
	{
		// A null list leaves the stored records unchanged, while an empty list stores an empty
		// array; the stored array is replaced, not appended to.
		if(speedRecords == null)
			return;
		
		JSONArray jsonArray = new JSONArray();
		for(SpeedRecord record : speedRecords)
		{
			JSONObject speedRecordJsonObj = record.getJSONObject();
			if(speedRecordJsonObj != null)
				jsonArray.put(speedRecordJsonObj);
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(INACTIVE_SPEED_RECORD, jsonArray.toString());
		editor.commit();
	}
	
	static int loadInactiveCellularRating(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Returns -1 when no rating has been saved or it was cleared.
		return prefs.getInt(INACTIVE_CELLULAR_RATING, -1);
	}
	
	static void clearInactiveCellularRating(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().remove(INACTIVE_CELLULAR_RATING).commit();
	}
	
	
	static void saveInactiveCellularRating(Context context, int rating)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(INACTIVE_CELLULAR_RATING, rating);
		editor.commit();
	}
}
