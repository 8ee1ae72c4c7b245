/*
 * Wraps the app's default SharedPreferences and a separate password store behind a single shared
 * instance, and combines stored values with the accounts configuration from ConfigManager.
 * Credential getters check the configuration first: when editing is not allowed, the configured
 * value is returned, and getPrefix and getDomain also discard a stored value the configuration
 * rejects. Setters write through a fresh editor and commit synchronously. A few values are cached
 * in fields when the instance is built.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollevel.credentials.ProfileAssignment;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.util.Iterator;
import java.util.Locale;

public class UserPreferences {
    
    private static SharedPreferences preferences;
    /**
     * Replaced on every getInstance call, including with null, and used by all the ConfigManager
     * lookups below.
     */
    private static Context context;
    private static UserPreferences instance;
    private PasswordPrefs secureStore;
    private boolean debugging, testProfile;
	/**
	 * This field and the next three are read once in the constructor, so later changes to the
	 * stored keys are not seen here.
	 */
	private int minimumRankingThreshold = 0;
	private int vpnMode;
	private String vpnHostName;
	private boolean vpnAppPermission;
    
    private UserPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        secureStore = PasswordPrefs.getInstance(context);
        debugging = preferences.getBoolean("debugging", false);
        testProfile = preferences.getBoolean("test_profile", false);
        
        // Migrates the old boolean auto_connect key into the three-state auto_connect_new int, and
        // only once, because the new key exists afterwards. True becomes 1, false becomes 0, and
        // with no old key the value is 2, meaning no choice has been made yet.
        if(!preferences.contains("auto_connect_new")){
            SharedPreferences.Editor editor = preferences.edit();
            int pref = 2;
            if(preferences.contains("auto_connect")){
                pref = preferences.getBoolean("auto_connect", false) ? 1 : 0;
            }
            editor.putInt("auto_connect_new", pref);
            editor.commit();
        }
        
        minimumRankingThreshold = preferences.getInt("themis_min_threshold_ps", 0);
        vpnMode = preferences.getInt("vpn_mode", 1);
        vpnHostName = preferences.getString("vpn_location", "");
        vpnAppPermission = preferences.getBoolean("vpn_app_permission", false);
    }
    
    /**
     * Creates the instance lazily. If no instance exists yet and ct is null, nothing is built and
     * null is returned.
     */
    public static synchronized UserPreferences getInstance(Context ct) {
        context = ct;
        if (context != null) {
            if (instance == null) {
                instance = new UserPreferences();
            }
        }
        return instance;
    }

    String getStoredDomain() {
        return preferences.getString("domain", "");
    }
    
    public boolean areCredentialsSaved() {
        // Default to true.  Otherwise, could wipe prior credentials.
        return preferences.getBoolean("cred_state", true);
    }

    /**
     * 2 is the unset marker written by the migration or by removeAutoconnectPref; 0 and 1 both
     * count as an explicit choice.
     */
    public boolean autoConnectPrefExists() {
        return preferences.getInt("auto_connect_new", 2) != 2;
    }
    
    /**
     * True only when the credential type is AUTO_ASSIGNED or ACA_MIGRATED and the secure store
     * holds both a non-empty auth token and a non-empty secret.
     */
    public boolean canDoDynamicPasswordAuth(){
    	boolean retValue = false;

		boolean isAutoAssignedCreds = isAutoAssignedCredentials();
	    if(isAutoAssignedCreds){
	    	String authToken = getAcaUserAuthToken();
	    	String secret = getAcaSecret();
	    	if(!StringUtils.isNullOrEmpty(authToken) &&
	    			!StringUtils.isNullOrEmpty(secret)){
	    		retValue = true;
	    	}
	    }

		return retValue;
    }

    public void clearDomain() {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("domain", "");
        editor.commit();
    }
    
    /**
     * Goes through setPassword, so when the configuration forbids password changes nothing is
     * cleared.
     */
    public void clearPassword(){
    	setPassword("");
    }

    public void clearPrefix() {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("prefix", "");
        editor.commit();
    }

    public void clearPrefs() {
        SharedPreferences.Editor editor = getEditor();
        editor.clear();
        editor.commit();
    }

    public void clearUserCredData(){
    	SharedPreferences.Editor edit = getEditor();
        edit.remove("hashValue");
        edit.remove("counterValue");
        edit.commit();
    }
    
    public String getAcaSecret(){
    	return secureStore.getAcaSecret();
    }

    public String getAcaUserAuthToken(){
    	return secureStore.getACAUserAuthToken();
    }
    
    public String getActivationEmail() {
    	return preferences.getString("ACTIVATION_EMAIL", "");
    }
    // get the result of auth-check in string format
    public String getAuthCheckResult(){
    	return preferences.getString("auth_check_result", "");
    }

    /**
     * "null" here is a stored sentinel string, not a Java null. When the key is missing or holds
     * "null", the current time in milliseconds is used. The value is written back on every call,
     * so the first call fixes the timestamp until resetClientIDTimestamp stores the sentinel
     * again.
     */
    public String getClientIDTimestamp() {
    	String timestamp = preferences.getString("timestamp", "null");
    	if (timestamp.equals("null"))
    		timestamp = String.valueOf(System.currentTimeMillis());
    	setClientIDTimestamp(timestamp);
		return timestamp;
	}

	/**
	 * AutoAssigned and ACAMigrated match ignoring case, so "autoassigned" gives AUTO_ASSIGNED. A
	 * missing value, an unknown string or "UserSelected" all end as MANUAL_ASSIGNED.
	 */
	public ProfileAssignment getCredType() {
		ProfileAssignment credType = ProfileAssignment.MANUAL_ASSIGNED;
	    String credTypeStr = preferences.getString("CRED_TYPE", null);
	    if (!StringUtils.isNullOrEmpty(credTypeStr)) {
	    	if (credTypeStr.equalsIgnoreCase("AutoAssigned"))
	    		credType = ProfileAssignment.AUTO_ASSIGNED;
	    	else if (credTypeStr.equalsIgnoreCase("ACAMigrated"))
	    		credType = ProfileAssignment.ACA_MIGRATED;
	    	else if (credTypeStr.equals("UserSelected"))
	    		credType = ProfileAssignment.MANUAL_ASSIGNED;
	    }
	    return credType;
    }

    /**
     * When the domain is hidden, the first configured domain is returned, which relies on the list
     * having an entry. Otherwise the saved value is returned, with its stored case, if it passes
     * the rule for the configuration. If it fails, the stored domain is cleared and the first
     * configured domain is returned.
     */
    public String getDomain() {
        AccountsXmlParser accounts = ConfigManager.getInstance(context).getAccounts();
        if (!accounts.showDomain())
            return accounts.getDomainList().get(0);
        
        String savedDomain = preferences.getString("domain", "");
        boolean domainHasMatch = false;
        
        // Editable domain: any non-empty saved value is accepted, and with an empty list even an
        // empty one is.
        if (accounts.allowModifyDomain()) {
            if (accounts.getDomainList().size() < 1 || !StringUtils.isNullOrEmpty(savedDomain)) {
                domainHasMatch = true;
            }
        }
        else if (accounts.getDomainList().size() > 1) {
            Iterator<String> it = accounts.getDomainList().iterator();
            while (it.hasNext()) {
                String domain = it.next();
                if (savedDomain.compareToIgnoreCase(domain) == 0) {
                    domainHasMatch = true;
                    break;
                }
            }
        }
        else if (accounts.getDomainList().size() != 1
                || savedDomain.compareToIgnoreCase(accounts.getDomainList().get(0)) == 0) {
            domainHasMatch = true;
        }
        
        if (!domainHasMatch)
            clearDomain();
        else
            return savedDomain;

        // "domain" property value defaults to the first domain
        return accounts.getDomainList().get(0);
    }
    
    /**
     * Returns a new editor each time; changes are lost unless the caller commits or applies it.
     */
    public SharedPreferences.Editor getEditor(){
    	return preferences.edit();
    }
    
    public String getEmail() {
        return preferences.getString("email", "");  
    }
    
    /**
     * 
     * @return float - MDS usage limit
     */
    public float getMdsUsageLimit() {
        return readMdsUsageLimit();
    }
    
    /**
     * Multiplies the limit by the unit and truncates toward zero. With the defaults, 4.0 ×
     * 1073741824 gives 4294967296 bytes; a limit of 1.5 gives 1610612736.
     */
    public long getMdsUsageLimitBytes() {
        return (long)(getMdsUsageLimit() * getMdsUsageUnit());
    }

    /**
	 * @return the value of mds_usage_limit.
	 */
    private float readMdsUsageLimit() {
    	float mdsUsageLimit = 0.0f;
    	// If the value was written as an int, getFloat throws ClassCastException. The int is then
    	// read and widened, and if that also fails the default 4.0 is used.
    	try {
    		mdsUsageLimit = preferences.getFloat("mds_usage_limit", 4.0f);
		} catch (ClassCastException e) {
			Logger2.error("OM.UserPref", e.getMessage());
			// the limit may have been stored as an int
			try {
				mdsUsageLimit = (float) preferences.getInt("mds_usage_limit", 4); 
			} catch (Exception e1) {
				Logger2.error("OM.UserPref", e1.getMessage());
				mdsUsageLimit = 4.0f;
			}
		}
    	return mdsUsageLimit;
    }

    public int getMdsUsageStartDate() {
        return preferences.getInt("usage_start_date", 1);
    }
    
    public long getMdsUsageUnit() {
        return preferences.getLong("mds_usage_unit", 1073741824L);
    }

	/**
	 * Get the minimum ranking threshold (used for Themis ranking & selection).
	 * 
	 * @return The minimum ranking threshold.
	 */
	public int getMinimumRankingThreshold() {
		return minimumRankingThreshold;
	}
    
    /**
     * When editing is allowed, the secure store's value wins, and the plain "passwd" key is read
     * only when the store returns null. Otherwise the configured default is returned and nothing
     * stored is consulted.
     */
    public String getPassword() {
    	AccountsXmlParser accounts = ConfigManager.getInstance(context).getAccounts();
		if (accounts.allowModifyPassword()){
			String secureDataStored = secureStore.getPassword();
	        if(secureDataStored != null)
	        	return secureDataStored;
	        else
	        	return preferences.getString("passwd", "");
		}else {
			return accounts.passwordDefaultValue();
		}
    }
    
    public String getPin() {
        return preferences.getString("pin", "");
    }
    
    /**
     * With a non-editable prefix, any stored prefix is removed as a side effect and the customer
     * prefix is returned. With an editable one, the stored prefix is returned, or the customer
     * prefix if the stored one is empty.
     */
    public String getPrefix() {
    	
    	AccountsXmlParser accounts = ConfigManager.getInstance(context).getAccounts();
        
    	String prefix = preferences.getString("prefix", "");
    	
    	String customerPrefix = ConfigManager.getInstance(context).getCustomerAuthPrefix();
        
    	if(!accounts.allowModifyPrefix()){
    		
    		if(!StringUtils.isNullOrEmpty(prefix)){
    			Logger2.info("OM.UserPref", new Object[]{prefix+ "prefix cleared"});
    			clearPrefix();
    		}
    		
    		return customerPrefix;
    	}else{
        	if(StringUtils.isNullOrEmpty(prefix)){
        		return customerPrefix;
        	}else{
        		return prefix;
        	}
    	}
    }
    
    public String getPreviousAuthCheck(){
    	return preferences.getString("previous_auth_check_result", "");
    }
    
    // get the previous NAI object is a string format
    public String getPreviousNAIForAuthCheck(){
    	return preferences.getString("previous_auth_check_NAI", "");
    }
    
    /**
     * 
     * @return long representing the number of times the probe dialer manager has run
     */
    public long getProbeDialerCounter() {
        return preferences.getLong("probe_dialer_counter", 0);
    }
    
    public String getProfileID() {
        return preferences.getString("profile_id", "");
    }
    
    /**
     * The saved domain (realm) as stored, without getDomain's check against the accounts config.
     */
    public String getRealm() {
        return preferences.getString("domain", "");
    }
    
    /**
     * Always false when the configuration forbids editing the cache, whatever savepwd holds.
     */
    public boolean getRememberpwd() {
    	AccountsXmlParser accounts = ConfigManager.getInstance(context).getAccounts();
    	if(accounts.allowEditCache())
    		return preferences.getBoolean("savepwd", false);
    	else
    		return false;
    }

    /**
     * Same precedence as getPassword, applied to the unverified temp values.
     */
    public String getUnverifiedPassword(){
    	AccountsXmlParser accounts = ConfigManager.getInstance(context).getAccounts();
		if (accounts.allowModifyPassword()){
			String secureDataStored = secureStore.getUnverifiedPassword();
	        if(secureDataStored != null)
	        	return secureDataStored;
	        else
	        	return preferences.getString("temp_passwd", "");
		}else {
			return accounts.passwordDefaultValue();
		}
    }

    public String getUnverifiedPrefix(){
    	return preferences.getString("temp_prefix", "");
    }
    
    public String getUnverifiedUserName(){
        return preferences.getString("temp_username", "");
    }
    
    public String getUnverifieddomain(){
        return preferences.getString("temp_domain", "");
    }
    
    public String getUserName() {
        AccountsXmlParser accounts = ConfigManager.getInstance(context).getAccounts();
		if (accounts.allowModifyUsername())
			return preferences.getString("username", "");
		else
			return accounts.usernameDefaultValue();
    }
    
    /**
     * Fills the cached host from the VPN configuration's default when it is empty. The filled
     * value stays in memory only and is not written to preferences.
     */
    public String getVpnHostName() {
       if(StringUtils.isNullOrEmpty(vpnHostName)){
    	   VpnConfig vpnConfig = ConfigManager.getInstance(context).getVpnConfig();
		   if(vpnConfig != null){
			   vpnHostName = vpnConfig.getDefaultHostName();
		   }
       }
       return vpnHostName;
       
    }
    
    /**
     * @return true if using ACA auth-check/authentication process
     */
    public boolean isAutoAssignedCredentials(){
    	boolean result = false;
    	ProfileAssignment credType = getCredType();
    	if((credType == ProfileAssignment.AUTO_ASSIGNED) || 
    			(credType == ProfileAssignment.ACA_MIGRATED)){
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Only 1 counts as on; both 0 and the unset marker 2 give false.
     */
    public boolean isAutoconnect() {
        return preferences.getInt("auto_connect_new", 2) == 1 ? true : false;
    }
    
 // this flag determines if ISEE keys have been loaded into Preferences.
    public boolean isISEELKeysValid(){
    	return preferences.getBoolean("iseel_keys_valid", false);
    }
    
    public boolean isMdsUsageWarningEnabled() {
        return preferences.getBoolean("mds_usage_warning", false);
    }
    
    public boolean isUsingBlacklistDbA() {
        return preferences.getBoolean("using blnwrk_a.db", true);
    }
    
    public boolean isUsingWifiA() {
        return preferences.getBoolean("using wifi_a.db", true);
    }

    public void removeAutoconnectPref() {
    	SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("auto_connect_new", 2);
        editor.commit();
        
    }
    
    /**
     * Stores the "null" sentinel so the next getClientIDTimestamp call takes a new time.
     */
    public void resetClientIDTimestamp() {
		this.setClientIDTimestamp("null");
	}
     
    public void setAuthCheckResult(String authResult){
    	SharedPreferences.Editor editor = getEditor();
        editor.putString("auth_check_result", authResult);
        editor.commit();
    }

    public void setAutoconnect(boolean autoconnect) {
    	SharedPreferences.Editor editor = getEditor();
        editor.putInt("auto_connect_new", autoconnect ? 1 : 0);
        editor.commit();
    }

    public void setClientIDTimestamp(String timestamp) {
	    SharedPreferences.Editor editor = getEditor();
	    editor.putString("timestamp", timestamp);
	    editor.commit();
	}
    
    /**
     * @param pre prefix
     * @param uname user name
     * @param dom domain
     * @param savepwd save password?
     */
    public void setCredentials(String pre, String uname, String dom, boolean savepwd) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("prefix", pre);
        editor.putString("username", uname);
        editor.putString("domain", dom);
        editor.putBoolean("savepwd", savepwd);
        editor.commit();
    }

    /**
     * Set Auto-assigned(ACA) credential data into settings.
     * 
     * @param credType credential type
     */
    public void setDynamicCredData(String credType, String activationEmail,String secret,String authToken) {
        SharedPreferences.Editor editor = getEditor();
        // credentials types: "UserSelected", "AutoAssigned", "ACAMigrated"
        editor.putString("CRED_TYPE", credType);
        editor.putString("ACTIVATION_EMAIL", activationEmail);
        editor.commit();
        
        if (!StringUtils.isNullOrEmpty(secret) && !StringUtils.isNullOrEmpty(authToken)) {
        	secureStore.setACASecret(secret);
        	secureStore.setACAUserAuthToken(authToken);
        }
    }
    
    /**
     * 
     * @param valid - sets ISEE keys valid
     */
    public void setISEELKeysValid(boolean valid){
    	SharedPreferences.Editor edit = getEditor();
        edit.putBoolean("iseel_keys_valid", valid);
        edit.commit();
    }
    
    /**
     * Writes only to the secure store, and only when the configuration allows editing; otherwise
     * the call does nothing.
     */
    public void setPassword(String pwd) {
    	AccountsXmlParser accounts = ConfigManager.getInstance(context).getAccounts();
        if(accounts.allowModifyPassword()){
        	secureStore.setPassword(pwd);
        }
    }
    
    /**
     * 
     * @param sPIN - the pin
     */
    public void setPin(String sPIN) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("pin", sPIN);
        editor.commit();
    }
    
    // set result for auth-check
     public void setPreviousAuthCheck(String previousAuthCheck){
        SharedPreferences.Editor editor = getEditor();
        editor.putString("previous_auth_check_result", previousAuthCheck);
        editor.commit();
     }
     
     // set previous NAI whenever authCheck is done.
     public void setPreviousNAIForAuthCheck(String previousNAIForAuthCheck){
        SharedPreferences.Editor editor = getEditor();
        editor.putString("previous_auth_check_NAI", previousNAIForAuthCheck);
        editor.commit();
     }

    /**
     * 
     * @param counter long representing the number of times the probe dialer manager has run
     */
    public void setProbeDialerCounter(long counter) {
        SharedPreferences.Editor editor = getEditor(); 
        editor.putLong("probe_dialer_counter", counter);
        editor.commit();
    }
    
    /**
     * 
     * @param usingFile indicates blacklist db file name blnwrk_a.db
     */
	public void setUsingBlacklistDbA(boolean usingFile) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("using blnwrk_a.db", usingFile);
        editor.commit();
    }
    
    /**
     * 
     * @param usingFile indicates wifi db file name wifi_a.db
     */
    public void setUsingWifiA(boolean usingFile) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("using wifi_a.db", usingFile);
        editor.commit();
    }
    
    /**
     * Lowercases with a fixed English locale so the result does not depend on the device language,
     * then updates both the cached field and the stored key. A null name throws
     * NullPointerException.
     */
    public void setVpnHostName(String name) {
        vpnHostName = name.toLowerCase(Locale.ENGLISH);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("vpn_location", vpnHostName);
        editor.commit();
    }
    
    /**
     * Shows the password and PIN only as empty or not empty, and passes the username through
     * CoreUtil's log filter. Because it calls getPrefix and getDomain, building this string can
     * clear a stored prefix or domain that the configuration rejects.
     */
    @Override
	public String toString() {
		return "### UserPref\n" + "getClientID=" + ClientSettings.getInstance(context).getClientID()
				+ "\ngetPrefix=" + getPrefix() + "\ngetUsername="
				+ CoreUtil.getLogFilteredString(StringUtils.null2Empty(getUserName()), 2)
				+ "\ngetDomain=" + getDomain()   + "\ngetPassword="
				+ ((getPassword().length() > 0) ? "not empty" : "empty")
				+ "\ngetRememberpwd=" + getRememberpwd() + "\ngetprofileID="
				+ getProfileID() + "\ngetPin="
				+ (StringUtils.isNullOrEmpty(getPin()) ? "empty" : "not empty") 
				+ "\n";
	}
}
