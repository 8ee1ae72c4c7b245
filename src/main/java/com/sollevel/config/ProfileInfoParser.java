/*
 * Pulls profile details out of profile XML as the pull parser reports each event. The root
 * element's id attribute is read when it opens. The text values of the child elements are read
 * when they close, each matched by its full tag path from the root. The values are kept in fields
 * for the getters to return after parsing.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses profile information XML.
 * 
 */
public class ProfileInfoParser extends BaseXmlParser
{
    private final String rootTag = "Profile";
    private final String idAttribute = "id";
    private final String accountIdTag = "AccountID";
    private final String profileNameTag = "Name";
    private final String versionTag = "Version";
    private final String statusTag = "Status";
    private final String platformTag = "Platform";
    private final String targetBundleTag = "TargetBundle";
    private final String replaceProfileTag = "ReplaceProfile";
    /**
     * Each path lists the tag names from the root down, so "Version" directly under Profile and
     * "Version" under TargetBundle land in different fields.
     */
    private final String[] profilePath = {rootTag};
    private final String[] accountIdPath = {rootTag, accountIdTag};
    private final String[] profileNamePath = {rootTag, profileNameTag};
    private final String[] versionPath = {rootTag, versionTag};
    private final String[] statusPath = {rootTag, statusTag};
    private final String[] replaceProfilePath = {rootTag, replaceProfileTag};
    private final String[] platformPath = {rootTag, targetBundleTag, platformTag};
    private final String[] targetBundleVersionPath = {rootTag, targetBundleTag, versionTag};
    
    private String accountId;
    private String platform;
    private String profileId;
    private String profileName;
    private String version;
    private String targetBundleVersion;
    /**
     * Stays true unless a ReplaceProfile element is parsed; it then holds true only for the text
     * "Yes" in any letter case.
     */
    private boolean replaceProfile = true;
    private boolean testProfile;
    
    public static final PolicyFileName profileType = new PolicyFileName("Profile", "XML");

    public String getAccountId()
    {
        return accountId;
    }

    public String getPlatform()
    {
        return platform;
    }

    public String getProfileId()
    {
        return profileId;
    }

    public String getVersion()
    {
        return version;
    }
    
    public boolean isTestProfile()
    {
        return testProfile;
    }
    
    /**
     * Processes the profile information XML. 
     * 
     * @param parser
     *            The XML parser.
     * @return True, if the data was processed.
     */
    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(profilePath))
                {
                    // XmlPull returns null when the attribute is absent, so profileId is null for
                    // a root element without id.
                    profileId = parser.getAttributeValue(null, idAttribute);
                }
                break;
            case XmlPullParser.END_TAG:
                // Text is taken at the end tag, when the element's content has been fully read.
                if (isCurrentPath(accountIdPath))
                {
                    accountId = getText();
                }
                else if (isCurrentPath(profileNamePath))
                {
                    profileName = getText();
                }
                else if (isCurrentPath(versionPath))
                {
                    version = getText();
                }
                else if (isCurrentPath(statusPath))
                {
                    // Matched without regard to case, so "Test" or "TEST" mark a test profile, and
                    // any other status leaves it false.
                    testProfile = getText().equalsIgnoreCase("test");
                }
                else if (isCurrentPath(platformPath))
                {
                    platform = getText();
                }
                else if (isCurrentPath(targetBundleVersionPath))
                {
                    targetBundleVersion = getText();
                }
                else if( isCurrentPath(replaceProfilePath)){
                    replaceProfile=getText().equalsIgnoreCase("Yes");
                }
                break;
        }
        return true;
    }
}
