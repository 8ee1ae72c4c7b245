/*
 * Holds the values of a PreLogin or PreLoginStatusReply element, written by
 * PreLoginParser.setGISTagValue. The message type and response code go into the inherited
 * GisMessage fields, and the retry limit and retry count are kept here. toString prints these
 * values and the descriptions of the two inherited codes.
 */
package com.sollevel.auth.gis.message;

public class PreLoginMessage extends GisMessage {

    /**
     * The string fields start as "" rather than null, so a tag that never arrived prints as empty,
     * not as "null".
     */
    private String preLoginUrl = "";

    private String preLoginMethod = "";

    private String preLoginResultsUrl = "";

    /**
     * retryLimit comes from RetryLimit in PreLogin, and preLoginRetryCount comes from RetryCount
     * in PreLoginStatusReply.
     */
    private int retryLimit;

    private int preLoginRetryCount;

    /**
     * define the pre-login message
    <PreLogin>
        <MessageType></MessageType>
        <ResponseCode></ResponseCode>
        <PreLoginMethod></PreLoginMethod>
        <PreLoginURL></PreLoginURL>
        <RetryLimit></RetryLimit>
        <PreLoginResultsURL></PreLoginResultsURL>
    </PreLogin>
     */

    public String getPreLoginResultsURL() {
        return preLoginResultsUrl;
    }

    public int getPreLoginRetryCount() {
        return preLoginRetryCount;
    }

    public int getPreLoginRetryLimit() {
        return retryLimit;
    }

    public String getPreLoginUrl() {
        return preLoginUrl;
    }

    public void setPreLoginMethod(String preLoginMethod) {
        this.preLoginMethod = preLoginMethod;
    }

    public void setPreLoginResultsUrl(String preLoginResultsUrl) {
        this.preLoginResultsUrl = preLoginResultsUrl;
    }

    public void setPreLoginRetryCount(int retryCount) {
        this.preLoginRetryCount = retryCount;
    }

    public void setPreLoginRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public void setPreLoginUrl(String preLoginUrl) {
        this.preLoginUrl = preLoginUrl;
    }

    /**
     * Unlike CaptchaMessage, this does not append super.toString(), so the inherited URLs and
     * location are left out and only the two inherited codes appear.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\nCGMessage [");
        buffer.append("\n PreLoginURL     \t\t =");
        buffer.append(preLoginUrl);
        buffer.append("\n PreLoginMethod  \t\t =");
        buffer.append(preLoginMethod);
        buffer.append("\n PreLoginResultsURL  \t =");
        buffer.append(preLoginResultsUrl);
        buffer.append("\n RetryLimit\t\t\t =");
        buffer.append(retryLimit);
        buffer.append("\n MessageType\t\t\t =");
        // The inherited fields are private, so the getters are the only way to read them here.
        buffer.append(getMessageType());
        buffer.append("\n ResponseCode          =");
        buffer.append(getResponseCode());
        buffer.append("\n RetryCount\t\t\t =");
        buffer.append(preLoginRetryCount);

        buffer.append("\n]");

        // set the verbose message type.
        String verbose = getVerboseMessageType(getMessageType());
        if (verbose != null) {
            buffer.append(String.format("\n Captcha Message Type %d=%s", getMessageType(), verbose));
        }

        // set the verbose response code
        verbose = getVerboseResponseCode(getResponseCode());
        if (verbose != null) {
            buffer.append(String.format("\n Captcha Response code %d=%s", getResponseCode(), verbose));
        }

        return buffer.toString();
    }
}
