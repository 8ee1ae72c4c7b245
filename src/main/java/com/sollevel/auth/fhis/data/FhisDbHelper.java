/*
 * Installs a network configuration database shipped as a zip and answers lookups against it.
 * extractFhisDB closes the shared helper and copies the first zip found into the app's databases
 * directory, unzipping it there. getFhisData and getVersion hold the same static lock, so no query
 * runs while the file is being replaced. getFhisData reads the JSON config for an SSID and turns
 * it into FhisData through parseBlob and parseFhisJson.
 */
package com.sollevel.auth.fhis.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.RecursiveFile;
import com.sollevel.device.ZipUtil;
import com.sollevel.l.logging.ConnectionLogger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FhisDbHelper {

	/**
	 * Created lazily by getInstance and closed by extractFhisDB before the file is swapped.
	 */
	private static FhisDbHelper instance;

	/**
	 * Creates no tables and migrates nothing: both callbacks only log, so the tables come from the
	 * unzipped file.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {

		public DatabaseOpenHelper(Context context) {
            super(context, SQLITE_FHIS_DB_NAME, null, SQLITE_FHIS_DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			ConnectionLogger.debug(TAG, "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    ConnectionLogger.info(TAG, "onUpgrade");
		}

	}

	private DatabaseOpenHelper dbHelper = null;
	private final static String TAG = "OM.FHISDBHelper";
	private final static String SQLITE_FHIS_DB_NAME = "fhis.sqlite";
	private final static String SQLITE_FHIS_DB_VERSION_TABLE = "fhis_version";
	private final static int SQLITE_FHIS_DB_VERSION = 1;
	private final static String SQLITE_FHIS_DB_TABLE = "fhis_config";
	/**
	 * Guards the file replacement and every query; getInstance synchronizes on the class, not on
	 * this object.
	 */
	public static Object lock = new Object();

	private FhisDbHelper(Context context) {
		this.dbHelper = new DatabaseOpenHelper(context);
	}

	/**
	 * Returns null for a null column value; otherwise the result of parseFhisJson, which is itself
	 * null when an action's response names neither a success nor a failure id.
	 */
	private FhisData parseBlob(String blob) {
		if (blob != null) {
			ConnectionLogger.debug(TAG, "blob=", blob);
			return parseFhisJson(blob);
		} else {
			return null;
		}
	}

	private void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Directories are tried in order (custom only in debug mode, then profile, then bundle) and
	 * the loop stops at the first holding fhis.sqlite.zip; with zips in both profile and bundle,
	 * only the profile one is used.
	 */
	private static void loadDbConfig(Context context, ConfigManager configManager) {
	    ArrayList<String> configPathList = new ArrayList<String>();

		if (ClientSettings.getInstance(context).isFhisDebugModeON()) {
		    final String customFhisPath = configManager.makeConfigPath( ConfigManager.ConfigLocation.Custom,  ConfigManager.ConfigSubdir.None, "");				
			configPathList.add(customFhisPath);
		}		
	    final String profileDirPath = configManager.makeConfigPath( ConfigManager.ConfigLocation.Profile,  ConfigManager.ConfigSubdir.None, "");			
		configPathList.add(profileDirPath);					
		final String omClientConfigBundlePath = configManager.makeConfigPath( ConfigManager.ConfigLocation.Bundle,  ConfigManager.ConfigSubdir.OmClientConfig, "");			
		configPathList.add(omClientConfigBundlePath);	
		
	    for (String path: configPathList) {	
			RecursiveFile srcFile = new RecursiveFile(path.concat(SQLITE_FHIS_DB_NAME).concat(".zip"));		
			if (srcFile.exists()) {
				ConnectionLogger.debug(TAG, srcFile, " exists");
				// The zip is copied here, unpacked here and then removed.
				String targetPath =  context.getApplicationInfo().dataDir + "/databases/";
				RecursiveFile targetFile = new RecursiveFile(targetPath.concat(SQLITE_FHIS_DB_NAME).concat(".zip"));
				
				if (targetFile.exists())  {				
					targetFile.delete();
				}			
				
			    // If the copy fails, the error is logged and the existing database is left in place.
			    try {
					targetFile.copyFile(srcFile);
				}
				catch (Exception e) {
					ConnectionLogger.error(TAG, "Exception", e.getMessage());
					return;
				}
							
				// The old database is removed only after the copy succeeded, so a failed copy
				// leaves it in place.
				File sqliteFile = new File(targetPath, SQLITE_FHIS_DB_NAME);
				if (sqliteFile.exists()) {
					sqliteFile.delete();
				}
				
				
				// Unpacks into the same directory; deleting the zip copy afterwards leaves only
				// the database.
				ZipUtil.unzip(targetFile.toString(), targetPath);	
	
				if (targetFile.exists())  {				
					targetFile.delete();
				}			
			
				ConnectionLogger.debug(TAG, "Done loadFhisDBConfig()");
				break;
			}
		}	
	}	
	
	/**
	 * Requires "footprints" entries (regex, actionid) and "actions" entries (id, actionType,
	 * action, optional response, method, respregex). A missing required key raises JSONException,
	 * which is logged and returns whatever was added before it; only a response with neither
	 * success nor failure id returns null.
	 */
	private FhisData parseFhisJson(String data) {

		FhisData fhisData = new FhisData();

		try {
			JSONObject json = new JSONObject(data);
			if (json != null) {
				JSONArray jsRegexArray = json.getJSONArray("footprints");

				if (jsRegexArray != null) {
					for (int i = 0; i < jsRegexArray.length(); i++) {
						JSONObject object = jsRegexArray.getJSONObject(i);
						if (object != null) {
							fhisData.addRegexData(
									object.getString("regex"), object.getString("actionid"));
						}
					}
				}

				JSONArray jsActionArray = json.getJSONArray("actions");

				if (jsActionArray != null) {
					for (int i = 0; i < jsActionArray.length(); i++) {
						FhisAction fhisAction = null;
						String actionID = null;
						JSONObject object = jsActionArray.getJSONObject(i);
						if (object != null) {
							actionID = object.getString("id");
							String actionType = object.getString("actionType");
							String action = object.getString("action");
							FhisActionResponse response = null;
							JSONObject responseObject = object
									.optJSONObject("response");
							if (responseObject != null) {
								String responseType = responseObject
										.getString("type");
								String regex = responseObject
										.getString("regex");
								String successActionid = responseObject
										.optString("success");
								String failureActionid = responseObject
										.optString("failure");
								// optString yields an empty string for an absent key, so this
								// matches a response with neither "success" nor "failure"; one
								// missing id alone is allowed.
								if ((successActionid == null || successActionid
										.length() == 0)
										&& (failureActionid == null || failureActionid
												.length() == 0)) {
									ConnectionLogger
											.error(TAG,
													"No actionID for both success and failure! Something is wrong with the FHISDB!");
									return null;
								}

								response = new FhisActionResponse(responseType,
										regex, successActionid, failureActionid);
							}

							String method = object.optString("method");
							String responseRegex = object
									.optString("respregex");

							fhisAction = new FhisAction(actionType, action,
									response, method, responseRegex);
						}

						fhisData.addActionData(actionID, fhisAction);
					}
				}
			}
		} catch (JSONException e) {
			ConnectionLogger.error(TAG, "JSONException:  parseFHISJsonBlob(data = ", data, ")");
			e.printStackTrace();
		}
		return fhisData;
	}

	/**
	 * Closing first releases the open database before its file is deleted and replaced; errors are
	 * logged, not thrown to the caller.
	 */
	public static void extractFhisDB(Context context, ConfigManager configManager) {			
		synchronized (lock) {
			try {
				if (instance != null) {
					instance.close();
				}				
				loadDbConfig(context, configManager);
			}
			catch (Exception e) {
				ConnectionLogger.error(TAG, e.getMessage());
			}
		}
	}	
	
	/**
	 * Only the first context passed builds the helper; later calls return the same object whatever
	 * context they pass.
	 */
	public static synchronized FhisDbHelper getInstance(Context context) {

		if (instance == null) {					
			instance = new FhisDbHelper(context);		
		}

		ConnectionLogger.debug(TAG, "getInstance");

		return instance;
	}

	public FhisData getFhisData(String ssid) {		
		FhisData jsFhisData = null;
		Cursor cursor = null;
		int fhisFamilyLevel = 2;
		ConnectionLogger.debug(TAG, "ssid=", ssid, ", level=",
				fhisFamilyLevel);

		synchronized (lock) {
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

				String table = SQLITE_FHIS_DB_TABLE;
				String[] from = new String[] { "config" };
				queryBuilder.setTables(table);
				String[] where = new String[] { ssid,
						String.valueOf(fhisFamilyLevel) };
				// Filtering on level <= 2 and sorting descending makes the first row the highest
				// level not above 2: with rows at levels 1, 2 and 3 for the SSID, level 3 is
				// excluded and level 2 is read.
				cursor = queryBuilder.query(db, from,
						"ssid = ? AND level <= ?", where, null, null,
						"level DESC"); // highest level first

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						String config = cursor.getString(cursor
								.getColumnIndex("config"));
						jsFhisData = parseBlob(config);
						if (jsFhisData != null) {
							jsFhisData.setRawData(config);
						}
						if (jsFhisData != null) {
							ConnectionLogger.debug(TAG, "jsFhisData=",
									jsFhisData.toString());
						} else {
							ConnectionLogger.error(TAG, ssid,
									" retrieveFhisData failed!");
						}
					}
					cursor.close();
				}
			} catch (Exception e) {
				ConnectionLogger.warn(TAG, e.getMessage());
			}
		}

		return jsFhisData;
	}

	/**
	 * Builds "&fhisv2=" plus id, delimiter and version from the first row of fhis_version, e.g. id
	 * 3, ".V" and 17 give "&fhisv2=3.V17"; if the table is empty or unreadable the defaults give
	 * "&fhisv2=0.V0".
	 */
	public String getVersion() {		
		Cursor cursor = null;
		String queryString = "select * from " + SQLITE_FHIS_DB_VERSION_TABLE;
		String sdel = ".V";		
		int id = 0;
		int dbV = 0;
		synchronized (lock) {
			try {

				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cursor = db.rawQuery(queryString, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						id = cursor.getInt(cursor.getColumnIndex("id"));
						sdel = cursor.getString(cursor.getColumnIndex("delimiter"));
						dbV = cursor.getInt(cursor.getColumnIndex("version"));
					}

					cursor.close();
				}
				
			} catch (Exception e) {
				ConnectionLogger.warn(TAG, e.getMessage());
			}
		}
		return "&fhisv2=" + id + sdel  + dbV;
	}

}
