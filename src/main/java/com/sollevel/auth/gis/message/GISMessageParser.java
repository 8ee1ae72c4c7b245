/*
 * Extracts values from a WISPAccessGatewayParam XML block inside a larger text, such as an HTML
 * page, into a GisMessage. parse copies the text from the first start tag into buffer. Every
 * helper consumes characters from the front of that shared buffer, so they must run in the order
 * the expected markup dictates. Inside the block it expects one wrapper element, reads each
 * child's text or CDATA, decodes entities, and passes name and value to setGISTagValue, which
 * fills the message. It returns true only after both the wrapper and the outer block close.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.device.Logger2;

public class GISMessageParser {
    /**
     * Unconsumed remainder of the input; it is null until parse runs, and each reading helper
     * removes whatever it matches from its front.
     */
    protected String buffer = null;

    /**
     * Created once by initialize and never reset by parse, so a reused parser keeps fields from an
     * earlier parse that the new input does not set.
     */
    protected GisMessage message;
    /**
     * Name of the element nested directly inside WISPAccessGatewayParam, recorded during parse.
     */
    protected String tagName = "";

    public GISMessageParser()
    {
        initialize();
    }
    /**
     * Returns the run of characters before the first whitespace or '>' and removes it from buffer.
     * For "LoginURL>x" it returns "LoginURL" and leaves ">x". It returns "" and consumes nothing
     * if buffer is empty or starts with a stop character.
     */
    private String readToken() {
        int i = 0;
        while ((buffer.length() - i > 0) && ((Character.isWhitespace(buffer.charAt(i))==false) && (buffer.charAt(i) != ('>')))) {
            i++;
        }
        if (i == 0) {
            return "";
        }
        String temp = buffer.substring(0, i);
        buffer = buffer.substring(i);
        return temp;
    }

    /**
     * Returns and removes everything before the first ch, leaving ch at the front; if ch never
     * occurs, the whole buffer is taken.
     */
    private String readUntilChar(char ch) {
        int i = 0;
        while ((buffer.length() - i > 0) && buffer.charAt(i) != (ch)) {
            i++;
        }
        if (i == 0) {
            return "";
        }
        String temp = buffer.substring(0, i);
        buffer = buffer.substring(i);
        return temp;
    }

    /**
     * The order matters: "&amp;" becomes "&#38" and is turned into "&" only at the end, so
     * "&amp;lt;" yields "&lt;" rather than "<". Numeric forms are matched without a trailing ';',
     * so any ';' after them stays in the text.
     */
    String decodeEntities(String str)
    {
        return str.replace("&lt;", "<").replace("&#60", "<").replace("&#x3C", "<").replace("&#x3c", "<")
                .replace("&gt;", ">").replace("&#62", ">").replace("&#x3E", ">").replace("&#x3e", ">")
                .replace("&apos;", "'").replace("&#39", "'").replace("&#x27", "'")
                .replace("&quot;", "\"").replace("&#34", "\"").replace("&#x22", "\"")
                .replace("&amp;", "&#38").replace("&#x26", "&").replace("&#38", "&");
    }

    /**
     * On a match it consumes str from the front of buffer and returns true. A buffer shorter than
     * str that is a prefix of str also counts as a match and is emptied, so truncated input such
     * as "</WISP" satisfies "</WISPAccessGatewayParam". An empty buffer never matches.
     */
    protected Boolean compareBuffer(String str) {
        if (buffer.length() <= 0) {
            return false;
        }

        if (str.length() <= buffer.length()) {
            if (buffer.startsWith(str) == true) {
                buffer = buffer.substring(str.length());
                return true;
            }
        } else if (str.startsWith(buffer)) {
            buffer = "";
            return true;
        }
        return false;
    }

    public GisMessage getGISMessage() {
        return message;
    }

    /**
     * Called from the constructor to create the GisMessage that setGISTagValue fills.
     */
    protected void initialize() {
        message = new GisMessage();
    }

    //return true if parsed successfully
    public boolean parse(String ts)
    {
        boolean result = false;
        try
        {
            Logger2.info("OM.GISMessageParser", "Start GISMessageParser.Parse");
            if (ts == null || ts == "")
            {
                return result;
            }

            //strip out all the data before the start tag of WISPAccessGatewayParam
            int startParamIndex = ts.indexOf("<WISPAccessGatewayParam");
            if (startParamIndex < 0)
            {
                Logger2.info("OM.GISMessageParser", "Start Tag not found");
                return result;
            }

            buffer = ts.substring(startParamIndex);
            // After the first pass, the loop repeats only when a block was read but not closed as
            // expected. It then drops characters one at a time until another
            // "<WISPAccessGatewayParam" is found.
            while (result == false && buffer.length() > 0)
            {
                if (!compareBuffer("<WISPAccessGatewayParam"))
                {
                    buffer = buffer.substring(1);
                    continue;
                }

                skipWhitespace();
                // Any attributes on the start tag are skipped by jumping past its '>'.
                skipPastChar('>');
                skipInnerspace();

                if (!compareBuffer("<"))
                {
                    return result;
                }

                // The wrapper element must have no attributes, since only whitespace may sit
                // between its name and the '>' checked next.
                String tag = readToken();
                if (tag.length() <= 0)
                {
                    return result;
                }

                tagName = tag;
                skipWhitespace();

                if (!compareBuffer(">"))
                {
                    return result;
                }

                skipInnerspace();

                //now ready to parse values
                String endToken = "</" + tag;
                // endToken is matched as a prefix and consumed, leaving the wrapper's '>' for the
                // check after this loop.
                while (compareBuffer(endToken) == false)
                {
                    if (buffer.length() <= 0)
                    {
                        return result;
                    }
                    // Length before this child, used at the bottom of the loop to detect a pass
                    // that consumed nothing.
                    int remaining = buffer.length();
                    if (compareBuffer("<"))
                    {
                        String id = readToken();
                        if (id.length() > 0)
                        {
                            skipWhitespace();

                            // A self-closing child written with a space, such as "<NextURL />", is
                            // stored with an empty value.
                            if (compareBuffer("/>"))
                            {
                                setGISTagValue(this.decodeEntities(id), "");
                            }
                            else
                            {
                                if (compareBuffer(">"))
                                {
                                    String value = "";
                                    // When the "</" test matches, it consumes the start of the
                                    // closing tag, so the skipPastChar below only has the tag name
                                    // and '>' left. Text is gathered until some is found, the
                                    // closing tag begins, or a pass makes no progress.
                                    while (buffer.length() > 0 && compareBuffer("</") == false && value == "")
                                    {
                                        int valueRemaining = buffer.length();
                                        String temp = readUntilChar('<');
                                        if (temp.length() > 0)
                                        {
                                            value = value + this.decodeEntities(temp);
                                        }

                                        // CDATA content is read up to its first ']' and decoded
                                        // like plain text; skipPastChar then drops the rest
                                        // through the next '>'.
                                        if (compareBuffer("<![CDATA["))
                                        {
                                            temp = this.readUntilChar(']');
                                            value = this.decodeEntities(value + temp);
                                            skipPastChar('>');
                                        }

                                        if (buffer.length() == valueRemaining)
                                        {
                                            break;
                                        }
                                    }

                                    // An empty element such as "<Delay></Delay>" is skipped here,
                                    // unlike the self-closing form, which stores an empty value.
                                    if (value.length() > 0)
                                    {
                                        setGISTagValue(id, value.trim());
                                    }
                                    skipPastChar('>');
                                }
                            }
                        }

                    }
                    skipInnerspace();
                    // Guarantees progress: stray text that matched nothing, such as "abc" before a
                    // child, is dropped one character per pass.
                    if (buffer.length() > 0 && buffer.length() == remaining)
                    {
                        buffer = buffer.substring(1);
                    }
                }

                // After the wrapper's end tag, only comments and whitespace may come before
                // "</WISPAccessGatewayParam" for the parse to succeed.
                if (compareBuffer(">"))
                {
                    skipInnerspace();
                    if (compareBuffer("</WISPAccessGatewayParam"))
                    {
                        result = true;
                    }
                }
            }
            Logger2.info("OM.GISMessageParser", "End GISMessageParser.Parse");
            return result;
        } catch (Exception e)
        {
            Logger2.error("OM.GISMessageParser", "Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Matches tag names case-insensitively and ignores names not listed. Delay, MessageType and
     * ResponseCode go through Integer.parseInt, so an empty or non-numeric value throws, and parse
     * then reports failure.
     */
    protected void setGISTagValue(String tag, String value)
    {
        Logger2.info("OM.GISMessageParser", "GIS Tag Name: " + tag + " GIS Tag value:" + value);
        if (tag.equalsIgnoreCase("AccessProcedure"))
        {
            message.setAccessProcedure(value);
        }
        else if (tag.equalsIgnoreCase("AccessLocation"))
        {
            message.setAccessLocation(value);
        }
        else if (tag.equalsIgnoreCase("LocationName"))
        {
            message.setLocationName(value);
        }
        else if (tag.equalsIgnoreCase("LoginURL"))
        {
            message.setLoginURL(value);
        }
        else if (tag.equalsIgnoreCase("AbortLoginURL"))
        {
            message.setAbortLoginURL(value);
        }
        else if (tag.equalsIgnoreCase("LoginResultsURL"))
        {
            message.setLoginResultsURL(value);
        }
        else if (tag.equalsIgnoreCase("NextURL"))
        {
            message.setNextURL(value);
        }
        else if (tag.equalsIgnoreCase("LogoffURL"))
        {
            message.setLogoffURL(value);
        }
        else if (tag.equalsIgnoreCase("Delay"))
        {
            String delayString = value.trim();
            int delay = Integer.parseInt(delayString);
            message.setDelay(delay);
        }
        else if (tag.equalsIgnoreCase("MessageType"))
        {
            String messageTypeString = value.trim();
            int messageType = Integer.parseInt(messageTypeString);
            message.setMessageType(messageType);
        }
        else if (tag.equalsIgnoreCase("ResponseCode"))
        {
            String respcodeString = value.trim();
            int respcode = Integer.parseInt(respcodeString);
            message.setResponseCode(respcode);
        }
        else if (tag.equalsIgnoreCase("RedirectionURL"))
        {
            message.setRedirectionURL(value);
        }
        else if (tag.equalsIgnoreCase("ReplyMessage"))
        {
            message.setReplyMessage(value);
        }
    }

    /**
     * Removes any mix of "<!-- ... -->" comments and whitespace from the front of buffer, stopping
     * when a pass removes neither; an unclosed comment consumes the rest.
     */
    protected void skipInnerspace()
    {
        while (true) {
            boolean doesSkip = false;
            if (compareBuffer("<!--")) {
                while (buffer.length() > 0 && compareBuffer("-->") == false) {
                    buffer = buffer.substring(1);
                }
                doesSkip = true;
            }

            if (skipWhitespace()) {
                doesSkip = true;
            }
            if (doesSkip == false || buffer.length() <= 0) {
                break;
            }

        }
    }

    /**
     * Removes everything through the first ch; if ch is absent, the buffer ends up empty.
     */
    protected void skipPastChar(char ch)
    {
        if (buffer.length() <= 0) {
            return;
        }

        while (buffer.length() > 0 && (buffer.charAt(0) != ch)) {
            buffer = buffer.substring(1);
        }
        if (buffer.length() > 0) {
            buffer = buffer.substring(1);
        }
    }

    /**
     * Returns whether any leading whitespace was removed, which tells skipInnerspace when to stop
     * looping.
     */
    protected Boolean skipWhitespace()
    {
        boolean didSkip = false;
        while (buffer.length() > 0 && Character.isWhitespace(buffer.charAt(0))) {
            buffer = buffer.substring(1);
            didSkip = true;
        }
        return didSkip;
    }

    @Override
    public String toString()
    {
        if (message != null)
            return message.toString();

        return "";
    }

}
