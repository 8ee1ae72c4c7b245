/*
 * Streams the engine configuration XML and gathers its settings into fields for later lookup:
 * reachability check entries, network directory records, auto-connect rules, hotspot finder
 * locations, policy file names, log-sending email settings, a resource reference and ISEEL key
 * data. Values carried in attributes are read at start tags, and values carried as text are read
 * at end tags, each matched against a fixed element path. Per-directory values accumulate in
 * scratch fields until the Directory end tag turns them into one DirectoryRecord and clears them.
 * Directory list methods are synchronized; the other fields are read through plain getters after
 * parsing.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.AmIOnEntry;

public class EngineConfigParser extends BaseXmlParser
{
    public static final PolicyFileName LogTag = new PolicyFileName("Engine", "XML");

    private static final String nullValue = null;

    private final String engineTag = "Engine";
    private final String serverInterfaceTag = "iPassServerInterface";
    private final String connectivityTag = "Connectivity";
    private final String amIOnTag = "AmIOn";
    private final String urlListTag = "UrlList";
    private final String urlEntryTag = "UrlEntry";
    private final String responseSubstringTag = "ResponseSubstring";
    private final String urlTag = "URL";
    private final String urlAttr = "Url";
    private final String userAgentAttr = "UserAgent";
    private final String networkDirectoryTag = "NetworkDirectory";
    private final String dialerIdServerTag = "DialerIdServer";
    private final String directoryTag = "Directory";
    private final String directoryFileNameTag = "DirectoryFileName";
    private final String platformsTag = "Platforms";
    private final String androidTag = "Android";
    private final String hotspotFinderUrlTag = "HotspotFinderURL";
    private final String directoryIdTag = "DirectoryID";
    private final String mediaTag = "Media";
    private final String accountTag = "Account";
    private final String authFormatTag = "AuthFormat";
    private final String iconTag = "Icon";
    private final String usidTag = "USID";
    private final String enabledAttr = "Enabled";
    private final String forcedAutoConnectTag = "ForcedAutoConnect";
    private final String networkTag = "Network";
    private final String provisionerTypeAttr = "ProvisionerType";
    private final String autoConnectTag = "AutoConnect";
    private final String autoConnectEligibleTag = "AutoConnectEligible";
    private final String supportedMediaTag = "SupportedMedia";
    private final String mobileTag = "Mobile";
    private final String enableSqmDataTag = "EnableSQMConnectionData";
    private final String hotspotFinderTag = "HotspotFinder";
    private final String inAppTag = "InApp";
    private final String hostnameTag = "Hostname";
    private final String webBasedTag = "WebBased";
    private final String hotspotFinderWebUrlTag = "HotspotFinderURL";
    private final String policyListTag = "PolicyList";
    private final String policyTag = "Policy";
    private final String fileTag = "File";
    private final String miscTag = "Misc";
    private final String sendLogsTag = "SendLogs";
    private final String emailToTag = "EmailTo";
    private final String emailTextTag = "EmailText";
    private final String resourceFileAttr = "ResourceFile";
    private final String resourceIdAttr = "ResourceID";
    private final String authenticationTag = "Authentication";
    private final String iseelTag = "ISEEL";
    private final String credentialsCheckTag = "CredentialsCheck";
    private final String publicKeyTag = "PublicKey";
    private final String keyVersionTag = "KeyVersion";
    private final String algorithmTag = "Algorithm";
    private final String supportedAttr = "Supported";

    /**
     * Each path lists element names from the Engine root down to the element whose values it
     * selects.
     */
    private final String[] serverInterfacePath = { engineTag, serverInterfaceTag, dialerIdServerTag, urlTag };
    private final String[] directoryPath = { engineTag, networkDirectoryTag, directoryTag, directoryFileNameTag };
    private final String[] amIOnPath = { engineTag, connectivityTag, amIOnTag, urlListTag, urlEntryTag };
    private final String[] hotspotFinderUrlPlatformPath = { engineTag, platformsTag, androidTag, hotspotFinderUrlTag };
    private final String[] hotspotFinderUrlPath = { engineTag, hotspotFinderUrlTag };
    private final String[] directoryIdPath = { engineTag, networkDirectoryTag, directoryTag, directoryIdTag };
    private final String[] mediaPath = { engineTag, networkDirectoryTag, directoryTag, mediaTag };
    private final String[] accountPath = { engineTag, networkDirectoryTag, directoryTag, accountTag };
    private final String[] iconPath = { engineTag, networkDirectoryTag, directoryTag, iconTag };
    private final String[] usidPath = { engineTag, networkDirectoryTag, directoryTag, usidTag };
    private final String[] forcedAutoConnectPath = { engineTag, networkDirectoryTag, directoryTag, forcedAutoConnectTag };
    private final String[] autoConnectEligiblePath = { engineTag, networkDirectoryTag, directoryTag, autoConnectEligibleTag };
    private final String[] directoryElementPath = { engineTag, networkDirectoryTag, directoryTag };
    private final String[] autoConnectPath = { engineTag, connectivityTag, autoConnectTag, networkTag };
    private final String[] supportedMediaPath = { engineTag, connectivityTag, supportedMediaTag, mobileTag };
    private final String[] inAppHostnamePath = { engineTag, hotspotFinderTag, inAppTag, hostnameTag };
    private final String[] webBasedUrlPath = { engineTag, hotspotFinderTag, webBasedTag, hotspotFinderWebUrlTag };
    private final String[] policyListPath = { engineTag, policyListTag };
    private final String[] policyPath = { engineTag, policyListTag, policyTag };
    private final String[] emailToPath = { engineTag, miscTag, sendLogsTag, emailToTag };
    private final String[] emailTextPath = { engineTag, miscTag, sendLogsTag, emailTextTag };
    private final String[] iseelPath = { engineTag, authenticationTag, iseelTag };
    private final String[] credentialsCheckPath = { engineTag, credentialsCheckTag };
    private final String[] iseelPublicKeyPath = { engineTag, authenticationTag, iseelTag, publicKeyTag };
    private final String[] iseelKeyVersionPath = { engineTag, authenticationTag, iseelTag, keyVersionTag };
    private final String[] iseelAlgorithmPath = { engineTag, authenticationTag, iseelTag, algorithmTag };

    /**
     * forcedAutoConnect and autoConnectMode are applied to directory records as they are built;
     * autoConnectMode is recomputed through dirEnabledAC whenever an AutoConnectEligible element
     * ends.
     */
    private boolean forcedAutoConnect = false;
    private AutoConnectMode autoConnectMode = AutoConnectMode.DIR_NO_AUTOCONNECT;
    private String hotspotFinderUrl = "http://www.hotspotfinder.example/mobilehotspot/";

    private ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();
    private ArrayList<DirectoryRecord> directoryList = new ArrayList<DirectoryRecord>();

    /**
     * Per-directory scratch values, filled by the children of the current Directory element and
     * cleared by resetDirectoryFields after each record is added.
     */
    private String directoryFileName;
    private String directoryId;
    private String media;
    private String account;
    private String icon;
    private boolean usidEnabled;
    private String authFormat;

    private String serverInterface;
    private String emailTo;
    private String emailText;
    String resourceValue;
    private WifiSettings wifiSettings;
    private boolean sqmConnectionDataEnabled;
    private boolean autoConnectEligible;

    /**
     * These stay null unless the matching HotspotFinder elements appear.
     */
    private String inAppHostname = nullValue;
    private String webBasedHotspotFinderUrl = nullValue;

    private List<String> policyFiles = new ArrayList<String>();
    /**
     * Set when an EmailText element starts; it stays true if that element never appears.
     */
    private boolean useDefaultResource = true;

    /**
     * Maps a resource name to its entry; the only key written is "EmailText".
     */
    Map<String, ResourceEntry> resourceMap;
    private boolean iseelSupported = false;
    private String iseelPublicKey;
    private String iseelKeyVersion;
    private String iseelAlgorithm;
    private boolean credentialsCheck = false;
    /**
     * Set once an AutoConnect Network element is seen; wifiSettings is assigned only in that
     * branch.
     */
    private boolean autoConnectAdminControlled = false;
    /**
     * Set when any AutoConnectEligible element ends; until then dirEnabledAC reports
     * DIR_NO_AUTOCONNECT.
     */
    private boolean autoConnectConfigured = false;
    public enum AutoConnectMode
    {
        DIR_AC_ENABLED, DIR_AC_DISABLED, DIR_NO_AUTOCONNECT
    }

    public EngineConfigParser()
    {
        resourceMap = new HashMap<String, ResourceEntry>();
    }

    private String getAttribute(XmlPullParser xpp, String attrName)
    {
        return xpp.getAttributeValue(null, attrName);
    }

    /**
     * Shares the instance lock with the other directory-list methods.
     */
    private synchronized void addDirectory(String directoryId, String directoryFileName, String media, String account, String icon, boolean usidEnable, String authFormat, boolean fAutoConnect, AutoConnectMode acMode)
    {
        DirectoryRecord dirRecord = new DirectoryRecord(directoryId, directoryFileName, media, account, icon, usidEnable, authFormat, fAutoConnect, acMode);
        directoryList.add(dirRecord);
    }

    /**
     * After a record is built, usidEnabled goes back to true, the same value used when a USID
     * element has no Enabled attribute.
     */
    private void resetDirectoryFields()
    {
        directoryFileName = null;
        directoryId = null;
        media = null;
        account = null;
        icon = null;
        usidEnabled = true;
        authFormat = null;
    }

    List<String> getPolicyFiles()
    {
        return policyFiles;
    }

    public synchronized void clearDirectories()
    {
        directoryList.clear();
    }

    /**
     * If nothing is configured the result is DIR_NO_AUTOCONNECT; otherwise an eligible flag set by
     * "Yes" gives DIR_AC_ENABLED, and one set by "No" gives DIR_AC_DISABLED.
     */
    public AutoConnectMode dirEnabledAC()
    {
        AutoConnectMode acMode = AutoConnectMode.DIR_NO_AUTOCONNECT;
        if (autoConnectConfigured)
        {
            if (autoConnectEligible)
                acMode = AutoConnectMode.DIR_AC_ENABLED;
            else
                acMode = AutoConnectMode.DIR_AC_DISABLED;
        }
        return acMode;
    }

    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return amIOnList;
    }

    public boolean getCredentialsCheck()
    {
        return credentialsCheck;
    }

    /**
     * Linear scan returning the first record whose id equals the argument, or null when none
     * match; with ids [a, b], a query for b stops at index 1.
     */
    public synchronized DirectoryRecord getDirInfo(String directoryId)
    {
        int size = directoryList.size();
        DirectoryRecord dir = null;
        boolean found = false;

        for (int i = 0; i < size; i++)
        {
            dir = directoryList.get(i);
            if (dir.getDirectoryId().equals(directoryId))
            {
                found = true;
                break;
            }
        }

        return found ? dir : null;
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions and
     * clearDirectories.
     */
    public synchronized ArrayList<DirectoryRecord> getDirectoryList()
    {
        return directoryList;
    }

    public String getHotspotFinderUrl()
    {
        return hotspotFinderUrl;
    }

    public String getISEELAlgorithm(){
        return iseelAlgorithm;
    }
    public String getISEELKeyVersion(){
        return iseelKeyVersion;
    }
    public String getISEELPublicKey(){
        return iseelPublicKey;
    }

    public boolean getProfileISEELSupported()
    {
        return iseelSupported;
    }

    /**
     * Reports the scratch value, which after a completed Directory is the reset value true.
     */
    public boolean getProfileUSIDEnabled()
    {
        return usidEnabled;
    }

    /**
     * True if at least one stored record was built with forced auto-connect set.
     */
    public synchronized boolean hasForceAutoConnectDirectory()
    {
        for (DirectoryRecord dirRecord : directoryList)
        {
            if(dirRecord.getForcedAutoConnect())
                return true;
        }
        return false;
    }

    public boolean isAutoConnectAdminCotrolled(){
        return autoConnectAdminControlled;
    }

    /**
     * False unless an AutoConnect Network element was parsed; otherwise it returns the Enabled
     * value stored for wifi media.
     */
    public  boolean isWifiAutoConnectEnabled(){
        if (isAutoConnectAdminCotrolled()){
            return wifiSettings.isEnabled();
        }else
            return false;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        switch (xpp.getEventType())
        {

            case XmlPullParser.START_TAG:
            {
                // Each UrlEntry start tag appends one entry; a missing attribute is passed on as
                // null.
                if (isCurrentPath(amIOnPath))
                {
                    String urlAttrValue = xpp.getAttributeValue(null, urlAttr);
                    String responseSubStringAttrValue = xpp.getAttributeValue(null, responseSubstringTag);
                    String userAgentAttrValue = xpp.getAttributeValue(null, userAgentAttr);
                    amIOnList.add(new AmIOnEntry(urlAttrValue, responseSubStringAttrValue, userAgentAttrValue));
                }
                else if (isCurrentPath(usidPath))
                {
                    String usidEnableValue = xpp.getAttributeValue(null, enabledAttr);
                    // A missing attribute means enabled; otherwise only "yes" in any case enables,
                    // so "No" or "true" both disable.
                    usidEnabled = usidEnableValue == null ? true : usidEnableValue.toLowerCase().equals("yes");
                }
                else if (isCurrentPath(accountPath))
                {
                    // The same Account element supplies authFormat here from an attribute, and
                    // account later from its text at the end tag.
                    authFormat = xpp.getAttributeValue(null, authFormatTag);
                }
                else if (isCurrentPath(autoConnectPath))
                {
                    String mediaValue = xpp.getAttributeValue(null, mediaTag);
                    String provisionerTypeValue = xpp.getAttributeValue(null, provisionerTypeAttr);
                    String autoConnectEnabledValue = xpp.getAttributeValue(null, enabledAttr);
                    // Marked admin-controlled whatever the media type; wifiSettings is replaced
                    // only when the media matches "wifi" case-insensitively.
                    autoConnectAdminControlled = true;
                    // Provisioned and Enabled need exact, case-sensitive matches, unlike the flags
                    // elsewhere here that are lowercased first.
                    boolean wifiProvisioned = (provisionerTypeValue != null) && provisionerTypeValue.equals("Provisioned");
                    boolean wifiAutoConnectEnabled = (autoConnectEnabledValue != null) && autoConnectEnabledValue.equals("Yes");
                    if (mediaValue.equalsIgnoreCase("wifi"))
                    {
                        wifiSettings = new WifiSettings(mediaValue, wifiProvisioned, wifiAutoConnectEnabled);
                    }
                }
                else if (isCurrentPath(supportedMediaPath))
                {
                    String sqmDataEnabledValue = xpp.getAttributeValue(null, enableSqmDataTag);
                    // A missing attribute disables SQM data; "YES" or "yes" enables it.
                    sqmConnectionDataEnabled = sqmDataEnabledValue != null ? sqmDataEnabledValue.toLowerCase().equals("yes") : false;
                }
                else if (isCurrentPath(policyListPath))
                {
                    // Clearing at the PolicyList start tag makes a repeated parse replace the
                    // policy files rather than extend them.
                    policyFiles.clear();
                }
                else if (isCurrentPath(policyPath))
                {
                    // <PolicyList><Policy File="..."/></PolicyList>
                    String val = xpp.getAttributeValue(null, fileTag);
                    if (val != null)
                    {
                        policyFiles.add(val);
                    }
                }
                else if (isCurrentPath(emailTextPath))
                {
                    // check to see if default resource is being used
                    useDefaultResource = useDefaultResourceValue(xpp);

                    // An entry is stored only when ResourceID is present. ResourceFile may be
                    // null, and a second EmailText element overwrites the first entry.
                    ResourceEntry rle = new ResourceEntry();

                    // <EmailText ResourceFile="..." ResourceID="..." />
                    resourceValue = getAttribute(xpp, resourceIdAttr);
                    if (resourceValue != null)
                    {
                        rle.setResourceId(resourceValue);

                        resourceValue = getAttribute(xpp, resourceFileAttr);
                        rle.setResourceFileName(resourceValue);

                        resourceMap.put("EmailText", rle);
                    } // end of if
                }
                else if (isCurrentPath(iseelPath))
                {
                    // <ISEEL Supported="Yes">
                    String hfIseelSupportValue = xpp.getAttributeValue(null, supportedAttr);
                    // A case-insensitive "yes" enables ISEEL support; an absent attribute or any
                    // other value disables it.
                    iseelSupported = (hfIseelSupportValue != null) && hfIseelSupportValue.toLowerCase().equals("yes") ? true : false;
                }
                else if(isCurrentPath(credentialsCheckPath))
                {
                    String credentialCheckEnabled = xpp.getAttributeValue(null, enabledAttr);
                    // Same rule as ISEEL: only a case-insensitive "yes" turns the credentials
                    // check on.
                    credentialsCheck = (credentialCheckEnabled != null) && credentialCheckEnabled.toLowerCase().equals("yes") ? true : false;
                }
            }

                break;

            case XmlPullParser.END_TAG:
            {
                // End-tag branches read element text, which is complete only at this point.
                if (isCurrentPath(serverInterfacePath))
                {
                    serverInterface = getText();
                }
                else if (isCurrentPath(forcedAutoConnectPath))
                {
                    String fAutoConnect = getText();
                    // Compared after lowercasing, so "YES" and "Yes" both set the flag.
                    forcedAutoConnect = fAutoConnect.toLowerCase().equals("yes");
                }
                else if (isCurrentPath(autoConnectEligiblePath))
                {
                    // Any AutoConnectEligible element marks auto-connect as configured. Text other
                    // than Yes or No keeps the previous eligibility, so "maybe" after "Yes" still
                    // gives DIR_AC_ENABLED.
                    autoConnectConfigured = true;
                    String autoConnect = getText();
                    if (autoConnect.equalsIgnoreCase("Yes"))
                        this.autoConnectEligible = true;
                    else if (autoConnect.equalsIgnoreCase("No"))
                        this.autoConnectEligible = false;
                    // Cached so that directories closed after this point record the new mode.
                    autoConnectMode = dirEnabledAC();
                }
                else if (isCurrentPath(directoryIdPath))
                {
                    directoryId = getText();
                }
                else if (isCurrentPath(directoryPath))
                {
                    directoryFileName = getText();
                }
                else if (isCurrentPath(mediaPath))
                {
                    media = getText();
                }
                else if (isCurrentPath(accountPath))
                {
                    account = getText();
                }
                else if (isCurrentPath(iconPath))
                {
                    icon = getText();
                }
                else if (isCurrentPath(hotspotFinderUrlPath) || isCurrentPath(hotspotFinderUrlPlatformPath))
                {
                    // The top-level and Android platform HotspotFinderURL elements write the same
                    // field; whichever ends later wins and replaces the built-in default.
                    hotspotFinderUrl = getText();
                }
                else if (isCurrentPath(directoryElementPath))
                {
                    // The Directory end tag comes after all of its children, so the record gets
                    // the values they set; resetting afterwards keeps those scratch values out of
                    // the next directory.
                    addDirectory(directoryId, directoryFileName, media, account, icon, usidEnabled, authFormat, forcedAutoConnect, autoConnectMode);
                    resetDirectoryFields();
                }
                else if (isCurrentPath(inAppHostnamePath))
                {
                    inAppHostname = getText();
                }
                else if (isCurrentPath(webBasedUrlPath))
                {
                    webBasedHotspotFinderUrl = getText();
                }
                else if (isCurrentPath(emailToPath))
                {
                    emailTo = getText();
                }
                else if (isCurrentPath(emailTextPath))
                {
                    // retrieve the element's text value
                    emailText = getText();
                }
                else if (isCurrentPath(iseelPublicKeyPath))
                {
                    iseelPublicKey = getText();
                }
                else if (isCurrentPath(iseelKeyVersionPath))
                {
                    iseelKeyVersion = getText();
                }
                else if (isCurrentPath(iseelAlgorithmPath))
                {
                    iseelAlgorithm = getText();
                }
                break;
            }
        }
        return true;
    }

    /**
     * True when auto-connect is not admin-controlled; otherwise it reports whether the wifi
     * Network element was marked Provisioned.
     */
    public boolean showAutoConnectForWiFi()
    {
        if (isAutoConnectAdminCotrolled())
        {
            return wifiSettings.isDisplayEnabled();
        }
        return true;
    }

    /**
     * Holds the wifi AutoConnect attributes: provisioned decides whether the option is shown, and
     * enabled decides the auto-connect state.
     */
    private class WifiSettings
    {
        public WifiSettings(String mediaType, boolean provisioned, boolean enabled)
        {
            super();
            this.mediaType = mediaType;
            this.provisioned = provisioned;
            this.enabled = enabled;
        }

        public boolean isDisplayEnabled()
        {
            return provisioned;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        private String mediaType;
        private boolean provisioned;
        private boolean enabled;
    }
}
