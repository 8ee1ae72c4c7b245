/*
 * Builds the server URLs for the current profile by reading two raw XML resources when it is
 * constructed: a profile config of URL templates and a server config of server addresses. Each
 * public URL getter takes a template from ProfileUrlConfig and replaces a placeholder token such
 * as "@PROFILE_SERVER/" with the matching value from ServerConfigParser. The SQM and ISEEL URLs
 * work differently: they are cached in fields and stay null until their setters run, and a setter
 * given null or empty text stores the URL derived from the templates. The profile and company IDs
 * fall back to the server config defaults until they are set.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.ResourceIds;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides access to server URLs for the current profile.
 */
class ProfileBuilder
{
	/**
	 * urlConfig supplies the templates and serverConfig the values that replace the tokens; both
	 * are filled once in the constructor and read by every getter.
	 */
	private ProfileUrlConfig urlConfig;
	private ServerConfigParser serverConfig;
	private String logTag = "OM.ProfileBuilder";
	/**
	 * Null until setProfileId or setCompanyId is called; the getters return the server config
	 * defaults while they are null.
	 */
	private String profileId;
	private String companyId;
	/**
	 * These four are only written by their setters, so their getters return null before then.
	 */
	private String sqmClientUrl;
	private String sqmConnectionQualityUrl;
	private String sqmFalsePositiveUrl;
	private String iseelVerificationUrl;
	private String profileServerToken = "@PROFILE_SERVER/";
	private String dataCollectorToken = "@DATA_COLLECTOR_SERVER/";
	private String activationServerToken = "@ACTIVATION_SERVER/";
    private String activationLogServerToken = "@ACTIVATION_LOG_SERVER/";
    private String gcmRegServerToken =  "@GCM_REG_SERVER/";
    private String kronosServerToken = "@KRONOS_SERVER/";
    private String logAnalysisServerToken = "@LOG_ANALYSIS_SERVER/";

	/**
	 * Both configs are parsed here, before any getter can be called; if loading fails, the errors
	 * are logged and the object is still built.
	 */
	public ProfileBuilder(Context context)
	{
		urlConfig = new ProfileUrlConfig();
		serverConfig = new ServerConfigParser();
		initConfigs(context);
	}

	private String defaultSqmClientUrl()
	{
		// No null check is made here, unlike defaultSqmFalsePositiveUrl, so the SQMClientURL tag
		// must be present in the profile config.
		return urlConfig.getSQMClientURL().replace(dataCollectorToken,
				serverConfig.getDataCollector());
	}

    private void loadProfileConfig(Context context)
    {
        InputStream is = null;
        try
        {
            is = context.getResources().openRawResource(
            		ResourceIds.RawIds.profileconfig);
            urlConfig.readXML(is);
        }
        catch (Exception e)
        {
            // Catching Exception covers both a missing raw resource and a parse failure; urlConfig
            // then keeps null for every URL it did not read.
            Logger2.error(logTag, "Exception: ", e.getMessage());
        }
        finally
        {
        	// Runs even when openRawResource threw, in which case is is still null; closeStream
        	// skips null streams.
        	closeStream(is);
        }
    }
    
    private void closeStream(InputStream is)
    {
    	if (is != null)
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				// A close failure is only logged, so it never hides the result of the read.
				Logger2.error(logTag, "IOException: ", e.getMessage());
			}	
		}
    }

	private String defaultSqmConnectionQualityUrl()
	{
		return urlConfig.getSQMConnectionQualityURL().replace(dataCollectorToken,
				serverConfig.getDataCollector());
	}
	
    private void loadServerConfig(Context context)
    {
        InputStream is = null;
        try
        {
            is = context.getResources().openRawResource(
            		ResourceIds.RawIds.serverconfig);

            serverConfig.readXML(is);
        }
        catch (Exception e)
        {
            Logger2.error(logTag, "Exception: ", e.getMessage());
        }
        finally
        {
            closeStream(is);
        }
    }

	private String defaultSqmFalsePositiveUrl()
	{
		final String url = urlConfig.getSQMFalsePositiveURL();
		// A missing SQMFalsePositiveURL tag gives null instead of an exception.
		if (url != null)
		{
			return url.replace(dataCollectorToken, serverConfig
					.getDataCollector());
		}
		else
		{
			return null;
		}
	}

	private void initConfigs(Context context)
	{
		try
		{
			// Both loads run before describeConfig, which needs the templates and the server
			// values. If a template it reads is missing, the NullPointerException lands in the
			// catch below and is logged.
			loadProfileConfig(context);
			loadServerConfig(context);
			Logger2.verbose(logTag, describeConfig());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger2.error(logTag, "Exception : " + e.getMessage());
		}
	}

	private String defaultIseelVerificationUrl()
	{
		String url = urlConfig.getISEELVerificationURL();
		if (url != null)
		{
			// Unlike the SQM URLs, this template is filled with the profile server, not the data
			// collector.
			url = url.replace(profileServerToken, serverConfig
					.getProfileServer());
		   return url;
		}
		else
		{
		    return null;
		}
		
	}

	private String describeConfig()
	{
		// It reports the default profile and company IDs from the server config, not any IDs set
		// later through the setters.
		return "ProfileFinderURL = "+getProfileFinderURL()+
			" LoginURL = "+getLoginURL()+
			" UpdateURL = "+getUpdateURL()+
			" ActivationConfirmationURL = "+ getActivationRecordPostURL() + 
			" SQMClientURL = "+defaultSqmClientUrl()+
			" ActivationServerURL = "+getActivationServerURL()+
			" ProfileID = "+serverConfig.getDefaultProfileID()+
			" CompanyID = "+serverConfig.getDefaultCompanyID();
	}
	
	/**
	 * Returns the ACA Credential Reissue URL for the current profile.
	 * 
	 * @return The URL for submitting the ACA credential reissue request.
	 */
	public String getACACredReissueURL()
	{
	    // This and the other unguarded getters call replace on the template directly, so they
	    // require the tag to exist in the profile config.
	    return urlConfig.getACACredReissueURL().replace(activationServerToken,
                serverConfig.getActivationServer());
	}

	/**
	 * Returns the ACA Migration URL for the current profile.
	 * 
	 * @return The ACA migration URL.
	 */
	public String getACAMigrationURL()
	{
		return urlConfig.getACAMigrationURL().replace(activationServerToken,
				serverConfig.getActivationServer());
	}
	/**
	 * Get the activation confirmation URL for the current profile.
	 * @return The confirmation URL.
	 */
	public String getActivationRecordPostURL()
	{
		return urlConfig.getActivationRecordURL().replace(profileServerToken,
	        serverConfig.getProfileServer());
	}
	
	/**
	 * 
	 * @return The activation server URL for the current profile.
	 */
	public String getActivationServerURL()
	{
		return urlConfig.getActivationServerURL().replace(activationServerToken, serverConfig.getActivationServer());
	}

	/**
	 * 
	 * @return The authorization URL for the current profile.
	 */
	public String getAuthorizationURL()
	{
		return urlConfig.getUserAuthorizationURL().replace(profileServerToken,
				serverConfig.getProfileServer());
	}
	
	/**
	 *
	 * @return the company ID for the current profile,
	 */
	public String getCompanyID()
	{
	    // Only null falls back to the default; an empty string set through setCompanyId is
	    // returned as is.
	    if(companyId==null)
	        return serverConfig.getDefaultCompanyID();

	    return companyId;
	}

	public String getDSRegistrationURL(){
		String gcmUrl = urlConfig.getDSRegistrationURL();
		// Both a missing tag and an empty one give null, so callers must handle a null URL.
		if (!StringUtils.isNullOrEmpty(gcmUrl)){
			return gcmUrl.replace(activationServerToken,
					serverConfig.getActivationServer());
		}else{
			return null;
		}
	}
	
	/**
	 * Returns the DialerID URL for the current profile.
	 * 
	 * @return The DialerID URL.
	 */
	public String getDialerIdURL()
	{
		return urlConfig.getDialerIdURL().replace(activationServerToken,
				serverConfig.getActivationServer());
	}
	
	public String getISEELVerificationURL()
	{
		return iseelVerificationUrl;
	}

	public String getKronosDnsHostNameSuffix()
	{
       // Returned straight from the server config, with no template or token replacement.
       return serverConfig.getKronosDnsServer();
	}

	/**
     * Get Kronos KeyExchange URL
     *
     * @return The KeyExchange URL.
     */
    public String getKronosKeyExchangeUrl()
    {
        // Kronos URLs use a server value of their own, separate from the activation and profile
        // servers.
        return urlConfig.getKronosRestKeyExchangeAPI().replace(kronosServerToken,
                serverConfig.getKronosRestServer());
    }
	
	/**
	 * Get Kronos RestAP query API URL
	 * 
	 * @return The RestAP query API URL.
	 */
	public String getKronosRestAPQueryApi()
	{
	     return urlConfig.getKronosRestAPQueryAPI().replace(kronosServerToken,
	     		    serverConfig.getKronosRestServer());
	}

    /**
     * Get log service Url
     *
     * @return The URL.
     */
    public String getLogServiceUrl()
    {
        return urlConfig.getLogServiceUrl().replace(logAnalysisServerToken,
                serverConfig.getLogServiceServer());
    }

		
	/**
	 * 
	 * @return The login URL for the current profile.
	 */
	public String getLoginURL()
	{
	    return urlConfig.getLoginURL().replace(profileServerToken,
				serverConfig.getProfileServer());
	}
	
	public String getProfileFinderURL()
	{
        return urlConfig.getProfileFinderURL().replace(profileServerToken,
                serverConfig.getProfileServer());
	}
	
	public String getProfileID()
	{
	    if(profileId==null)
	        return serverConfig.getDefaultProfileID();

	    return profileId;
	}
		
	public String getSQMClientURL()
	{
		return sqmClientUrl;
	}
	
	public String getSQMConnectionQualityURL()
	{
		return sqmConnectionQualityUrl;
	}
	
	
	public String getSQMFalsePositiveURL()
	{
		return sqmFalsePositiveUrl;
	}

	/**
	 * @return The SDK activation server URL for the current profile type.
	 */
	public String getSdkActivationServerUrl()
	{
	    return urlConfig.getSdkActivationServerUrl().replace(
                activationServerToken, serverConfig.getActivationServer());
	}
	
	public String getUpdateURL()
	{
		return urlConfig.getUpdateURL().replace(profileServerToken,
					serverConfig.getProfileServer());
	}
	
	/**
	 * Sets the company ID
	 */
	public void setCompanyId(String id)
	{
	    companyId = id;
	}
	
	public void setISEELVerificationURL(String url)
	{
        // A given URL is stored unchanged; null or "" stores the profile server based default,
        // which may itself be null when the tag is absent.
        iseelVerificationUrl = StringUtils.isNullOrEmpty(url) ? defaultIseelVerificationUrl() : url;
	}
	
	
	/**
	 * Sets the profile ID for this profile
	 */
	public void setProfileId(String id)
	{
		profileId = id;
	}
	
	public void setSQMClientURL(String url)
	{
		// For example, setSQMClientURL("") stores the SQMClientURL template with
		// "@DATA_COLLECTOR_SERVER/" replaced by the data collector value.
		sqmClientUrl = (StringUtils.isNullOrEmpty(url)) ? defaultSqmClientUrl() : url;
	}
	
	public void setSQMConnectionQualityURL(String url)
	{
		sqmConnectionQualityUrl = (StringUtils.isNullOrEmpty(url)) ? defaultSqmConnectionQualityUrl() : url;
	}
	
	public void setSQMFalsePositiveURL(String url)
	{
	    // The default here can be null, because defaultSqmFalsePositiveUrl returns null when the
	    // template is missing.
	    sqmFalsePositiveUrl = StringUtils.isNullOrEmpty(url) ? defaultSqmFalsePositiveUrl() : url;
	}
}
