package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.policy.AutoRedirectPolicy;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

/**
 * Reports each AutoRedirect element of the CM policy file to the listener once its end tag is
 * reached.
 */
public class AutoRedirectPolicyParser extends BaseXmlParser {

	private final String logTag 		= "OM.AutoRedirectPolicyXml";

	private final String ssidAttr		= "ssid";
	private final String typeAttr		= "type";
	private final String enabledAttr	= "enabled";

	private final String[] redirectPath = { "CMPolicy", "AutoRedirectPolicy", "AutoRedirect" };

	public interface AutoRedirectListener 
	{
		void addAutoRedirectNetwork(String ssid, AutoRedirectPolicy.AutoRedirectType type, boolean enabled);
	}

	private String ssid;
	private String type;
	private String enabled;

	private AutoRedirectListener listener;

	public AutoRedirectPolicyParser(AutoRedirectListener listener)
	{
		// With a null listener the field stays null, and the first AutoRedirect element then
		// throws.
		if (listener != null)
			this.listener = listener;
	}

	/**
	 * convert the type string into the neccissary enum value
	 * @param data	string to parse
	 * @return AutoRedirectType.AM_I_ON if it matches, AutoRedirectType.NONE otherwise (also for null)
	 */
	private AutoRedirectPolicy.AutoRedirectType parseType(String data) 
	{
		if (data != null && data.equalsIgnoreCase("am-i-on"))
			return AutoRedirectPolicy.AutoRedirectType.AM_I_ON;

		// if unknown return NONE
		return AutoRedirectPolicy.AutoRedirectType.NONE;
	}
	
	/**
	 *<!--Parsed part of the CM policy file -->
	 *<CMPolicy>
	 *  <AutoRedirectPolicy>
	 *    <AutoRedirect ssid="..." type="am-i-on" enabled="yes"/>
	 *    ...
	 *  </AutoRedirectPolicy>
	 *</CMPolicy>
	 */
	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
		
		switch (parser.getEventType()) {

		case XmlPullParser.START_TAG:				
			if (isCurrentPath(redirectPath)) {
				// The attributes are saved here and reported at the end tag, since they can only
				// be read while on the start tag.
				ssid = parser.getAttributeValue(null, ssidAttr);
				type = parser.getAttributeValue(null, typeAttr);
				enabled = parser.getAttributeValue(null, enabledAttr);
			}
			break;

		case XmlPullParser.END_TAG:									
			if (isCurrentPath(redirectPath)) {
				
				Logger2.debug(logTag, "Found AutoRedirectPolicy for network ", String.format("%s : %s : %s", ssid, type, enabled));
				
				// Missing, empty or any value other than "no" counts as enabled; for example, "No"
				// gives false and "off" gives true.
				boolean isEnabled = StringUtils.isNullOrEmpty(enabled) || !enabled.equalsIgnoreCase("no");
					
				// 2 possible types, "am-i-on" and nothing at all.
				listener.addAutoRedirectNetwork(ssid, parseType(type), isEnabled);
				return true;
			}
			break;

		default:
			return true;
		}

		return true;
	}
}
