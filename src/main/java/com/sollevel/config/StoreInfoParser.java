/*
 * Reports the id, delimiter and version attributes of the CMPolicy root element to a listener,
 * tagged with the store name given at construction. Only the start tag matching the one-element
 * root path triggers the callback. Every other event is ignored, and parsing is never stopped.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the id, delimiter and version attributes of the CMPolicy root of a store policy file
 * and passes them, together with the store name, to the listener.
 */
public class StoreInfoParser extends BaseXmlParser {
    private String storeName = null;
    private final String rootTag = "CMPolicy";
    private final String idAttribute = "id";
    private final String delimiterAttribute = "delimiter";
    private final String versionAttribute = "version";
    private final String[] path = new String[] { rootTag };
    private StoreInfoListener listener = null;

    public StoreInfoParser(StoreInfoListener listener, String storeName) {
        this.storeName = storeName;
        this.listener = listener;
    }

    public interface StoreInfoListener {
        public void addStoreInfo(String storeFileName, String id, String delimiter,
                                 String version);
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
        int eventType = xpp.getEventType();
        switch (eventType) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(path)) {
                    String id = xpp.getAttributeValue(null, idAttribute);
                    String delimiter = xpp.getAttributeValue(null, delimiterAttribute);
                    String version = xpp.getAttributeValue(null, versionAttribute);
                    // An attribute absent from the root arrives as null, since the pull parser
                    // returns null for a missing attribute.
                    listener.addStoreInfo(storeName, id, delimiter, version);
                }
                break;
        }
        return true;
    }
}
