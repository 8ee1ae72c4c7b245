package com.sollevel.config;

import android.content.Context;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.device.RecursiveFile;
import com.sollevel.l.logging.ConnectionLogger;

import java.io.File;
import java.io.FileFilter;

/**
 * Singleton class for migrating SDK data when the stored SDK base version
 * is older than the current one.
 */

public class DataMigration {

	private static DataMigration instance;
	private final Context context;

	private final int versionUnset = 0;
	private final int versionOne = 1;
	/*
	 * LATEST VERSION OF SDK DATABASE
	 */
	private final int versionTwo = 2;

	/**
	 * Version stored after any upgrade. Raise it, and add a step in handleUpgrade, when the stored
	 * data layout changes.
	 */
	private final int currentVersion = versionTwo;

	/**
	 * Private constructor; use {@link #getInstance(Context)}.
	 * 
	 * @param context
	 */
	private DataMigration(Context context) {
		this.context = context;
	}

	/**
	 * Deletes the INR*.xml files from the client config folder.
	 */
	private void deleteOldConfigFiles() {
		try {
			// Only the parent folder of this path is used. The omclientconfig file itself does not
			// need to exist.
			String configFileToSearch = ConfigManager.getInstance(context).makeConfigPath(
					ConfigManager.ConfigLocation.Bundle, ConfigManager.ConfigSubdir.OmClientConfig, "omclientconfig");
			File cfgFileHolder = new File(configFileToSearch);
			RecursiveFile configDirectoryFile = new RecursiveFile(cfgFileHolder.getParent());
			File[] filestoDelete = configDirectoryFile.listFiles(new FileFilter() {
	        	  @Override
	        	  public boolean accept(File file) {
	        		  return ((file.getName().startsWith("INR") && (file.getName().endsWith(".xml"))));
	        	  }
	          });
			// Files that fail to delete are skipped without logging. An exception aborts the loop
			// and is only logged.
			for (File location : filestoDelete) {
				if (location.delete()) {
					ConnectionLogger.i("SMCDataMigration", "deleted", location.getName());
				}
			}
		} catch (Exception ex) {
			ConnectionLogger.e("SMCDataMigration", "Exception:", ex.getMessage());
		}
	}
	/**
	 * Returns a singleton instance of this class.
	 * 
	 * @param context
	 *            application context
	 * @return DataMigration
	 */
	public synchronized static DataMigration getInstance(Context context) {
		if (instance == null) {
			instance = new DataMigration(context);
		}
		return instance;
	}

	/**
	 * Upgrade stored SDK data.
	 */
	public void handleUpgrade() {
		try {
			int sdkBaseVersion = ClientSettings.getInstance(context).getSDKBaseVersion();
			ConnectionLogger.i("SMCDataMigration", "Enter SDK handleUpgrade ");

			// activated state 2: the app is activated
			if (sdkBaseVersion == versionUnset
					&& ClientSettings.getInstance(context).getAppActivatedState() == 2) {
				ConnectionLogger.i("SMCDataMigration", "register DS");
				DsPreferences.getInstance(context).setDsRegistered(false);
				ConnectionManager.getInstance(context).registerDS();
			}
			// Runs for both the unset and the first version, so every store older than versionTwo
			// loses its INR*.xml files.
			if (sdkBaseVersion <= versionOne) {
				deleteOldConfigFiles();

			}
			// Stored before the background work starts, so a failure in that thread does not cause
			// the upgrade to run again.
			ClientSettings.getInstance(context).setSDKBaseVersion(currentVersion);

			// The database check and cache clear run off the calling thread. handleUpgrade returns
			// before they finish, and their exceptions are not caught here.
			new Thread(new Runnable() {
				@Override
				public void run() {
					WifiNetworkHelper.checkDbUpgrade(context);
					NetworkListStore.getInstance(context).clearCache();
				}
			}).start();

			ConnectionLogger.i("SMCDataMigration", "Exit SDK handleUpgrade ");
		} catch (Exception e) {
			ConnectionLogger.e("SMCDataMigration", e.getMessage());
		}
	}
}
