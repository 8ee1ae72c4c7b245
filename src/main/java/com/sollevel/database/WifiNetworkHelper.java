/*
 * Manages two SQLite files, wifi_a.db and wifi_b.db, that hold directory-derived Wi-Fi network
 * records, and answers SSID lookups against them. A user preference decides which file is live,
 * read through getInstance, and which is the staging copy, filled through getUpdateInstance;
 * swapInstances closes both helpers and flips that preference, so the staged file becomes the live
 * one. Records go into an exact-SSID table or a wildcard table holding regex alternations, plus a
 * directory_data table describing the source directory files. select merges wildcard and exact
 * matches, filters them by security flags, removes duplicates, and sorts them by priority.
 * checkDbUpgrade probes the live file, and if a schema version change recreated its tables,
 * repopulates them from the current directory XML files.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.config.DirectoryParser;
import com.sollevel.config.DirectoryRecord;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.config.WifiNetworkRecord.EapConfig;
import com.sollevel.config.WifiNetworkRecord.NetworkSource;
import com.sollevel.config.WifiNetworkRecordList;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkDirectoryParser;
import com.sollevel.credential.CredentialType;
import com.sollevel.credential.SimpleNaiTemplate;
import com.sollevel.credential.TypedNaiTemplate;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance owns one DbHelper bound to one file for its whole life; all static state
 * (appContext, the two singletons, upgradeStatus) is shared by both instances.
 */
public class WifiNetworkHelper {

	/**
	 * Tracks the schema rebuild: onUpgrade sets UPGRADE_REQD, and upgradeIfNeeded moves it through
	 * UPGRADE_IN_PROGRESS to UPGRADE_COMPLETE; only UPGRADE_REQD triggers a reload.
	 */
	private enum UpgradeStatus {
		NO_UPGRADE, UPGRADE_REQD, UPGRADE_IN_PROGRESS, UPGRADE_COMPLETE
	}

	private static final String TAG = "OM.WifiNetworkHelper";

	/**
	 * Overwritten by checkDbUpgrade, the two-argument loadWifiRecords and every getInstance or
	 * getUpdateInstance call, so it holds whichever Context was passed last; select and
	 * addMatchingRecords read it to reach ConfigManager and UserPreferences.
	 */
	private static Context appContext;

	private static WifiNetworkHelper instance;
	private static WifiNetworkHelper updateInstance;
	private static UpgradeStatus upgradeStatus = UpgradeStatus.NO_UPGRADE;

	private DbHelper dbHelper;

	/**
	 * Cache of compiled wildcard patterns for this instance, filled by queryWildcardCursor on its
	 * first lookup; new instances created after a swap start with an empty cache.
	 */
	List<WildcardPattern> wildcardPatterns = null;

	/**
	 * The preference is read once here, so the file an instance uses is fixed until swapInstances
	 * discards it. For example, if isUsingWifiA is true, the live instance opens wifi_a.db and the
	 * update instance opens wifi_b.db.
	 */
	private WifiNetworkHelper(Context ctx, boolean isUpdate) {

		String query;
		String update;

		if (UserPreferences.getInstance(ctx).isUsingWifiA()) {
			query = "wifi_a.db";
			update = "wifi_b.db";
		} else {
			query = "wifi_b.db";
			update = "wifi_a.db";
		}

		Logger2.i(TAG, new Object[] { String.format("query=%s update=%s", query, update) });

		// Schema version 9; opening a file created with a lower version runs DbHelper.onUpgrade
		// the first time the database is actually opened.
		dbHelper = new DbHelper(ctx, isUpdate ? update : query, null, 9);
		wildcardPatterns = new ArrayList<WildcardPattern>();
	}

	/**
	 * SQLiteStatement.bindString does not accept null, so every optional value is stored as an
	 * empty string; a stored column is therefore "" rather than NULL when a field was absent.
	 */
	private String emptyIfNull(String in) {
		return in == null ? "" : in;
	}

	/**
	 * Opens and creates or upgrades one of the two database files; the file name passed in decides
	 * which file.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(ctx, name, factory, version);
		}

		/**
		 * Each table is created in its own try block, so an SQLiteException on one table (for
		 * example, if it already exists) is swallowed and the others are still created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger2.i(TAG, new Object[] { "onCreate" });
			try {

				StringBuilder sb = new StringBuilder();
				sb.append("create table wifi_network ");
				sb.append("(id integer primary key autoincrement, ");
				sb.append(" priority integer, ");
				sb.append(" ssid text, ");
				sb.append(" prefix text, ");
				sb.append(" suffix text, ");
				sb.append(" auth_method text, ");
				sb.append(" security_mode text, ");
				sb.append(" security_key text, ");
				sb.append(" dir_id text, ");
				sb.append(" protocol text, ");
				sb.append(" outer_identity text, ");
				sb.append(" inner_identity text, ");
				sb.append(" ca_certificate text, ");
				sb.append(" validate_server_cert text, ");
				sb.append(" use_gateway_returned_url, ");
				sb.append(" post_connect_url, ");
				sb.append(" inpr text");
				sb.append(", supportedprefixlist text");
				sb.append(", supportedsuffixlist text");
				sb.append(", commonrateselector text");
				sb.append(", iseelenabled text");
				sb.append(", broadcast\ttext");
                sb.append(", servernamelist text");
                sb.append(", trustedcalist  text");
                sb.append(", outer_tunnel_credtype text"); // credential type
                sb.append(", account text");

				sb.append(")");

				db.execSQL(sb.toString());

			} catch (SQLiteException ex) {
			}

			try {
				StringBuilder sb = new StringBuilder();
				sb.append("create table wifi_network_wildcard");
				sb.append("(id integer primary key autoincrement, ");
				sb.append(" priority integer, ");
				sb.append(" ssid text, ");
				sb.append(" prefix text, ");
				sb.append(" suffix text, ");
				sb.append(" auth_method text, ");
				sb.append(" security_mode text, ");
				sb.append(" security_key text, ");
				sb.append(" dir_id text, ");
				sb.append(" protocol text, ");
				sb.append(" outer_identity text, ");
				sb.append(" inner_identity text, ");
				sb.append(" ca_certificate text, ");
				sb.append(" validate_server_cert text, ");
				sb.append(" use_gateway_returned_url, ");
				sb.append(" post_connect_url, ");
				sb.append(" inpr text");
				sb.append(", supportedprefixlist text");
				sb.append(", supportedsuffixlist text");
				sb.append(", commonrateselector text");
				sb.append(", iseelenabled text");
				sb.append(", broadcast\ttext");
                sb.append(", servernamelist text");
                sb.append(", trustedcalist  text");
                sb.append(", outer_tunnel_credtype text"); // credential type
                sb.append(", account text");

				// The wildcard table repeats every wifi_network column and adds this one, which
				// holds the alternation regex built by insertWildCard.
				sb.append(" , wildcardpattern text");
				sb.append(" )");

				db.execSQL(sb.toString());

			} catch (SQLiteException ex) {
			}

			try {
				StringBuilder sb = new StringBuilder();
				sb.append("create table directory_data");
				sb.append("(id integer primary key autoincrement, ");
				sb.append(" dir_id text, ");
				sb.append(" filename text, ");
				sb.append(" version text, ");
				sb.append(" version_delimiter text, ");
				sb.append(" geo_region text");
				sb.append(") ");

				db.execSQL(sb.toString());

			} catch (SQLiteException ex) {
			}
		}

		/**
		 * Every version change discards all stored data instead of migrating it; the tables come
		 * back empty, and the flag below tells upgradeIfNeeded to reload them from the directory
		 * XML files.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			Logger2.i(TAG, new Object[] { String.format("onUpgrade from %d to %d", oldV, newV) });
			try {
				db.execSQL("drop table wifi_network");
			} catch (SQLiteException ex) {
			}
			try {
				db.execSQL("drop table wifi_network_wildcard");
			} catch (SQLiteException ex) {
			}
			try {
				db.execSQL("drop table directory_data");
			} catch (SQLiteException ex) {
			}
			onCreate(db);
			// The flag is static, so it is seen by the upgradeIfNeeded call that follows in
			// checkDbUpgrade, even though this runs inside the probe helper.
			upgradeStatus = UpgradeStatus.UPGRADE_REQD;
		}
	}

	/**
	 * beginTransaction, setTransactionSuccessful and endTransaction wrap the writable database and
	 * must be called in that order by the caller; without setTransactionSuccessful, endTransaction
	 * rolls back every insert made in between.
	 */
	public void beginTransaction() {
		dbHelper.getWritableDatabase().beginTransaction();
	}

	/**
	 * The compiled insert statements belong to this helper's writable database, so they are closed
	 * before the helper itself; they stay null if no insert of that kind ran.
	 */
	public void close() {

		if (insertStatement != null)
			insertStatement.close();
		if (insertWildcardStatement != null)
			insertWildcardStatement.close();
		if (insertDirectoryStatement != null)
			insertDirectoryStatement.close();
		if (dbHelper != null)
			dbHelper.close();
	}

	/**
	 * Clears only the two record tables; directory_data is cleared separately by
	 * deleteDirectoryData.
	 */
	public void delete() {
		try {
			dbHelper.getWritableDatabase().execSQL("delete from wifi_network");
			dbHelper.getWritableDatabase().execSQL("delete from wifi_network_wildcard");

			// SQLite refuses VACUUM inside an open transaction, so this must run outside
			// beginTransaction/endTransaction; the failure would only be logged, after the deletes
			// already took effect.
			dbHelper.getWritableDatabase().execSQL("vacuum");

		} catch (Exception ex) {
			Logger2.e(TAG, ex.getMessage());
		}

	}

	/**
	 * Clears the directory_data rows that prepareDirectoryDB is about to rewrite; VACUUM has the
	 * same restriction on open transactions as in delete.
	 */
	public void deleteDirectoryData() {
		try {
			dbHelper.getWritableDatabase().execSQL("delete from directory_data");

			dbHelper.getWritableDatabase().execSQL("vacuum");

		} catch (Exception ex) {
			Logger2.e(TAG, ex.getMessage());
		}

	}

	public void endTransaction() {
		dbHelper.getWritableDatabase().endTransaction();

	}

	/**
	 * Rebuilds one NetworkDirectoryParser per distinct directory_data row, and returns an empty
	 * list when the table is empty or the query fails.
	 */
	public List<NetworkDirectoryParser> getDirectoryXmlList() {

		List<NetworkDirectoryParser> networkDirectoryList = new ArrayList<NetworkDirectoryParser>();

		try {

			// This order matches both the NetworkDirectoryParser constructor arguments and the
			// bind order in insertDirectoryEntry, so a directory entry written by one is read back
			// field for field by the other.
			String[] columns = new String[] { "dir_id", "filename", "version", "version_delimiter", "geo_region" };

			Cursor cursor = dbHelper.getReadableDatabase().query(true, "directory_data", columns, null, null,
					null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {

					NetworkDirectoryParser networkDirectory = new NetworkDirectoryParser(cursor.getString(0), cursor
							.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));

					networkDirectoryList.add(networkDirectory);
				}

				cursor.close();
			}

			Logger2.i(TAG, new Object[] { "Total directory record count : ", networkDirectoryList.size() });

			return networkDirectoryList;

		} catch (SQLException ex) {
			Logger2.e(TAG, ex.getMessage());
		}

		return networkDirectoryList;
	}

	/**
	 * Returns the row count of wifi_network plus that of wifi_network_wildcard. For example, 40
	 * exact rows and 3 wildcard rows give 43.
	 */
	public int getRecordCount() {

		int count = 0;
		int countWildCard = 0;
		try {

			Cursor cursor = dbHelper.getReadableDatabase().query("wifi_network", new String[] { "count(*)" }, null,
					null, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst())
					count = cursor.getInt(0);

				cursor.close();
			}

			Cursor cursorWildCard = dbHelper.getReadableDatabase().query("wifi_network_wildcard",
					new String[] { "count(*)" }, null, null, null, null, null);

			if (cursorWildCard != null) {
				if (cursorWildCard.moveToFirst())
					countWildCard = cursorWildCard.getInt(0);

				cursorWildCard.close();
			}

		} catch (SQLiteException ex) {
			Logger2.e(TAG, ex.getMessage());
			// Any SQLite failure, including one on the second count, reports 0 rather than a
			// partial total.
			return 0;
		}

		return count + countWildCard;

	}

	/**
	 * Compiled once on first use and rebound for each row, so bulk loads avoid re-parsing the SQL;
	 * close() releases them.
	 */
	private SQLiteStatement insertStatement;
	private SQLiteStatement insertWildcardStatement;
	private SQLiteStatement insertDirectoryStatement;

	/**
	 * Retrieve Network Names, and SECURITY MODE from database
	 * 
	 * @return the non-broadcast networks, or null if the directory list is empty
	 */
	public List<NetworkSummary> getNonBroadcastNetworks() {

		List<NetworkSummary> nonBroadcastList = new ArrayList<NetworkSummary>();

		// A null result means no directory is configured, which callers can tell apart from an
		// empty list meaning no hidden networks were found or the query failed.
		if (ConfigManager.getInstance(appContext).getDirectoryList().size() == 0) {
			Logger2.i(TAG, new Object[] { "Direcory list is empty!!" });

			return null;
		}
		// Matches the exact lowercase text 'false'; a row whose broadcast column holds "" (field
		// absent) or any other spelling is not treated as non-broadcast.
		String selection = String.format("broadcast= %s", DatabaseUtils.sqlEscapeString("false"));

		Cursor cursor = null;
		try {
			// DISTINCT applies to the (ssid, security_mode) pair, so one SSID appears once for
			// each distinct security mode, ordered by priority.
			cursor = dbHelper.getReadableDatabase().query(true, "wifi_network",
					new String[] { "ssid", "security_mode" }, selection, null, null, null,
					"priority", null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String nonBroadcastName = cursor.getString(0);
					String securityMode = cursor.getString(1);
					// Rows stored with an empty SSID (null at insert time, because of emptyIfNull)
					// are skipped.
					if (nonBroadcastName != null && nonBroadcastName.length() > 0) {
						nonBroadcastList.add(new NetworkSummary(nonBroadcastName, securityMode));
					}
				}
			}

		} catch (SQLiteException e) {
			Logger2.e(TAG, "SQLiteException:", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return nonBroadcastList;
	}

	/**
	 * Inner (non-static) class holding the SSID and security mode of one non-broadcast network.
	 */
	public class NetworkSummary {

		private String ssid;
		private String security;

		NetworkSummary(String _ssid, String _security) {

			ssid = _ssid;
			security = _security;
		}

		public String getSSID() {
			return ssid;
		}

		public String getSecurity() {
			return security;
		}
	}

	/**
	 * Routes a parsed network to the wildcard table when isWildCard is set, where wildcardPatterns
	 * is used; otherwise it goes to the exact table and wildcardPatterns is ignored. Returns false
	 * only when SQLite threw.
	 */
	public boolean insert(int priority, String ssid, String prefix, String suffix, String authMethod,
			String securityMode, String securityKey, String dirID, String protocol, String innerIdentity,
			String outerIdentity, String credentialType, String caCertificate, String serverCertVadation,
			String useGatewayURL, String postConnectURL, String inpr, String supportedPrefixList,
			String supportedSuffixList, String commonSelectedRate, String iseelEnabled, boolean isWildCard,
			List<String> wildcardPatterns, String broadcast, String serverNameList, String trustedCaList,
			String account) {
		if (isWildCard) {

			return insertWildCard(priority, ssid, prefix, suffix, authMethod, securityMode, securityKey, dirID,
					protocol, innerIdentity, outerIdentity, credentialType, caCertificate, serverCertVadation,
					useGatewayURL, postConnectURL, inpr, supportedPrefixList, supportedSuffixList, commonSelectedRate,
					iseelEnabled, wildcardPatterns, broadcast, serverNameList, trustedCaList, account);
		}

		return insertRecord(priority, ssid, prefix, suffix, authMethod, securityMode, securityKey, dirID, protocol,
				innerIdentity, outerIdentity, credentialType, caCertificate, serverCertVadation, useGatewayURL,
				postConnectURL, inpr, supportedPrefixList, supportedSuffixList, commonSelectedRate, iseelEnabled,
				broadcast, serverNameList, trustedCaList, account);

	}

	/**
	 * Writes one row to wifi_network. Callers can batch many calls inside a transaction opened
	 * with beginTransaction.
	 */
	private boolean insertRecord(int priority, String ssid, String prefix, String suffix, String authMethod,
			String securityMode, String securityKey, String dirID, String protocol, String innerIdentity,
			String outerIdentity, String credentialType, String caCertificate, String serverCertVadation,
			String useGatewayURL, String postConnectURL, String inpr, String supportedPrefixList,
			String supportedSuffixList, String commonSelectedRate, String iseelEnabled, String broadcast,
			String serverNameList, String trustedCaList, String account) {
		try {
			// The placeholder order here differs from the parameter order: credentialType binds to
			// position 24 (outer_tunnel_credtype) and account to 25, and the numbering below
			// follows the column list, not the arguments.
			if (insertStatement == null) {

				StringBuilder sb = new StringBuilder();
				sb.append("insert into wifi_network");
				sb.append(" (priority, ssid, prefix, suffix, ");
				sb.append("auth_method, security_mode, security_key, ");
				sb.append("dir_id, protocol, inner_identity, ");
				sb.append("outer_identity, ca_certificate, validate_server_cert, ");
				// SQLite column names are case-insensitive, so Use_gateway_returned_url and
				// servernameList resolve to the lowercase columns created in onCreate.
				sb.append("Use_gateway_returned_url, post_connect_url,inpr,");
				sb.append("supportedprefixlist, supportedsuffixlist, commonrateselector,");
				sb.append("iseelenabled, broadcast, servernameList, trustedcalist, ");
				sb.append("outer_tunnel_credtype, account");
				sb.append(") ");
				sb.append("values (?,?,?,?, ");
				sb.append("?,?,?,?, ");
				sb.append("?,?,?,?, ");
				sb.append("?,?,?,?, ");
				sb.append("?,?,?,?, ");
				sb.append("?,?,?,?,");
				sb.append("?)");

				insertStatement = dbHelper.getWritableDatabase().compileStatement(sb.toString());
			}

			insertStatement.bindLong(1, priority);

			insertStatement.bindString(2, emptyIfNull(ssid));
			insertStatement.bindString(3, emptyIfNull(prefix));
			insertStatement.bindString(4, emptyIfNull(suffix));
			insertStatement.bindString(5, emptyIfNull(authMethod));
			insertStatement.bindString(6, emptyIfNull(securityMode));
			insertStatement.bindString(7, emptyIfNull(securityKey));
			insertStatement.bindString(8, emptyIfNull(dirID));
			insertStatement.bindString(9, emptyIfNull(protocol));
			insertStatement.bindString(10, emptyIfNull(innerIdentity));
			insertStatement.bindString(11, emptyIfNull(outerIdentity));
			insertStatement.bindString(12, emptyIfNull(caCertificate));
			insertStatement.bindString(13, emptyIfNull(serverCertVadation));
			insertStatement.bindString(14, emptyIfNull(useGatewayURL));
			insertStatement.bindString(15, emptyIfNull(postConnectURL));
			insertStatement.bindString(16, emptyIfNull(inpr));

			insertStatement.bindString(17, emptyIfNull(supportedPrefixList));
			insertStatement.bindString(18, emptyIfNull(supportedSuffixList));
			insertStatement.bindString(19, emptyIfNull(commonSelectedRate));

			insertStatement.bindString(20, emptyIfNull(iseelEnabled));
			insertStatement.bindString(21, emptyIfNull(broadcast));
			insertStatement.bindString(22, emptyIfNull(serverNameList));
			insertStatement.bindString(23, emptyIfNull(trustedCaList));

			insertStatement.bindString(24, emptyIfNull(credentialType));
			insertStatement.bindString(25, emptyIfNull(account));
			
			insertStatement.executeInsert();

			return true;

		} catch (SQLiteException ex) {
			Logger2.e(TAG, ex.getMessage());
		}

		return false;
	}

	/**
	 * Same as insertRecord, plus a combined pattern in the wildcardpattern column; 26
	 * placeholders, with the pattern at position 21 and every later column shifted by one.
	 */
	public boolean insertWildCard(int priority, String ssid, String prefix, String suffix, String authMethod,
			String securityMode, String securityKey, String dirID, String protocol, String innerIdentity,
			String outerIdentity, String credentialType, String caCertificate, String serverCertVadation,
			String useGatewayURL, String postConnectURL, String inpr, String supportedPrefixList,
			String supportedSuffixList, String commonSelectedRate, String iseelEnabled, List<String> wildcardPatterns,
			String broadcast, String serverNameList, String trustedCaList, String account) {

		try {
			// -- build wild card list
			String wildCard = "";
			// Joins the patterns into one regex alternation. For example, ["Cafe.*",
			// "Hotel-[0-9]+"] becomes "(Cafe.*)|(Hotel-[0-9]+)". A null or empty list stores "",
			// and queryWildcardCursor skips such a row, so it can never match.
			if (wildcardPatterns != null) {
				for (String pattern : wildcardPatterns) {

					if (wildCard.length() != 0) {
						wildCard += "|";
					}

					// Each pattern is wrapped in its own group, so the alternation operator
					// separates whole patterns instead of binding to neighbouring characters.
					wildCard += "(" + pattern + ")";

				}
			}

			if (insertWildcardStatement == null) {

				StringBuilder sb = new StringBuilder();
				sb.append("insert into wifi_network_wildcard");
				sb.append("(priority, ssid, prefix, suffix, ");
				sb.append("auth_method, security_mode, security_key, ");
				sb.append("dir_id, protocol, inner_identity, ");
				sb.append("outer_identity,ca_certificate, validate_server_cert, ");
				sb.append("Use_gateway_returned_url, post_connect_url,inpr,");
				sb.append("supportedprefixlist, supportedsuffixlist, commonrateselector, ");
				sb.append("iseelenabled ,wildcardpattern, broadcast, servernamelist, trustedcalist, ");
				sb.append("outer_tunnel_credtype, account ) ");
				sb.append("values (?,?,?,?, ");
				sb.append("?,?,?,?, ");
				sb.append("?,?,?,?, ");
				sb.append("?,?,?,?, ");
				sb.append("?,?,?,?,?");
				sb.append(", ?,?,?,?,?)");

				insertWildcardStatement = dbHelper.getWritableDatabase().compileStatement(sb.toString());
			}

			insertWildcardStatement.bindLong(1, priority);

			insertWildcardStatement.bindString(2, emptyIfNull(ssid));
			insertWildcardStatement.bindString(3, emptyIfNull(prefix));
			insertWildcardStatement.bindString(4, emptyIfNull(suffix));
			insertWildcardStatement.bindString(5, emptyIfNull(authMethod));
			insertWildcardStatement.bindString(6, emptyIfNull(securityMode));
			insertWildcardStatement.bindString(7, emptyIfNull(securityKey));
			insertWildcardStatement.bindString(8, emptyIfNull(dirID));
			insertWildcardStatement.bindString(9, emptyIfNull(protocol));
			insertWildcardStatement.bindString(10, emptyIfNull(innerIdentity));
			insertWildcardStatement.bindString(11, emptyIfNull(outerIdentity));
			insertWildcardStatement.bindString(12, emptyIfNull(caCertificate));
			insertWildcardStatement.bindString(13, emptyIfNull(serverCertVadation));
			insertWildcardStatement.bindString(14, emptyIfNull(useGatewayURL));
			insertWildcardStatement.bindString(15, emptyIfNull(postConnectURL));
			insertWildcardStatement.bindString(16, emptyIfNull(inpr));
			insertWildcardStatement.bindString(17, emptyIfNull(supportedPrefixList));

			insertWildcardStatement.bindString(18, emptyIfNull(supportedSuffixList));

			insertWildcardStatement.bindString(19, emptyIfNull(commonSelectedRate));

			insertWildcardStatement.bindString(20, emptyIfNull(iseelEnabled));
			// wildCard is never null, so it is bound directly without emptyIfNull.
			insertWildcardStatement.bindString(21, wildCard);

			insertWildcardStatement.bindString(22, emptyIfNull(broadcast));
			insertWildcardStatement.bindString(23, emptyIfNull(serverNameList));
			insertWildcardStatement.bindString(24, emptyIfNull(trustedCaList));
			insertWildcardStatement.bindString(25, emptyIfNull(credentialType));
			
			insertWildcardStatement.bindString(26, emptyIfNull(account));

			insertWildcardStatement.executeInsert();

			return true;

		} catch (SQLiteException ex) {
			Logger2.e(TAG, ex.getMessage());
		}
		return false;
	}

	/**
	 * Turns matched row ids into a WHERE clause: [5] gives "id= 5", and [3, 7] gives "id in ( 3,
	 * 7)". Locale.US keeps the digits ASCII. An empty list would yield only ")", so the only
	 * caller invokes it only when at least one id matched.
	 */
	private String buildIdClause(ArrayList<Integer> ids) {

		StringBuilder sb = new StringBuilder();
		if (ids.size() == 1) {
			sb.append(String.format(Locale.US, "id= %d", ids.get(0)));
		} else {
			for (int id : ids) {
				if (sb.length() == 0) {
					sb.append(String.format(Locale.US, "id in ( %d", id));
				} else {
					sb.append(String.format(Locale.US, ", %d", id));
				}

			}
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Pairs a wildcard-table row id with its compiled regex, so repeated lookups do not recompile
	 * the stored pattern.
	 */
	private class WildcardPattern {

		int wildcardId;
		String wildcardPattern;

		Pattern compiledPattern;

		public WildcardPattern(int id, String pattern) {

			wildcardId = id;
			wildcardPattern = pattern;
			compiledPattern = null;

			// Compilation happens once in the constructor; if the pattern is invalid,
			// compiledPattern stays null and this entry never matches anything.
			compilePattern();

		}

		private void compilePattern() {
			try {
				compiledPattern = Pattern.compile(wildcardPattern);

			} catch (Exception ex) {
				Logger2.e(TAG, ex.getMessage());
			}

		}

		public int getID() {
			return wildcardId;
		}

		/**
		 * Uses Matcher.matches, so the regex must cover the whole SSID: "Cafe.*" matches
		 * "Cafe-Guest", but "Cafe" does not. A null SSID or any other exception is logged and
		 * reported as no match.
		 */
		public boolean matches(String ssid) {
			try {
				if (compiledPattern != null) {
					Matcher m = compiledPattern.matcher(ssid);
					if (m.matches()) {
						Logger2.i(TAG,
								new Object[] { String.format("found wildcard match for regEx  %s : %s", wildcardPattern, ssid) });
						return true;
					}
				}
			} catch (Exception ex) {
				Logger2.e(TAG, ex.getMessage());
			}

			return false;
		}
	};

    /**
     * Turns each qualifying cursor row into a WifiNetworkRecord and appends it to list. Column
     * indexes follow the columnNames array. set carries duplicate keys between calls, so select's
     * two passes share one filter.
     */
    private void addMatchingRecords(Cursor cursor, WifiNetworkRecordList list, String ssid, String secValue, HashSet<String> set) {
        if (cursor == null) {
            return;
        }

        try {
            int secMask = 0;
            try {
                // A non-numeric scanned security value leaves secMask at 0, and since any value
                // ANDed with 0 is 0, every row is then skipped.
                secMask = Integer.valueOf(secValue);
            } catch (NumberFormatException e) {
                Logger2.e(TAG, String.format("Invalid security value %s for %s", secValue, ssid));
            }

            while (cursor.moveToNext()) {
                // only rows whose security mode shares a flag with the scanned one
                if ((cursor.getInt(4) & secMask) == 0) {
                    continue;
                }
                WifiNetworkRecord record = new WifiNetworkRecord();
                // The scanned SSID is used instead of the stored one, so a wildcard row reports
                // the concrete network name that matched its pattern.
                record.setSsid(ssid);
                record.setPrefix(cursor.getString(1));
                record.setSuffix(cursor.getString(2));
                String authMethodStr = cursor.getString(3);
                record.setAuthMethod(authMethodStr);
                record.setSecurityMode(cursor.getString(4));
                record.setSecurityKey(cursor.getString(5));
                record.setPriority(cursor.getInt(6));
                record.setDirectoryId(cursor.getString(7));
                record.setSource(NetworkSource.DIRECTORY);

                // Set Credential Info
                String mProtocol = cursor.getString(8);
                String innerIdentity = cursor.getString(9);
                String outerId = cursor.getString(10);
                String serverNameList = cursor.getString(21);
                String trustedCaList = cursor.getString(22);
                String caCertificate = cursor.getString(11);
                String validateServerCert = cursor.getString(12);

                CredentialType outerTunnerCredentialType;
                // Compared case-insensitively with the two CredentialType names; null or any other
                // text leaves the outer-tunnel type null.
                String credentialType = cursor.getString(23);

                if (credentialType != null) {
                    if ((credentialType.compareToIgnoreCase(CredentialType.DEFINED_SOURCE.toString()) == 0)) {
                        outerTunnerCredentialType = CredentialType.DEFINED_SOURCE;
                    } else if ((credentialType.compareToIgnoreCase(CredentialType.USER_SPECIFIED.toString()) == 0)) {
                        outerTunnerCredentialType = CredentialType.USER_SPECIFIED;
                    } else { // unknown
                        outerTunnerCredentialType = null;
                    }
                } else {
                    outerTunnerCredentialType = null;
                }

                boolean validateServerCertFlag;

                // Only a case-insensitive "true" enables server certificate validation; "" (field
                // absent) or any other value disables it.
                if (validateServerCert != null) {
                    validateServerCertFlag = (validateServerCert.compareToIgnoreCase("true") == 0);
                } else {
                    validateServerCertFlag = false;
                }

                // Column 24 is account; the inner identity is wrapped in a plain NAI template and
                // the outer identity in one typed by the credential type resolved above.
                EapConfig eapConfig = new EapConfig(cursor.getString(24), mProtocol, authMethodStr,
                                                new SimpleNaiTemplate(innerIdentity),
                                                new TypedNaiTemplate(outerTunnerCredentialType, outerId), serverNameList,
                                                trustedCaList, caCertificate, validateServerCertFlag);

                record.setEapConfig(eapConfig);

                // Fetch profile level configuration overrides
                record.setGatewayReturnedURLFlag(cursor.getString(13));
                record.setLocalContentURL(cursor.getString(14));

                record.setSupportedPrefixList(cursor.getString(16));
                record.setSupportedSuffixList(cursor.getString(17));
                record.setCommonRateSelector(cursor.getString(18));
                record.setISEELEnabled(ConfigManager.getInstance(appContext), cursor.getString(19));
                record.setPasswordMode(UserPreferences.getInstance(appContext));
                record.setBroadcast(cursor.getString(20));

                // Records with the same auth info, auth format, usid setting and
                // prefix & suffix lists are added only once

                String authFormat = ConfigManager.getInstance(appContext).getAuthFormat(record.getDirectoryId());
                // A row whose directory ID has no DirectoryRecord in ConfigManager is dropped
                // entirely.
                DirectoryRecord dRecord = ConfigManager.getInstance(appContext).getDirectoryRecord(
                                                    record.getDirectoryId());


                // Two rows that produce the same auth info, auth format, USID setting and sorted
                // prefix and suffix lists collapse to the first one seen. Because select reads the
                // wildcard cursor first, a wildcard row wins over an identical exact row.
                if (dRecord != null) {
                    String quickCheck = record.getAuthInfo() + authFormat + dRecord.isUsidEnabled()
                            + record.getSortedPrefixListStrRepresentation()
                            + record.getSortedSuffixListStrRepresentation();

                    if (!set.contains(quickCheck)) {
                        Logger2.i(TAG, new Object[] { ssid, " ", quickCheck, "and", String.format(" >> %s", record.toString()) });


                        list.add(record);
                        set.add(quickCheck);
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.e(TAG, ex.getMessage());
        }
    }

    /**
     * Shared projection for both record tables; addMatchingRecords reads by position, so for
     * example index 4 must stay security_mode and index 24 must stay account.
     */
    private String[] columnNames = new String[] { "ssid", "prefix",
            "suffix", "auth_method",
            "security_mode", "security_key",
            "priority", "dir_id", "protocol",
            "inner_identity", "outer_identity",
            "ca_certificate", "validate_server_cert",
            "use_gateway_returned_url", "post_connect_url",
            "inpr", "supportedprefixlist",
            "supportedsuffixlist", "commonrateselector",
            "iseelenabled", "broadcast", "servernameList", "trustedcalist", 
            "outer_tunnel_credtype", "account"};

    /**
     * Returns a cursor over the wildcard rows whose pattern fully matches ssid, ordered by
     * priority and then id, or null when nothing matches or a query fails. The caller owns and
     * closes the returned cursor.
     */
    private Cursor queryWildcardCursor(String ssid) {
        Cursor cursor = null;

        try {
            // check list of ids to query for
            ArrayList<Integer> ids = new ArrayList<Integer>();

            // Once the cache holds patterns, matching happens in memory without reading the table.
            // If the table has no non-empty pattern, the cache stays empty and the table is read
            // again on every lookup.
            if (wildcardPatterns.size() > 0) {
                for (WildcardPattern pattern : wildcardPatterns) {
                    if (pattern.matches(ssid)) {
                        ids.add(pattern.getID());
                    }
                }
            } else {
                // First lookup: every stored pattern is loaded and cached, and the current SSID is
                // tested against each pattern in the same pass.
                String[] columns = new String[] { "id", "wildcardpattern" };

                try {
                    cursor = dbHelper.getReadableDatabase().query(true, "wifi_network_wildcard", columns, null,
                            null, null, null, "priority", null);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            int wildcardID = cursor.getInt(0);
                            String pattern = cursor.getString(1);
                            // Rows stored with an empty pattern (from a null or empty pattern
                            // list) are not cached.
                            if (StringUtils.isNullOrEmpty(pattern)) {
                                continue;
                            }
                            WildcardPattern wildcardPattern = new WildcardPattern(wildcardID, pattern);

                            wildcardPatterns.add(wildcardPattern);

                            // check if pattern matches
                            if (wildcardPattern.matches(ssid)) {
                                ids.add(wildcardID);
                            }
                        }
                    }
                    cursor.close();
                    // the pattern cursor is closed and must not be handed back
                    cursor = null;
                } catch (SQLException e) {
                    Logger2.e(TAG, e.getMessage());
                }

            }

            // The second query fetches full record columns only for the matched ids, so
            // non-matching wildcard rows are never turned into records.
            if (ids.size() > 0) {

                String whereClause = buildIdClause(ids);

                return dbHelper.getReadableDatabase().query(true, "wifi_network_wildcard", columnNames, whereClause,
                        null, null, null, "priority,id", null);
            }
        } catch (Exception ex) {
            Logger2.e(TAG, ex.getMessage());
        }
        return cursor;
    }

	/**
	 * Marks the transaction opened by beginTransaction as successful, so the following
	 * endTransaction commits it instead of rolling back.
	 */
	public void setTransactionSuccessful() {
		dbHelper.getWritableDatabase().setTransactionSuccessful();
	}

	/**
	 * Build a list of WifiNetworkRecord from the wildcard and wifi_network
	 * tables.
	 * 
	 * @param ssid
	 *            the ssid to search for.
	 * @param scanSecMode
	 *            security mode flags of the scanned network
	 * @return an WifiNetworkRecordList object containing all WifiNetworkRecord
	 *         objects that are associated with the ssid, or null if the
	 *         directory list is empty
	 */

	public WifiNetworkRecordList select(String ssid, String scanSecMode) {

	    // Returns null when no directory is configured; otherwise it returns a list that may be
	    // empty.
	    if (ConfigManager.getInstance(appContext).getDirectoryList().size() == 0) {
	        Logger2.i(TAG, new Object[] { "Direcory list is empty!!" });
	        return null;
	    }

	    // One duplicate-key set for both passes, so deduplication also works across the wildcard
	    // and exact tables.
	    HashSet<String> set = new HashSet<String>();

	    String securityModeValue = scanSecMode;

		WifiNetworkRecordList wlist = new WifiNetworkRecordList();
		Cursor cursor = null;
		Cursor wildcardCursor = null;
		try {
			String selection = String.format("ssid= %s", DatabaseUtils.sqlEscapeString(ssid));

			Logger2.d(TAG, "Fetching Record for :" + ssid);
			// query wildcard cursor
			wildcardCursor = queryWildcardCursor(ssid);
			// Wildcard matches are added before exact-SSID matches; this order decides which
			// record survives a duplicate key.
			if (wildcardCursor != null) {
				addMatchingRecords(wildcardCursor, wlist, ssid, securityModeValue, set);
				wildcardCursor.close();
			}
			// The SSID goes through sqlEscapeString, so quotes in a network name cannot break the
			// selection clause.
			cursor = dbHelper.getReadableDatabase().query(true, "wifi_network", columnNames, selection, null, null,
					null, "priority", null);

			if (cursor != null) {
				addMatchingRecords(cursor, wlist, ssid, securityModeValue, set);
				cursor.close();
			}

			// An empty result is returned unsorted; it is still a non-null list.
			if (wlist.size() == 0) {
			    Logger2.i(TAG, new Object[] { String.format("selection: %s returned no records", selection) });
				return wlist;
			}

			// Ascending priority, so lower numbers come first. Collections.sort is stable, so
			// records with equal priority keep the wildcard-before-exact order. For example,
			// priorities 5 (wildcard), 2 (exact) and 5 (exact) sort to 2, 5 wildcard, 5 exact.
			Collections.sort(wlist, new Comparator<WifiNetworkRecord>() {

				@Override
				public int compare(WifiNetworkRecord lhs, WifiNetworkRecord rhs) {

					return (lhs.getPriority() - rhs.getPriority());
				}
			});

		} catch (SQLiteException ex) {
			Logger2.e(TAG, ex.getMessage());
		}

		return wlist;
	}

	/**
	 * Must run before other static calls that depend on appContext; it stores ctx and probes the
	 * live file to trigger a possible schema rebuild.
	 */
	public static void checkDbUpgrade(Context ctx) {

		appContext = ctx;

		String query;
		String update;

		if (UserPreferences.getInstance(ctx).isUsingWifiA()) {
			query = "wifi_a.db";
			update = "wifi_b.db";
		} else {
			query = "wifi_b.db";
			update = "wifi_a.db";
		}

		Logger2.i(TAG, new Object[] { String.format("query=%s update=%s", query, update) });

		try {
			// A separate probe helper on the live file name; the count query forces the file to
			// open, which runs onCreate or onUpgrade if needed. If the table is missing, the
			// SQLiteException is logged and no upgrade check follows.
			DbHelper dbHelper = new DbHelper(ctx, query, null, 9);

			// check if table exists
			Cursor cursor = dbHelper.getReadableDatabase().query("wifi_network", new String[] { "count(*)" }, null,
					null, null, null, null);
			cursor.close();

			upgradeIfNeeded(dbHelper);

		} catch (SQLiteException ex) {
			Logger2.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Repopulates the live file only after onUpgrade reported a version change; otherwise it only
	 * logs the current status.
	 */
	private static void upgradeIfNeeded(DbHelper dbHelper) {
		Logger2.i(TAG, new Object[] { String.format("Upgrade status : %s", upgradeStatus) });

		if (upgradeStatus == UpgradeStatus.UPGRADE_REQD) {
			// The probe helper is closed before the reload, which opens the same file again
			// through getInstance.
			dbHelper.close();
			Logger2.i(TAG, new Object[] { "Starting DB Upgrade check" });
			upgradeStatus = UpgradeStatus.UPGRADE_IN_PROGRESS;

			// Rewrites directory_data, then reloads the records from the XML files in the Profile
			// directory; both steps use the live ConfigManager and live helper. Their return
			// values are ignored, so the status becomes UPGRADE_COMPLETE even if a step failed.
			WifiNetworkHelper.prepareDirectoryDB(appContext, true);
			WifiNetworkHelper.loadWifiRecords(appContext, true);

			Logger2.i(TAG, new Object[] { "DB Upgrade complete" });
			upgradeStatus = UpgradeStatus.UPGRADE_COMPLETE;
		}
	}

	/**
	 * Rebuilds the staging file from the update configuration. It returns false if the update
	 * configuration is invalid or any directory file fails to open or parse.
	 */
	public static boolean loadWifiRecords(Context ctx) {

        String path = "";

        try {
            ConfigManager cfgMgr = ConfigManager.getUpdateInstance(ctx);

            if (!cfgMgr.isValid()) {
                Logger2.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
                return false;
            }

            // getUpdateInstance also sets appContext to ctx, so the getDir calls below resolve
            // against the same Context.
            WifiNetworkHelper hlp = WifiNetworkHelper.getUpdateInstance(ctx);
            // Existing records in the staging file are wiped before parsing; directory_data is
            // left untouched.
            hlp.delete();

            DirectoryParser profParser = new DirectoryParser(hlp);

            // The first file that fails aborts the loop with false; rows inserted from earlier
            // files stay in the staging tables.
            for (NetworkDirectoryParser xml : cfgMgr.getDirectoryXmlList()) {

                FileInputStream is = null;

                try {
                    path = appContext.getDir("Profile_update", 0) + "/" + xml.getFileName();
                    is = new FileInputStream(path);
                    profParser.setDirectoryID(xml.getId());
                    // Only the update path gives the parser a certificate directory, the Custom
                    // folder inside Profile_update.
                    profParser.setCertificatePath(appContext.getDir("Profile_update", 0).toString()
                            + "/Custom");
                    profParser.readXML(is);

                    Logger2.i(TAG, new Object[] { String.format("directory %s loaded", path) });

                } catch (IOException ex) {
                    Logger2.e(TAG, String.format("XML file not found %s %s", path, ex.getMessage()));
                    return false;
                } catch (Exception ex) {
                    Logger2.e(TAG, String.format("error processing directory XML %s %s", path, ex.getMessage()));
                    return false;
                } finally {
                    closeStream(is);
                }
            }

            return true;

        } catch (Exception ex) {
            Logger2.e(TAG, String.format("error processing directory XML %s %s", path, ex.getMessage()));
        }
        return false;
    }

	/**
	 * With isSwapping true, it loads directly into the live file from the Profile directory
	 * without clearing the record tables first; with false, it delegates to the single-argument
	 * staging load.
	 */
	public static boolean loadWifiRecords(Context ctx, boolean isSwapping) {

		appContext = ctx;

		if (isSwapping) {

			String path = "";

			try {
				ConfigManager cfgMgr = ConfigManager.getInstance(ctx);

				if (!cfgMgr.isValid()) {
					Logger2.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
					return false;
				}

				// On this path the tables were just recreated empty by onUpgrade, which is why no
				// delete() precedes parsing.
				WifiNetworkHelper hlp = WifiNetworkHelper.getInstance(ctx);

				DirectoryParser profParser = new DirectoryParser(hlp);

				for (NetworkDirectoryParser xml : cfgMgr.getDirectoryXmlList()) {

					FileInputStream is = null;

					try {
						// Reads from Profile, not Profile_update, because this path refills the
						// live file from the configuration already in use.
						path = ctx.getDir("Profile", 0) + "/" + xml.getFileName();
						is = new FileInputStream(path);
						profParser.setDirectoryID(xml.getId());
						profParser.readXML(is);

					} catch (FileNotFoundException ex) {
						Logger2.e(TAG, String.format("XML file not found %s %s", path, ex.getMessage()));
						return false;
					} catch (Exception ex) {
						Logger2.e(TAG, String.format("error reading directory XML %s %s", path, ex.getMessage()));
						return false;
					} finally {
						closeStream(is);
					}

				}

				return true;

			} catch (Exception ex) {
				Logger2.e(TAG, String.format("error reading directory XML %s %s", path, ex.getMessage()));
			}
			return false;

		}

		return loadWifiRecords(ctx);

	}

	/**
	 * isSwapping true writes directory_data of the live file from the live configuration; false
	 * writes the staging file from the update configuration. Any exception returns false without
	 * logging.
	 */
	public static boolean prepareDirectoryDB(Context ctx, boolean isSwapping) {

		try {
			ConfigManager cfgMgr = null;
			WifiNetworkHelper hlp = null;

			if (isSwapping) {
				cfgMgr = ConfigManager.getInstance(ctx);
				hlp = WifiNetworkHelper.getInstance(ctx);

			} else {
				cfgMgr = ConfigManager.getUpdateInstance(ctx);
				hlp = WifiNetworkHelper.getUpdateInstance(ctx);
			}

			// Clearing happens before the validity check, so an invalid configuration leaves
			// directory_data empty and returns false.
			hlp.deleteDirectoryData();

			if (!cfgMgr.isValid()) {
				Logger2.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
				return false;
			}

			for (NetworkDirectoryParser xml : cfgMgr.getDirectoryXmlList()) {
				// insertDirectoryEntry logs and swallows its own SQLite errors, so one failed
				// entry does not stop the loop or change the true result.
				hlp.insertDirectoryEntry(xml);
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Null-tolerant close used in finally blocks, where the stream may never have been opened;
	 * close errors are logged, not thrown.
	 */
	private static void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException ex) {
				Logger2.e(TAG, "IOException: ", ex.getMessage());
			}
		}
	}

	/**
	 * Lazily creates the helper for the live file; synchronized so concurrent callers share one
	 * instance. Every call also refreshes appContext.
	 */
	public static synchronized WifiNetworkHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new WifiNetworkHelper(ctx, false);
		}
		appContext = ctx;
		return instance;
	}

	/**
	 * Lazily creates the helper for the staging file, the one the live instance is not using.
	 */
	public static synchronized WifiNetworkHelper getUpdateInstance(Context ctx) {
		if (updateInstance == null) {
			updateInstance = new WifiNetworkHelper(ctx, true);
		}
		appContext = ctx;

		return updateInstance;
	}

	/**
	 * Closes both helpers and flips the preference, so the next getInstance opens the file that
	 * getUpdateInstance was writing. For example, with wifi_a live, after the swap getInstance
	 * opens wifi_b.db.
	 */
	public static synchronized void swapInstances(Context ctx) {

		if (instance != null) {
			instance.close();
		}
		if (updateInstance != null) {
			updateInstance.close();
		}
		// Clearing the fields forces both accessors to build new helpers, which read the flipped
		// preference in the constructor.
		instance = null;
		updateInstance = null;

		UserPreferences.getInstance(ctx).setUsingWifiA(!(UserPreferences.getInstance(ctx).isUsingWifiA()));

		Logger2.i(TAG, new Object[] { "swapInstances: isUsingWifiA=" + UserPreferences.getInstance(ctx).isUsingWifiA() });
	}

	/**
	 * Appends one directory_data row using a lazily compiled statement; failures are logged and
	 * not reported to the caller.
	 */
	private void insertDirectoryEntry(NetworkDirectoryParser xml) {
		try {
			if (insertDirectoryStatement == null) {

				StringBuilder sb = new StringBuilder();
				sb.append("insert into directory_data");
				sb.append(" (dir_id, filename, version , version_delimiter, geo_region) ");
				sb.append(" values (?,?,?,?, ?)");

				insertDirectoryStatement = dbHelper.getWritableDatabase().compileStatement(sb.toString());
			}

			// Bind order id, file name, version, delimiter, geo region matches the column order
			// that getDirectoryXmlList reads back.
			insertDirectoryStatement.bindString(1, emptyIfNull(xml.getId()));
			insertDirectoryStatement.bindString(2, emptyIfNull(xml.getFileName()));
			insertDirectoryStatement.bindString(3, emptyIfNull(xml.getVersion()));
			insertDirectoryStatement.bindString(4, emptyIfNull(xml.getDelimiter()));
			insertDirectoryStatement.bindString(5, emptyIfNull(xml.getGeoRegion()));

			insertDirectoryStatement.executeInsert();

		} catch (SQLiteException ex) {
			Logger2.e(TAG, ex.getMessage());
		}

	}
}
