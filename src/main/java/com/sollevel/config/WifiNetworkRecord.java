/*
 * Models one Wi-Fi network from a profile: its ssid and prefix/suffix, authentication and security
 * settings, an optional EAP configuration, and the password mode chosen from user preferences.
 * Setters convert raw profile strings into flags and lists; broadcast, gateway-URL, iSeel and the
 * supported prefix and suffix lists are parsed this way. Derived queries such as is8021X,
 * isPersonal and isSupportedEapProtocol read the stored strings each time. clone builds an
 * independent record and a fresh EapConfig, and access time is stamped on construction.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.credential.SimpleNaiTemplate;
import com.sollevel.credential.TypedNaiTemplate;
import com.sollevel.device.Logger2;
import com.sollevel.device.NumberParser;
import com.sollevel.device.StringUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * In-memory representation of the profile WifiNetwork element. Stores the data of a single <WifiNetwork> element.
 */
public class WifiNetworkRecord implements Serializable {
	private boolean gatewayReturnedUrlFlag = false;
	private String localContentUrl = "";
	private static final String logTag = "OM.IpassNwRecord";

    private String authMethod;

    private long accessTime;
    private String altAuthMethod;
    private String securityMode;
    private String securityKey;
    private boolean iseelEnabled;
    private String ssid;
    private String prefix;
    private String suffix;
    private String[] supportedPrefixList;
    private String[] supportedSuffixList;
    private String directoryId;
    /**
     * Enabled, broadcast and Static password mode are the defaults until a setter changes them.
     */
    private boolean isEnabled = true;
    private int priority;
    private EapConfig eapConfig;
    private String commonRateSelector;
    private NetworkSource source;
    private boolean broadcast = true;
    private PasswordMode passwordMode = PasswordMode.Static;
    private FhisData jsFhisData = null;
    private boolean fhisDatabaseChecked = false;

    /**
     * Where this network is coming from
     */
    public enum NetworkSource {
        UNKNOWN,
        DIRECTORY,
        THEMIS
    }

    public enum PasswordMode {
        Static,
        iSeel, // static + is-eel
        DynPwd,
    }

    /**
     * Holds a network's EAP settings. Server names and trusted CAs arrive as one string joined
     * with '|' and are split once at construction.
     */
    public static class EapConfig {
        private String protocol;
        private String authenticationMethod;
        private String concatenatedServerNames;
        private String concatenatedTrustedCAs;
        private SimpleNaiTemplate innerTunnelFormat;
        private TypedNaiTemplate  outerTunnelFormat;
        private String caFileName;
        private String[] serverNameList;
        private String[] trustedCAList;
        private String account; //the account name for the network record
        private boolean validateServerCertificate;

        public EapConfig(String account, String protocol,      String authentication,
                         SimpleNaiTemplate innerTunnelFormat,  TypedNaiTemplate outerTunnelFormat,
                         String concatServerNames, String concatTrustedCAs, String caFileName,
                         boolean validateServerCertificate) {
            this.account = account;
            this.protocol = protocol;
            this.caFileName = caFileName;
            this.authenticationMethod = authentication;
            this.concatenatedServerNames = concatServerNames;
            this.concatenatedTrustedCAs = concatTrustedCAs;
            this.innerTunnelFormat = innerTunnelFormat;
            this.outerTunnelFormat = outerTunnelFormat;
            this.validateServerCertificate = validateServerCertificate;

            // The regex "\\|" splits on a literal bar, so "a|b" gives {"a", "b"}. A null or blank
            // string leaves the list null, not empty.
            if (concatenatedServerNames != null && concatenatedServerNames.trim().length() > 0)
                serverNameList = concatenatedServerNames.split("\\|");
            if (concatenatedTrustedCAs!= null && concatenatedTrustedCAs.trim().length() > 0)
                trustedCAList = concatenatedTrustedCAs.split("\\|");

        };
        public String getAccount() {
            return account;
        }

        public String getAuthenticationMethod() {
            return authenticationMethod;
        }

        @Deprecated
        public String getCaFileName() {
            return caFileName;
        }
        public String getConcatenatedServerNames() {
            return concatenatedServerNames;
        }
        public String getConcatenatedTrustedCAs() {
            return concatenatedTrustedCAs;
        }
        public SimpleNaiTemplate getInnerTunnelFormat() {
            return innerTunnelFormat;
        }
        public boolean getIsValidateServerCertificate() {
            return validateServerCertificate;
        }
        public TypedNaiTemplate getOuterTunnelFormat() {
            return outerTunnelFormat;
        }
        public String getProtocol() {
            return protocol;
        }
        public String[] getServerNameList() {
            return serverNameList;
        }
        public String[] getTrustedCAList() {
            return trustedCAList;
        }

        public void setValidateServerCertificate(boolean validateServerCertificate) {
            this.validateServerCertificate = validateServerCertificate;
        }

        @Override
        public String toString()
        {
            // The server names and trusted CAs are printed only when server certificate validation
            // is on.
            StringBuffer sb = new StringBuffer();
            sb.append("\n   Protocol             = ");   sb.append(protocol);
            if(!StringUtils.isNullOrEmpty(caFileName)){
            	sb.append("\n   CA certificate       = ");   sb.append(caFileName);
            }
            if(!StringUtils.isNullOrEmpty(account)){
            	sb.append("\n   Account       =");   sb.append(account);
            }

            if(validateServerCertificate){
	            if (concatenatedServerNames != null) {
	                sb.append("\n   Server Names     = ");   sb.append(concatenatedServerNames);
	            }
	            if (concatenatedTrustedCAs != null) {
	                sb.append("\n   Trusted CA       = ");   sb.append(concatenatedTrustedCAs);
	            }
            }
            return sb.toString();
        }
    }

    /**
     * Sets the access time only; every other field keeps its declared default.
     */
    public WifiNetworkRecord()
    {
        updateAccessTime();
    }

    public WifiNetworkRecord(String ssid, String prefix, String suffix, String authentication,
                             String alternateAuthentication, String security, String key,
                             NetworkSource source, int priority, String directoryId,
                             String broadcast)
    {
        updateAccessTime();
        this.ssid = ssid;
        this.prefix = prefix;
        this.suffix = suffix;
        this.authMethod = authentication;
        this.altAuthMethod = alternateAuthentication;
        this.securityMode =  security;
        this.securityKey = key;
        this.source = source;
        this.priority = priority;
        this.directoryId = directoryId;
        // Supported lists start null and iSeel starts off; the list setters and setISEELEnabled
        // fill them in later.
        supportedPrefixList = null;
        supportedSuffixList = null;
        iseelEnabled = false;
    }

    /**
     * Sorts a copy, so the stored order is kept. For example {"b","a"} gives "[a, b]", and a null
     * or empty array gives "[]".
     */
    private String sortedListToString(String[] list) {
        String listStr = "[]";

        if(list != null && list.length > 0) {
            String[] sortedList = Arrays.copyOf(list, list.length);
            Arrays.sort(sortedList);
            listStr = Arrays.toString(sortedList);
        }

        return listStr;
    }

    /**
     * determine if this network record is dynamic password capable
     */
    boolean isDynamicPasswordCapable() {
        // Needs a non-empty auth method whose first two letters, in any case, are neither "DS" nor
        // "FH". So "PAP" qualifies and "dsx" does not; a one-letter method such as "D" also
        // qualifies, since a two-character match cannot succeed.
        return !StringUtils.isNullOrEmpty(authMethod) &&
		!authMethod.regionMatches(true, 0, "DS", 0, 2) &&
        !authMethod.regionMatches(true, 0, "FH", 0, 2); // "DS" and "FH" auth methods are excluded
    }

    @Override
    protected WifiNetworkRecord clone() {
        // The no-arg constructor stamps the current time, but the copied accessTime below
        // overwrites it.
        WifiNetworkRecord record = new WifiNetworkRecord();
        record.ssid = ssid;
        record.prefix = prefix;
        record.suffix = suffix;
        record.securityMode = securityMode;
        record.securityKey = securityKey;
        record.authMethod = authMethod;
        record.iseelEnabled = iseelEnabled;
        record.altAuthMethod = altAuthMethod;
        record.accessTime = accessTime;
        record.priority = priority;
        record.source = source;
        record.passwordMode = passwordMode;
        record.broadcast = broadcast;
        record.directoryId = directoryId;
        if (eapConfig != null) {
            // Builds a new EapConfig, which re-splits the joined server and CA strings instead of
            // sharing the source's arrays.
            record.eapConfig = new EapConfig(eapConfig.account, eapConfig.protocol, authMethod,
                                     eapConfig.innerTunnelFormat,  eapConfig.outerTunnelFormat,
                                     eapConfig.concatenatedServerNames, eapConfig.concatenatedTrustedCAs,
                                     eapConfig.caFileName, eapConfig.validateServerCertificate);
        } else {
            record.eapConfig = null;
        }
        record.gatewayReturnedUrlFlag = gatewayReturnedUrlFlag;
        record.localContentUrl = localContentUrl;
        // These arrays are shared with the source record, not copied.
        record.supportedPrefixList = supportedPrefixList;
        record.supportedSuffixList = supportedSuffixList;
        record.commonRateSelector = commonRateSelector;
        record.isEnabled = isEnabled;

        return record;
    }

    public String getAltAuthMethod() {
        return altAuthMethod;
    }

    public String getAuthInfo() {
        // Joins six fields with ':'; a null field prints as "null".
        return String.format("%s:%s:%s:%s:%s:%s", prefix, suffix, authMethod, securityMode, securityKey, passwordMode.toString());
    }

    public String getAuthMethod() {
        return authMethod;
    }

    /**
     *
     * @return ssid broadcast for a network or not
     */
    public boolean getBroadcast() {
        return broadcast;
    }

    public String getCommonRateSelector() {
        return commonRateSelector;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public EapConfig getEapConfig() {
        return eapConfig;
    }

    public boolean getFhisDatabaseChecked() {
        return fhisDatabaseChecked;
    }

    public boolean getGatewayReturnedURLFlag() {
        return gatewayReturnedUrlFlag;
    }

    public FhisData getJsFhisData() {
        return jsFhisData;
    }

    public String getLocalContentURL() {
        return localContentUrl;
    }

    public PasswordMode getPasswordMode() {
        return passwordMode;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getPriority() {
        return priority;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    public String getSortedPrefixListStrRepresentation() {
        return sortedListToString(supportedPrefixList);
    }

    public String getSortedSuffixListStrRepresentation() {
        return sortedListToString(supportedSuffixList);
    }

    public NetworkSource getSource() {
        return source;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSuffix() {
        return suffix;
    }

    public String[] getSupportedPrefixList() {
        return supportedPrefixList;
    }

    public String[] getSupportedSuffixList() {
        return supportedSuffixList;
    }

    /**
     * check if the network is using EAP or not by looking at the security mode
     * @return boolean indicate if this is EAP network or not (true == is EAP network, false == not
     * EAP network)
     */
    public boolean is8021X(){
        // Only the numeric form of securityMode is tested, and any value that does not parse as an
        // int, null included, counts as not EAP.
        try {
            final int PERSONAL_SEC_MODE = 0xccc; /* 1100 1100 1100 */
            int secMode = Integer.valueOf(securityMode);
            // Any set bit of the mask makes it EAP. For example "2048" (0x800) gives 0x800 & 0xccc
            // = 0x800, so true, while "1" gives 0, so false.
            return (secMode & PERSONAL_SEC_MODE) > 0;
        }catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isForcedAutoConnectEnabled(Context context) {
        // The result comes from the directory record that matches this network's directoryId in
        // the ConfigManager singleton.
        ConfigManager cm = ConfigManager.getInstance(context);
        return cm.getDirectoryRecord(getDirectoryId()).getForcedAutoConnect();
    }

    public boolean isISEELEnabled() {
        return iseelEnabled;
    }

    public boolean isPersonal() {
        // A network counts as personal when it has no auth method at all.
        return authMethod == null || authMethod.length() == 0;
    }

    /**
     *
     * @return true if the profile eap type is supported.
     */
    public boolean isSupportedEapProtocol() {
        EapConfig eapConfig = getEapConfig();
        if (eapConfig != null) {
            String eapProtocol = eapConfig.getProtocol();
            if (eapProtocol != null) {
                // Accepts only PEAP-MSCHAPV2, TTLS-MSCHAPV2 and TTLS-PAP, compared ignoring case.
                if (eapProtocol.compareToIgnoreCase("PEAP-MSCHAPV2") == 0 ||
                    eapProtocol.compareToIgnoreCase("TTLS-MSCHAPV2") == 0 ||
                    eapProtocol.compareToIgnoreCase("TTLS-PAP") == 0)
                    return true;
            }
        }
        return false;
    }

    public void setAuthMethod(String method) {
        authMethod = method;
    }

    public void setBroadcast(String broadcast) {
        // A missing value or "true" in any case gives true; any other text, such as "false" or
        // "yes", gives false.
        this.broadcast = (StringUtils.isNullOrEmpty(broadcast) || broadcast.equalsIgnoreCase("true"));
    }

    public void setCommonRateSelector(String rateSelector) {
        this.commonRateSelector = rateSelector;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public void setEapConfig(EapConfig eapConfig) {
        this.eapConfig = eapConfig;
    }
    
    public void setFhisDatabaseChecked(boolean checked) {
        this.fhisDatabaseChecked = checked;
    }

    public void setGatewayReturnedURLFlag(String gatewayReturnedURL) {
        Logger2.debug(logTag, "gateway returned url bool is set to " + gatewayReturnedURL);
    	// Only "TRUE" in some case sets the flag; any other text clears it.
    	this.gatewayReturnedUrlFlag = gatewayReturnedURL.equalsIgnoreCase("TRUE");
    }

    public void setISEELEnabled(ConfigManager cm, String enabled) {
        // Acts only when the profile supports iSeel, and only a value parsing to 1 sets the flag.
        // The method never clears it, so once true it stays true.
        if(cm.getProfileISEELSupported()) {
            enabled = enabled.trim();
            if (!StringUtils.isNullOrEmpty(enabled)) {
                int eelEnabled = NumberParser.getInteger(enabled);
                if (1 == eelEnabled) {
                    iseelEnabled = true;
                }
            }
        }
    }

    public void setJsFhisData(FhisData jsFhisData) {
        this.jsFhisData = jsFhisData;
    }

    public void setLocalContentURL(String localContentURL) {
    	this.localContentUrl = localContentURL;
    }


    /**
     * set the user's password mode:<br>
     * <ol>
     * <li>the preferences allow dynamic password, and the network supports it => DynPwd
     * <li>otherwise, if iSeel is enabled => iSeel
     * <li>otherwise => Static
     * </ol>
     *
     * @param prefs user preferences
     */
    public void setPasswordMode(UserPreferences prefs) {
        passwordMode = PasswordMode.Static;
        // The order of checks gives dynamic password priority over iSeel when both apply.
        if (prefs.canDoDynamicPasswordAuth() && isDynamicPasswordCapable()) {
            passwordMode = PasswordMode.DynPwd;
        } else if (iseelEnabled) {
        	passwordMode = PasswordMode.iSeel;
        }
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSecurityKey(String secKey) {
        securityKey = secKey;
    }

    public void setSecurityMode(String mode) {
        securityMode = mode;
    }

    public void setSource (NetworkSource source) {
        this.source = source;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setSupportedPrefixList(String prefixes) {
        // Splits on commas without trimming items, so "a, b" gives {"a", " b"}, and a blank string
        // gives null.
        supportedPrefixList = prefixes.trim().length() > 0 ? prefixes.split(",") : null;
    }
    public void setSupportedSuffixList(String suffixes) {
        supportedSuffixList = suffixes.trim().length() > 0 ? suffixes.split(",") : null;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\nWifiNetworkRecord [");
        sb.append("\n   Prefix               = ");   sb.append(prefix);
        sb.append("\n   Suffix               = ");   sb.append(suffix);
        sb.append("\n   Security             = ");   sb.append(securityMode);
        sb.append("\n   AuthMethod           = ");   sb.append(authMethod);
        sb.append("\n   AltAuthMethod        = ");   sb.append(altAuthMethod);
        sb.append("\n   SecurityKey          = ");   sb.append(securityKey);
        sb.append("\n   IsEnabled            = ");   sb.append(isEnabled);
        sb.append("\n   SupportedPrefixList  = ");   sb.append(getSortedPrefixListStrRepresentation());
        sb.append("\n   SupportedSuffixList  = ");   sb.append(getSortedSuffixListStrRepresentation());
        sb.append("\n   ISEELEnabled         = ");   sb.append(iseelEnabled);
        sb.append("\n   PasswordMode         = ");   sb.append(passwordMode.toString());
        if (eapConfig != null) {
            // The EAP details are added only when the security mode equals 2048.
            int secMode = Integer.valueOf(securityMode);
            if (secMode == 2048) {
                sb.append(eapConfig.toString());
            }
        }
        sb.append("\n]");
        return sb.toString();
    }

    /**
     * set the last known access time to the current system time.
     */
    public void updateAccessTime() {
        this.accessTime = System.currentTimeMillis();
    }
}
