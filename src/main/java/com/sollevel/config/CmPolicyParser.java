package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns the RoamingAlert section of the CM policy file into listener calls; the listener is called
 * without a null check, so it must be non-null.
 */
public class CmPolicyParser extends BaseXmlParser 
{
	private final String cmPolicyTag = "CMPolicy";
	private final String cannedPolicyTag = "CannedPolicy";
	private final String roamingAlertTag = "RoamingAlert";
	private final String authMethodTag = "AuthMethod";
	
	private final String excludeNetworkListTag = "ExcludeNetworkList";
	private final String networkTag = "Network";
	
	private final String nameAttr = "Name";
	private final String notificationIdAttr = "NotificationID";	
	private final String ssidAttr = "ssid";
	private final String macAttr = "mac";
	
	/**
	 * Each path must match the whole open-tag stack, so a tag matches only at exactly this depth,
	 * not inside any deeper element.
	 */
	private final String[] alertPath = {cmPolicyTag, cannedPolicyTag, roamingAlertTag};
	private final String[] alertAuthPath = {cmPolicyTag, cannedPolicyTag, roamingAlertTag, authMethodTag};
	private final String[] networkPath = {cmPolicyTag, cannedPolicyTag, roamingAlertTag, authMethodTag, excludeNetworkListTag, networkTag};
	
	// Hold the current Alert name, since we may need it when we receive multiple network exclusions.
	// Clear it on seeing </AuthMethod>
	String alertName;
	
	final PolicyListener listener;

	public interface PolicyListener
	{		
		void enableAlerts(boolean enable);
		void addAlert(String name, String notificationID);
		void excludeNetwork(String alertName, String ssid, String mac);		
	}

	public CmPolicyParser(PolicyListener listener)
	{
		alertName = null;
		this.listener = listener;
	}
	
	private void clearAlertName()
	{
		alertName = null;
	}
	
	private void readAlert(XmlPullParser parser)
	{
		String name = parser.getAttributeValue(null, nameAttr);
		String notificationID = parser.getAttributeValue(null, notificationIdAttr);
		
		// Kept so that every Network inside this AuthMethod is reported under this alert's name.
		alertName = name;
		listener.addAlert(alertName, notificationID);
	}

	private void readExcludedNetwork(XmlPullParser parser)
	{
		String ssid = parser.getAttributeValue(null, ssidAttr);
		String mac = parser.getAttributeValue(null, macAttr);
		// Outside an AuthMethod the name is null, so a Network seen after </AuthMethod> would be
		// reported with a null alert name.
		listener.excludeNetwork(alertName, ssid, mac);
	}

	/**
	 *<!--Parsed part of the CM policy file -->
	 *<CMPolicy>
	 *  <CannedPolicy>
	 *    <RoamingAlert>      
	 *      <AuthMethod Name="..." NotificationID="...">
	 *        <ExcludeNetworkList>
	 *          <Network ssid="..." mac="..."/>
	 *        </ExcludeNetworkList>          
	 *      </AuthMethod>     
	 *    </RoamingAlert>
	 *  </CannedPolicy>
	 *</CMPolicy>
	 */	
	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException 
	{		
		switch (parser.getEventType()) 
		{
			case XmlPullParser.START_TAG:				
				if (isCurrentPath(alertPath))
				{
					// a <RoamingAlert> section enables alerts
					listener.enableAlerts(true);
					return true;
				}				
				// <AuthMethod> registers an alert
				if (isCurrentPath(alertAuthPath))
				{
					readAlert(parser);
					return true;
				}
				// Unlike the branches above, this one does not return early and falls through to
				// the final return true.
				if (isCurrentPath(networkPath))
				{
					readExcludedNetwork(parser);
				}
				break;
				
			case XmlPullParser.END_TAG:									
				if (isCurrentPath(alertAuthPath))
				{
					// done with that alert, we get a new name if we have a next alert
					clearAlertName();
					return true;
				}
				break;
				
			// Every event returns true, so this parser never stops reading early.
			default:
				return true;
		}
	
		return true;
	}
	
	
}
