/*
 * Event handler for a pull parser reading a CMPolicy TimeoutPolicy document and reporting each
 * timeout entry to a TimeoutListener. Start tags fill fields with the connection type, timeouts,
 * SSID and retry lists, and these fields persist from one event to the next. A closing Network tag
 * reports that network, and a closing Timeout tag reports the default timeout and clears the
 * state. For example, Timeout type="am-i-on" default="30" with Retry timeouts 5 and 10, plus one
 * Network with ssid X and timeout 20, gives addNetworkTimeout(X, 20, AM_I_ON, []) and then
 * addDefaultTimeout(30, AM_I_ON, [5, 10]).
 */
package com.sollevel.config;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.NumberParser;
import com.sollevel.policy.TimeoutPolicy;

public class TimeoutPolicyXml extends BaseXmlParser
{
    /**
     * Receives each parsed entry: a per-SSID timeout, or the default for one connection type, each
     * with its list of retry timeouts.
     */
    public interface TimeoutListener
    {
       public void addNetworkTimeout(String ssid, int timeout, 
		       TimeoutPolicy.TimeoutType connType, ArrayList<Integer> retriesTimeout);
       public void addDefaultTimeout(int timeout,
    		   TimeoutPolicy.TimeoutType connType, ArrayList<Integer> retriesTimeout);
    }

    private final String defaultAttr = "default";
    private final String typeAttr = "type";
    private final String ssidAttr = "ssid";

    protected final String cmPolicyTag = "CMPolicy";

    /**
     * Each path lists element names from the root element down; they are matched with the base
     * parser's isCurrentPath.
     */
    private final String[] timeoutPath = {cmPolicyTag, "TimeoutPolicy", "Timeout"};
    /**
     * Retry elements directly under the Timeout element; these go to the default retry list.
     */
    private final String[] retryTimeoutPath = {cmPolicyTag, "TimeoutPolicy", "Timeout", "RetryAttempts", "Retry"};
    private final String[] networkPath = {cmPolicyTag, "TimeoutPolicy", "Timeout", "Network"};
    /**
     * Retry elements nested under a Network; these go to that network's own retry list.
     */
    private final String[] networkRetryPath = {cmPolicyTag, "TimeoutPolicy", "Timeout", "Network", "RetryAttempts", "Retry"};

    private String networkSsid;
    private int defaultTimeout;
    private int networkTimeout;
    private TimeoutPolicy.TimeoutType connectionType;
    private ArrayList<Integer> defaultTimeouts = new ArrayList<Integer>();
    private ArrayList<Integer> networkTimeouts = new ArrayList<Integer>();
    private TimeoutListener listener;

    /**
     * If the listener is null the field stays null, and processXml calls the listener without
     * checking.
     */
    public TimeoutPolicyXml(TimeoutListener listener)
    {
        if (listener != null)
        {
            this.listener = listener;
        }
    }
 
    private int readIntAttribute(XmlPullParser parser, String name)
    {
        return NumberParser.getInteger(parser.getAttributeValue(null, name));
    }

    /**
     * Decodes an XML attribute value into a field of type TimeoutType.
     *
     * @param field  "am-i-on" or "auth-post-cred"; any other value maps to NONE
     * @return type  a field of type TimeoutPolicy.TimeoutType
     */
    private TimeoutPolicy.TimeoutType parseConnectionType(String field)
    {
        TimeoutPolicy.TimeoutType type = TimeoutPolicy.TimeoutType.NONE;
        if (field != null)
        {
            if (field.compareToIgnoreCase("am-i-on") == 0)
            {
                type = TimeoutPolicy.TimeoutType.AM_I_ON;
            }
            else if (field.compareToIgnoreCase("auth-post-cred") == 0)
            {
                type = TimeoutPolicy.TimeoutType.AUTH_POST_CRED;
            }
        }
        return type;
    }

    /**
     * connectionType is not cleared here; the next Timeout start tag overwrites it.
     */
    private void resetState()
    {
        networkSsid = "";
        defaultTimeout = 0;
        networkTimeout = 0;
        defaultTimeouts = new ArrayList<Integer>();
        networkTimeouts = new ArrayList<Integer>();
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        boolean result = true;
        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(timeoutPath))
                {
                    // This type is used for the Timeout element itself and for every Network
                    // inside it.
                    connectionType = parseConnectionType(xpp.getAttributeValue(null, typeAttr));
                    defaultTimeout = readIntAttribute(xpp, defaultAttr);
                }
                else if (isCurrentPath(retryTimeoutPath))
                {
                    defaultTimeouts.add(readIntAttribute(xpp, "timeout"));
                }
                else if (isCurrentPath(networkRetryPath))
                {
                    networkTimeouts.add(readIntAttribute(xpp, "timeout"));
                }
                else if (isCurrentPath(networkPath))
                {
                    networkSsid = xpp.getAttributeValue(null, ssidAttr);
                    networkTimeout = readIntAttribute(xpp, "timeout");
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(networkPath))
                {
                    // A Network element is reported when it closes, using the connection type read
                    // from its enclosing Timeout and its own retry list; a new list is then started
                    // so each network inside one Timeout gets its own retries.
                    listener.addNetworkTimeout(networkSsid, networkTimeout, 
			    		connectionType, networkTimeouts);
                    networkTimeouts = new ArrayList<Integer>();
                }
                if (isCurrentPath(timeoutPath))
                {
                    listener.addDefaultTimeout(defaultTimeout, connectionType, defaultTimeouts);
                    // New lists are made here, so the lists already given to the listener get no
                    // more entries.
                    resetState();
                }
                break;

            case XmlPullParser.END_DOCUMENT:
            default:
                break;
        }

        // Always returns true.
        return result;
    }
}
