/*
 * Reads SslError entries under CMPolicy/SslErrorPolicy and reports each one to an
 * SslErrorListener. The ssid, error and ignore attributes are captured on the start tag, and the
 * listener is called when the same element closes, so these fields carry one entry's data between
 * the two events.
 */
package com.sollevel.config;

import com.sollevel.device.StringUtils;
import com.sollevel.policy.SslErrorPolicy;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SslErrorPolicyParser extends BaseXmlParser {

	private final String ignoreAttr = "ignore";
	private final String errorAttr = "error";
	private final String ssidAttr = "ssid";
	protected final String policyTag = "CMPolicy";
	
	private final String[] policyPath = { policyTag, "SslErrorPolicy", "SslError" }; 

	/**
	 * Each SslError start tag overwrites all three fields, with null for an absent attribute.
	 */
	private String currentSsid;
	private String currentError;
	private String currentIgnore;
	private SslErrorListener listener;

	public SslErrorPolicyParser(SslErrorListener listener) {
		super();
		if (listener != null)
			this.listener = listener;
	}

	/**
	 * Maps "untrusted", "expired" and "invalid", in any case, to their types; null or any other
	 * text gives NONE.
	 */
	private SslErrorPolicy.SslErrorType toSslErrorType(String errorType) {
		if (errorType != null) {
			if (errorType.equalsIgnoreCase("untrusted"))
				return SslErrorPolicy.SslErrorType.UNTRUSTED;
			else if (errorType.equalsIgnoreCase("expired"))
				return SslErrorPolicy.SslErrorType.EXPIRED;
			else if (errorType.equalsIgnoreCase("invalid"))
				return SslErrorPolicy.SslErrorType.INVALID;
		}
		return SslErrorPolicy.SslErrorType.NONE;
	}

	@Override
	public boolean processXml(XmlPullParser xml) throws XmlPullParserException {
		switch (xml.getEventType()) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(policyPath)) {
				currentSsid = xml.getAttributeValue(null, ssidAttr);
				currentError = xml.getAttributeValue(null, errorAttr);
				currentIgnore = xml.getAttributeValue(null, ignoreAttr);
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(policyPath)) {
				boolean ignore = false;

				// ignore becomes true only for "Yes" in any case; a missing, empty or other value
				// leaves it false.
				if (!StringUtils.isNullOrEmpty(currentIgnore)) {
					if (currentIgnore.equalsIgnoreCase("Yes"))
						ignore = true;
				}

				SslErrorPolicy.SslErrorType error = toSslErrorType(currentError);
				listener.addSslError(error, currentSsid, ignore);
			}
			break;
		default:
			break;
		}
		return true;
	}

	public interface SslErrorListener {
		public void addSslError(SslErrorPolicy.SslErrorType errorType, String currentSsid, boolean ignore);
	}
}
