/*
 * Carries the fields of an access gateway reply: URLs, location, delay, message type and response
 * code, set by parsers through the setters. Two static tables turn numeric message types and
 * response codes into text. toString prints every field and adds a description line for each code
 * found in the tables. Subclasses reuse the lookups and either append super.toString() or print
 * the inherited codes through the getters.
 */
package com.sollevel.auth.gis.message;

import java.util.HashMap;
import java.util.Map;

import com.sollevel.l.logging.ConnectionLogger;

public class GisMessage
{
    // definite the message type
    private static final Map<Integer,String> messageTypeNames=new HashMap<Integer,String>();

    // definite the response code
    private static final Map<Integer,String> responseCodeNames=new HashMap<Integer,String>();

    static {
        // The static block fills both tables once, when the class loads, and after that the code
        // only reads them with get, so every instance and subclass shares the same entries.
        messageTypeNames.put(100, "Initial redirect message");
        messageTypeNames.put(110, "Proxy notification");
        messageTypeNames.put(120, "Authentication notification");
        messageTypeNames.put(130, "Logoff notification");
        messageTypeNames.put(140, "Response to Authentication Poll");
        messageTypeNames.put(150, "Response to Abort Login");

        // A response code missing from this table, such as 101, looks up as null and gets no
        // description line in toString.
        responseCodeNames.put(0, "No Error");
        responseCodeNames.put(50, "Login succeeded (Access ACCEPT)");
        responseCodeNames.put(100, "Login failed (Access REJECT)");
        responseCodeNames.put(102,"Authentication server error/timeout");
        responseCodeNames.put(105,"Network Administrator Error: No authentication server enabled");
        responseCodeNames.put(150,"Logoff succeeded");
        responseCodeNames.put(151, "Login aborted");
        responseCodeNames.put(200,"Proxy detection/repeat operation");
        responseCodeNames.put(201, "Authentication pending");
        responseCodeNames.put(255, "Access gateway internal error");
    }

    private String accessLocation;

    private String locationName;

    private String loginUrl;

    private String abortLoginUrl;

    private String loginResultsUrl;

    private String nextUrl;

    /**
     * delay starts at -1, so a message whose delay was never set returns and prints -1 rather than
     * 0.
     */
    private int delay = -1;

    private int messageType;

    /**
     * A fresh message has responseCode 0, which the table maps to "No Error", so toString prints
     * "Response code 0=No Error" even before any code is parsed.
     */
    private int responseCode;

    private String logoffUrl;

    private String replyMessage;

    private int retryCount;

    private String redirectionUrl;

    private String accessProcedure;

    public String getAbortLoginURL() {
        return abortLoginUrl;
    }

    public String getAccessLocation() {
        return accessLocation;
    }

    public int getDelay() {
        return delay;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLoginResultsURL() {
        return loginResultsUrl;
    }

    public String getLoginURL() {
        return loginUrl;
    }

    public String getLogoffURL() {
        return logoffUrl;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getNextURL() {
        return nextUrl;
    }

    public String getRedirectionURL() {
        return redirectionUrl;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * get the verbose message type according to the message id
     * 
     * @param messageId
     * @return
     */
    protected String getVerboseMessageType(int messageId)
    {
        // The int is boxed to an Integer key, and an unknown code returns null, which toString
        // tests before appending.
        try {
            return messageTypeNames.get(messageId);
        } catch (NumberFormatException ex) {
            ConnectionLogger.error("GISInfo", ex.getMessage());
            return "";
        }
    }

    /**
     * get the verbose response code according to the response id
     * 
     * @param responseId
     * @return
     */
    protected String getVerboseResponseCode(int responseId)
    {
        // Works like getVerboseMessageType but reads the response code table; null means the code
        // is unknown.
        try {
            return responseCodeNames.get(responseId);
        } catch (NumberFormatException ex) {
            ConnectionLogger.error("GISInfo", ex.getMessage());
            return "";
        }
    }
    
    public void setAbortLoginURL(String abortLoginUrl) {
        this.abortLoginUrl = abortLoginUrl;
    }

    public void setAccessLocation(String accessLocation) {
        this.accessLocation = accessLocation;
    }

    public void setAccessProcedure(String procedure) {
        this.accessProcedure = procedure;

    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setLoginResultsURL(String loginResultsUrl) {
        this.loginResultsUrl = loginResultsUrl;
    }

    public void setLoginURL(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public void setLogoffURL(String logoffUrl) {
        this.logoffUrl = logoffUrl;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setNextURL(String nextUrl) {
        this.nextUrl = nextUrl;
    }

    public void setRedirectionURL(String redirectionUrl) {
        this.redirectionUrl = redirectionUrl;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String toString()
    {
        // A field that is still null is appended as the text "null", so a missing URL shows up
        // plainly in the dump.
        StringBuffer buffer = new StringBuffer();

        buffer.append("\nGISMessage [");
        buffer.append("\n   AccessLocation    = ");
        buffer.append(accessLocation);
        buffer.append("\n   LocationName      = ");
        buffer.append(locationName);
        buffer.append("\n   LoginURL          = ");
        buffer.append(loginUrl);
        buffer.append("\n   AbortLoginURL     = ");
        buffer.append(abortLoginUrl);
        buffer.append("\n   LoginResultsURL   = ");
        buffer.append(loginResultsUrl);
        buffer.append("\n   NextURL           = ");
        buffer.append(nextUrl);
        buffer.append("\n   Delay             = ");
        buffer.append(delay);
        buffer.append("\n   MessageType       = ");
        buffer.append(messageType);
        buffer.append("\n   ReponseCode       = ");
        buffer.append(responseCode);
        buffer.append("\n   LogOffURL         = ");
        buffer.append(logoffUrl);
        buffer.append("\n   Retry\t\t       = ");
        buffer.append(retryCount);
        buffer.append("\n   RedirectionURL\t   = ");
        buffer.append(redirectionUrl);
        buffer.append("\n]");

        // set the verbose message type.
        String verbose = getVerboseMessageType(messageType);
        // messageType 0 is not in the table, so a message whose type was never set gets no
        // "Message Type" line.
        if (verbose != null) {
            buffer.append(String.format("\n Message Type %d=%s", messageType, verbose));
        }

        // set the verbose response code
        verbose = getVerboseResponseCode(responseCode);
        if (verbose != null) {
            buffer.append(String.format("\n Response code %d=%s", responseCode, verbose));
        }

        return buffer.toString();
    }
}
