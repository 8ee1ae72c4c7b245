/*
 * Reads the profile URL configuration XML, one value for each known element directly under the
 * ProfileConfig root. processXml does nothing on start tags. On each end tag it compares the
 * current path against a fixed list of two-level paths and stores the element's text in the
 * matching field. The getters then return those raw strings, placeholder tokens included, and
 * ProfileBuilder substitutes the server addresses. Each field stays null when its element is
 * absent.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.Logger2;

/**
 * The profile URL configuration parser (/res/raw/profileconfig.xml).
 * 
 */

class ProfileUrlConfig extends BaseXmlParser
{
    /**
     * All of these hold text exactly as read from the XML and stay null until their element's end
     * tag is parsed.
     */
    private String profileFinderUrl;
    private String loginUrl;
    private String updateUrl;
    private String activationRecordUrl;
    private String userAuthorizationUrl;
    private String sqmClientUrl;
    private String sqmConnectionQualityUrl;
    private String sqmFalsePositiveUrl;
    private String activationServerUrl;
    private String credentialsCheckUrl;
    private String dynamicCodeValidationUrl;
    private String cfcRegistrationCheckUrl;
    private String acaMigrationUrl;
    private String acaCredReissueUrl;
    private String pushRegistrationUrl;
    private String pushAcknowledgmentUrl;
    private String blackListUrl;
    private String whiteListUrl;  
    private String isEelVerificationUrl;
    private String tokenValidationUrl;
    private String dialerIdUrl;
    private String dsRegistrationUrl;
    private String kronosRestApQueryApi;
    private String kronosRestKeyExchangeApi;
    private String sdkActivationServerUrl;
    private String logServiceUrl;
    private String sdkVoucherActivationUrl;

    // tags for the pushNotification URLs
    private String pushRegistrationUrlTag ="PushRegistrationURL";
    private String pushAcknowledgmentUrlTag ="PushAcknowledgmentURL";
    private String blackListUrlTag = "BlackListURL";
    private String whiteListUrlTag = "WhiteListURL";

    /**
     * Every path below begins with this root, so only elements that are direct children of
     * ProfileConfig are matched.
     */
    private String rootTag = "ProfileConfig";
    private String profileFinderUrlTag = "ProfileFinderURL";    
    private String loginUrlTag = "LoginURL";
    private String updateUrlTag = "UpdateURL";    
    private String activationRecordUrlTag = "ActivationConfirmationURL";
    private String userAuthorizationUrlTag = "UserAuthorizationURL";    
    private String sqmClientUrlTag = "SQMClientURL";
    private String sqmConnectionQualityUrlTag = "SQMConnectionQualityURL";
    private String sqmFalsePositiveUrlTag = "SQMFalsePositiveURL";
    private String activationServerUrlTag = "ActivationServerURL";
    private String credentialsCheckUrlTag = "CredentialsCheck";
    private String dynamicCodeValidationUrlTag = "DynamicCodeValidationURL";
    private String cfcRegistrationCheckUrlTag = "CfcRegistrationCheckURL";
    private String acaMigrationUrlTag = "ACAMigrationURL";
    private String acaCredReissueUrlTag = "ACACredReissueURL";
    private String isEelVerificationUrlTag = "ISEELVerificationURL";
    private String tokenValidationUrlTag = "TokenValidationURL";
    private String dialerIdUrlTag = "DialerIdURL";
    private String dsRegistrationUrlTag = "DSRegistrationURL";
    private String kronosRestApQueryTag = "KronosRestAPQueryAPI";
    private String kronosKeyExchangeUrlTag = "KronosKeyExchangeURL";
    private String sdkActivationServerUrlTag = "SDKActivationServerURL";
    private String sdkVoucherActivationUrlTag = "SDKVoucherActivationURL";
    private String logServiceUrlTag = "LogServiceURL";

    /**
     * Java runs field initializers in textual order, so these arrays must come after the tag
     * fields they copy; moving them above would not compile.
     */
    private final String[] profileFinderPath = {rootTag, profileFinderUrlTag};
    private final String[] pushRegistrationPath = {rootTag, pushRegistrationUrlTag};
    private final String[] pushAcknowledgmentPath = {rootTag, pushAcknowledgmentUrlTag};
    private final String[] blackListPath = {rootTag, blackListUrlTag};
    private final String[] whiteListPath = {rootTag, whiteListUrlTag};
    private final String[] loginPath = {rootTag, loginUrlTag};
    private final String[] updatePath = {rootTag, updateUrlTag};
    private final String[] activationRecordPath = {rootTag, activationRecordUrlTag};    
    private final String[] userAuthorizationPath = {rootTag, userAuthorizationUrlTag};    
    private final String[] sqmClientPath = {rootTag, sqmClientUrlTag};
    private final String[] activationServerPath = {rootTag, activationServerUrlTag};
    private final String[] credentialsCheckPath = {rootTag, credentialsCheckUrlTag};
    private final String[] dynamicCodeValidationPath = {rootTag, dynamicCodeValidationUrlTag};
    private final String[] cfcRegistrationCheckPath = {rootTag, cfcRegistrationCheckUrlTag};
    private final String[] sqmConnectionQualityPath = {rootTag, sqmConnectionQualityUrlTag};
    private final String[] sqmFalsePositivePath = {rootTag, sqmFalsePositiveUrlTag};
    private final String[] acaMigrationPath = {rootTag, acaMigrationUrlTag};
    private final String[] acaCredReissuePath = {rootTag, acaCredReissueUrlTag};
    private final String[] isEelVerificationPath = {rootTag, isEelVerificationUrlTag};
    private final String[] tokenValidationPath = {rootTag, tokenValidationUrlTag};
    private final String[] dialerIdPath = {rootTag, dialerIdUrlTag};
    private final String[] dsRegistrationPath = {rootTag, dsRegistrationUrlTag};
    private final String[] kronosRestApQueryPath = {rootTag, kronosRestApQueryTag};
    private final String[] kronosKeyExchangePath = {rootTag, kronosKeyExchangeUrlTag};
    private final String[] sdkActivationServerPath = {rootTag, sdkActivationServerUrlTag};
    private final String[] sdkVoucherActivationPath = { rootTag, sdkVoucherActivationUrlTag };
    private final  String[] logServicePath = {rootTag, logServiceUrlTag};

    /**
     * Returns the template unchanged, with tokens such as the activation server placeholder still
     * in it; ProfileBuilder does the replacement.
     */
    public String getACACredReissueURL()
    {
		return acaCredReissueUrl;
	}

    public String getACAMigrationURL()
    {
		return acaMigrationUrl;
	}
    public String getActivationRecordURL()
    {
        return activationRecordUrl;
    }
    
    /**
     * Returns the DS registration URL.
     * 
     * @return The DS registration URL.
     * 
     */
    public String getDSRegistrationURL(){
    	// May be null or empty; ProfileBuilder checks for both before replacing its token.
    	return dsRegistrationUrl;
    }

    /**
     * Returns the DialerID URL.
     * 
     * @return The DialerID URL.
     */
    public String getDialerIdURL()
    {
    	return dialerIdUrl;
    }
    
	/**
	 * Null when the ISEELVerificationURL element is absent; ProfileBuilder then gets a null
	 * default from it.
	 */
	public String getISEELVerificationURL()
	{
		return isEelVerificationUrl;
	}

	/**
     * Get Kronos RestAP query API URL
     * 
     * @return The RestAP query API URL.
     */
    public String getKronosRestAPQueryAPI()
	{
	    // Both Kronos templates carry the Kronos server token that ProfileBuilder replaces.
	    return kronosRestApQueryApi;
	}

    /**
     * Get Kronos Key Exchange URL
     * 
     * @return The KeyExchange URL.
     */
    public String getKronosRestKeyExchangeAPI()
    {
        return kronosRestKeyExchangeApi;
    }

    /**
     * Get Log service URL
     *
     * @return The log service URL.
     */
    public String getLogServiceUrl()
    {
        return logServiceUrl;
    }

    /**
     * Returns the login URL.
     * 
     * @return The login URL.
     */
    public String getLoginURL()
    {
        return loginUrl;
    }

    public String getProfileFinderURL()
    {
        return profileFinderUrl;
    }
    
    /**
     * The SQM templates carry the data collector token, and ProfileBuilder falls back to them only
     * when no SQM URL is supplied.
     */
    public String getSQMClientURL()
    {
        return sqmClientUrl;
    }
    
    public String getSQMConnectionQualityURL()
    {
        return sqmConnectionQualityUrl;
    }

    /**
     * This is one of the few templates ProfileBuilder checks for null before use.
     */
    public String getSQMFalsePositiveURL()
    {
        return sqmFalsePositiveUrl;
    }
    
    /**
     * 
     * @return The SDK activation server URL for the current profile type.
     */
    public String getSdkActivationServerUrl()
    {
        return sdkActivationServerUrl;
    }

    /**
     * Returns the update URL.
     * 
     * @return The update URL.
     */
    public String getUpdateURL()
    {
        return updateUrl;
    }
    
    public String getUserAuthorizationURL()
    {
        return userAuthorizationUrl;
    }
    
    public String getActivationServerURL()
    {
        return activationServerUrl;
    }

    /**
     * Processes the profile configuration file XML. If an error occurs, then it
     * is logged, and the processing continues.
     * 
     * @param parser
     *            The XML parser.
     * @return True, if the data was processed.
     */
    @Override
    protected boolean processXml(XmlPullParser parser)
    {
        try
        {
            // Each parser event reaches this method once, and the switch acts only on end tags.
            switch (parser.getEventType())
            {
                // Nothing is stored on start tags, because every value here is element text, which
                // is only complete at the end tag.
                case XmlPullParser.START_TAG:
                   
                    break;
                // The paths are all different, so at most one branch matches an end tag; an
                // unknown element matches none and is ignored.
                case XmlPullParser.END_TAG:
                    if (isCurrentPath(profileFinderPath))
                    {
                        // A repeated element overwrites the earlier value, so the last occurrence
                        // in the file wins.
                        profileFinderUrl = getText();
                    }
                    else if (isCurrentPath(loginPath))
                    {
                        loginUrl = getText();
                    }
                    else if (isCurrentPath(updatePath))
                    {
                        updateUrl = getText();
                    }
                    else if (isCurrentPath(activationRecordPath))
                    {
                        activationRecordUrl = getText();
                    }
                    else if (isCurrentPath(userAuthorizationPath))
                    {
                        userAuthorizationUrl = getText();
                    }
                    else if (isCurrentPath(sqmClientPath))
                    {
                        sqmClientUrl = getText();
                    }
                    else if (isCurrentPath(sqmConnectionQualityPath))
                    {
                        sqmConnectionQualityUrl = getText();
                    }
                    else if (isCurrentPath(sqmFalsePositivePath))
                    {
                        sqmFalsePositiveUrl = getText();
                    }
                    else if (isCurrentPath(activationServerPath))
                    {
                        activationServerUrl = getText();
                    }
                    else if (isCurrentPath(credentialsCheckPath))
                    {
                        credentialsCheckUrl = getText();
                    }
                    else if (isCurrentPath(dynamicCodeValidationPath))
                    {
                        dynamicCodeValidationUrl = getText();
                    }
                    else if (isCurrentPath(cfcRegistrationCheckPath))
                    {
                        cfcRegistrationCheckUrl = getText();
                    }
                    else if (isCurrentPath(acaMigrationPath))
                    {
                        acaMigrationUrl = getText();
                    }
                    else if (isCurrentPath(acaCredReissuePath))
                    {
                        acaCredReissueUrl = getText();
                    }
                    else if(isCurrentPath(pushRegistrationPath))
                    {
                        pushRegistrationUrl = getText();
                    }
                    else if(isCurrentPath(pushAcknowledgmentPath))
                    {
                        pushAcknowledgmentUrl = getText();
                    }
                    else if (isCurrentPath(blackListPath))
                    {
                        blackListUrl = getText();
                    }
                    else if (isCurrentPath(whiteListPath))
                    {
                        whiteListUrl = getText();
                    }
                    else if(isCurrentPath(isEelVerificationPath))
                    {
                    	isEelVerificationUrl = getText();
                    }
                    else if(isCurrentPath(tokenValidationPath))
                    {
                    	tokenValidationUrl = getText();
                    }
                    else if (isCurrentPath(dialerIdPath))
                    {
                        dialerIdUrl = getText();
                    }
                    else if (isCurrentPath(dsRegistrationPath))
                    {
                        dsRegistrationUrl = getText();
                    }
                    else if (isCurrentPath(kronosRestApQueryPath))
                    {
                        kronosRestApQueryApi = getText();
                    }
                    else if (isCurrentPath(kronosKeyExchangePath))
                    {
                    	kronosRestKeyExchangeApi = getText();
                    }
                    else if (isCurrentPath(sdkActivationServerPath))
                    {
                        sdkActivationServerUrl = getText();
                    }
                    else if (isCurrentPath(sdkVoucherActivationPath))
                    {
                        sdkVoucherActivationUrl = getText();
                    }
                    else if (isCurrentPath(logServicePath))
                    {
                        logServiceUrl = getText();
                    }
                    break;
                default:
                    break;
            }
        }
        catch (XmlPullParserException e)
        {
            // Only this event is lost; the method still returns true, so the next events are
            // handled as usual.
            Logger2.error("OM.ProfileConfig", "XmlPullParserException: ", e.getMessage());
        }
        return true;
    }
}
