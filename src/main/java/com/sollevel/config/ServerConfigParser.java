/*
 * Collects server addresses and default IDs from a ServerConfig XML document as the base pull
 * parser feeds it events. Each value is taken when its element closes, provided the element sits
 * directly under the ServerConfig root, and is stored in a field that the getters return
 * afterwards. Elements not listed leave their fields null. A repeated element keeps only its last
 * value, because each match overwrites the field.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerConfigParser extends BaseXmlParser {
	
	private final String rootTag = "ServerConfig";
	private final String profileServerTag = "ProfileServer";
	private final String pushRegistrationServerTag = "PushRegistrationServer";
	private final String dataCollectorServerTag = "DataCollectorServer";
	private final String activationServerTag = "ActivationServer";
	private final String defaultProfileIdTag = "DefaultProfileID";
	private final String defaultCompanyIdTag = "DefaultCompanyID";
	private final String hotspotFinderHostTag = "HotspotFinderDefaultHostName";
	private final String rtnDnsHostTag = "RtnDnsHostName";
	private final String rtnKeyExchangeUrlTag = "RtnKeyExchangeURL";
	private final String rtnCdbUploadUrlTag = "RtnCdbUploadURL";
	private final String iseelVerificationUrlTag = "ISEELVerificationURL";
	private final String kronosServerTag = "KronosServer";
	private final String kronosDnsServerTag = "KronosDnsServer";
	private final String amIOnUrlTag = "AmIOnUrl";
	private final String logServiceServerTag = "LogServiceServer";
	

	/**
	 * Each path lists the tags from the document root down to the element, so only
	 * ServerConfig/<Tag> matches and the same tag nested deeper is not picked up.
	 */
	private final String[] profileServerPath = { rootTag, profileServerTag };
	private final String[] pushRegistrationServerPath = {rootTag, pushRegistrationServerTag};
	private final String[] dataCollectorServerPath = { rootTag, dataCollectorServerTag };
	private final String[] activationServerPath = { rootTag, activationServerTag };
	private final String[] defaultProfileIdPath = { rootTag, defaultProfileIdTag };
	private final String[] defaultCompanyIdPath = { rootTag, defaultCompanyIdTag };
	private final String[] hotspotFinderHostPath = { rootTag, hotspotFinderHostTag };
	private final String[] iseelVerificationPath = { rootTag, iseelVerificationUrlTag };
	private final String[] kronosServerPath = { rootTag, kronosServerTag };
	private final String[] kronosDnsServerPath = { rootTag, kronosDnsServerTag };
	private final String[] logServiceServerPath = { rootTag, logServiceServerTag };
	
	/**
	 * Each field holds the raw element text as returned by getText and stays null until a matching
	 * element is closed.
	 */
	private String profileServer;
	private String pushRegistrationServer;
	private String dataCollector;
	private String activationServer;
	private String defaultProfileId;
	private String defaultCompanyId;
	private String iseelVerificationUrl;
	private String kronosRestServer;
	private String kronosDnsServer;
	private String logServiceServer;

	/**
	 * Sets every field to null explicitly except pushRegistrationServer and hotspotFinderHost,
	 * which are still null by Java's default for fields.
	 */
	public ServerConfigParser() {
		super();
		profileServer = null;
		dataCollector = null;
		activationServer = null;
		defaultProfileId = null;
		defaultCompanyId = null;
		iseelVerificationUrl = null;
		kronosRestServer = null;
		kronosDnsServer = null;
		logServiceServer = null;
	}

	public String getActivationServer() {
		return activationServer;
	}

	public String getDataCollector() {
		return dataCollector;
	}

	public String getDefaultCompanyID() {
		return defaultCompanyId;
	}

	public String getDefaultProfileID() {
		return defaultProfileId;
	}

	public String getKronosDnsServer() {
		return kronosDnsServer;
	}

	public String getKronosRestServer() {
		return kronosRestServer;
	}

	public String getLogServiceServer() {
		return logServiceServer;
	}

	public String getProfileServer() {
		return profileServer;
	}


	/**
	 * Values are taken on END_TAG events, once the element's content has been passed. The checks
	 * form an else-if chain, so one closing tag sets at most one field.
	 */
	protected boolean processXml(XmlPullParser xml) {
		try {
			switch (xml.getEventType()) {
				case XmlPullParser.END_TAG:
					if (isCurrentPath(profileServerPath)) {
						profileServer = getText();
					} else if (isCurrentPath(dataCollectorServerPath)) {
						dataCollector = getText();
					} else if (isCurrentPath(activationServerPath)) {
						activationServer = getText();
					} else if (isCurrentPath(defaultProfileIdPath)) {
						defaultProfileId = getText();
					} else if (isCurrentPath(defaultCompanyIdPath)) {
						defaultCompanyId = getText();
					} else if (isCurrentPath(hotspotFinderHostPath)) {
						hotspotFinderHost = getText();
					} else if (isCurrentPath(pushRegistrationServerPath)) {
						pushRegistrationServer = getText();
					} else if (isCurrentPath(iseelVerificationPath)) {
						iseelVerificationUrl = getText();
					} else if (isCurrentPath(kronosServerPath)) {
						kronosRestServer = getText();
					} else if (isCurrentPath(kronosDnsServerPath)) {
						kronosDnsServer = getText();
					} else if (isCurrentPath(logServiceServerPath)) {
						logServiceServer = getText();
					}
					break;
				case XmlPullParser.TEXT:
					break;
				default:
					break;
			}
		}
		catch (XmlPullParserException ex) {
			// getEventType can throw XmlPullParserException; it is printed here and the method
			// still returns true, as it does on every other path.
			ex.printStackTrace();
		}
		return true;
	}

	private String hotspotFinderHost;
}
