/*
 * Builds lists of SignalLevel objects from a signal threshold XML document and keys them by
 * notification type. A SignalNotification start tag whose Type is PreConnect or PostConnectFail,
 * in any case, opens a fresh list under that key. Each Level start tag inside it appends a new
 * SignalLevel with its Min and Max, a nested Notification sets that level's Id and MessageId, and
 * each Error end tag adds its text to that level's errors. The fields currentLevels and
 * currentLevel link the nested elements to their parents.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignalThresholdParser extends BaseXmlParser {

	private final String thresholdTag = "SignalThreashold";
	private final String wifiTag = "WiFi";
	private final String signalNotificationsTag = "SignalNotifications";
	private final String signalNotificationTag = "SignalNotification";
	private final String signalLevelsTag = "SignalLevels";
	private final String levelTag = "Level";
	private final String preConnectType = "PreConnect";
	private final String idAttr = "Id";
	private final String postConnectFailType = "PostConnectFail";
	private final String includeErrorsTag = "IncludeErrors";
	private final String errorTag = "Error";
	private final String minAttr = "Min";
	private final String maxAttr = "Max";
	private final String typeAttr = "Type";
	private final String notificationTag = "Notification";
	private final String messageIdAttr = "MessageId";

	private final String[] signalNotificationPath = { thresholdTag, wifiTag, signalNotificationsTag,
			signalNotificationTag };
	private final String[] levelPath = { thresholdTag, wifiTag, signalNotificationsTag, signalNotificationTag,
			signalLevelsTag, levelTag };
	private final String[] levelNotificationPath = { thresholdTag, wifiTag, signalNotificationsTag,
			signalNotificationTag, signalLevelsTag, levelTag, notificationTag };
	private final String[] errorPath = { thresholdTag, wifiTag, signalNotificationsTag, signalNotificationTag,
			signalLevelsTag, levelTag, notificationTag, includeErrorsTag, errorTag };

	public static final PolicyFileName SIGNAL_THRESHOLD_DESCRIPTOR	= 
		new PolicyFileName("SignalThreshold", "XML");
	
	/**
	 * These fields hold the list and level that later nested elements write into. currentType is
	 * reused to hold each attribute or text value in turn, not only the type.
	 */
	private ArrayList<SignalLevel> currentLevels;
	SignalLevel currentLevel;
	Map<String, ArrayList<SignalLevel>> levelsByType;
	String currentType;

	public SignalThresholdParser() {
		super();
		levelsByType = new HashMap<String, ArrayList<SignalLevel>>();
	}

	private String readAttribute(XmlPullParser xml, String name) {
		return xml.getAttributeValue(null, name);
	}

	protected boolean processXml(XmlPullParser xml) throws XmlPullParserException {
		switch (xml.getEventType()) {
		case XmlPullParser.START_TAG:

			if (isCurrentPath(signalNotificationPath)) {
				currentType = readAttribute(xml, typeAttr);
				if (currentType.equalsIgnoreCase(preConnectType)) {
					currentLevels = new ArrayList<SignalLevel>();
					// The key is the constant spelling, not the attribute's own case, so
					// "preconnect" is stored under "PreConnect"; a repeated type replaces the
					// earlier list in the map.
					levelsByType.put(preConnectType, currentLevels);
				} else if (currentType.equalsIgnoreCase(postConnectFailType)) {
					currentLevels = new ArrayList<SignalLevel>();
					levelsByType.put(postConnectFailType, currentLevels);
				}
			}

			if (isCurrentPath(levelPath)) {
				currentLevel = new SignalLevel();
				currentLevels.add(currentLevel);
				currentType = readAttribute(xml, minAttr);
				currentLevel.setMin(currentType);
				currentType = readAttribute(xml, maxAttr);
				currentLevel.setMax(currentType);
			} else if (isCurrentPath(levelNotificationPath)) {
				currentType = readAttribute(xml, idAttr);
				currentLevel.setNotificationId(currentType);
				currentType = readAttribute(xml, messageIdAttr);
				currentLevel.setMessageId(currentType);
			}
			break;
		case XmlPullParser.END_TAG:
			// Error text is read on its end tag and added to the level most recently opened.
			if (isCurrentPath(errorPath)) {
				currentType = getText();
				currentLevel.errors.add(currentType);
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
