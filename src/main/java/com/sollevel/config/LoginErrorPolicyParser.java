/*
 * Parses the LoginErrorPolicy section of a CMPolicy XML file into retry rules and reports them to
 * a listener as parsing goes. Each start tag of a global or per-network Retry element creates a
 * fresh rule list and rule and reads its type attribute. Each Error end tag adds its integer code
 * to the current rule. The end tag of the global Retry reports the list through onErrorsFound. The
 * end tag of each Network reports it through onNetworkFound with the ssid read at the Network
 * start tag.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.device.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginErrorPolicyParser extends BaseXmlParser {

    /**
     * Receives the global rules once per global Retry, and the rules of each Network together with
     * that Network's ssid.
     */
    public interface LoginErrorListener {
        public void onErrorsFound(List<ErrorRetryRule> errors);
        public void onNetworkFound(String ssid, List<ErrorRetryRule> errors);
    }

    private final String logTag = "OM.LoginErrorPolicyXml";

    private final String retryPath[] = new String[] { "CMPolicy", "LoginErrorPolicy", "Retry" };
    private final String errorPath[] = new String[] { "CMPolicy", "LoginErrorPolicy", "Retry", "Error" };
    private final String networksPath[] = new String[] { "CMPolicy", "LoginErrorPolicy", "Networks" };
    private final String networkPath[] = new String[] { "CMPolicy", "LoginErrorPolicy", "Networks", "Network" };
    private final String networkRetryPath[] = new String[] { "CMPolicy", "LoginErrorPolicy", "Networks", "Network", "Retry" };
    private final String networkErrorPath[] = new String[] { "CMPolicy", "LoginErrorPolicy", "Networks", "Network", "Retry", "Error" };

    /**
     * Replaced at each Retry start tag, so each reported list holds the one rule of the Retry just
     * parsed.
     */
    List<ErrorRetryRule> errors = null;
    ErrorRetryRule current = null;
    private String ssid;
    private String type;
    private LoginErrorListener listener;

    public LoginErrorPolicyParser(LoginErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Matches "am-i-on" in any case, so "AM-I-On" gives 1 and any other type gives 0.
     */
    private int parseAmIOnFlag(String amIOn) {
        return (amIOn.equalsIgnoreCase("am-i-on"))?1:0;
    }


    /**
     * Expected xml layout:
     * <CMPolicy>
     *   <LoginErrorPolicy>
     *     <Retry type="type">
     *       <Error>error code</Error>
     *     </Retry>
     *
     *     <Networks>
     *       <Network ssid="ssid">
     *         <Retry type="type">
     *           <Error>error code</Error>
     *         </Retry>
     *       </Network>
     *       ...
     *     </Networks >
     *   </LoginErrorPolicy>
     * </CMPolicy>
     *
     * @param xpp the parser positioned at the current event
     * @return always true, parsing continues
     * @throws XmlPullParserException
     */
    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
        boolean continueParsing = true; /* return 'false' to stop the parsing for any kind of critical error or inconsistencies */
        int eventType = xpp.getEventType();
        switch (eventType){
        case XmlPullParser.START_TAG: {
            // The two Retry branches fall through to the type read below. The Network branch
            // breaks early because its tag carries an ssid and no type.
            if (isCurrentPath(retryPath)) {
                errors = new ArrayList<ErrorRetryRule>();
                current = new ErrorRetryRule();
            } else if (isCurrentPath(networkPath)) {
                ssid = xpp.getAttributeValue(null, "ssid");
                break;
            } else if (isCurrentPath(networkRetryPath)) {
                errors = new ArrayList<ErrorRetryRule>();
                current = new ErrorRetryRule();
            } else {
                break;
            }

            type = xpp.getAttributeValue(null, "type");
            current.amIOn = parseAmIOnFlag(type);
            break;
        }
        case XmlPullParser.END_TAG:
            if (isCurrentPath(errorPath)) {
                // An empty Error element adds no code. Otherwise the text is read as a decimal
                // number, so "401" adds 401.
                String code = getText();
                if (StringUtils.isNullOrEmpty(code)) {
                    break;
                }
                current.errorCodes.add(Integer.parseInt(code));
            } else if (isCurrentPath(retryPath)) {
                //end of global login error policy
                errors.add(current);
                listener.onErrorsFound(errors);
            } else if (isCurrentPath(networkPath)) {
                //single network tag done
                errors.add(current);
                // Reports at the Network end tag, not at the end of its inner Retry, so each
                // Network triggers exactly one callback carrying its latest rule.
                listener.onNetworkFound(ssid, errors);
            } else if (isCurrentPath(networkErrorPath)){
                //error code of a network retry rule
                String code = getText();
                if (StringUtils.isNullOrEmpty(code)) {
                    break;
                }
                current.errorCodes.add(Integer.parseInt(code));
            }
            break;
        case XmlPullParser.END_DOCUMENT:
            break;
        case XmlPullParser.START_DOCUMENT:
            break;
        default:
            break;
        }
        return continueParsing;
    }
}
