/*
 * Reads a network directory file's identity from the attributes of its NetworkDirectory root
 * element: id, version, delimiter and geographic region. An instance can instead be built with
 * those values already supplied, with no parsing. isValid reports whether id, version and file
 * name are all set.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkDirectoryParser extends BaseXmlParser
{

    private final String rootTag = "NetworkDirectory";
    private final String idTag = "id";
    private final String versionTag = "version";
    private final String geoRegionTag = "geoRegion";
    private final String delimiterTag = "delimiter";

    private final String[] directoryPath = { rootTag };

    private String fileName;
    private String id;
    private String version;
    private String delimiter;
    private String geoRegion;

    /**
     * Every value except the file name stays null until parsing fills it in.
     */
    public NetworkDirectoryParser(String FileName)
    {
        fileName = FileName;
    }

    public NetworkDirectoryParser(String Id, String FileName, String Version, String Delimiter, String GeoRegion)
    {
        fileName = FileName;
        id = Id;
        version = Version;
        delimiter = Delimiter;
        geoRegion = GeoRegion;
    }

    public String getDelimiter()
    {
        return delimiter;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getGeoRegion()
    {
        return geoRegion;
    }

    public String getId()
    {
        return id;
    }

    public String getVersion()
    {
        return version;
    }

    @Override
    public boolean isValid()
    {
        // Delimiter and region are optional. A root with no version attribute, for example, leaves
        // the object invalid.
        return id != null && version != null && fileName != null;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.START_TAG)
        {
            if (isCurrentPath(directoryPath))
            {
                id = xpp.getAttributeValue(null, idTag);
                version = xpp.getAttributeValue(null, versionTag);
                delimiter = xpp.getAttributeValue(null, delimiterTag);
                geoRegion = xpp.getAttributeValue(null, geoRegionTag);
                // Returns false once the root's attributes have been read; this is the only event
                // for which the method returns false.
                return false;
            }
        }
        return true;
    }
}
