/*
 * Reads the ReBrand section of a UIConfig document and keeps the title and splash screen image,
 * which callers read through the getters. Text values are taken at each element's closing tag. The
 * alert message, logo and id are read but not exposed. Fields that never appear in the XML keep
 * their initial values: a built-in title, and empty strings for the rest.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UiConfigXml extends BaseXmlParser
{
    public static final PolicyFileName uiConfigTag = new PolicyFileName("UIConfig", "XML");
    private static final String[] rebrandPath = {"UIConfig", "ReBrand"};
    private static final String[] titlePath = {"UIConfig", "ReBrand", "TitleText"};
    private static final String[] splashPath = {"UIConfig", "ReBrand", "SplashScreenImage"};
    private static final String[] alertPath = {"UIConfig", "ReBrand", "NetworkAlertMsg"};
    private static final String[] logoPath = {"UIConfig", "ReBrand", "LogoImage"};
    
    /**
     * Returned unchanged by getTitle when the document has no TitleText element.
     */
    private String title = "Open Mobile";
    private String splashScreen = "";
    @SuppressWarnings("unused")
    private String networkAlertMsg = "";
    @SuppressWarnings("unused")
    private String logoImage = "";
    @SuppressWarnings("unused")
    private String configId = "";
    

    public UiConfigXml()
    {
		super();
	}

	public String getSplashScreen()
    {
    	return splashScreen;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
	protected boolean processXml(XmlPullParser xpp)
            throws XmlPullParserException
    {
        boolean result = true;

        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
            	// The id is an attribute, so it is read on the start tag rather than the end tag.
            	if (isCurrentPath(rebrandPath))
                {
            		configId = xpp.getAttributeValue(null, "id");
                }
                break;

            case XmlPullParser.END_TAG:
                // each value is taken from the element's text when its closing tag is reached
                if (isCurrentPath(titlePath))
                {
                    title = getText();
                }
                else if (isCurrentPath(splashPath))
                {
                    splashScreen = getText();
                }
                else if (isCurrentPath(alertPath))
                {
                    networkAlertMsg = getText();
                }
                else if (isCurrentPath(logoPath))
                {
                    logoImage = getText();
                }
                break;
                
            default:
            	break;
        }
        // Always returns true.
        return result;    
    }
}
