/*
 * Reads a pre-authentication policy XML into in-memory lookups. The base parser's readXML drives
 * processXml once per pull-parser event, and processXml fills in the version, a map of conditions
 * keyed by id and a map of networks keyed by name. State carries from one event to the next in
 * currentCondition, currentNetwork and currentAction, so Execute and PassCriteria data are written
 * onto whichever Action was opened last. After a parse, getPreAuthCondition and getPreAuthNetwork
 * answer lookups from those maps, while the static getVersion runs a throwaway parse only to build
 * a version query fragment.
 */
package com.sollevel.config;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.device.VersionInfo;
import com.sollevel.provisioning.model.PreAuthCondition;
import com.sollevel.provisioning.model.ProfileRecord;
import com.sollevel.provisioning.model.ProfileSnapshot;

/**
 * Parses an xml file with the following format:
 * Eg.
 * <PreAuth version="4" id="d2de5bb8" delimiter="E8430F3E">
 * 		<Conditions>
 * 			<Condition id="f3b4ff7b" state="disabled" type="http"  value="http://www.google.com" path="E8430F3E@http">
 * 			 	<Inverse>
 * 			 		<Eval>equal</Eval>
 * 					<Operand>200</Operand>
 * 			 	</Inverse>
 * 		    </Condition>
 *          <Action status="pass">
 *				<Execute command="http" value="http://www.example.com/" nextCommand="0" />
 *          </Action>
 *		</Conditions>
 *      <Network name="target1" matchType="contain" followHTMLRedirect="Yes" userAgent="All UA">
 * 		    <Actions>
 *				<Action status="failed">
 * 					<Type>HTTPAction</Type>
 * 					<PassCriteria>HTTP Action Failed</PassCriteria>
 *					<Execute command="http" value="http://www.google.com/" nextCommand="0" />
 *			        <Execute command="browser" value="http://www.google.com/" nextCommand="0" />
 * 				</Action>
 * 			</Actions>
 * 		</Network>
 * </PreAuth>
 */
public class PreAuthXmlParser extends BaseXmlParser
{
    /**
     * Name and extension passed to ConfigManager.findConfigFile in getVersion to locate the policy
     * file.
     */
    public static final PolicyFileName preAuthFileType = new PolicyFileName("PreAuthV2", "XML");

    private static final String TAG = "OM.PreAuthXml";

    String[] conditionPath = new String[]{ "PreAuth", "Conditions", "Condition" };
    /**
     * Checked at every end tag with isCurrentPath, so only the text of a PassCriteria nested as
     * PreAuth/Network/Actions/Action/PassCriteria becomes an action label.
     */
    String[] networkPath = new String[]{ "PreAuth", "Network", "Actions", "Action", "PassCriteria" };

    /**
     * Stays null unless the root PreAuth tag carries non-empty id, delimiter and version
     * attributes.
     */
    VersionInfo versionInfo = null;

    PreAuthCondition currentCondition = null;
    /**
     * Keyed by condition id; a later Condition with the same id replaces the earlier one.
     */
    HashMap<String, PreAuthCondition> conditionsById = new HashMap<String, PreAuthCondition>();

    /**
     * Keyed by network name; a network is put here only once an Action opens after it, so a
     * Network with no Action is never stored.
     */
    HashMap<String, ProfileSnapshot> networksByName = new HashMap<String, ProfileSnapshot>();
    ProfileRecord currentAction = null;
    ProfileSnapshot currentNetwork = null;

    /**
     * True only for a non-empty value equal to "Yes" ignoring case, so "yes" and "YES" pass while
     * null, empty and "true" give false.
     */
    private boolean isYes(String value)
    {
        return (!StringUtils.isNullOrEmpty(value) && value.equalsIgnoreCase("Yes"));
    }

    /**
     * This method is a utility method that tries to read the PreAuth version from a PreAuth xml file.
     * @param context
     * @param fileType
     */
    public static String getVersion(Context context, ConfigManager.ConfigFile fileType)
    {
        FileInputStream is = null;
        PreAuthXmlParser parser = new PreAuthXmlParser();
        ConfigManager.ConfigFile[] filter = new ConfigManager.ConfigFile[1];
        filter[0] = fileType;
        // Searches only the single location passed in; when nothing is found, parsing is skipped
        // and the method ends up returning an empty string.
        File xmlFile = ConfigManager.getInstance(context).findConfigFile(filter, preAuthFileType);
        // The finally block passes the stream to ConfigManager.close even when it is still null,
        // because no file was found or opening it failed.
        try
        {
            if (xmlFile != null)
            {
                try
                {
                    is = new FileInputStream(xmlFile);
                    parser.readXML(is);
                }
                catch(Exception e)
                {
                    // Any read or parse failure is logged and swallowed; versionInfo then holds
                    // whatever the root tag set before the failure, or null.
                    Logger2.error(TAG, "Could not find file... to load version");
                }
            }
        }
        finally {ConfigManager.close(is);}
        String versionStr = "";
        if (parser.versionInfo != null)
        {
            versionStr = parser.versionInfo.getString();
        }
        // A version string of "v4" gives "&preauth=v4"; a null or empty version gives an empty
        // result.
        if (!StringUtils.isNullOrEmpty(versionStr))
            return "&preauth=" + versionStr;
        return "";
    }
    
    public  PreAuthCondition getPreAuthCondition(String conditionId)
    {
        // An empty map returns null at once; otherwise an unknown id also yields null from the
        // map.
        if (conditionsById.size() > 0)
        {
            return conditionsById.get(conditionId);
        }
        return null;
    }

    public  ProfileSnapshot getPreAuthNetwork(String networkId)
    {
        // Same rule as conditions: null when no network has been stored or the name is unknown.
        if (networksByName.size() > 0)
        {
            return networksByName.get(networkId);
        }
        return null;
    }

    public void parseVersionInfo(XmlPullParser xpp)
    {
        String id = xpp.getAttributeValue(null, "id");
        String delimiter = xpp.getAttributeValue(null, "delimiter");
        String version = xpp.getAttributeValue(null, "version");
        // All three attributes must be non-empty; otherwise versionInfo keeps its previous value.
        if (!StringUtils.isNullOrEmpty(id) && !StringUtils.isNullOrEmpty(delimiter) && !StringUtils.isNullOrEmpty(version))
        {
            versionInfo = new VersionInfo(id, delimiter, version);
        }
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        String tag = xpp.getName();
		switch(xpp.getEventType())
		{
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
                // Tags are matched by name alone, whatever their nesting, so a Condition or Action
                // anywhere in the document is handled the same way.
                if (tag.equals("PreAuth"))
                {
                    parseVersionInfo(xpp);
                }
                else if (tag.equals("Condition"))
                {
                    // A Condition is stored as soon as its start tag is read; child tags such as
                    // Inverse, Eval and Operand match no branch here and are not read.
                    currentCondition = new PreAuthCondition();

                    currentCondition.id = StringUtils.null2Empty(xpp.getAttributeValue("", "id"));
                    currentCondition.state = StringUtils.null2Empty(xpp.getAttributeValue("", "state"));
                    currentCondition.conditionType = StringUtils.null2Empty(xpp.getAttributeValue("", "type"));
                    currentCondition.value = StringUtils.null2Empty(xpp.getAttributeValue("", "value"));
                    currentCondition.xpath = StringUtils.null2Empty(xpp.getAttributeValue("", "path"));
                    conditionsById.put(currentCondition.id, currentCondition);
                }
                else if (tag.equals("Network"))
                {
                    // Attributes land in differently named ProfileSnapshot fields: matchType in
                    // description, followHTMLRedirect (as a Yes test) in selected, and userAgent
                    // in type.
                    currentNetwork = new ProfileSnapshot();
                    currentNetwork.name = StringUtils.null2Empty(xpp.getAttributeValue("", "name"));
                    currentNetwork.description = StringUtils.null2Empty(xpp.getAttributeValue("", "matchType"));
                    currentNetwork.selected = isYes(StringUtils.null2Empty(xpp.getAttributeValue("", "followHTMLRedirect")));
                    currentNetwork.type = StringUtils.null2Empty(xpp.getAttributeValue("", "userAgent"));
                }
                else if (tag.equals("Action"))
                {
                    // An Action that comes before any Network is read but attached to no network.
                    // Otherwise every Action, including one under Conditions, is attached to the
                    // most recent Network.
                    currentAction = new ProfileRecord();
                    if (currentNetwork != null)
                    {
                        currentNetwork.items.add(currentAction);
                        // The network is put again on each of its Actions; a later Network with
                        // the same name replaces the earlier entry.
                        networksByName.put(currentNetwork.name, currentNetwork);
                    }
                }
                else if (tag.compareTo("Execute") == 0)
                {
                    // Writes to the Action opened last; each Execute overwrites command, value and
                    // nextCommand, so with two Execute elements in one Action the later one's
                    // values remain.
                    currentAction.credentials.command = StringUtils.null2Empty(xpp.getAttributeValue("", "command"));
                    currentAction.credentials.value = StringUtils.null2Empty(xpp.getAttributeValue("", "value"));
                    currentAction.credentials.nextCommand = StringUtils.null2Empty(xpp.getAttributeValue("", "nextCommand"));
                }
				break;
			case XmlPullParser.TEXT:
                break;
			case XmlPullParser.END_TAG:
				// isCurrentPath and getText come from the base parser; at the closing
				// PassCriteria, its text becomes the label of the Action opened last.
				if (isCurrentPath(networkPath))
            	{
                    currentAction.label = StringUtils.null2Empty(getText());
            	}
                break;
			case XmlPullParser.END_DOCUMENT:
				// fall through
		    default:
		 		break;
        }
        // Returns true for every event type.
        return true;
    }
}
