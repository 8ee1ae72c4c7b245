/*
 * Handles pull-parser events from an inflight policy XML and gathers each Network element's URL
 * entries into a PolicyUrlMap keyed by category. The map goes to the listener, with the network's
 * ssid, when that Network element closes. State passes between events in fields. A Network start
 * tag sets the ssid and a new map. A Service or Captcha API start tag sets the category and retry
 * interval. Each UrlEntry inside it then adds one entry using those values, so entries depend on
 * the tags arriving in document order.
 */
package com.sollevel.config;

import com.sollevel.device.NumberParser;
import com.sollevel.device.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InflightPolicyXmlParser extends BaseXmlParser
{
    private final String logTag = "OM.InflightPolicyXml";
    private String ssid;
    /**
     * Tag-name paths from the root, checked against the parser's current position to decide which
     * element is being read.
     */
    private final String[] networkPath = {"CMPolicy", "InflightPolicy", "Network"};
    private final String[] servicePath = {"CMPolicy", "InflightPolicy", "Network", "Service", "API"};
    private final String[] serviceUrlPath = {"CMPolicy", "InflightPolicy", "Network", "Service", "API", "UrlEntry"};
    private final String[] captchaPath = {"CMPolicy", "InflightPolicy", "Network", "Captcha", "API"};
    private final String[] captchaUrlPath = {"CMPolicy", "InflightPolicy", "Network", "Captcha", "API", "UrlEntry"};
    /**
     * These keep the enclosing API element's attributes so that later UrlEntry events can use
     * them.
     */
    private String category, url, userAgent; // temporary attribute from the xml file
    private int retryInterval;

    /**
     * Replaced at each Network start tag, so each listener callback receives its own map.
     */
    private PolicyUrlMap urlMap;
    private NetworkUrlListener listener;

    public interface NetworkUrlListener
    {
        public void onNetworkUrlInfo(String ssid, PolicyUrlMap urlMap);
    }

    public InflightPolicyXmlParser(NetworkUrlListener listener)
    {
        this.listener = listener;
    }

    /**
     * Retry intervals arrive in seconds and are stored in milliseconds, so 30 becomes 30000. A
     * second entry with the same category replaces the first, because the map is a HashMap.
     */
    private void putUrlEntry(String category, String url, String userAgent, int retryInterval)
    {
        // retryInterval is in seconds so we have to multiply by 1000
        PolicyUrl policyUrl = new PolicyUrl(url, userAgent, retryInterval*1000);
        urlMap.put(category, policyUrl);
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        // Called once per parser event. Only start and end tags are acted on, and all other event
        // types pass through untouched.
        int eventType = parser.getEventType();

        switch (eventType)
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(networkPath))
                {
                    // get the ssid
                    ssid = parser.getAttributeValue(null, "ssid");
                    // initialize the url map
                    urlMap = new PolicyUrlMap();
                }
                else if (isCurrentPath(servicePath) || isCurrentPath(captchaPath))
                {
                    // get the category and retry interval
                    category = parser.getAttributeValue(null, "category");
                    String strRetryInterval = parser.getAttributeValue(null, "retryInterval");
                    retryInterval = NumberParser.getInteger(strRetryInterval);
                }
                else if (isCurrentPath(serviceUrlPath) || isCurrentPath(captchaUrlPath) )
                {
                    // retrieve the url from the inflightPolicy xml
                    url = parser.getAttributeValue(null, "url");
                    userAgent = parser.getAttributeValue(null, "useragent");
                    // A UrlEntry is skipped when no non-empty category has been seen from an API
                    // element.
                    if (!StringUtils.isNullOrEmpty(category))
                        putUrlEntry(category, url, userAgent, retryInterval);
                }
                break;
            case XmlPullParser.END_TAG:
                // One callback per closing Network element, carrying the ssid and map collected
                // since its start tag.
                if (isCurrentPath(networkPath))
                {
                    // done parsing, send the url mapping back to the original requester
                    listener.onNetworkUrlInfo(ssid, urlMap);
                }
                break;
        }
        // Returns true for every event.
        return true;
    }
}
