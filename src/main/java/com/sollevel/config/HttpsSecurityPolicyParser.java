/*
 * Collects the TLS protocol names listed for each Network element of the HTTPS security policy and
 * reports them per SSID through a listener. The ssid and the shared protocols list are filled
 * between a Network start tag and its end tag. At the end tag a non-empty list is logged, joined
 * with semicolons, and passed on as a new array.
 */
package com.sollevel.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

public class HttpsSecurityPolicyParser extends BaseXmlParser
{
    private final String logTag = "OM.HTTPSSecurityPolicyXml";
    private final String valueAttribute = "value";
    private final String ssidAttribute = "ssid";
    /**
     * This list is reused across networks, and toArray copies it at each report, so clearing it
     * later does not change arrays already handed out.
     */
    private List<String> protocols = new ArrayList<String>();

    private final String[] networkPath = new String[] {"CMPolicy","HTTPSSecurityPolicy","Network"};
    private final String[] protocolsPath = new String[] {"CMPolicy","HTTPSSecurityPolicy","Network","Protocols"};
    private final String[] protocolPath = new String[] {"CMPolicy","HTTPSSecurityPolicy","Network","Protocols","Protocol"};

    private String ssid;
    private String value;
    private ProtocolListener listener;

    public HttpsSecurityPolicyParser(ProtocolListener listener)
    {
        if (listener != null)
        {
            this.listener = listener;
        }
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(networkPath))
            {
                ssid = parser.getAttributeValue(null, ssidAttribute);
                protocols.clear();
            }
            else if (isCurrentPath(protocolsPath))
            {
                // Protocols are reset when a Network or a Protocols element starts, so a Network
                // element with no Protocols block reports nothing.
                protocols.clear();
            }
            else if (isCurrentPath(protocolPath))
            {
                // Protocol elements with a missing or empty value are skipped; for example, the
                // values TLSv1.2, empty and TLSv1.3 give the list [TLSv1.2, TLSv1.3].
                value = parser.getAttributeValue(null, valueAttribute);
                if (!StringUtils.isNullOrEmpty(value))
                {
                    protocols.add(value);
                }
            }
            break;
        case XmlPullParser.END_TAG:
            if (isCurrentPath(networkPath))
            {
                // Because a Protocols start tag also clears the list, a Network with two Protocols
                // blocks reports only the second block's entries.
                if (protocols.size() > 0)
                {
                    Logger2.i(logTag, "Found TLS protocols for network", ssid, TextUtils.join(";", protocols));
                    listener.addNetworkProtocols(ssid, protocols.toArray(new String[0]));
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    public interface ProtocolListener
    {
        public void addNetworkProtocols(String ssid, String[] protocols);
    }
}
