package com.sollevel.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.sollevel.ResourceIds;
import com.sollevel.config.UserPreferences;
import com.sollevel.themis.EcCryptoHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is to provide some general functionality used by more than one
 * Manager instance. 
 * 
 */
public class CoreUtil {
	
	private static final String[] nullMacAddresses = {"00:00:00:00:00:00"};

    /**
     * Compiles the pattern on each call and uses find, so a match anywhere in content counts; used
     * here to detect at least one delimited segment.
     */
    private static boolean matches(String pattern, String content) {
        Pattern patternObj = Pattern.compile(pattern);
        Matcher matcher = patternObj.matcher(content);
        return matcher.find();
    }

    /**
     * Wraps the value in "!!!" so getLogFilteredString treats it as a segment to encrypt or hash;
     * null becomes empty, giving "!!!!!!".
     */
    public static String addEncDelimiter(String stringToObf) {
        String delimiter = "!!!";
        return (delimiter + StringUtils.null2Empty(stringToObf) + delimiter);
    }

    /**
     * Returns the count of available bytes on the data partition: getAvailableBytes on API 18 and
     * later, available blocks times block size before that.
     */
    public static long getFreeInternalMemoryInKB() {
        long freeMemory = 0;
        
        StatFs statInternal = new StatFs(Environment.getDataDirectory().getAbsolutePath());  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            freeMemory = statInternal.getAvailableBytes();
        } else {
            // Casting the block count to long before multiplying keeps the product from
            // overflowing int on large partitions.
            freeMemory = ((long) statInternal.getAvailableBlocks() * statInternal.getBlockSize());
        }
        Logger2.info("OM.Core.Util", "free memory of internal storage : ", freeMemory );
        
        return freeMemory;
    }
    
    public static long getFreeInternalMemoryInMB() {
        // Divides the byte count by 1024*1024 and truncates, so 5,000,000 bytes gives 4.
        long freeMemory = getFreeInternalMemoryInKB() / (1024 * 1024);
        Logger2.info("OM.Core.Util", "free memory of internal storage in MB's: ", freeMemory );
        return freeMemory;
    }
    
    /**
     * To filter string based on log filter type
     * 
     * @param logString string to filter
     * @param logFilteringType 1 to encrypt, 2 to hash, anything else keeps the text
     */
    public static String getLogFilteredString(String logString, int logFilteringType) {

        try {
            
            // Null or empty input returns "" rather than null.
            if (StringUtils.isNullOrEmpty(logString)) 
                return "";

            // Non-greedy, so "a !!!x!!! b !!!y!!!" yields two segments, "!!!x!!!" and "!!!y!!!",
            // instead of one running from the first delimiter to the last.
            String delimitedStringPattern = "!!!.*?!!!";
            // To check whether the string contains the delimited value or not
            if (!CoreUtil.matches(delimitedStringPattern, logString)) {

                // With no delimited segment the whole string is transformed: type 1 returns the
                // AES output, type 2 the Base64 of the SHA-256 of the string's default-charset
                // bytes, and any other type returns it unchanged.
                switch (logFilteringType) {
                case 1:
                    return EncryptionUtil.encryptLogUsingAESWithPasswordIV(logString);
                case 2:
                    EcCryptoHelper ecCryptoHelper = EcCryptoHelper.getInstance();
                    byte hashValue[] = ecCryptoHelper.getSha256Digest(logString.getBytes());
                    return Base64.encodeToString(hashValue, Base64.NO_WRAP);
                default:
                    return logString;
                }

            } else {
                Pattern pattern = Pattern.compile(delimitedStringPattern);
                Matcher matcher = pattern.matcher(logString);

                // The matcher walks the original text while logString is rebuilt; each replace
                // swaps every occurrence of that segment, so when the same segment appears twice
                // the second match finds nothing left to change.
                while (matcher.find()) {
                    // Extracting the text which is there in logPart by removing the delimiter
                    // String
                    String matchedString = matcher.group();
                    // Strips every "!!!" from the match, leaving only the enclosed text:
                    // "!!!bob!!!" becomes "bob".
                    String encyptedLogval = matchedString.replaceAll("!!!", "");
                    String finalString;

                    switch (logFilteringType) {

                    case 1:

                        encyptedLogval = EncryptionUtil.encryptLogUsingAESWithPasswordIV(encyptedLogval);
                        break;

                    case 2:

                        EcCryptoHelper ecCryptoHelper = EcCryptoHelper.getInstance();
                        byte hashValue[] = ecCryptoHelper.getSha256Digest(encyptedLogval.getBytes());
                        encyptedLogval = Base64.encodeToString(hashValue, Base64.NO_WRAP);
                        break;
                    default:
                        break;
                    }

                    // The result is rewrapped in the delimiters, so with type 2 "id !!!bob!!!"
                    // becomes "id !!!<Base64 hash of bob>!!!" and the markers stay visible in the
                    // filtered log.
                    finalString = "!!!" + encyptedLogval + "!!!";

                    logString = logString.replace(matchedString, finalString);
                }
            }

        } catch (Exception e) {

            // On any failure the error is logged and logString is returned as it stands, which in
            // the delimited branch may already have some segments replaced.
            Logger2.error("OM.Core.Util", e.getMessage());

        }

        return logString;
    }

    /**
     * Returns the app's label from the PackageManager, "unknown" if no ApplicationInfo comes back,
     * or "not found" if the package lookup throws.
     */
    public static String getProductName(Context context) {

        String appName = "";

        try {
            String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            appName = (String) ((applicationInfo != null) ? context.getPackageManager().getApplicationLabel(applicationInfo) : "unknown");
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("OM.Core.Util", "NameNotFoundException", e.getMessage());
            appName = "not found";
        }
        return appName;

    }

    /**
     * Returns the versionName of the calling package, or "not found" when the lookup fails.
     */
    public static String getProductVersion(Context context) {

        String appVersion = "";

        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("OM.Core.Util", "NameNotFoundException", e.getMessage());
            appVersion = "not found";
        }
        return appVersion;
    }
    
    public static String getSDKVersion() {
        return "1.7.1.141";
    }

	/**
	 * Context.getDir runs first and creates rootDir even when subDir is empty, in which case null
	 * comes back. A failed mkdirs is ignored, so the returned File may not exist, and any other
	 * exception yields null.
	 */
	public static File getSubDirectory(Context context, String rootDir, String subDir) {
	 
        try {
            File directory = context.getDir(rootDir, Context.MODE_PRIVATE);
            if (StringUtils.isNullOrEmpty(subDir)) {
                return null;
            }

            File logDir = new File(directory, subDir);
            try {
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
            } catch (Exception e) {}
            return logDir;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns targetSdkVersion from the package info, or 0 if the lookup fails.
     */
    public static int getTargetVersion(Context ctx) {
        int targetVersion = 0;

        try {
            targetVersion = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("OM.Core.Util", e.getMessage());
        }

        return targetVersion;
    }
  
    /**
     * True only when this package's name is listed in the packages_analytic_off string array; a
     * missing resource or other exception logs and gives false.
     */
    public static boolean isAnalyticsDisabled(Context context) {
        boolean disable = false;
        String packageName = context.getPackageName();

        try {

            List<String> logApplications = Arrays.asList(context.getResources()
                    .getStringArray(ResourceIds.ArrayIds.packages_analytic_off));

            disable = logApplications.contains(packageName);

        } catch (Exception e) {
            Logger2.error("OM.Core.Util", e.getMessage());
        }
        return disable;
    }

	/**
	 * True unless the package name appears in packages_ipass, and false if reading that array
	 * throws.
	 */
	public static boolean isBranded(Context context) {
        boolean branded = true;
        String packageName = context.getPackageName();

        try {

            List<String> logApplications = Arrays.asList(context.getResources().getStringArray(
                    ResourceIds.ArrayIds.packages_ipass));
            branded = !logApplications.contains(packageName);

        } catch (Exception e) {
            Logger2.error("OM.Core.Util", e.getMessage());
            return false;
        }

        return branded;

    }

	/**
     * To obfuscate the given parameter in the given string
     * 
     * @param content text containing the parameter
     * @param paramValue value to obfuscate
     * @param scheme 1 to encrypt, 2 to hash, anything else keeps the value
     * @param delimited whether to wrap the obfuscated value in delimiters
     * @return content with the parameter obfuscated
     */
    
    public static String obfuscateParam(String content, String paramValue, int scheme,
    		boolean delimited) {
    	// Every occurrence of paramValue in content is replaced, not just the first: with scheme 0
    	// and delimited true, "bob logged in as bob" becomes "!!!bob!!! logged in as !!!bob!!!",
    	// ready for getLogFilteredString.
    	try {
    		// Null content yields "", and an empty paramValue returns content unchanged, so
    		// replace is never called with an empty target, which would insert text between every
    		// character.
    		if (StringUtils.isNullOrEmpty(content) || StringUtils.isNullOrEmpty(paramValue)) {
    			return StringUtils.null2Empty(content);
    		}

    		String obfuscatedParamVal = "";
            
    		switch (scheme) {
            case 1:
            	obfuscatedParamVal = EncryptionUtil.encryptLogUsingAESWithPasswordIV(paramValue);
            	break;
            case 2:
            	EcCryptoHelper ecCryptoHelper = EcCryptoHelper.getInstance();
            	// Hashes the default-charset bytes and encodes them with NO_WRAP, so the result
            	// has no line breaks and stays on one log line.
            	byte hashValue[] = ecCryptoHelper.getSha256Digest(paramValue.getBytes());
            	obfuscatedParamVal = Base64.encodeToString(hashValue,
            			Base64.NO_WRAP);
            	break;
            default:
            	obfuscatedParamVal = paramValue;
            	break;
            }
    		String delimiter = "!!!";
    		if (delimited) {
    			obfuscatedParamVal = delimiter + obfuscatedParamVal + delimiter;
    		}
    		return content.replace(paramValue, obfuscatedParamVal);
    	} catch (Exception e) {
    		// On failure the error is logged and content is returned unmodified.
    		Logger2.error("OM.Core.Util", e.getMessage());
        }
        return content;
    }
    
    /*
     * Obfuscates the user name from user preferences in the given message
     */
    public static String obfuscateUsername(String message, int scheme,
    		boolean delimited, Context context) {
        String username = UserPreferences.getInstance(context).getUserName();
        return (CoreUtil.obfuscateParam(message, username, scheme, delimited));
    }
    
    /**
     * Returns the total size of the data partition in whole megabytes; below API 18 it stays 0
     * because getTotalBytes is not called there.
     */
    public static long totalInternalMemoryInMB() {
        long totalMemory = 0;
        
        StatFs statInternal = new StatFs(Environment.getDataDirectory().getAbsolutePath()); 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalMemory =  statInternal.getTotalBytes() / (1024 * 1024);
        }
        
        return totalMemory;
    }
}
