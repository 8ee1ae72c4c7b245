/*
 * Extracts the text of the responseCode element directly under iSeelResponse, reading it at the
 * element's end tag. The code stays an empty string if no such element appears, and a later
 * occurrence overwrites an earlier one.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IseelResponseParser extends BaseXmlParser
{
    private final String rootTag = "iSeelResponse";
    private final String responseCodeTag = "responseCode";
    private final String[] responseCodePath = new String[]{rootTag,responseCodeTag};
    private String responseCode = "";

    public String getResponseCode()
    {
        return this.responseCode;
    }
    @Override
    protected boolean processXml(XmlPullParser parser)
            throws XmlPullParserException
    {
        switch(parser.getEventType())
        {
            case XmlPullParser.END_TAG:
                if (isCurrentPath(responseCodePath))
                    this.responseCode = getText();
                break;
        }
        return true;
    }
}
