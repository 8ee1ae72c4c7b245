/*
 * Moves configuration files between five places: a temp OMConfig folder, a temp PartnerConfig
 * folder, the app's private omconfig directory, and the bundle's OmConfig and PartnerConfig
 * directories whose paths ConfigManager builds. migrateFiles is the entry point. It runs the
 * OmConfig step, then the PartnerConfig step, and only then copies the temp OMConfig files into
 * the app omconfig directory, so both steps still see that directory's earlier contents. Which
 * source is used depends on two things: whether a non-empty service plan profile exists on a
 * non-default bundle, and whether a temp folder holds nothing but dummy.txt. "Partner files" are
 * the names starting with "Partner", plus whatever names the callback adds.
 */
package com.sollevel.device;

import android.content.Context;

import com.sollevel.activation.ProvisionUtil;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigLocation;
import com.sollevel.config.ConfigManager.ConfigSubdir;
import com.sollevel.notify.AcaMigrationCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility Class for migrating configuration files into the bundle's OMConfig and PartnerConfig directories.
 */
public class ConfigMigrator
{
    /**
     * Returns a new list of the names in appOmConfigDir that start with "Partner", extended by the
     * callback's dependent files when a callback is given. When the directory cannot be listed,
     * the list is empty and the callback is not consulted.
     */
    private static List<String> listPartnerFiles(File appOmConfigDir,AcaMigrationCallback migrationCallback)
	{
		List<String> partnerFiles = null;

		String[] files = listFilesWithPrefix(appOmConfigDir, "Partner");

		// Starts as an empty list so callers can use size() without a null check, even when the
		// listing fails.
		partnerFiles = new LinkedList<String>();

		if (files != null)
		{
			// Copied into a LinkedList because the list from Arrays.asList is fixed-size, and the
			// addAll below would throw on it.
			partnerFiles = new LinkedList<String>(Arrays.asList(files));
		
			if(migrationCallback != null)
			{
				// The callback receives the directory path and the prefix matches found so far.
				// Whatever it returns is appended without removing duplicates.
				partnerFiles.addAll(migrationCallback.getDependentPartnerFiles(appOmConfigDir.getPath(),partnerFiles));
			}
		}
		
		return partnerFiles;
	}

    /**
	 * Migrate OMConfig Files into the bundle's OMConfig directory.
	 * @param context
	 * @param configManager
	 * @param tempOmConfigDir
	 * @param appOmConfigDir
	 */
    private static void migrateOmConfigFiles(Context context,
			ConfigManager configManager, RecursiveFile tempOmConfigDir,
			RecursiveFile appOmConfigDir) {
		// True only when there is no service plan profile and the temp folder holds only
		// dummy.txt, that is, when there are no real temp OMConfig files to install.
		boolean migrateOmConfig = shouldMigrateOmConfig(context, tempOmConfigDir);

		RecursiveFile appBundleOmConfigDir = new RecursiveFile(
				configManager.makeConfigPath(
						ConfigLocation.Bundle,
						ConfigSubdir.OmConfig, ""));
		String msg = "";
		
		if (migrateOmConfig) {
			// Keeps the previous app omconfig files by copying them over the bundle directory.
			// Nothing is deleted first, so bundle files without a counterpart remain; the copy is
			// skipped only when the app directory does not exist.
			if(true != copyIfExists(appOmConfigDir, appBundleOmConfigDir))
			{
				msg = "Previous versions files have been left untouched.";
			}
			else
			{
				msg = "Copied all pre 210 bundled files.";
			}
		} else {
			// The bundle directory is deleted before the temp files are copied, so no file from an
			// earlier set survives next to the new ones.
			deleteFiles(appBundleOmConfigDir);
			copyAllFiles(tempOmConfigDir, appBundleOmConfigDir);
			msg = "Copied latest files to AppBundle_Omconfig.";
		}
		Logger2.i("OM.OMConfigMigrator", msg);
	}
	
	
	/**
	 * Refills the bundle PartnerConfig directory. With a service plan profile, it is always
	 * cleared and refilled from temp PartnerConfig, or, if that folder holds only dummy.txt, from
	 * the Partner files in temp OMConfig. Without a profile, real files in temp PartnerConfig win.
	 * If temp PartnerConfig holds only the dummy, there are two cases: when temp OMConfig also
	 * holds only the dummy, the previous app omconfig Partner files are copied in without
	 * clearing; otherwise the directory is cleared and refilled from temp OMConfig's Partner
	 * files.
	 */
	private static void migratePartnerConfigFiles(Context context,
			ConfigManager configManager, RecursiveFile tempOmConfigDir,
			RecursiveFile tempPartnerConfigDir, RecursiveFile appOmConfigDir,
			AcaMigrationCallback migrationCallback) {
		boolean copied = false;
		String msg = "";
		RecursiveFile appBundlePartnerConfigDir = new RecursiveFile(configManager.makeConfigPath(
				ConfigLocation.Bundle, ConfigSubdir.PartnerConfig, ""));
		ClientSettings settings = ClientSettings.getInstance(context);
		// Computed the same way as in shouldMigrateOmConfig, so both steps branch on the same
		// profile test.
		boolean isServicePlanProfilePresent = ProvisionUtil.isNonEmptyProfilePresent(context)
				&& !settings.isDefaultBundle();

		if (isServicePlanProfilePresent) {
			deleteFiles(appBundlePartnerConfigDir);
			if (true == hasOnlyDummyFile(tempPartnerConfigDir)) {
				copyOnlyPartnerFiles(tempOmConfigDir, appBundlePartnerConfigDir,migrationCallback);
				// Returns early, so no summary line is logged here; copyOnlyPartnerFiles logs its
				// own count and result.
				return;
			} else {
				copyAllFiles(tempPartnerConfigDir, appBundlePartnerConfigDir);
				msg = "Copied Latest files to AppBundle_Partnerconfig.";
			}

		} else {
			if (hasOnlyDummyFile(tempPartnerConfigDir)) {
				if (hasOnlyDummyFile(tempOmConfigDir)) {
					// The directory is not cleared first, so the previous partner configuration is
					// kept when no Partner file is found.
					copied = (true == copyOnlyPartnerFiles(appOmConfigDir,
							appBundlePartnerConfigDir,migrationCallback));
					if (copied) {
						msg = "Retaining partner configurations of previous client version.Partner files are copied from app_omConfig to partnerConfig";
					} else {
						msg = "Retaining partner configurations of previous client version.Partner files left AS IS";
					}
				} else {
					deleteFiles(appBundlePartnerConfigDir);
					copied = (true == copyOnlyPartnerFiles(tempOmConfigDir, appBundlePartnerConfigDir,migrationCallback));
					if (copied) {
						msg = "Copied new partner configurations from omconfig. Partner files are copied from omconfig to partnerConfig";
					} else {
						// Nothing is copied into the directory deleted above, and no summary is
						// logged.
						return; // no partner files were copied
					}
				}
			} else {
				deleteFiles(appBundlePartnerConfigDir);
				copyAllFiles(tempPartnerConfigDir, appBundlePartnerConfigDir);
				msg = "Copied latest files to AppBundle_Partnerconfig.";
			}

		}

		Logger2.i("OM.OMConfigMigrator", msg);
	}

    /**
     * Copies each named file from intoDir into copyToDir, creating the destination first. A file
     * that throws is printed and skipped so the rest still copy; its "Copied" debug line is logged
     * either way.
     */
    private static void copyFiles(RecursiveFile intoDir,RecursiveFile copyToDir,List<String> fileNames){
		
		if(!copyToDir.exists())
		{			
			copyToDir.mkdirs();
		}
		Logger2.i("OM.OMConfigMigrator", "Copying files to " + copyToDir.getPath());
		
		for (String fileName : fileNames)
		{
			try
			{
				// The destination is joined as a path string, and the source is resolved relative
				// to intoDir, so names must be plain entries of that folder.
				RecursiveFile fileCopyTo = new RecursiveFile(copyToDir.getPath() + File.separator + fileName);
				File file = new File(intoDir, fileName);
				fileCopyTo.copyFile(file);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			Logger2.d("OM.OMConfigMigrator", "Copied " + fileName);
		}
	}
	
	/**
	 * Wraps each path in a RecursiveFile before deleting, so a plain File argument gets the same
	 * delete behaviour. Paths that do not exist are skipped.
	 */
	private static void deleteFiles(File... dirs)
	{
		for (File f : dirs)
		{
			RecursiveFile fileToDelete = new RecursiveFile(f.getPath());
			if (fileToDelete.exists())
			{
				fileToDelete.delete();
			}
		}
	}

    /**
	 * Checks whether the OMConfig files should be migrated: only when no
	 * service plan profile is present and the folder holds just the dummy file.
	 * 
	 * @param context
	 * @param omConfigDir
	 * @return true if the OMConfig files should be migrated
	 */
	private static boolean shouldMigrateOmConfig(Context context,
			File omConfigDir)
	{
		// Example: with no profile and a folder listing only ["dummy.txt"], the result is true.
		// With a profile present, the result is false and the folder is never listed.
		boolean shouldMigrate = false;
		ClientSettings settings = ClientSettings.getInstance(context);
		boolean isServicePlanProfilePresent = ProvisionUtil.isNonEmptyProfilePresent(context)
				&& !settings.isDefaultBundle();
		if (!isServicePlanProfilePresent) {
			shouldMigrate = hasOnlyDummyFile(omConfigDir);
		}
		
		return shouldMigrate;
	}
	
	/**
	 * Copies Partner files from the given location's OmConfig directory into the same location's
	 * PartnerConfig directory. Returns true whenever at least one name was listed, even if single
	 * copies failed inside copyFiles.
	 */
	private static boolean migratePartnerFilesIfPresent(
			final ConfigManager configManager,ConfigLocation configLocation,final AcaMigrationCallback migrationCallback)
	{
		RecursiveFile omConfigDir = new RecursiveFile(configManager.makeConfigPath(
				configLocation, ConfigSubdir.OmConfig, ""));
		List<String> partnerFiles =  listPartnerFiles(omConfigDir,migrationCallback);
		boolean copied = false;
		
		if (partnerFiles.size() > 0)
		{
			String destPath = configManager.makeConfigPath(
					configLocation,
					ConfigSubdir.PartnerConfig, "");

			RecursiveFile destDir = new RecursiveFile(destPath);
			copyFiles(omConfigDir, destDir, partnerFiles);
			copied = true;
			Logger2.i("OM.OMConfigMigrator",
					"Migrated partner files to " + destPath);
		}
		return copied;
	}
	
	/**
	 * Returns true whenever fromDir exists, including when its listing is empty or null and
	 * nothing gets copied.
	 */
	private static boolean copyIfExists(RecursiveFile fromDir, RecursiveFile copyToDir)
	{
		boolean copied = false;
		if (fromDir.exists())
		{
			copyAllFiles(fromDir, copyToDir);
			copied = true;
		}

		return copied;
	}
	
	/**
	 * The result reflects only whether any Partner names were found, not whether each copy
	 * succeeded.
	 */
	private static boolean copyOnlyPartnerFiles(RecursiveFile fromFolder,
			RecursiveFile toFolder,AcaMigrationCallback migrationCallback) {
		boolean copied = false;

		List<String> partnerFiles = listPartnerFiles(fromFolder,migrationCallback);

		if (partnerFiles.size() > 0) {
			copied = true;
			copyFiles(fromFolder, toFolder, partnerFiles);
		}

		Logger2.i("OM.OMConfigMigrator",
				"copyOnlyPartnerFiles from:", fromFolder, " to ", toFolder,
				" .Count=", partnerFiles.size(), " .Result=", copied);

		return copied;
	}

	/**
	 * True only for exactly one entry named dummy.txt; an empty folder or two entries give false.
	 * Expects folder to be an existing directory, since the listing is used without a null check.
	 */
	private static boolean hasOnlyDummyFile(File folder) {
		String[] files = folder.list();
		boolean hasDummy = false;
		if (files.length > 1) {
			hasDummy = false;
		} else if (files.length == 1) {
			if (files[0].equals("dummy.txt")) {
				hasDummy = true;
			}
		}
		return hasDummy;
	}
	
	/**
	 * Returns null when dir cannot be listed; listPartnerFiles treats that as no matches.
	 */
	private static String[] listFilesWithPrefix(File dir, final String prefix) {
			String[] files = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(prefix);
				}
			});
			
		return files;
	}
	
    private static void copyAllFiles(RecursiveFile intoDir, RecursiveFile copyToDir)
	{
		String[] allFiles = intoDir.list();
		// A null listing, such as for a missing directory, copies nothing.
		if (allFiles != null)
		{
			List<String> all = Arrays.asList(allFiles);
			copyFiles(intoDir, copyToDir, all);
		}
	}
    
    /**
     * Migrates the configuration files of the previous client version to the bundle directories
     * and copies the temp OMConfig files into the app's omconfig directory.
     *       
     * @param context
     * @param configManager
     * @param tempOmConfigFilesDir
     * @param tempPartnerConfigFilesDir
     * @return always true
     */
	public static boolean migrateFiles(Context context,
			ConfigManager configManager, RecursiveFile tempOmConfigFilesDir,
			RecursiveFile tempPartnerConfigFilesDir,AcaMigrationCallback migrationCallback) {
		boolean migrated = false;
		
		try
		{
			RecursiveFile appOmConfigDir = new RecursiveFile(context.getDir(
					"omconfig", Context.MODE_PRIVATE).getPath());
			
			Logger2.i("OM.OMConfigMigrator", 
					"app_omConfigDir=", appOmConfigDir,", tempOmConfigFilesDir=",tempOmConfigFilesDir,
					" ,tempPartnerConfigFilesDir=", tempPartnerConfigFilesDir);
			
			// Both migration steps run before appOmConfigDir receives the temp files at the end,
			// so they still read the previous version's files there.
			migrateOmConfigFiles(context,configManager,tempOmConfigFilesDir,appOmConfigDir);
			migrateOmConfigFiles(context,configManager,tempOmConfigFilesDir,appOmConfigDir);
			migratePartnerConfigFiles(context,configManager,
					tempOmConfigFilesDir,tempPartnerConfigFilesDir,appOmConfigDir, migrationCallback);
			copyAllFiles(tempOmConfigFilesDir, appOmConfigDir);
			migrated = true;
		}
		catch(Exception exp)
		{
			Logger2.e("OM.OMConfigMigrator", "Exception occurred while migrating files"+exp.getMessage());
			// Failures are logged and still reported as true, so this method never returns false.
			migrated = true;
		}
		
		return migrated;
	}
	/**
	 * Entry point for a single location; delegates without changing any argument.
	 */
	public static boolean migratePartnerFiles(final ConfigManager configManager,ConfigLocation configLocation,final AcaMigrationCallback migrationCallback)
	{
		return migratePartnerFilesIfPresent(configManager,configLocation,migrationCallback);
	}
}
