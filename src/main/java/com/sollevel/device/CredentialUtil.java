/*
 * Decides whether usable login credentials exist and builds Nai strings from stored preferences.
 * Both areCredentialsSet overloads feed hasCredentials. That check needs a user name, a password
 * and one realm source: a domain, a customer prefix, or, when the accounts configuration has no
 * domain, an "@" part inside the user name checked by isDomainPresent. The Nai builders read the
 * auth format from the ConfigManager's accounts and pass the stored prefix, user name and domain
 * to NaiStringBuilder.
 */
package com.sollevel.device;

import android.content.Context;

import com.sollevel.config.AccountsXmlParser;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.Credentials;

/**
 * A utility class with a series of helper functions used primarily to check and
 * obtain users' credential settings.
 * 
 */

public class CredentialUtil {
	private static boolean initialized = false;

    /**
     * Example: user "ann@realm", password set, no domain or prefix, and no domain configured.
     * isDomainPresent finds "realm" after the '@', so fallback is true and the result is true;
     * with a domain configured the same input gives false.
     */
    private static boolean hasCredentials(Context c, String username, String password, String domain, String prefix) {
    	ConfigManager configMgr = ConfigManager.getInstance(c);  
        AccountsXmlParser accounts = configMgr.getAccounts();
        boolean hasUsername = !StringUtils.isNullOrEmpty(username);
        boolean hasPassword = !StringUtils.isNullOrEmpty(password);

        boolean hasDomain = false;
        boolean hasPrefix = false;
        boolean fallback = false;

        hasDomain =!StringUtils.isNullOrEmpty(domain);
        hasPrefix =!StringUtils.isNullOrEmpty(prefix);

        // The user-name fallback applies only when the accounts configuration has no domain;
        // hasUsername keeps a null user name from reaching isDomainPresent.
        if(!accounts.isDomainConfigured()){
        	fallback = hasUsername && isDomainPresent(username);
        }
        
        if(StringUtils.isNullOrEmpty(username)){
          return false;
        }
        
        if (hasUsername && hasPassword && (fallback || hasDomain
                || hasPrefix)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the credentials saved in UserPreferences.
     */
    public static boolean areCredentialsSet(Context c) {
        UserPreferences pref = UserPreferences.getInstance(c);
        String username = pref.getUserName();
        String password = pref.getPassword();
        String domain = pref.getDomain();
        String prefix = pref.getPrefix();
        return hasCredentials(c, username, password, domain, prefix);
    }

    /**
     * Checks a supplied Credentials object; null gives false before any configuration is read.
     */
    public static boolean areCredentialsSet(Context c, Credentials credentials) {
        if (credentials == null) {
            return false;
        }
        String username = credentials.getUsername();
        String password = credentials.getPassword();
        String domain = credentials.getDomain();
        String prefix = credentials.getCustomerPrefix();
        return hasCredentials(c, username, password, domain, prefix);
    }
    
    public static String getAuthFormat(Context c) {
    	ConfigManager configMgr = ConfigManager.getInstance(c);  
    	AccountsXmlParser accounts = configMgr.getAccounts(); 
    	return accounts.getAuthFormat();
    }

    /**
     * Sets only the non-empty saved parts on the builder; with no user name the result is "" and
     * naiString is never called.
     */
    public static String getFormattedNai(Context c) {
        String formattedNai = "";
        UserPreferences pref = UserPreferences.getInstance(c);        
        ConfigManager configMgr = ConfigManager.getInstance(c);  
        AccountsXmlParser accounts = configMgr.getAccounts();

        NaiStringBuilder builder = new NaiStringBuilder();
        builder.setAuthFormat(accounts.getAuthFormat());
        if (!StringUtils.isNullOrEmpty(pref.getPrefix())) {
            builder.setCustomerPrefix(pref.getPrefix());
        }
        String username = pref.getUserName();
        if (!StringUtils.isNullOrEmpty(username)) {
            builder.setUserName(pref.getUserName());
        }
        if (!StringUtils.isNullOrEmpty(pref.getDomain())) {
            builder.setDomain(pref.getDomain());
        }
        if (!StringUtils.isNullOrEmpty(username)) {
            formattedNai =  builder.naiString(configMgr);
        }
        // Only the last character is removed when it is '@', so "bob@" becomes "bob".
        if (formattedNai.endsWith("@")){
            StringBuffer sb = new StringBuffer(formattedNai);
            // if last char is @
            sb.deleteCharAt(sb.length()-1);
            formattedNai = sb.toString();
        }

        return formattedNai;
    }
    
    /**
     * Prefers the user's saved prefix and falls back to the configuration's customer auth prefix
     * when that is null or empty; the result may still be empty or null.
     */
    public static String getPrefix(Context c) {
    	UserPreferences pref = UserPreferences.getInstance(c);
        String prefix = pref.getPrefix();

        if (StringUtils.isNullOrEmpty(prefix)) {
            prefix = ConfigManager.getInstance(c).getCustomerAuthPrefix();
        }
        return prefix;
    }

    /**
     * Same steps as getFormattedNai, but it reads only the unverified user name, prefix and
     * domain.
     */
    public static String getUnverifiedNai(Context c) {
        String formattedNai = "";
        UserPreferences pref = UserPreferences.getInstance(c);        
        ConfigManager configMgr = ConfigManager.getInstance(c);  
        AccountsXmlParser accounts = configMgr.getAccounts();

        NaiStringBuilder builder = new NaiStringBuilder();
        builder.setAuthFormat(accounts.getAuthFormat());
        if (!StringUtils.isNullOrEmpty(pref.getUnverifiedPrefix())) {
            builder.setCustomerPrefix(pref.getUnverifiedPrefix());
        }
        String username = pref.getUnverifiedUserName();
        if (!StringUtils.isNullOrEmpty(username)) {
            builder.setUserName(pref.getUnverifiedUserName());
        }
        if (!StringUtils.isNullOrEmpty(pref.getUnverifieddomain())) {
            builder.setDomain(pref.getUnverifieddomain());
        }
        if (!StringUtils.isNullOrEmpty(username)) {
            formattedNai =  builder.naiString(configMgr);
        }
        if (formattedNai.endsWith("@")){
            StringBuffer sb = new StringBuffer(formattedNai);
            // if last char is @
            sb.deleteCharAt(sb.length()-1);
            formattedNai = sb.toString();
        }

        return formattedNai;
    }

    public static boolean isDomainConfigured(ConfigManager c){
    	AccountsXmlParser accounts = c.getAccounts();
    	
    	return accounts.isDomainConfigured();
    }
    
    /**
     * True when the saved domain is non-empty, or otherwise when the prefix from getPrefix (saved,
     * else configured) is non-empty.
     */
    public static boolean isDomainOrPrefixSet(Context c){
    	String domain = UserPreferences.getInstance(c).getDomain();
    	boolean fallback;
	      
		if(!StringUtils.isNullOrEmpty(domain)){
	        return true;
	    }else{

            fallback = !StringUtils.isNullOrEmpty(getPrefix(c)) && isDomainPresent(getPrefix(c));

			if(fallback){
	      		return true;
	      	}else{
	      		if(!StringUtils.isNullOrEmpty(getPrefix(c))){
	      			return true;
	      		}
	      	}
		}
		
    	return false;
    }
    
    public static boolean isDomainPresent(String prefix){
    	
    	String[] arr = prefix.split("@");
          
    	// prefix is not proper @ is missing or domain is missing
    	if(arr==null || arr.length <= 1 || arr[1].length() <= 0){
    		return false;
    	}
    	
    	return true;
    }
}
