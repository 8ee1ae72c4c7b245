/*
 * Collects per-SSID SSL error settings from XML. processXml turns each SslError start tag into an
 * entry keyed by its ssid attribute, and allowedInSecureLogin answers from those entries. A later
 * tag for the same SSID replaces the earlier one. reset empties the map before another parse.
 */
package com.sollevel.policy;

import com.sollevel.config.BaseXmlParser;
import com.sollevel.config.PolicyFileName;
import com.sollevel.device.StringUtils;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomSslPolicy extends BaseXmlParser {

	public static final PolicyFileName fileInfo = new PolicyFileName(
			"CustomCMPolicy", "XML");

	private class SslErrorEntry {
		private final String ssid;
		private final String errorType;
		private final String ignoreFlag;

		SslErrorEntry(String ssid, String errorType, String ignore) {
			this.ssid = ssid;
			this.errorType = errorType;
			this.ignoreFlag = ignore;
		}
	}

	private final String sslErrorTag = "SslError";

	private HashMap<String, SslErrorEntry> entries;

	public CustomSslPolicy() {
		entries = new HashMap<String, SslErrorEntry>();
	}

	/**
	 * True only when the SSID's entry has ignore yes and error untrusted, compared
	 * case-insensitively. Example: ignore YES with error Untrusted gives true; an unknown SSID
	 * gives false.
	 */
	public boolean allowedInSecureLogin(String networkName) {
		SslErrorEntry entry = entries.get(networkName);
		boolean flag = false;
		if (entry != null) {
			if (entry.ignoreFlag.equalsIgnoreCase("yes")
					&& entry.errorType.equalsIgnoreCase("untrusted")) {
				flag = true;
			}
		}
		return flag;
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {
		String currTag = parser.getName();
		if (parser.getEventType() == org.xmlpull.v1.XmlPullParser.START_TAG) {
			if (currTag.equals(sslErrorTag)) {
				// All three attributes are read with an empty namespace and passed through
				// StringUtils.null2Empty.
				String errorType = StringUtils.null2Empty(parser
						.getAttributeValue("", "error"));
				String ignore = StringUtils.null2Empty(parser
						.getAttributeValue("", "ignore"));
				String ssid = StringUtils.null2Empty(parser
						.getAttributeValue("", "ssid"));
				SslErrorEntry entry = new SslErrorEntry(ssid, errorType, ignore);
				entries.put(ssid, entry);
			}
		}
		return true;
	}

	public void reset() {
		entries.clear();
	}

}
