/*
 * Parses pre-login gateway replies. parse cuts out the WISPAccessGatewayParam block and hands it
 * to CaptchaParser.processXmlResponse. That method walks the pull events, keeps the element path
 * in pathStack and the latest text, and calls this class's processXml for each event. processXml
 * matches the path of each closing element under PreLogin or PreLoginStatusReply and passes a tag
 * name and its text to setGISTagValue, which writes into the PreLoginMessage held in message.
 * Unlike CaptchaParser.parse, this parse does not call the superclass parse.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreLoginParser extends CaptchaParser {

    // Defines the common paths used in this parser
    private final String[] messageTypePath = {"WISPAccessGatewayParam", "PreLogin", "MessageType" };

    /**
     * Each path names the elements from the root down, and isCurrentPath needs the same length and
     * order. So a MessageType nested one level deeper, or lying outside WISPAccessGatewayParam,
     * never matches.
     */
    private final String[] responseCodePath = {"WISPAccessGatewayParam", "PreLogin", "ResponseCode" };

    private final String[] preLoginMethodPath = {"WISPAccessGatewayParam", "PreLogin", "PreLoginMethod"};

    private final String[] preLoginUrlPath = {"WISPAccessGatewayParam", "PreLogin", "PreLoginURL"};

    private final String[] retryLimitPath = {"WISPAccessGatewayParam", "PreLogin", "RetryLimit"};

    private final String[] preLoginResultsUrlPath = {"WISPAccessGatewayParam", "PreLogin", "PreLoginResultsURL"};

    /**
     * The status reply shares the MessageType and ResponseCode handling with PreLogin, but its
     * retry value is read from RetryCount instead of RetryLimit.
     */
    private final String[] statusMessageTypePath = {"WISPAccessGatewayParam", "PreLoginStatusReply", "MessageType" };

    private final String[] statusResponseCodePath = {"WISPAccessGatewayParam", "PreLoginStatusReply", "ResponseCode" };

    private final String[] statusRetryCountPath = {"WISPAccessGatewayParam", "PreLoginStatusReply", "RetryCount"};

    public PreLoginMessage GetCGMessage() {
        return (PreLoginMessage) message;
    }

    @Override
    protected void initialize() {
        this.message = new PreLoginMessage();
    }

    /**
     * Parse the pre-login data. it can be a PreLogin or PreLoginStatusReply
     */
    @Override
    public boolean parse(String xmlInput) {

        ConnectionLogger.info("OM.CaptchaMessageParser", "start parse");

        if(StringUtils.isNullOrEmpty(xmlInput)) {
            ConnectionLogger.error("OM.CaptchaMessageParser", "no gis response found");
            return false;
        } else {
            String startTag="<WISPAccessGatewayParam";
            String endTag="</WISPAccessGatewayParam";

            // The block runs from the first start tag to the first end tag; the +1 in the
            // substring takes in the '>' that endTag leaves off.
            if (xmlInput.contains(startTag)) {
                if (!xmlInput.contains(endTag)) {
                    ConnectionLogger.error("OM.CaptchaMessageParser", "no end tag found");
                    return false;
                }
                // extract the gateway parameter block from it.
                xmlInput = xmlInput.substring(xmlInput.indexOf(startTag), xmlInput.indexOf(endTag)+endTag.length()+1);
                // processXmlResponse catches and logs its own exceptions, so true is returned
                // whenever the block was found, even if a number failed to parse partway through;
                // values set before the failure stay in the message.
                processXmlResponse(xmlInput);
                return true;
            } else {
                ConnectionLogger.error("OM.CaptchaMessageParser", "no start tag found");
                return false;
            }
        }
    }

    /**
     * Overrides CaptchaParser.processXml and handles only END_TAG, so the captcha paths are
     * ignored here. At END_TAG, pathStack still holds the closing element, because
     * processXmlResponse pops it only after this call. The method always returns true, so the walk
     * never stops early.
     */
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {

        String tagName;

        switch (xpp.getEventType()) {
            case XmlPullParser.END_TAG:
            {
                if (isCurrentPath(messageTypePath)||isCurrentPath(statusMessageTypePath))
                    tagName=messageTypeTag;
                else if (isCurrentPath(responseCodePath)||isCurrentPath(statusResponseCodePath))
                    tagName=responseCodeTag;
                else if (isCurrentPath(preLoginMethodPath))
                    tagName="PreLoginMethod";
                else if (isCurrentPath(preLoginUrlPath))
                    tagName="PreLoginURL";
                else if (isCurrentPath(retryLimitPath))
                    tagName="RetryLimit";
                else if (isCurrentPath(preLoginResultsUrlPath))
                    tagName="PreLoginResultsURL";
                else if (isCurrentPath(statusRetryCountPath))
                    tagName="RetryCount";
                else
                    break;

                // getText is the text of this element; it is cleared at each start tag, so an
                // element with no text of its own gets an empty value.
                setGISTagValue(tagName, getText());
                // This break and the unmatched case both fall through to return true, so the
                // outcome is the same.
                break;
            }
        }

        return true;
    }

    @Override
    protected void setGISTagValue(String tagName, String tagValue) {
        ConnectionLogger.info("OM.CaptchaMessageParser", "GIS Tag Name: " + tagName + " GIS Tag value:" + tagValue);
        // The cast needs message to hold the PreLoginMessage that initialize creates.
        PreLoginMessage gisMessage = (PreLoginMessage) message;

        if (tagName.equalsIgnoreCase("PreLoginMethod")) {
            // String values are stored as received, without trim, so whitespace around a URL or
            // method is kept.
            gisMessage.setPreLoginMethod(tagValue);
        } else if (tagName.equalsIgnoreCase("PreLoginURL")) {
            gisMessage.setPreLoginUrl (tagValue);
        } else if (tagName.equalsIgnoreCase("PreLoginResultsURL")) {
            gisMessage.setPreLoginResultsUrl(tagValue);
        } else if (tagName.equalsIgnoreCase("RetryLimit")) {
            // The value is trimmed before parsing, so " 3 " gives 3; an empty or non-numeric value
            // throws NumberFormatException, which ends the walk in processXmlResponse.
            gisMessage.setPreLoginRetryLimit(Integer.parseInt(tagValue.trim()));
        } else if (tagName.equals("RetryCount")) {
            gisMessage.setPreLoginRetryCount(Integer.parseInt(tagValue.trim()));
        } else if (tagName.equalsIgnoreCase("MessageType")) {
            gisMessage.setMessageType(Integer.parseInt(tagValue.trim()));
        } else if (tagName.equalsIgnoreCase("ResponseCode")) {
            gisMessage.setResponseCode(Integer.parseInt(tagValue.trim()));
        } else if (tagName.equalsIgnoreCase("ReplyMessage")) {
            gisMessage.setReplyMessage(tagValue);
        }
    }
}
