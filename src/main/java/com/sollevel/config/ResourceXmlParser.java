/*
 * Reads a Resources XML document into a map from each Resource element's ID attribute to the text
 * of its Value child, for lookup by getResourceValue. Parsing state is the ID and value seen most
 * recently.
 */
package com.sollevel.config;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceXmlParser extends BaseXmlParser {

    private final String rootTag = "Resources";
    private final String resourceTag = "Resource";
    private final String valueTag = "Value";
    private final String idAttribute = "ID";

    private final String[] resourcePath = new String[] { rootTag, resourceTag };
    private final String[] valuePath = new String[] { rootTag, resourceTag, valueTag };

    /**
     * Stays empty until the inherited parsing has run; getResourceValue returns null for an ID it
     * does not hold.
     */
    Map<String, String> resourceMap = new HashMap<String, String>();

    private String currentId = "";
    private String currentValue = "";

    private String readIdAttribute(XmlPullParser parser) {
        return parser.getAttributeValue(null, idAttribute);
    }

    public String getResourceValue(String id) {
        return resourceMap.get(id);
    }

    /* (non-Javadoc)
     * @see com.sollevel.config.BaseXmlParser#processXml(org.xmlpull.v1.XmlPullParser)
     */
    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        int eventType = parser.getEventType();
        switch (eventType) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(resourcePath)) {
                    // Records the ID at the Resource start tag; a Resource without an ID attribute
                    // gives a null key.
                    currentId = readIdAttribute(parser);
                }
                break;
            case XmlPullParser.TEXT:
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(valuePath)) {
                    currentValue = getText();
                }
                // Runs on every end tag, not only Value, so the latest ID and value pair is
                // written again at the Resource and Resources end tags.
                resourceMap.put(currentId, currentValue);
                break;
        }
        return true;
    }
}
