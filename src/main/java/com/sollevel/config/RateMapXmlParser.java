/*
 * Reads rate map entries from GlobalCMPolicy.xml in a given directory and passes each one to a
 * listener. load opens the file only if it exists and hands it to readXML. processXml records the
 * selector when a Rate element opens and the Prefix and Suffix texts as they close. When the Rate
 * closes, it calls addRateMap with the values collected so far.
 */
package com.sollevel.config;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.Logger2;
import com.sollevel.device.AppConstants.DisplayMode;

/**
 * Parses timeRated and volumeRated rate maps from the GlobalCMPolicy.xml file.
 * 
 */
public class RateMapXmlParser extends BaseXmlParser
{
    private final String rootTag = "RateMap";
    private final String rateTag = "Rate";
    private final String prefixTag = "Prefix";
    private final String suffixTag = "Suffix";
    private final String selectorAttr = "selector";
    private final String cmPolicyTag = "CMPolicy";
    private final String[] ratePath = {cmPolicyTag, rootTag, rateTag};
    private final String[] ratePrefixPath = {cmPolicyTag, rootTag, rateTag,
                                             prefixTag};
    private final String[] rateSuffixPath = {cmPolicyTag, rootTag, rateTag,
                                             suffixTag};
    
    /**
     * These values persist across Rate elements and are never reset. A Rate with no Prefix reuses
     * the previous one's prefix, and an unknown selector keeps the previous rate type (null at
     * first).
     */
    private DisplayMode rateType = null;
    private String prefix = "";
    private String suffix = "";
    
    private String directory = "";
    private 	RateMapListener listener = null;
    
	public interface RateMapListener
	{
		void addRateMap(DisplayMode selector, String prefix, String suffix);
	}

	public RateMapXmlParser(String dir, RateMapListener listener)
	{
		super();
		this.listener = listener;
		this.directory = dir;
	}

	/**
	 * Loads the XML policy configuration and parses it.
	 */
	public void load()
	{
	    FileInputStream in = null;
	    try
	    {
	        // The directory is joined to the file name by plain concatenation, so dir must end
	        // with a path separator.
	        File f = new File(directory + "GlobalCMPolicy.xml");
	        if (f.exists())
	        {
	            in = new FileInputStream(f);
	            readXML(in);
	        }
	    }
	    catch (Exception e)
	    {
	        // The same warning is logged for any failure, including a parse error in a file that
	        // does exist.
	        Logger2.warn("OM.RateMapXml", String.format("%s does not exist",
	                "GlobalCMPolicy.xml"));
	    }
	    finally
	    {
	        ConfigManager.close(in);
	    }
	}

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(ratePath))
                {
                    String selector = parser.getAttributeValue(null,
                            selectorAttr);
                    // The selector attribute must be present, since compareTo on null throws; only
                    // "T" and "V" change rateType.
                    if (selector.compareTo("T") == 0)
                        rateType = DisplayMode.Time;
                    else if (selector.compareTo("V") == 0)
                        rateType = DisplayMode.Volume;
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(ratePrefixPath))
                {
                    prefix = getText();
                }
                else if (isCurrentPath(rateSuffixPath))
                {
                    suffix = getText();
                }
                else if (isCurrentPath(ratePath))
                {
                    // Prefix and Suffix close before their Rate does, so the listener gets this
                    // entry's values.
                    listener.addRateMap(rateType, prefix, suffix);
                }
                break;
        }
        return true;
    }
}
