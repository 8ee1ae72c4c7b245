package com.sollevel.auth;

import android.content.Context;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.cytaren.iSEEL.SpapEncrypter;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.config.WifiNetworkRecord.PasswordMode;
import com.sollevel.credential.CredentialType;
import com.sollevel.credential.SimpleNaiTemplate;
import com.sollevel.credential.TypedNaiTemplate;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.device.NaiStringBuilder;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Authentication settings for one network record, used to fill the password and NAI entries of the
 * auth parameters.
 */
public class AuthRecord 
{
	private final WifiNetworkRecord nwRecord;
	private AuthMethod authMethod;
	private final String providerPrefix;
	private final String providerSuffix;
	private final String authFormat;
	private final boolean networkUsidEnabled;
	
	/*
	 * ISEEL authentication is tried only if this is true and ISEEL is enabled on the device
	 */
	private final boolean iseelEnabled; 
	
	private boolean themisProbe;
	private boolean themisUserProbe;
	
	private RecordCredentials credentials;
	private boolean enabled = true;
	private final PasswordMode nwPasswordMode;
	private final boolean nwBased;
	
	/**
	 * Record built from the network alone: not network based, so buildNaiString yields an empty
	 * NAI, and no templates, provider prefix/suffix or ISEEL apply.
	 */
	public AuthRecord(WifiNetworkRecord record)
	{
		nwBased = false;
		this.nwRecord = record;
		authMethod = NetworkUtil.getAccessType(record.getAuthMethod());
		providerPrefix = "";
		providerSuffix = "";
		authFormat = "";
		networkUsidEnabled = false;
		
		iseelEnabled = false;
		
		nwPasswordMode = record.getPasswordMode();
		themisProbe = false;
		
		themisUserProbe = false;
	}
	
	/**
	 * 802.1X record; keeps the account and the inner/outer NAI templates so getOuterNai and
	 * applyAuthFormat can use them. Null provider prefix or suffix becomes an empty string.
	 */
	public AuthRecord(WifiNetworkRecord record, String authFormat, String account, 
			SimpleNaiTemplate simpleNaiTemplate, TypedNaiTemplate typedNaiTemplate, 
			String iprefix, String isuffix, boolean networkUsidEnabled) 
	{
		nwBased = true;
		this.nwRecord = record;
		authMethod = NetworkUtil.getAccessType(record.getAuthMethod());
		this.providerPrefix = iprefix == null ? "" : iprefix;
		this.providerSuffix = isuffix == null ? "" : isuffix;
		this.authFormat = authFormat;
		credentials = new RecordCredentials(account, simpleNaiTemplate, typedNaiTemplate);
		this.networkUsidEnabled = networkUsidEnabled;
		
		this.nwPasswordMode = this.nwRecord.getPasswordMode();
		iseelEnabled = false;
		themisProbe = false;
		themisUserProbe = false;
	}
	    
	/**
	 * General network-based record; ISEEL follows the network record's own flag, and the probe
	 * flags are taken as given.
	 */
	public AuthRecord(WifiNetworkRecord record, String authFormat, String providerPrefix, String providerSuffix, 
			boolean networkUsidEnabled, boolean isThemisPrbe, boolean isThemisUserPrbe)
	{
		nwBased = true;
		this.nwRecord = record;
		
		authMethod = NetworkUtil.getAccessType(record.getAuthMethod());
		this.providerPrefix = providerPrefix == null ? "" : providerPrefix;
		this.providerSuffix = providerSuffix == null ? "" : providerSuffix;
		this.authFormat = authFormat;
		this.networkUsidEnabled = networkUsidEnabled;
		
		this.iseelEnabled = this.nwRecord.isISEELEnabled();
		nwPasswordMode = this.nwRecord.getPasswordMode();
		
		this.themisProbe = isThemisPrbe;
		this.themisUserProbe = isThemisUserPrbe;
	}
	
	public AuthRecord(WifiNetworkRecord record, boolean isThemisUserPrbe)
	{
		this(record);
		this.themisUserProbe = isThemisUserPrbe;
	}
	
	// Record without a network record, used only to build NAI strings
	public AuthRecord(boolean iSEEL, boolean networkUSID, String authFormat, PasswordMode passwordMode) 
	{
		nwBased = true;
		nwRecord = null;
		authMethod = AuthMethod.Unknown;
		providerPrefix = "";
		providerSuffix = "";
		this.authFormat = authFormat;
		
		this.networkUsidEnabled = networkUSID;
		
		this.iseelEnabled = iSEEL;
		this.nwPasswordMode = passwordMode;
	
		themisProbe = false;
	}
	
	/**
	 * Both the record and the device must allow ISEEL.
	 */
	public boolean canDoISEELAuth(Context context)
	{
		return (iseelEnabled && ISEELAccessHelper.getInstance(context).isISEELEnabled());
	}
	
	public boolean getAuthCreds(Context context, String tandemPrefix, String ssidPrefix, String ssidSuffix, Credentials credentials, Map<String,String> authParams, String ip, String port, String hash) 
	{
		return getAuthCreds(context, tandemPrefix, ssidPrefix, ssidSuffix, credentials, canDoISEELAuth(context), authParams, ip, port, hash);
	}
	
	/**
	 * Puts the password and the NAI strings for the given credentials into authParams.
	 * @return false if there are no credentials or the NAI could not be formed
	 */
	public boolean getAuthCreds(Context context, String tandemPrefix, String ssidPrefix, String ssidSuffix, Credentials creds, boolean isISEELEnabled, Map<String, String> authParams, String ip, String port, String hash) 
	{
		boolean bOK = false;
		if(creds != null)
		{	
			ConnectionLogger.info(TAG, "getAuthCreds for Network=", nwRecord == null ? "" : nwRecord.getSsid(), ", iSEELEnabled=", iseelEnabled, ", canDoISEELAuth=", isISEELEnabled, ", PasswordMode=", nwPasswordMode);
			String naiStr;
			String encryptedECCUserName = null;
			boolean isDynPwdAuth = false;
			
			if (nwPasswordMode == PasswordMode.DynPwd)
			{  
				// dynamic password authentication
				authParams.put("PASSWORD", getDynamicPassword(context, ssidSuffix, ssidPrefix));
				isDynPwdAuth = true;
				bOK = true;
				ConnectionLogger.info(TAG, "Dynamic password generated, client will do dynamic password authentication");
			} 
			else  
			{  
				// static password
				if (isISEELEnabled) 
				{   
					// request encryption
					ArrayList<StringBuilder> encryptedStrings = new ArrayList<>();
					// On success encryptSpap leaves the encrypted username at index 0 and the
					// password at index 1.
					bOK = encryptSpap(ssidPrefix, ssidSuffix, creds, encryptedStrings,ip, port, hash);
					if(bOK)
					{
						encryptedECCUserName = encryptedStrings.get(0).toString();
						authParams.put("PASSWORD", encryptedStrings.get(1).toString());
					}
				} 
				else
				{  
					// no ISEEL, use the plain password
					authParams.put("PASSWORD", creds.getPassword());
					bOK = true;
				}
			}   // set dynamic password or static password
			
			if(bOK)
			{   
				// The NAI is built only after a password was stored, so a failed encryption leaves
				// NAI and OUTER_NAI unset.
				naiStr = buildNaiString(context, isISEELEnabled, isDynPwdAuth, tandemPrefix, creds.getCustomerPrefix(), creds.getUsername(), creds.getDomain(), encryptedECCUserName);                    
				authParams.put("NAI", naiStr);
				ConfigManager cfgMgr = ConfigManager.getInstance(context);
				String outerNai = getOuterNai(cfgMgr, creds);
				
				// OUTER_NAI falls back to the inner NAI when no outer template yields a value.
				String outerNaiStr = naiStr;
				if(outerNai != null)
					outerNaiStr = outerNai;
				
				authParams.put("OUTER_NAI", outerNaiStr);
			}	
			else	
				ConnectionLogger.info(TAG, "Failed to form NAI");
		}
		else
		{
			ConnectionLogger.info(TAG, "No credentials to form NAI");
		}
		return bOK;
	}
	
	/**
	 * Generates the dynamic password from the stored ACA secret and user auth token
	 * @param context
	 * @param domain
	 * @param usid
	 * @return the dynamic password
	 */
	private String getDynamicPassword(Context context, String domain, String usid)
	{
		
		UserPreferences userPrefs = UserPreferences.getInstance(context);
		String acaSecret = userPrefs.getAcaSecret();
		String aca_userAuthToken = userPrefs.getAcaUserAuthToken();
		String dynpwd = AcaDynamicPasswordJni.getDynamicPassword(aca_userAuthToken, acaSecret, AcaDynamicPasswordJni.PlatformType.eANDROID.getValue(), domain, usid);
		
		if(ConfigManager.getInstance(context).isBetaCustomer())
			ConnectionLogger.info(TAG, "Dynamic password generated for beta customer");
		
		return dynpwd;
		 
	}
	
	/**
	 * Builds the NAI string from the details of this record; empty if the record is not network based
	 * @param context
	 * @param isISEELAuth  for iSEEL authentication
	 * @param dynPwdAuth   for dynamic password authentication
	 * @param tandemPrefix
	 * @param customerPrefix
	 * @param userName
	 * @param domain
	 * @param encryptedECCUserName
	 * @return the NAI string
	 */
	private String buildNaiString(Context context, boolean isISEELAuth, boolean dynPwdAuth, String tandemPrefix, String customerPrefix, String userName, String domain, String encryptedECCUserName)
	{
		String naiStr = "";
	
		if(nwBased)
		{	
			NaiStringBuilder naiBuilder = new NaiStringBuilder();
						
			// An explicit auth format wins over the inner tunnel template.
			if(!authFormat.isEmpty())
			{
				naiBuilder.setAuthFormat(authFormat);
			}
			else
			{
				applyAuthFormat(naiBuilder);
			}
			
			naiBuilder.setNetworkUSIDEnabled(networkUsidEnabled);
			
			
			naiBuilder.setUniqueSID(tandemPrefix);
			naiBuilder.setCustomerPrefix(customerPrefix); 
			naiBuilder.setUserName(userName);
			naiBuilder.setEccUserName(encryptedECCUserName);
			naiBuilder.setDomain(domain);
	
			naiBuilder.setProviderPrefix(providerPrefix);
			naiBuilder.setProviderSuffix(providerSuffix);
			naiBuilder.setiSEELEnabled(isISEELAuth);
			naiBuilder.setDynPasswordAuthEnabled(dynPwdAuth);
			
			naiStr = naiBuilder.naiString(ConfigManager.getInstance(context));
		}
		
		return naiStr;
	}
	
	// Outer NAI from the typed template: the value the user specified, or,
	// when an account is defined, one built from the credentials.
	// Returns null otherwise, so the inner NAI is used.
	private String getOuterNai(ConfigManager cfgMgr, Credentials creds)
	{
		String outerNai = null;
		if(credentials != null && credentials.typedTemplate != null)
		{
			TypedNaiTemplate typedTemplate = credentials.typedTemplate;
			CredentialType type = typedTemplate.getCredentialType();
			
			// If user is prompted for outer NAI, use what the user entered.
			if(type == CredentialType.USER_SPECIFIED)  
				outerNai = typedTemplate.getValue();
			else if(type == CredentialType.DEFINED_SOURCE && !StringUtils.isNullOrEmpty(credentials.account))
			{
				ConnectionLogger.info(TAG,"account defined, must be campus network");
				outerNai = typedTemplate.getNaiString(cfgMgr, creds.getCustomerPrefix(), creds.getUsername(), creds.getDomain());
			}
		}
		return outerNai;
	}
	
	
	/**
	 * Apply the inner tunnel NAI format, if any, to the NAI builder.
	 * @param naiBuilder
	 */
	private void applyAuthFormat(NaiStringBuilder naiBuilder)
	{
		if(credentials != null && credentials.simpleTemplate != null)
		{
			String format = credentials.simpleTemplate.getValue();  
			if(!StringUtils.isNullOrEmpty(format)) {
				naiBuilder.setAuthFormat(format);
			}
		}

	}

	/**
	 * Perform SPAP password and username encryption
	 * @param ssidPrefix 
	 * @param ssidSuffix
	 * @param creds
	 * @param encryptedString receives the encrypted username and password
	 * @param ip 
	 * @param port 
	 * @param hash 
	 * @return true if the encryption succeeded
	 */
	private boolean encryptSpap(String ssidPrefix, String ssidSuffix, Credentials creds, ArrayList<StringBuilder> encryptedString, String ip, String port, String hash) 
	{
		ArrayList<String> clearanceStrings = new ArrayList<>();
		clearanceStrings.add(creds.getUsername());
		clearanceStrings.add(creds.getPassword());
		clearanceStrings.add(ssidPrefix);
		clearanceStrings.add(ssidSuffix);
		clearanceStrings.add(ip);
		clearanceStrings.add(port);
		clearanceStrings.add(hash);

		StringBuilder encryptedECCUsername = new StringBuilder();
		StringBuilder encryptedPassword = new StringBuilder();
		// Output builders are appended in the order username, password, which getAuthCreds relies
		// on.
		encryptedString.add(encryptedECCUsername);
		encryptedString.add(encryptedPassword);
		Boolean encrypted = SpapEncrypter.SPAPEncrypt(clearanceStrings, encryptedString);

		if (encrypted) 
		{
			ConnectionLogger.info("", "SPAP encryption Success");
			return true;
		}
		else
		{
			ConnectionLogger.error("", "SPAP encryption Failure");
			return false;
		}
	}
	
	public AuthMethod getAuthMethod()
	{
		return authMethod;
	}
	
	/**
	 * Throws if the record was built without a network record.
	 */
	public String getDirId()
	{
		return nwRecord.getDirectoryId();
	}
	
	public boolean getNetworkUSIDEnabled()
	{
		return networkUsidEnabled;
	}

	public PasswordMode getNwPasswordMode()
	{
		return nwPasswordMode;
	}

	public WifiNetworkRecord getNwRecord()
	{
		return nwRecord;
	}
	
	public boolean isEnabled() 
	{
		return enabled;
	}

	public boolean isThemisProbe() 
	{
		return themisProbe;
	}

	public boolean isThemisUserProbe() {
		return themisUserProbe;
	}

	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}

	public void setThemisProbe(boolean themisProbe) 
	{
		this.themisProbe = themisProbe;
	}
	  
	public void setThemisUserProbe(boolean themisUserProbe) {
		this.themisUserProbe = themisUserProbe;
	}

	/**
	 * Used as the identity for duplicate removal, so two records with the same method and
	 * placeholder NAI count as the same.
	 */
	public String toString(Context context) 
	{
		return authMethod.name() + "-\"" + buildNai(context) + "\"";
	}
	
	// NAI built from placeholders, identifies the record independently of the user's credentials
	private String buildNai(Context ctx)
	{
		return buildNaiString(ctx, canDoISEELAuth(ctx), 
				nwPasswordMode == PasswordMode.DynPwd,
				"##USID##",
				"##CUSTPREFIX##", 
				"##USERNAME##", 
				"##DOMAIN##",
				"##ISEELUNAME##");
	}
	
	private static class RecordCredentials
	{
		private SimpleNaiTemplate simpleTemplate;
		private TypedNaiTemplate typedTemplate;
		private String account;
		RecordCredentials(String acct, SimpleNaiTemplate simpleNaiTemplate, TypedNaiTemplate typedNaiTemplate)
		{ 
			account = acct;
			simpleTemplate = simpleNaiTemplate;
			typedTemplate = typedNaiTemplate;
		}
	}
	
	private static final String TAG = "OM.AuthRecord";
}
