/*
 * Reads service URLs from a ServiceInterface XML document: each Service element names a service in
 * its Name attribute, and the URL element inside it supplies that service's address. The name is
 * remembered on the Service start tag and consulted on the URL end tag, so a URL is filed under
 * the Service that encloses it. getUpdateUrl later turns the stored update service address into a
 * query URL.
 */
package com.sollevel.config;

import com.sollevel.device.StringUtils;

import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceInterfaceParser extends BaseXmlParser {

	private final String rootTag = "ServiceInterface";
	private final String serviceTag = "Service";
	private final String nameAttr = "Name";
	private final String urlTag = "URL";

	private final String updateServiceTag = "UpdateService";
	private final String updateStatusTag = "UpdateStatus";
	private final String sqmClientTag = "SQMClient";
	private final String sqmConnectionTag = "SQMConnection";	
	private final String sqmTag="SQMFalsePositive";
	private final String sqmConnectionQualityTag = "SQMConnectionQuality";	
	private final String sqmFhisTag= "SQM";
	private final String iseelVerificationTag = "ISEELVerification";

	private final String[] urlPath = { rootTag, serviceTag, urlTag };
	private final String[] servicePath = { rootTag, serviceTag };

	public static final PolicyFileName SERVICE_INTERFACE_DESCRIPTOR	= 
		new PolicyFileName("ServiceInterface", "XML");

	private String updateServiceUrl;
	private String updateStatusUrl;
	private String sqmClientUrl;
	private String sqmUrl;
	private String sqmConnectionUrl;
	private String sqmConnectionQualityUrl;
	private String sqmFhisUrl;
	private String iseelVerificationUrl;
	private String defaultSqmUrl;
	
	/**
	 * Name attribute of the Service element most recently opened; it is replaced on each Service
	 * start tag.
	 */
	private String currentServiceName;

	public ServiceInterfaceParser() {
		super();
		defaultSqmUrl = "http://datacollector.example/datacollector/rest/sqmservice/sqm-list";
	}

	public String getISEELVerificationURL() {
		return iseelVerificationUrl;
	}

	public String getSqmClientUrl() {
		return sqmClientUrl;
	}

	public String getSqmConnectionQualityUrl() {
		return sqmConnectionQualityUrl;
	}

	public String getSqmConnectionUrl() {
		return sqmConnectionUrl;
	}

	public String getSqmFhisUrl() {
		return sqmFhisUrl;
	}

	public String getSqmUrl() {
		return sqmUrl;
	}

	/**
	 * For id "7", fileName "net", version "3" and updateFilter false this yields updateServiceUrl
	 * + "?id=7&profileid=net.V3&test=false"; id and fileName are URL-encoded but version is
	 * appended as given.
	 */
	public String getUpdateUrl(String id, String fileName, String version, boolean updateFilter) {
		return updateServiceUrl + "?id=" + URLEncoder.encode(id) + "&profileid=" + URLEncoder.encode(fileName) + ".V"
				+ version + "&test=" + (updateFilter ? "true" : "false");
	}

	protected boolean processXml(XmlPullParser xml) throws XmlPullParserException {
		switch (xml.getEventType()) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(servicePath)) {
				currentServiceName = xml.getAttributeValue(null, nameAttr);
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(urlPath)) {
				// Name comparison is case-sensitive, and a name that matches none of the known
				// services leaves every field unchanged.
				if (currentServiceName.equals(updateServiceTag)) {
					updateServiceUrl = getText();
				} else if (currentServiceName.equals(updateStatusTag)) {
					updateStatusUrl = getText();
				} else if (currentServiceName.equals(sqmClientTag)) {
					sqmClientUrl = getText();
				} else if (currentServiceName.equals(sqmConnectionTag)) {
					sqmConnectionUrl = getText();
				} 
				else if (currentServiceName.equals(sqmFhisTag)) {
					sqmFhisUrl = getText();
					// An SQM URL that is null or empty falls back to the default set in the
					// constructor.
					if(StringUtils.isNullOrEmpty(sqmFhisUrl))
						sqmFhisUrl=defaultSqmUrl;
				}
				else if (currentServiceName.equals(sqmConnectionQualityTag)) {
					sqmConnectionQualityUrl = getText();
				}
				else if (currentServiceName.equals(sqmTag)) {
					sqmUrl = getText();
				}
				else if (currentServiceName.equals(iseelVerificationTag)) {
					iseelVerificationUrl  = getText();
				}
			}
			break;
		case XmlPullParser.TEXT:
			break;
		default:
			break;
		}

		return true;
	}

}
