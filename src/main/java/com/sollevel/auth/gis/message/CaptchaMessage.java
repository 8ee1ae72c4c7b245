/*
 * Holds the values of a captcha reply next to the inherited gateway fields. CaptchaResultParser
 * fills the four captcha fields through the setters after a successful parse. toString prints
 * those fields, then text descriptions for codes found in GisMessage's lookup tables, then the
 * base class dump. The captcha message type and response code are kept apart from the inherited
 * messageType and responseCode.
 */
package com.sollevel.auth.gis.message;

public class CaptchaMessage extends GisMessage {

    private int captchaMessageType;

    private int captchaResponseCode;

    private String captchaReplyMessage;

    private int captchaRetryCount;

    public int getCaptchaMessageType() {
        return captchaMessageType;
    }

    public int getCaptchaResponseCode() {
        return captchaResponseCode;
    }

    public void setCaptchaMessageType(int messageType) {
        this.captchaMessageType = messageType;
    }

    public void setCaptchaReplyMessage(String replyMessage) {
        this.captchaReplyMessage = replyMessage;
    }

    public void setCaptchaResponseCode(int responseCode) {
        this.captchaResponseCode = responseCode;
    }

    public void setCaptchaRetryCount(int retryCount) {
        this.captchaRetryCount = retryCount;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\nGCMessage [");
        buffer.append("\n   MessageType       = ");
        buffer.append(captchaMessageType);
        buffer.append("\n   ResponseCode      = ");
        buffer.append(captchaResponseCode);
        buffer.append("\n   ReplyMessage      = ");
        buffer.append(captchaReplyMessage);
        buffer.append("\n   Retry\t\t       = ");
        buffer.append(captchaRetryCount);

        buffer.append("\n]");

        // set the verbose message type.
        String verbose = getVerboseMessageType(captchaMessageType);
        // getVerboseMessageType gives null for a code missing from the table, so the description
        // line is left out; for example, 140 adds "Captcha Message Type 140=Response to
        // Authentication Poll".
        if (verbose != null) {
            buffer.append(String.format("\n Captcha Message Type %d=%s", captchaMessageType, verbose));
        }

        // set the verbose response code
        verbose = getVerboseResponseCode(captchaResponseCode);
        if (verbose != null) {
            buffer.append(String.format("\n Captcha  Response code %d=%s", captchaResponseCode, verbose));
        }

        // The base block prints the inherited messageType and responseCode, which are separate
        // fields from the captcha ones, so the two blocks can show different codes.
        buffer.append("\n").append(super.toString());

        return buffer.toString();
    }
}
