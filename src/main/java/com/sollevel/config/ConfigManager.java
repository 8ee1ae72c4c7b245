/*
 * Loads a provisioned profile's XML configuration files from the app's private storage into parser
 * objects and answers configuration queries by delegating to them. Two lazily built singletons
 * exist: the active one reads the "Profile" directory and the update one reads "Profile_update";
 * swapInstances promotes the update instance and moves its files into place on disk. loadConfig
 * sets valid to false, creates fresh parsers, then runs the load steps in a fixed order, and sets
 * valid to true only if every step finishes. Each step finds its file through findConfigFile,
 * which turns ConfigFile values into folder paths with makeConfigPath and returns the first folder
 * that holds the file. A locale-change subscription reloads the localized resources, the contact
 * info and the VPN config.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.ResourceIds;
import com.sollevel.auth.AuthRecordBuilder;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.config.EngineConfigParser.AutoConnectMode;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ProfileAssignment;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.AppConstants;
import com.sollevel.device.ConfigResources;
import com.sollevel.device.Logger2;
import com.sollevel.device.RecursiveFile;
import com.sollevel.device.StringUtils;
import com.sollevel.device.ZipUtil;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.CustomSslPolicy;
import com.sollevel.provisioning.model.PreAuthCondition;
import com.sollevel.provisioning.model.ProfileSnapshot;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.themis.ThemisUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Every static field is shared by the active and the update instance, while per-profile state
 * lives in instance fields, so two profiles can be loaded side by side with one context and one
 * fallback-directory cache.
 */
public class ConfigManager
{
    /**
     * Active configuration. getInstance creates it, swapInstances replaces it with the update
     * instance, and uninitialize clears it. The static helpers clearDirectories and
     * loadDirectories dereference it, so getInstance must have run first.
     */
    private static ConfigManager instance = null;
    /**
     * Configuration read from the update directory. swapInstances resets it to null after
     * promoting it, so the next getUpdateInstance call reads the directory again.
     */
    private static ConfigManager updateInstance = null;
    /**
     * Set only when getInstance creates the active instance. Every instance, including the update
     * one, uses it for resources, preferences, the bundle directory and the VPN config.
     */
    private static Context appContext;
    /**
     * Package-visible so it can be set before the first getInstance call. When still null,
     * getInstance points it at the private "Profile" directory.
     */
    static File profileDir;
    /**
     * Root of the update instance, filled the same way with the private "Profile_update"
     * directory. It keeps its value across swaps.
     */
    static File appDir;
    /**
     * Placeholder directory records keyed by directory id. getDirectoryRecord returns them for ids
     * that ThemisUtil recognises. Filled lazily by getFallbackDirectory and again after each swap.
     */
    private static HashMap<String, DirectoryRecord> directoryCache = new HashMap<String, DirectoryRecord>();
    /**
     * Always ends with "/", because makeConfigPath and createDirectoryXmlList append names
     * directly to it.
     */
    private String profilePath;
    /**
     * Cleared at the start of loadConfig and set again only after its last step, so it reads false
     * during a reload and after any failed load.
     */
    private boolean valid;
    /**
     * Loaded from resources on the first isBetaCustomer call and cached for the life of the
     * instance.
     */
    private String[] betaCustomerIds = null;
    /**
     * When true, isAutoConnect returns false before it looks at admin or user settings.
     */
    private boolean sessionAutoConnectDisabled;

    /**
     * Most parser fields are replaced by new objects during loadConfig, by initFields or by their
     * own load method, before their file is read. This keeps a reload from mixing in values from
     * the previous profile. vpnConfig is rebuilt only when loadConfig reaches its final steps.
     */
    private VpnConfig vpnConfig;
    private SignalThresholdParser serviceConfig;
    private UiConfigXml appConfig;
    private ProfileBuilder urlConfig;
    private EngineConfigParser directoryConfig;
    private ConnectionsProfilerParser connectionProfiler;
    private ServiceInterfaceParser sqmConfig;
    private ProfileInfoParser profileInfo;
    private AccountsXmlParser accounts;
    private SqmFiltersParser sqmFilterConfig;
    private ResourceXmlParser localizeConfig;
    private ContactInfoParser contactInfo;
    private CMPolicyParser cmPolicyConfig;
    private PreAuthXmlParser preAuthConfig;
    private CustomSslPolicy secureLoginConfig;

    /**
     * One parser per directory record whose file was read and passed isValid. The list is
     * recreated on each loadConfig. It is filled from files for the active profile, or copied from
     * WifiNetworkHelper otherwise. getUpdateUrl reads the id and version of each entry.
     */
    private ArrayList<NetworkDirectoryParser> directoryXmlList;

    /**
     * Each new instance, including every update instance, registers its own listener, so a locale
     * change reloads locale-dependent data in each instance that has been built.
     */
    private ConfigManager()
    {
        EventCenter.getInstance().subscribe(OMLocaleEvent.class, new LocaleChangeListener());
    }

    /**
     * Lazily fills the shared cache on first use. Returns null for any id other than the three
     * placeholder ids, for example "-109" yields its placeholder record while "-110" yields null.
     */
    private DirectoryRecord getFallbackDirectory(String dirId)
    {
        if (directoryCache.size() == 0)
        {
            populateDefaultDirectories();
        }
        return directoryCache.get(dirId);
    }

    /**
     * This function constructs a PolicyFileName given {@code baseFileName} and a
     * {@code locale}. If the given {@code locale} is {@code null}, a PolicyFileName
     * with only {@code baseFileName} is constructed.
     * 
     * @param baseFileName baseFileName.
     * @param locale Locale required to be appended to the given baseFileName.
     * @return a PolicyFileName with the required name.
     */
    private PolicyFileName buildLocalizedFileName(String baseFileName,
            Locale locale)
    {

        // Example: base "ContactInformation" with Locale.US ("en_US") becomes
        // "ContactInformation-en-US". Underscores are swapped for hyphens to match the file
        // naming.
        String localizedFileName = baseFileName;

        if (locale != null)
        {
            localizedFileName += "-" + locale.toString().replace("_", "-");
        }

        return new PolicyFileName(localizedFileName, "XML");
    }

    /**
     * This function tries to load a localized ContactInfo first for the current
     * locale, then for the default locale (EN_US), and lastly a non-localized
     * version if it exists.
     */
    private void loadContactInfo()
    {
        // Each attempt builds a new ContactInfoParser, so a failed attempt leaves no partial data
        // behind. The order is the current locale, then US English, then the unsuffixed file. The
        // first file found wins.
        Logger2.i("OM.Config", "Loading ContactInformation file for current locale");
        if (loadContactInfoForLocale(Locale.getDefault()))
        {
            Logger2.i("OM.Config", "ContactInformation file successfully loaded for "
                    + Locale.getDefault().toString()); 
            return;
        }
        Logger2.i("OM.Config", "Loading ContactInformation file for default locale");
        if (loadContactInfoForLocale(Locale.US))
        {
            Logger2.i("OM.Config", "Default ContactInformation file successfully loaded");
            return;
        }
        Logger2.i("OM.Config", "Loading old ContactInformation file");
        if (loadContactInfoForLocale(null))
        {
            Logger2.i("OM.Config", "Old ContactInformation file successfully loaded");
            return;
        }
        Logger2.i("OM.Config", "ContactInformation file not loaded");
        // Reached only when all three attempts fail. contactInfo then holds the fresh parser made
        // by the last, unsuffixed attempt.
        contactInfo.setContactInfoAvailable(false);
    }

    /**
     * Reads the given file as a contact info xml file.
     */
    private void readContactInfoFile(File f, FileInputStream fis)
            throws IOException, XmlPullParserException
    {
        // The stream argument is replaced with a new one, so the caller's variable stays null and
        // this method closes what it opened. The caller's own close call then receives null and
        // does nothing.
        fis = new FileInputStream(f);
        try
        {
            contactInfo.readXML(fis);
            contactInfo.setContactInfoAvailable(true);
        }
        finally
        {
            close(fis);
        }
    }

    /**
     * This function extracts the zipped update to the folder specified
     * by ProfileUpdate , then unpack the result to ProfileUpdate folder
     *
     * @param fileName: filename without zip extension
     */
    private boolean extractProfileUpdateZip(Context context, String fileName)
    {
        // Example: fileName "dir12" looks for "dir12.zip" in the private "Profile_update"
        // directory. A zip found there is extracted into that same directory.
        String zipFileName = fileName + ".zip";
        File file = new File(context.getDir("Profile_update", Context.MODE_PRIVATE), zipFileName);
        if (file.exists())
        {
            Logger2.d("OM.Config", String.format("%s file found", zipFileName));

            Logger2.d("OM.Config", String.format( "extracting file %s", zipFileName));
            // The zip is deleted whether extraction succeeds or fails, so a corrupt archive is not
            // retried on the next load.
            if (!ZipUtil.extractZipFile(context, "Profile_update",
                	zipFileName, "Profile_update"))
            {
                Logger2.i("OM.Config", String.format("failed to unzip %s", zipFileName));
                file.delete();
                return false;
            }
            else
            {
                Logger2.i("OM.Config", String.format("successfully unzipped %s", zipFileName));
           }

            file.delete();
            return true;
        }
        else
        {
            Logger2.i("OM.Config", String.format( "%s not found", zipFileName));
            // A missing zip counts as success, so directory files that were already unpacked are
            // read without change.
            return true;
        }
    }

    /**
     * This function tries to load the ContactInfo file for the given locale,
     * or the non-localized version when the locale is null.
     * @return true if the file is found and loaded; false otherwise.
     */
    private boolean loadContactInfoForLocale(Locale locale)
    {
        FileInputStream fis = null;
        boolean contactInfoFileFound = false;
        contactInfo = new ContactInfoParser();

        try
        {
            // The search order is the profile root, then Profile/Custom, then the bundle's
            // omclientconfig folder. Here the profile root takes precedence over Custom, the
            // reverse of several other loaders.
            PolicyFileName fileName = buildLocalizedFileName("ContactInformation", locale);

            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile,
                    ConfigFile.AppProfile_Custom, ConfigFile.AppBundle_OmClientConfig}, fileName);
            if (f != null)
            {
                Logger2.i("OM.Config", "Loading from path = " + f.getPath());
                readContactInfoFile(f, fis);
                contactInfoFileFound = true;
            }
        }
        catch (Exception exception)
        {
            // Any read or parse error turns into a false return, which makes loadContactInfo try
            // the next fallback instead of failing.
            Logger2.e("OM.Config", "Failed to load ContactInfoConfig " + exception.getMessage());
            contactInfo.setContactInfoAvailable(false);
        }
        finally
        {
            close(fis);
        }

        return contactInfoFileFound;
    }

    /**
     * Set up the directoryXmlList with NetworkDirectoryParser
     * @return true : everything is OK<br/>
     * 		   false: problems encounted
     */
    private boolean loadDirectoryXmlList(boolean executeZip)
    {
        try
        {
            // An empty directory list counts as success, so a profile without directories still
            // reaches valid.
            if (directoryConfig.getDirectoryList().size() == 0)
            {
                return true;
            }
            return createDirectoryXmlList(executeZip);
        }
        catch (Exception e)
        {
            Logger2.e("OM.Config", "Exception:", e.getMessage());
            // A false result makes loadConfig return early with valid still false.
            return false;
        }
    }

    private void loadServiceConfig()
    {
        // Recreated on every call. When the file is missing, serviceConfig stays a parser that has
        // read nothing.
        serviceConfig = new SignalThresholdParser();
        FileInputStream fis = null;
        try
        {
            // Custom is listed first, so a file under Profile/Custom overrides the profile root,
            // which in turn overrides the bundle copy.
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile_Custom,
                    ConfigFile.AppProfile, ConfigFile.AppBundle_OmClientConfig},
                    SignalThresholdParser.SIGNAL_THRESHOLD_DESCRIPTOR);
            if (f == null)
            {
                Logger2.i("OM.Config", "File not found, fileName = "
                        + SignalThresholdParser.SIGNAL_THRESHOLD_DESCRIPTOR);
            }
            else
            {
                Logger2.i("OM.Config", "Loading from path = " + f.getPath());
                fis = new FileInputStream(f);
                serviceConfig.readXML(fis);
            }
        }
        catch (Exception exception)
        {
            Logger2.e("OM.Config", "failed to load XML configuration files: " + exception.getMessage());
        }
        finally
        {
            close(fis);
        }
    }

    private boolean createDirectoryXmlList(boolean executeZip)
    {
    	// The first extraction failure, missing file or read error stops the loop and returns
    	// false. Parsers added on earlier passes stay in directoryXmlList. A file that parses but
    	// fails isValid is only logged and skipped, and the loop goes on.
    	boolean bResult = true;

        try
        {
            Logger2.i("OM.Config", "Creating DirectoryXmlList...");

            for (DirectoryRecord record: this.directoryConfig.getDirectoryList())
            {
                String inputFile = record.getDirFileName();
                NetworkDirectoryParser xmlConfig = new NetworkDirectoryParser(inputFile);
                FileInputStream fis = null;
                // The path is built from the parser's getFileName, not from the record's raw file
                // name, and is resolved under this instance's profilePath.
                String path = profilePath + xmlConfig.getFileName();
                Logger2.i("OM.Config", "Creating List directory id =" + record.getDirectoryId() +
                        ", filename = " + xmlConfig.getFileName());

                if (executeZip)
                {
                	//unpack if there is a zip file
                    if (!extractProfileUpdateZip(appContext, inputFile))
                    {
                        Logger2.e("OM.Config", "Invalid directory file : ", inputFile);
                        bResult =  false;
                        break;
                    }
                }

                try
                {
                    fis = new FileInputStream(path);

                    xmlConfig.readXML(fis);

                    if (xmlConfig.isValid())
                    {
                        directoryXmlList.add(xmlConfig);
                    }
                    else
                    {
                        Logger2.e("OM.Config", "Invalid directory entry : ", xmlConfig.getFileName());
                    }
                }
                catch (FileNotFoundException exception)
                {
                    Logger2.e("OM.Config", "File not found: ", xmlConfig.getFileName(), exception.getMessage());
                    bResult = false;
                    break;
                }
                catch (Exception exception)
                {
                    Logger2.e("OM.Config", "Exception for file: ", xmlConfig.getFileName(), exception.getMessage());
                    bResult = false;
                    break;
                }
                finally
                {
                    // Closed per record inside the loop, so an early break still releases the
                    // current stream.
                    close(fis);
                }
            }
        }
        catch (Exception e)
        {
            Logger2.e("OM.Config", "Exception: " + e.getMessage());
            bResult = false;
        }

        return bResult;
    }

    private void loadConnectionProfilerConfig()
    {
        // connectionProfiler is created in initFields, not here, so a missing file or a parse
        // error leaves the parser from the current load untouched apart from what was read.
        FileInputStream fis = null;
        try
        {
            // Same precedence as the service config: Custom, then the profile root, then the
            // bundle omclientconfig folder.
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile_Custom,
                    ConfigFile.AppProfile, ConfigFile.AppBundle_OmClientConfig},
                    ConnectionsProfilerParser.log);
            if (f == null)
            {
                Logger2.i("OM.Config", "File not found, fileName = "
                        + ConnectionsProfilerParser.log);
            }
            else
            {
                Logger2.i("OM.Config", "Loading from path = " + f.getPath());
                fis = new FileInputStream(f);
                connectionProfiler.readXML(fis);
            }
        }
        catch (Exception exception)
        {
            Logger2.e("OM.Config", "failed to load connections profiler: ", exception.getMessage());
        }
        finally
        {
            close(fis);
        }
    }

    public static synchronized void clearDirectories()
    {
        // Runs on the active instance's directory parser only, never on the update instance.
        instance.directoryConfig.clearDirectories();
    }

    /**
     * Accepts null and swallows IOException after logging it, so the finally blocks that call it
     * never throw.
     */
    public static void close(InputStream is)
    {
        // close file when done
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException ex)
            {
                Logger2.e("OM.Config", "IOException: ", ex.getMessage());
            }
        }
    }

    /*
     * Loads the SQM filter rules from the custom profile folder. If the file is
     * missing or cannot be read, all filter records are cleared.
     */
    private void loadSqmFilterConfig()
    {
        sqmFilterConfig = new SqmFiltersParser();
        FileInputStream fis = null;
        try
        {
            // Only the Custom folder is searched, so filters placed in the profile root or the
            // bundle are ignored.
            File f = findConfigFile(new ConfigFile[] { ConfigFile.AppProfile_Custom },
                    SqmFiltersParser.FILTERS_DESCRIPTOR);
            if (f != null)
            {
                fis = new FileInputStream(f);
                sqmFilterConfig.readXML(fis);
            }
            else
            {
                Logger2.i("OM.Config", "File not found, fileName = "
                        + SqmFiltersParser.FILTERS_DESCRIPTOR);
                sqmFilterConfig.clearFilterRecord();
            }
        }
        catch (Exception exception)
        {
            Logger2.e("OM.Config", "failed to load XML SQMFilters " + exception.getMessage());
            sqmFilterConfig.clearFilterRecord();
        }
        finally
        {
            close(fis);
        }
    }

    private void initFields()
    {
        // urlConfig must exist before loadProfileInfo and loadSqmUrls run, because both write ids
        // and URLs into it.
        directoryConfig = new EngineConfigParser();
        profileInfo = new ProfileInfoParser();
        accounts = new AccountsXmlParser();
        urlConfig = new ProfileBuilder(appContext);
        connectionProfiler = new ConnectionsProfilerParser();
        sqmConfig = new ServiceInterfaceParser();

        try
        {
            // All five steps share one try block. If one throws, the later ones are skipped. For
            // example, a parse error in the directory config leaves the SQM URLs unset and
            // accounts as the empty parser created above. Errors are logged but not passed on, so
            // loadConfig continues.
            loadProfileInfo();
            loadDirectoryConfig();
            loadSqmUrls();
            setupAccounts();
            loadConnectionProfilerConfig();
        }
        catch (FileNotFoundException exception)
        {
            Logger2.e("OM.Config", "File not found: " + exception.getMessage());
        }
        catch (Exception exception)
        {
            Logger2.e("OM.Config", "failed to load XML configuration files: " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Uses put with the same three keys each time, so calling it again overwrites the entries
     * rather than growing the cache. Each record uses the "themis_unknown_icon" icon and
     * DIR_AC_ENABLED auto-connect.
     */
    private static void populateDefaultDirectories()
    {
        DirectoryRecord rec = new DirectoryRecord("-108", "", "", "",
                "themis_unknown_icon", true, "", false, AutoConnectMode.DIR_AC_ENABLED);
        directoryCache.put("-108", rec);

        rec = new DirectoryRecord("-109", "", "", "",
                "themis_unknown_icon", true, "", false, AutoConnectMode.DIR_AC_ENABLED);
        directoryCache.put("-109", rec);

        rec = new DirectoryRecord("-111", "", "", "",
                "themis_unknown_icon", true, "", false, AutoConnectMode.DIR_AC_ENABLED);
        directoryCache.put("-111", rec);
    }

    /**
     * Default connectivity-check entry built from packaged resource values, used when the profile
     * lists none.
     */
    private AmIOnEntry buildAmIOnEntry()
    {
        String amIOnUrl = ConfigResources.getAmIOnUrl();
        String amIOnResponse = ConfigResources.getAmIOnResponse();

        return new AmIOnEntry(amIOnUrl, amIOnResponse, AppConstants.appName);
    }

    /**
     * The context argument is used only on the call that creates the instance. Later calls return
     * the cached instance and ignore it. The first load passes executeZip false, so pending zips
     * are not extracted here.
     */
    public static synchronized ConfigManager getInstance(Context context)
    {
        if (null == instance)
        {
            appContext = context;
            instance = new ConfigManager();

            if (profileDir == null) // If the profile directory is not set, set it now
            {
                profileDir = appContext.getDir("Profile", Context.MODE_PRIVATE);
            }
            // There is a '/' at the end of the path.
            instance.profilePath = profileDir.toString() + "/";
            instance.loadConfig(true, false);
        }
        return instance;
    }

    /**
     * Returns the directory without the trailing "/" kept in profilePath, or null before the first
     * getInstance when profileDir was not preset.
     */
    public static String getProfilePath()
    {
        if (profileDir != null)
        {
            return profileDir.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * The context is used only to locate the update directory. loadConfig still relies on the
     * static appContext stored by getInstance.
     */
    public static synchronized ConfigManager getUpdateInstance(Context context)
    {
        if (null == updateInstance)
        {
            updateInstance = new ConfigManager();

            if (appDir == null)
            {

                appDir = context.getDir("Profile_update", Context.MODE_PRIVATE);
            }

            updateInstance.profilePath = appDir.toString() + "/";
            // Reads as a full active profile from disk, without unpacking zips, so directory files
            // must already be extracted.
            updateInstance.loadConfig(true, false);
            Logger2.i("OM.Config", "PATH: " + appDir.toString());
       }

        return updateInstance;
    }

    private void loadDirectoryConfig() throws IOException, XmlPullParserException
    {
        FileInputStream fis = null;
        try
        {
            // Read only from the profile root. A missing file is logged and leaves directoryConfig
            // empty. Parse and I/O errors are rethrown to initFields or loadDirectories.
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile},
                                             EngineConfigParser.LogTag);
            if (f != null)
            {
                fis = new FileInputStream(f);
                directoryConfig.readXML(fis);
            }
            else
            {
                Logger2.e("OM.Config", "File not found, fileName = " + EngineConfigParser.LogTag);
            }
        }
        catch (Exception exception)
        {
        	throw exception;
        }
        finally
        {
            close(fis);
        }
    }

    private void loadProfileInfo() throws IOException, XmlPullParserException
    {
        FileInputStream fis = null;
        try
        {
            // Read only from the profile root. After parsing, the profile id and account id are
            // copied into urlConfig, which is where getProfileID and getCompanyID later read them.
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile},
                                             ProfileInfoParser.profileType);
            if (f != null)
            {
                fis = new FileInputStream(f);
                profileInfo.readXML(fis);
                urlConfig.setProfileId(profileInfo.getProfileId());
                urlConfig.setCompanyId(profileInfo.getAccountId());
            }
            else
            {
                Logger2.e("OM.Config", "File not found, fileName = " + ProfileInfoParser.profileType);
            }
        }
        catch (Exception exception)
        {
        	throw exception;
        }
        finally
        {
            close(fis);
        }
    }

    private void loadSqmUrls() throws IOException, XmlPullParserException
    {
        FileInputStream fis = null;
        try
        {
            // Read only from the profile root. Errors are rethrown to initFields after the stream
            // is closed.
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile},
                                             ServiceInterfaceParser.SERVICE_INTERFACE_DESCRIPTOR);
            if (f != null)
            {
                fis = new FileInputStream(f);
                sqmConfig.readXML(fis);
            }
            else
            {
                Logger2.e("OM.Config", "File not found, fileName = " + ServiceInterfaceParser.SERVICE_INTERFACE_DESCRIPTOR);
            }

            // Runs even when the file was not found, so urlConfig then receives whatever an unread
            // parser returns. getSqmFalsePositiveUrl later returns the value taken from getSqmUrl
            // here.
            String url = sqmConfig.getSqmClientUrl();
            urlConfig.setSQMClientURL(url);

            url = sqmConfig.getSqmConnectionQualityUrl();
            urlConfig.setSQMConnectionQualityURL(url);

            url = sqmConfig.getSqmUrl();
            urlConfig.setSQMFalsePositiveURL(url);

            url = sqmConfig.getISEELVerificationURL();
            urlConfig.setISEELVerificationURL(url);
        }
        catch (Exception exception)
        {
        	throw exception;
        }
        finally
        {
            close(fis);
        }
    }

    private void setupAccounts()
    {
        // The accounts file is read on both branches. In auto-assigned mode, only selected values
        // from it configure this.accounts; otherwise the parsed file replaces this.accounts.
        AccountsXmlParser baseAccounts = loadAccounts();
        if (UserPreferences.getInstance(appContext).isAutoAssignedCredentials())
        {
            Logger2.i("OM.Config", "AutoAssigned credentials, skipping reading of accounts xml");

            UserPreferences pref = UserPreferences.getInstance(appContext);
            String prefix = baseAccounts.getPrefix();
            // A non-empty prefix in the accounts file marks the username as realm-based. showRealm
            // depends on the realm saved in preferences, after trimming.
            boolean usernameIsRealm = !StringUtils.isNullOrEmpty(prefix);

            boolean showRealm = !StringUtils.isNullOrEmpty(pref.getRealm().trim());
            boolean isAcaEnabled = false;
            // The ACA flag is taken from the file only for ACA_MIGRATED credentials. For any other
            // credential type it stays false.
            if (UserPreferences.getInstance(appContext).getCredType() ==
                    ProfileAssignment.ACA_MIGRATED)
            {
                isAcaEnabled = baseAccounts.getIsAcaEnabled();
            }
            boolean isPreAuthValidationEnabled = baseAccounts.getIsPreAuthValidationEnabled();
            String authFormat = baseAccounts.getAuthFormat();

            //Setup AutoAssigned credentials for authenticator
            this.accounts.setUpAutoAssignedAccounts(usernameIsRealm, prefix,
                    showRealm, isAcaEnabled, isPreAuthValidationEnabled, authFormat,
                    baseAccounts.getResourceFilename());
        }
        else
        {
            this.accounts = baseAccounts;
        }
    }

    private AccountsXmlParser loadAccounts()
    {
        // Never returns null. A missing or unreadable file yields a parser that has read nothing,
        // and the error is only logged.
        AccountsXmlParser newAccounts = new AccountsXmlParser();
        FileInputStream fis = null;
        try
        {
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile},
                                             AccountsXmlParser.accountsDescriptor);
            if (f != null)
            {
                fis = new FileInputStream(f);
                newAccounts.readXML(fis);
            }
            else
            {
                Logger2.e("OM.Config", "File not found, fileName = " + AccountsXmlParser.accountsDescriptor);
            }
        }
        catch (Exception exception)
        {
        	Logger2.e("OM.Config", exception.getMessage());
        }
        finally
        {
            close(fis);
        }

        return newAccounts;
    }

    public static synchronized void loadDirectories()
    {
        try
        {
            // Rebuilds only the active instance's directory config. directoryXmlList is left as it
            // was. On an error the new, possibly partly filled parser stays in place and the error
            // is only logged.
            instance.directoryConfig = new EngineConfigParser();
            instance.loadDirectoryConfig();
        }
        catch(Exception exception)
        {
            Logger2.e("OM.Config", exception.getMessage());
        }
    }

    private void loadCmPolicyConfig()
    {
        FileInputStream fis = null;
        try
        {
            // Searched only in the profile root. A missing file resets the parser, while a parse
            // error is logged as a warning and does not reset it.
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile}, CMPolicyParser.log);
            if (f == null)
            {
                Logger2.i("OM.Config", "File not found, fileName = " + CMPolicyParser.log);
                cmPolicyConfig.reset();
            }
            else
            {
                fis = new FileInputStream(f);
                cmPolicyConfig.readXML(fis);
            }
        }
        catch (Exception exception)
        {
            Logger2.w("OM.Config", String.format( "%s not included in profile", CMPolicyParser.log));
        }
        finally
        {
            close(fis);
        }
    }

    private void loadSecureLoginConfig()
    {
        FileInputStream fis = null;
        try
        {
            // Searched only in the Custom folder. A missing file resets the secure-login policy,
            // so allowedInSecureLogin answers from the reset state.
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile_Custom},
                                                      CustomSslPolicy.fileInfo);
            if (f == null)
            {
                Logger2.i("OM.Config", "File not found, fileName = "
                        + CustomSslPolicy.fileInfo);
                secureLoginConfig.reset();
            }
            else
            {
                fis = new FileInputStream(f);
                secureLoginConfig.readXML(fis);
            }
        }
        catch (Exception exception)
        {
            Logger2.w("OM.Config", String.format("%s not included in profile", CustomSslPolicy.fileInfo));
        }
        finally
        {
            close(fis);
        }
    }

    private void loadAppConfig()
    {
        FileInputStream fis = null;
        try
        {
            // Read only from the profile root. A missing file leaves appConfig as the fresh parser
            // created in loadConfig.
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile},
                                                          UiConfigXml.uiConfigTag);
            if (f == null)
            {
                Logger2.i("OM.Config", "File not found, fileName = "
                        + UiConfigXml.uiConfigTag);
            }
            else
            {
                fis = new FileInputStream(f);
                appConfig.readXML(fis);
            }
        }
        catch (Exception exception)
        {
            Logger2.w("OM.Config", String.format("%s does not exist", UiConfigXml.uiConfigTag));
        }
        finally
        {
            close(fis);
        }
    }

    private void loadPreAuthConfig()
    {
        FileInputStream fis = null;
        try
        {
            // Custom is listed before the profile root, so a custom pre-auth file overrides the
            // profiled one. Errors are logged only.
            File f = findConfigFile(new ConfigFile[] {ConfigFile.AppProfile_Custom,
                    ConfigFile.AppProfile}, PreAuthXmlParser.preAuthFileType);
            if (f == null)
            {
                Logger2.i("OM.Config", "File not found, fileName = ",
                        PreAuthXmlParser.preAuthFileType);
            }
            else
            {
                Logger2.i("OM.Config", "Loading...", PreAuthXmlParser.preAuthFileType);
                fis = new FileInputStream(f);
                preAuthConfig.readXML(fis);
            }
        }
        catch (Exception e)
        {
            Logger2.e("OM.Config", "Error while Pre auth XML");
        }
        finally
        {
            close(fis);
        }
    }

    public static synchronized void swapInstances(Context context)
    {
        Logger2.i("OM.Config", "Swapping instances");
        try
        {
            // Steps run in this order: promote the update instance, point its path at the active
            // directory, delete the old Profile tree, then rename Profile_update into its place.
            // The promoted instance's parsers were loaded earlier and are not reread here. A null
            // updateInstance raises an exception that the catch below logs.
            instance = updateInstance;
            instance.profilePath = profileDir.toString() + "/";

            File fromFile = context.getDir("Profile_update", Context.MODE_PRIVATE);

            // RecursiveFile is used so the non-empty Profile directory and its contents can be
            // removed before the rename.
            File toFile = new RecursiveFile(context.getDir("Profile",
                    Context.MODE_PRIVATE).toString());

            // First delete the original directory, then rename the
            // new directory
            ((RecursiveFile)toFile).delete();

            fromFile.renameTo(toFile);

            // Cleared so the next getUpdateInstance builds a new instance from whatever is then in
            // Profile_update.
            updateInstance = null;

            populateDefaultDirectories();
        }
        catch (Exception ex)
        {
            Logger2.e("OM.Config", "Exception: " + ex.getMessage());
        }
    }

    public static synchronized void uninitialize()
    {
        // Clears only the instance references. profileDir, appDir, appContext and the fallback
        // cache keep their values, and the next getInstance stores its context again and reloads
        // from disk.
        instance = null;
        updateInstance = null;
    }

    public boolean allowedInSecureLogin(String name)
    {
        // Answers from the policy loaded from the Custom folder, or from its reset state when the
        // file was missing.
        return secureLoginConfig.allowedInSecureLogin(name);
    }

    /**
     * This function discards any previous accounts, and loads
     * accounts again.
     */
    public void createAccounts()
    {
        try
        {
            // In auto-assigned mode this fresh parser is the one setupAccounts configures.
            // Otherwise setupAccounts replaces it with the parsed file.
            accounts = new AccountsXmlParser();
            setupAccounts();
        }
        catch (Exception e)
        {
            Logger2.e("OM.Config", "createAccounts: exception while creating accounts", e.getMessage());
        }
    }

    /**
     * This function is the workhorse routine for accessing config
     * files stored in different folders (Bundle, Profile) and subfolders
     * (Custom, OmConfig, OmClientConfig, PartnerConfig) on the phone,
     * by specifying predefined enum values of the config file and its
     * location.
     *
     * @param configFiles enum describing the config file to search for
     * @param policyFile PolicyFileName object for the file
     * @return a File object for the found file, if any
     *         null otherwise
     */
    public File findConfigFile(ConfigFile[] configFiles, PolicyFileName policyFile)
    {
         // The array order sets the priority. Each entry becomes a folder path, built with an
         // empty file name so it ends in a separator. For example, with {AppProfile_Custom,
         // AppProfile} the candidates are profilePath + "Custom/" then profilePath, so a copy
         // under Custom shadows one at the root.
         LinkedList<String> pathVec = new LinkedList<String>();

         // Convert the specified enum values to actual profile/bundle paths
         for (ConfigFile file : configFiles)
         {
            String path = "";
            switch (file)
            {
            case AppProfile:
                path = makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, "");
                break;

            case AppProfile_Custom:
                path = makeConfigPath(ConfigLocation.Custom, ConfigSubdir.None, "");
                break;

            case AppProfile_OmConfig:
                path = makeConfigPath(ConfigLocation.Custom, ConfigSubdir.OmConfig, "");
                break;

            case AppProfile_PartnerConfig:
                path = makeConfigPath(ConfigLocation.Custom, ConfigSubdir.PartnerConfig, "");
                break;

            case AppBundle_PartnerConfig:
                path = makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.PartnerConfig, "");
                break;

            case AppBundle_OmConfig:
                path = makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmConfig, "");
                break;

            case AppBundle_OmClientConfig:
                path = makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, "");
                break;

            default:
                break;
            }
            pathVec.add(path);
         }

        File f = null;
        // Search for the specified file in all of the above profile/bundle paths
        for (String s : pathVec)
        {
            // Stops at the first folder where the file is found. Returns null when no listed
            // folder holds it.
            f = policyFile.searchIgnoringExtnCase(s);
            if (f != null)
            {
                Logger2.i("OM.Config", "File found: " + policyFile + " at: " + f.getPath());
                break;
            }
        }
        return f;
    }

    public String getACAMigrationURL()
    {
        return urlConfig.getACAMigrationURL();
    }

    public String getAcaReissueURL()
    {
        return urlConfig.getACACredReissueURL();
    }

    public AccountsXmlParser getAccounts()
    {
        return accounts;
    }

    public String getActivationConfirmURL()
    {
        return urlConfig.getActivationRecordPostURL();
    }

    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        // Profile-supplied entries are returned as they are. A null or empty result gets one
        // default entry built from resources.
        ArrayList<AmIOnEntry> entries = directoryConfig.getAmIOnList();
        ArrayList<AmIOnEntry> list = null;

        if (null == entries)
        {
            list = new ArrayList<AmIOnEntry>();
        }
        else if (entries.size() == 0)
        {
            // The default entry is appended to the parser's own empty list, so it stays there. For
            // example, the first call adds one entry, and the next call sees size 1 and returns
            // the same list with nothing added.
            list = entries;
        }
        else
        {
            return entries;
        }

        list.add(buildAmIOnEntry());

        return list;
    }

    public String getAmIOnUrl()
    {
        return ConfigResources.getAmIOnUrl();
    }

    public String getAppName()
    {
        return appConfig.getTitle();
    }

    public String getAuthFormat(String dirId)
    {
        // A non-empty auth format on the directory wins. An unknown id or an empty value falls
        // back to the account-level format.
        DirectoryRecord dirInfo = directoryConfig.getDirInfo(dirId);

        // if there is valid authformat for a directory then return that, else return account authformat
        if (dirInfo != null && dirInfo.getAuthFormat() != null
                && dirInfo.getAuthFormat().length() > 0)
        {
            return dirInfo.getAuthFormat();
        }
        else
        {
            return accounts.getAuthFormat();
        }
    }

    public String getAuthorizationUrl()
    {
        return urlConfig.getAuthorizationURL();
    }

    /**
     * This function retrieves the CM policy configured for the given
     * network type.
     * @return the policy for the network type.
     */
    public CMPolicyParser.NetworkPolicy getCMPolicy(String networkType)
    {
        return cmPolicyConfig.getNetworkPolicy(networkType);
    }

    public String getCompanyID()
    {
        return urlConfig.getCompanyID();
    }

    public ConnectionsProfilerParser getConnectionProfiler()
    {
        return connectionProfiler;
    }

    public String getCustomerAuthPrefix()
    {
        return accounts.getPrefix();
    }

    public String getDSRegistrationUrl()
    {
        return urlConfig.getDSRegistrationURL();
    }

    public String getDialerIdUrl()
    {
        return urlConfig.getDialerIdURL();
    }

    public ArrayList<DirectoryRecord> getDirectoryList()
    {
        return directoryConfig.getDirectoryList();
    }

    public DirectoryRecord getDirectoryRecord(String dirId)
    {
        if (!StringUtils.isNullOrEmpty(dirId))
        {
            // Ids that ThemisUtil recognises are answered only from the placeholder cache and
            // never from the parsed directory config. Null or empty ids go straight to getDirInfo.
            if (ThemisUtil.isThemisAuthDirectoryId(dirId))
            {
                return getFallbackDirectory(dirId);
            }
        }
        return directoryConfig.getDirInfo(dirId);
    }

    public ArrayList<NetworkDirectoryParser> getDirectoryXmlList()
    {
        return directoryXmlList;
    }

    public String getHotspotFinderUrl()
    {
        return directoryConfig.getHotspotFinderUrl();
    }

    /**
     * This method is used for ISEEL feature
     *
     */
    public String getISEELAlgorithm()
    {
        return directoryConfig.getISEELAlgorithm();
    }

    public String getISEELKeyVersion()
    {
        return directoryConfig.getISEELKeyVersion();
    }

    public String getISEELPublicKey()
    {
        return directoryConfig.getISEELPublicKey();
    }

    public String getISEELVerificationURL()
    {
        return urlConfig.getISEELVerificationURL();
    }

    public String getKronosDnsHostNameSuffix()
    {
        return urlConfig.getKronosDnsHostNameSuffix();
    }

    public String getKronosEcdhKeyExchangeUrl()
    {
        return urlConfig.getKronosKeyExchangeUrl();
    }

    public String getKronosRestAPQueryApi()
    {
        return urlConfig.getKronosRestAPQueryApi();
    }

    public String getLogServiceUrl()
    {
        return urlConfig.getLogServiceUrl();
    }

    public String getLoginURL()
    {
        return urlConfig.getLoginURL();
    }

    public String getPlatform()
    {
        return profileInfo.getPlatform();
    }

    public List<String> getPolicyFilesList()
    {
        return directoryConfig.getPolicyFiles();
    }

    /**
     * This function sends the network name from the preauth
     * array and retrieves the associated PreAuthCondition object.
     * @return PreAuthCondition object for the given networkName.
     */
    public PreAuthCondition getPreAuthCondition(String networkName)
    {
        return preAuthConfig.getPreAuthCondition(networkName);
    }

    /**
     * This function sends the network name from the preauth
     * array and retrieves a ProfileSnapshot object for that network.
     * @return ProfileSnapshot object for the given networkName.
     */
    public ProfileSnapshot getPreAuthNetwork(String networkName)
    {
        return preAuthConfig.getPreAuthNetwork(networkName);
    }

    public String getProfileFinderURL()
    {
        return urlConfig.getProfileFinderURL();
    }

    public String getProfileID()
    {
        return urlConfig.getProfileID();
    }

    /*
     * This flag is used to indicate if a profile supports ISEEL feature. Values either
     * true or false
     */

    public boolean getProfileISEELSupported()
    {
        return directoryConfig.getProfileISEELSupported();
    }

    /*
     * This flag is used to indicate if a profile supports USID feature.
     * Values either true or false
     */
    public boolean getProfileUSIDEnabled()
    {
        return directoryConfig.getProfileUSIDEnabled();
    }

    public String getProfileVersion()
    {
        return profileInfo.getVersion();
    }

    public SqmFiltersParser getSQMFilterConfig()
    {
        return sqmFilterConfig;
    }

    public String getSdkActivationServerURL()
    {
        return urlConfig.getSdkActivationServerUrl();
    }

    public String getSplashScreen()
    {
        return this.appConfig.getSplashScreen();
    }

    public String getSqmClientUrl()
    {
        return urlConfig.getSQMClientURL();
    }

    public String getSqmConnectionQualityUrl()
    {
        return urlConfig.getSQMConnectionQualityURL();
    }

    public String getSqmConnectionUrl()
    {
        return sqmConfig.getSqmConnectionUrl();
    }

    public String getSqmFalsePositiveUrl()
    {
        return urlConfig.getSQMFalsePositiveURL();
    }

    public String getSqmFhisUrl()
    {
        return sqmConfig.getSqmFhisUrl();
    }

    public String getTitle()
    {
        return appConfig.getTitle();
    }

    public String getUpdateURL()
    {
        return urlConfig.getUpdateURL();
    }

    public String getUpdateUrl(String loadPhase, AcaMigrationCallback callback)
    {
    	try
    	{
	        // Example: two directory parsers with id 10 version 3 and id 12 version 1 add
	        // "&phonebookid=10.V3&phonebookid=12.V1".
	        String directoryOptions = "";
	
	        if (directoryXmlList != null)
	        {
	            for (NetworkDirectoryParser xml : directoryXmlList)
	            {
	                directoryOptions += ("&phonebookid=" + xml.getId() + ".V"
	                        + xml.getVersion());
	            }
	        }
	        else
	        {
	            Logger2.e("OM.Config", "mDirectoryXmlList is null");
	        }
	
	        // The policy ids, contract id, notifications version, pre-auth version and FHIS
	        // version are appended as returned, with no separator added here. notificationsVersion
	        // stays empty when no callback is given.
	        String policyOptions = CMPolicyManager.getInstance().getPolicyIds();
	        String contractId = AuthRecordBuilder.getInstance().getContractId();
	        String notificationsVersion = "";
	
	        if (callback != null)
	        {
	            notificationsVersion = callback.getNotificationsVersion();
	        }
	
	        String pncXmlVersion = 
		        PreAuthXmlParser.getVersion(appContext, ConfigFile.AppProfile);
	        String fhisXmlVersion = FhisDbHelper.getInstance(appContext).getVersion();
	        Logger2.d("OM.Config", "fhisVersion=", fhisXmlVersion);
	
	        return sqmConfig.getUpdateUrl(loadPhase, profileInfo.getProfileId(), 
	        		profileInfo.getVersion(),
	                profileInfo.isTestProfile()) + directoryOptions + policyOptions +
	                contractId + notificationsVersion + pncXmlVersion + fhisXmlVersion;
    	}
    	catch(Exception e)
    	{
    		Logger2.e("OM.Config", "Exception occured in getUpdateUrl " + e);
    	}
    
    	// Reached only when building the URL throws. Callers get an empty string, not null.
    	return "";
    }


    public VpnConfig getVpnConfig()
    {
        return vpnConfig;
    }

    public String getiPassNetworkIcon()
    {
        // Fixed file name, independent of the loaded profile.
        return "ipass.png";
    }

    /*
     * The value of the flag tells if at least one directory forces auto connect.
     */
    public boolean hasForceAutoConnectDir()
    {
        return directoryConfig.hasForceAutoConnectDirectory();
    }

    public boolean isACAEnabledInAccounts()
    {
        return accounts.getIsAcaEnabled();
    }

    /**
     * This function returns whether auto connect is
     * needed.
     *
     * @return boolean
     */
    public boolean isAutoConnect()
    {
        // Precedence: a session-level disable returns false at once. Under admin control, the
        // admin value is returned when the UI hides the control (the user preference is then
        // deleted) or when no user preference exists yet. Otherwise the user preference decides.
        // Example: admin-controlled, admin value true, control shown, user preference false gives
        // false.
        boolean isAutoConnect = false;
        UserPreferences pref = UserPreferences.getInstance(appContext);
        if (isSessionAutoConnectDisabled())
        {
            //Session level Auto Connect disabled.
            return isAutoConnect;
        }

        if (directoryConfig.isAutoConnectAdminCotrolled())
        {
           // read admin value if admin control is enabled.
           isAutoConnect = directoryConfig.isWifiAutoConnectEnabled();

           //check that the feature is enabled on UI. If not, we will delete existing pref if any.
           if (!directoryConfig.showAutoConnectForWiFi())
           {
               // The stored user choice is removed so it cannot take effect if the control is
               // later shown, and the admin value is used now.
               pref.removeAutoconnectPref();
               return isAutoConnect;
           }

           if (!pref.autoConnectPrefExists()) //pref not set yet
           {
              // use admin setting
              return isAutoConnect;
           }
        }

        //admin control is not set. Or if uncontrolled use user pref value
        isAutoConnect = pref.isAutoconnect();
        return isAutoConnect;
    }

    public boolean isAutoConnectEnabledinDir(String key)
    {
        // Looks up through the active instance, not necessarily this one. It returns true only for
        // DIR_AC_ENABLED, so placeholder ids such as "-108" always return true.
        DirectoryRecord dir = getInstance(appContext).getDirectoryRecord(key);

        if (dir != null){
        return dir.getDirAutoConnect().equals(AutoConnectMode.DIR_AC_ENABLED);
        }

        return false;
    }

    /**
     * Checks whether the current provisioned customer is a beta partner/customer
     * by matching the current customers' id with list of beta customer's ids, if it matches then
     * return true otherwise false.
     * @return BOOLEAN
     */
    public boolean isBetaCustomer()
    {
        String curCustomerID = profileInfo.getAccountId();

        // The resource array is read once and then cached in the field.
        if(betaCustomerIds == null)
            betaCustomerIds = appContext.getResources().getStringArray(ResourceIds.ArrayIds.beta_customer);
        // An empty or missing account id never matches. Matching is exact and case-sensitive
        // against each configured id.
        if(!StringUtils.isNullOrEmpty(curCustomerID) && betaCustomerIds != null)
        {
            for(String betaCustomer : betaCustomerIds)
            {
                if(betaCustomer.equals(curCustomerID))
                    return true;
            }
        }
        return false;
    }

    public boolean isCheckCredEnabled()
    {
        boolean profileFlag = directoryConfig.getCredentialsCheck();
        // Both the account-level edit-cache permission and the profile's credentials-check flag
        // must be true.
        return getAccounts().allowEditCache() && profileFlag;
    }

    public boolean isDirAutoConnectDefined(WifiNetwork network)
    {

        String key = network.getDirID();
        // Looks up through the active instance. Any auto-connect mode other than
        // DIR_NO_AUTOCONNECT counts as defined, and an unknown directory returns false.
        DirectoryRecord dir = getInstance(appContext).getDirectoryRecord(key);
        if (dir != null)
        {
            Logger2.i("OM.Config", "Directory auto connect type is " +
                              dir.getDirAutoConnect());
            return(!dir.getDirAutoConnect().equals(EngineConfigParser.AutoConnectMode.DIR_NO_AUTOCONNECT));
        }
        return false;
    }

    /**
     * Returns the usid property configured for the current network
     * @return boolean
     */
    public boolean isDirUsidEnabled(String dirId)
    {
        // Queries the parsed directory config directly, so placeholder ids never reach the
        // fallback cache here and return false.
        DirectoryRecord dirInfo = directoryConfig.getDirInfo(dirId);
        if(dirInfo != null)
        {
            return dirInfo.isUsidEnabled();
        }
        return false;
    }

    public boolean isSessionAutoConnectDisabled()
    {
        return sessionAutoConnectDisabled;
    }

    public boolean isTestProfile()
    {
        return profileInfo.isTestProfile();
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isValidPlatform()
    {
        String platform = null;

        if (profileInfo != null)
        {
            platform = profileInfo.getPlatform();
        }

        // Only a platform value equal to "Android", ignoring case, passes. A missing profileInfo
        // or platform is rejected.
        if (StringUtils.isNullOrEmpty(platform) || !platform.equalsIgnoreCase("Android"))
        {
            Logger2.e("OM.Config", platform  + " profile request is invalid");
            return false;
        }
        return true;
    }

    public void loadConfig(boolean forActiveProfile, boolean executeZip)
    {
    	Logger2.d("OM.Config", "loadConfig: " + Arrays.toString(Thread.currentThread().getStackTrace()));
        // Cleared first so readers see an invalid configuration during the reload. The parsers
        // created below are not built by initFields, so they are reset here.
        valid = false;
        appConfig = new UiConfigXml();
        cmPolicyConfig = new CMPolicyParser();
        directoryXmlList = new ArrayList<NetworkDirectoryParser>();
        preAuthConfig = new PreAuthXmlParser();
        secureLoginConfig = new CustomSslPolicy();

        try
        {
            initFields();
            // Must follow initFields because loadLocalizeResource reads the resource file name
            // from accounts, which initFields sets up.
            loadLocalizeResource();
            loadServiceConfig();
            loadContactInfo();
            loadSqmFilterConfig();
            loadCmPolicyConfig();
            loadAppConfig();
            loadSecureLoginConfig();
            // The active profile reads and validates directory files from disk, extracting zips
            // when executeZip is true. Otherwise the list is copied from the WifiNetworkHelper
            // store.
            if (forActiveProfile)
            {
                if (!loadDirectoryXmlList(executeZip))
                {
                    // A failed directory load returns with valid false and skips pre-auth,
                    // AuthRecordBuilder and the VPN config, so vpnConfig keeps its previous
                    // object.
                    return;
                }
            }
            else
            {
                directoryXmlList.addAll(WifiNetworkHelper.getInstance(appContext).getDirectoryXmlList());
            }

            loadPreAuthConfig();
            // Initialized with this instance's profilePath, so the builder follows whichever
            // profile was loaded last.
            AuthRecordBuilder.init(profilePath);
            loadVpnConfig();
            valid = true;
        }
        catch (Exception exception)
        {
            Logger2.e("OM.Config", "failed to load XML configuration files: " + exception.getMessage());
            exception.printStackTrace();
            return;
        }
    }

    public void loadLocalizeResource()
    {
        // Recreated first, so a missing resource name or a failed read leaves an empty parser
        // rather than the previous locale's data.
        this.localizeConfig = new ResourceXmlParser();
        FileInputStream fis = null;
        try
        {
            String res_filename;
            String uString;

            // Without a resource file name in the accounts config, no localized resource is
            // loaded.
            if (StringUtils.isNullOrEmpty(accounts.getResourceFilename()))
            {
                Logger2.i("OM.Config",
                        "loadLocalizeResource: Resource file is Not specified");
                return;
            }

            // Candidates are tried in order, each checked in the profile root. Example: locale
            // "de_AT" tries "<name>-de-AT", then "<name>-de-DE", then "<name>-en-US".
            Locale locale = Locale.getDefault();
            uString = locale.toString().replace("_", "-");
            res_filename = accounts.getResourceFilename() + "-" + uString;


            PolicyFileName fileName = new PolicyFileName(res_filename, "XML");
            if (fileName.searchIgnoringExtnCase(profilePath) == null)
            {
                Logger2.i("OM.Config", fileName + " Not present");
                String lang = Locale.getDefault().getLanguage();
                String country;
                if (lang.equalsIgnoreCase("en"))
                {
                    country = locale.toString() + "-US";
                }
                else if (lang.equalsIgnoreCase("ja"))
                {
                    country = locale.toString() + "-JP";
                }
                else
                {
                    country = lang + "-" + lang.toUpperCase(Locale.ENGLISH);
                }
                res_filename = accounts.getResourceFilename() + "-" + country;
            }

            Logger2.i("OM.Config", fileName);

            fileName = new PolicyFileName(res_filename, "XML");
            // When the second candidate is also missing, the US English file is the last resort.
            if (fileName.searchIgnoringExtnCase(profilePath) == null)
            {
                res_filename = accounts.getResourceFilename() + "-en-US";
            }

            fileName = new PolicyFileName(res_filename, "XML");
            File f = fileName.searchIgnoringExtnCase(profilePath);
            // When no candidate exists, opening the file fails. The error is logged and
            // localizeConfig stays empty.
            fis = new FileInputStream(f);
            localizeConfig.readXML(fis);
        }
        catch (Exception exception)
        {
            Logger2.e("OM.Config", "failed to load XML configuration files: " + exception.getMessage());
        }
        finally
        {
            close(fis);
        }
    }

    /**
     * This function creates the VPN config for the current profile.
     */
    public void loadVpnConfig()
    {
        Logger2.i("OM.Config", "loadVpnConfig");
        // Built with this instance, so it reflects the parsers loaded so far. The locale listener
        // rebuilds it after reloading the localized data.
        vpnConfig = new VpnConfig(appContext, this);
    }

    public String makeConfigPath(ConfigLocation location, ConfigSubdir subdir, String fileName)
    {
        // Example: Custom with OmConfig and "a.xml" gives profilePath + "Custom/omconfig/a.xml".
        // Bundle uses the private "bundle" directory as its root.
        String path = "";
        switch (location)
        {
        case Custom:
            path += profilePath + "Custom" + File.separatorChar;
            break;

        case Profile:
            // Profile ignores the subdir argument and returns the file name appended to
            // profilePath.
            return profilePath + fileName;

        case Bundle:
            Context context = appContext;

            File pathFile = context.getDir("bundle", Context.MODE_PRIVATE);

            path += pathFile.getPath() + File.separatorChar;
            break;

        default:
            break;
        }

        switch (subdir)
        {
        case None:
            path += fileName;
            break;

        case OmConfig:
            path += "omconfig" + File.separatorChar + fileName;
            break;

        case PartnerConfig:
            path += "partnerconfig" + File.separatorChar + fileName;
            break;

        case OmClientConfig:
            path += "omclientconfig" + File.separatorChar + fileName;
            break;

        default:
            // Any subdir outside the handled values yields an empty path rather than a partial
            // one.
            return "";  // fall through from no directory is not allowed.
        }

        return path;
    }

    public boolean showAutoConnect()
    {
        // True only when both the packaged boolean resource and the profile's Wi-Fi auto-connect
        // display setting are true.
        boolean disableAutoConnect = appContext.getResources().getBoolean(
                           ResourceIds.BoolIds.show_auto_connect_control);
        return (disableAutoConnect && directoryConfig.showAutoConnectForWiFi());
    }

    @Override
    public String toString()
    {
        String text = "";

        // An invalid configuration prints only a header, so no getter runs on parsers that may not
        // have loaded.
        if (!valid)
        {
            text = "### Config (not valid)\n";

        }
        else
        {

            text += "### Config\n";
            text += "getCompanyID=" + (StringUtils.isNullOrEmpty(getCompanyID()) ? "" : getCompanyID().toString()) + "\n";
            text += "getAmIOnList=" + getAmIOnList().toString() + "\n";
            text += "getAppName=" + getAppName() + "\n";
            text += "getCustomerAuthPrefix=" + getCustomerAuthPrefix() + "\n";
            text += "getDialerIdUrl=" + getDialerIdUrl() + "\n";
            text += "getDSRegistrationUrl=" + getDSRegistrationUrl() + "\n";
            text += "getHotspotFinderUrl=" + getHotspotFinderUrl() + "\n";
            text += "getiPassNetworkIcon=" + getiPassNetworkIcon() + "\n";
            text += "getSplashScreen=" + getSplashScreen() + "\n";
            text += "getSqmClientUrl=" + getSqmClientUrl() + "\n";
            text += "getSqmConnectionUrl=" + getSqmConnectionUrl() + "\n";
            text += "getTitle=" + getTitle() + "\n";
            text += "isTestProfie=" + (isTestProfile() ? "true" : "false") + "\n";
            text += "isValid=" + (isValid() ? "true" : "false") + "\n";
        }
        return text;
    }

    public enum ResourceType
    {
        Res_Raw,
        Res_Xml,
        Assets
    }

    /**
     * This enum specifies what config file is to be found, and from what
     * location, one of the Profile, Bundle, or Custom. Subdirectories are
     * not specified here and are handled in findConfigFile(), depending
     * on which component of the enum is specified.
     */
    public enum ConfigFile
    {
        // Profile directory
        AppProfile_PartnerConfig, AppProfile_OmConfig, AppProfile_Custom, AppProfile,

        // Bundle directory
        AppBundle_PartnerConfig, AppBundle_OmConfig, AppBundle_OmClientConfig
    }

    /**
     * This enum is used by the makeConfigPath() method to construct
     * the full path of the subdirectory (e.g. Bundle/OmConfig) in which
     * a file is present.
     */
    public enum ConfigLocation
    {
        /**
         * Profile ignores the subdirectory. Custom resolves under Profile/Custom. Bundle resolves
         * under the private "bundle" directory.
         */
        Custom, Profile, Bundle
    }

    /**
     * This enum is used to qualify the location of the config file folder
     * in findConfigFile() so that either the specific sub-folder is searched
     * for, or the generic top-level folder, e.g. Bundle/File.xml, or Profile/File.xml
     */
    public enum ConfigSubdir
    {
        /**
         * None selects the top folder of the chosen location. The others append "omclientconfig",
         * "omconfig" or "partnerconfig".
         */
        None, OmClientConfig, OmConfig, PartnerConfig
    }

    /**
     * Each ConfigManager registers one listener in its constructor, so the reload runs on the
     * instance that created it, including replaced or update instances.
     */
    private class LocaleChangeListener extends EventReceiver<OMLocaleEvent>
    {
        @Override
        public void onEvent(OMLocaleEvent evt)
        {
          Logger2.i("OM.Config", "received local change");
          // Localized resources are reloaded first, then contact info, then the VPN config, so the
          // VPN config is rebuilt after the other locale-dependent data has been refreshed.
          loadLocalizeResource();
          loadContactInfo();
          loadVpnConfig();
        }
      }

}
