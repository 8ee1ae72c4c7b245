/*
 * Turns HotspotProtection XML pull events into listener callbacks, and each path array spells out
 * the element nesting for one case. The enabled, override, default, UseDefault and allowModify
 * attributes count as true only for a case-insensitive "yes", so "YES" is true while an absent
 * value or "1" is false. A gateway is built across several events: it is created at the Gateway
 * start tag, gets its resource fields at the DisplayText start tag and its default text at the
 * DisplayText end tag, and is passed to addGateway only at the Gateway end tag.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.NumberParser;

public class HotspotProtectionParser extends BaseXmlParser
{
	private static final String[] vpnPath = new String[] {"HotspotProtection","VPN"};
	private static final String[] gatewayListPath = new String[] {"HotspotProtection","VPN","GatewayList"};
	private static final String[] gatewayPath = new String[] {"HotspotProtection","VPN","GatewayList","Gateway"};
	private static final String[] displayTextPath = new String[] {"HotspotProtection","VPN","GatewayList","Gateway","DisplayText"};
	private static final String[] defaultConnectPath = new String[] {"HotspotProtection","VPN","DefaultConnectLevel"};
	private GatewayListener listener;
	/**
	 * The gateway under construction; DisplayText events write into it, so they depend on the
	 * enclosing Gateway start tag having run first.
	 */
	private GatewayConfig gateway;
	/**
	 * Set at the DefaultConnectLevel start tag and read at its end tag; a missing attribute keeps
	 * the earlier value, which starts as false.
	 */
	private boolean allowModify = false;

	public HotspotProtectionParser(GatewayListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException
	{
		switch(parser.getEventType())
		{
		case XmlPullParser.START_TAG:
			if(isCurrentPath(vpnPath))
			{
				String enabled = parser.getAttributeValue(null, "enabled");
				boolean protectionEnabled = enabled != null && enabled.compareToIgnoreCase("yes") == 0;
				listener.onHotspotProtection(protectionEnabled);
			}
			else if(isCurrentPath(gatewayListPath))
			{
				String override = parser.getAttributeValue(null, "override");
				boolean overrideGwList = override != null && override.compareToIgnoreCase("yes") == 0;
				listener.onOverrideGatewayList(overrideGwList);
			}
			else if(isCurrentPath(gatewayPath))
			{
				String hostName = parser.getAttributeValue(null, "hostName");
				String isoCode = parser.getAttributeValue(null, "isoCountryCode");
				String def = parser.getAttributeValue(null, "default");
				boolean defBool = def != null && (def.compareToIgnoreCase("yes") == 0);
				gateway = new GatewayConfig(hostName, isoCode, defBool);
			}
			else if(isCurrentPath(displayTextPath))
			{
				String resourceID = parser.getAttributeValue(null, "ResourceID");
				String resourceFile = parser.getAttributeValue(null, "ResourceFile");
				String useDefault = parser.getAttributeValue(null, "UseDefault");
				boolean usedef = useDefault != null && (useDefault.compareToIgnoreCase("yes") == 0);
				gateway.setResource(resourceID, resourceFile, usedef);
			}
			else if(isCurrentPath(defaultConnectPath))
			{
				String allow = parser.getAttributeValue(null,"allowModify");
				if(allow != null)
				{
					allowModify = allow.compareToIgnoreCase("yes") == 0;
				}
			}
			break;
		case XmlPullParser.END_TAG:
			if(isCurrentPath(gatewayPath))
			{
				listener.addGateway(gateway);
			}
			else if(isCurrentPath(displayTextPath))
			{
				// The text is only read at the end tag, once the element's content has been seen.
				String display = getText();
				gateway.setDefaultDisplayText(display);
			}
			else if(isCurrentPath(defaultConnectPath))
			{
				// The level and the allowModify flag from the start tag reach the listener
				// together in one call.
				int connectLevel = NumberParser.getInteger(getText());
				listener.onDefaultConnectLevel(connectLevel, allowModify);
			}
			break;
		}
		return true;
	}

	public interface GatewayListener
	{
		public void onHotspotProtection(boolean enabled);
		public void onOverrideGatewayList(boolean override);
		public void addGateway(GatewayConfig gateway);
		public void onDefaultConnectLevel(int level, boolean allowModify);
	}
}
