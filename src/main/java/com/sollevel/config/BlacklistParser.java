package com.sollevel.config;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import com.sollevel.blacklist.BlacklistDatabase;
import com.sollevel.device.Logger2;
import com.sollevel.device.MacAddressFormatter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The BlacklistParser stores the parsed information in the database directly. <br/><br/>
 * Each network in the blacklist is described with the following attributes: <br/>
 * 1. ssid - the network name <br/>
 * 2. mac - the mac address of a AP <br/>
 * 3. action - taken from the NetworkFilter element <br/>
 * 4. type - taken from the NetworkFilter element <br/>
 */
public class BlacklistParser extends BaseXmlParser {
    private static final String logTag = "OM.BlacklistParser";
    private static final PolicyFileName globalPolicyFile = new PolicyFileName("GlobalCMPolicy", "XML");
    private static final PolicyFileName defaultPolicyFile = CMPolicyParser.log;

    protected BlacklistDatabase store;
    private final String cmPolicyTag = "CMPolicy";
    private final String cannedPolicyTag = "CannedPolicy";
    private final String networkFilterTag = "NetworkFilter";
    private final String networksTag = "Networks";
    private final String networkTag = "Network";

    private final String[] filterPath = new String[] {cmPolicyTag, cannedPolicyTag, networkFilterTag};
    private final String[] networkPath = new String[] {cmPolicyTag, cannedPolicyTag, networkFilterTag, networksTag, networkTag};

    private final String typeAttr = "Type";
    private final String actionAttr = "Action";
    private final String ssidAttr = "ssid";
    private final String macAttr = "mac";

    private String action = "";
    private String type = "";
    private String ssid = "";
    private String mac = "";

    public BlacklistParser(BlacklistDatabase blackList) {
        store = blackList;
    }

    /**
     * An entry needs ssid, action and type; mac may be empty.
     */
    private boolean saveCurrentEntry() {
        if (isEmpty(ssid) || isEmpty(action)) {
            return false;
        }
        if (isEmpty(type)) {
            return false;
        }

        try {
			// Insert errors are logged and reported as false, so parsing continues with the next
			// network.
			return store.insert(ssid, mac, action, type);
		} catch (Exception e) {
			Logger2.error(logTag, e.getMessage());
		}

        return false;
    }

    private boolean isEmpty(String attr) {
        return attr == null || attr.length() == 0;
    }

    /**
     * provide the blacklist file paths
     *
     * @return the blacklist file paths as an array of string, the blacklist is in XML which contains
     * a <NetworkFilter> parent, note that it may return an empty list
     */
    public static ArrayList<String> getBlacklistNetworkFile(Context context, boolean inCommon) {
        ArrayList<String> paths = new ArrayList<String>();
        try {
            String gPolicyFilePathOne;
            String policyFilePathOne;
            String gPolicyFilePathTwo;
            String policyFilePathTwo;

            // inCommon reads the "Profile" directory, otherwise "Profile_update".
            if (inCommon) {
                gPolicyFilePathOne = policyFilePath(context.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/", globalPolicyFile);
                policyFilePathOne = policyFilePath(context.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/", defaultPolicyFile);
                gPolicyFilePathTwo = policyFilePath(context.getDir("Profile", Context.MODE_PRIVATE) + "/", globalPolicyFile);
                policyFilePathTwo = policyFilePath(context.getDir("Profile", Context.MODE_PRIVATE) + "/", defaultPolicyFile);
            } else {
                gPolicyFilePathOne = policyFilePath(context.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/", globalPolicyFile);
                policyFilePathOne = policyFilePath(context.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/", defaultPolicyFile);
                gPolicyFilePathTwo = policyFilePath(context.getDir("Profile_update", Context.MODE_PRIVATE) + "/", globalPolicyFile);
                policyFilePathTwo = policyFilePath(context.getDir("Profile_update", Context.MODE_PRIVATE) + "/", defaultPolicyFile);
            }

            File gPolicyFileOne = new File(gPolicyFilePathOne);
            File policyFileOne = new File(policyFilePathOne);
            File gPolicyFileTwo = new File(gPolicyFilePathTwo);
            File policyFileTwo = new File(policyFilePathTwo);

            // Custom/ directories have priority over parent directory for the same file
            if (gPolicyFileOne.exists() || policyFileOne.exists()) {
                if (gPolicyFileOne.exists()) {
                    paths.add(gPolicyFilePathOne);
                }
                if (policyFileOne.exists()) {
                    paths.add(policyFilePathOne);
                }
                return paths;
            }

            if (gPolicyFileTwo.exists() || policyFileTwo.exists()) {
                if (gPolicyFileTwo.exists()) {
                    paths.add(gPolicyFilePathTwo);
                }
                if (policyFileTwo.exists()) {
                    paths.add(policyFilePathTwo);
                }
                return paths;
            }

            Logger2.info(logTag, "File for blacklist networks does not exist");
            return paths;
        } catch (Exception e) {
            Logger2.info(logTag, e.getMessage());
        }
        return paths;
    }

    /**
     * The path of the policy file in dir, whichever case its extension has there; the plain name
     * when it is not in dir.
     */
    private static String policyFilePath(String dir, PolicyFileName policyFile) {
        File found = policyFile.searchIgnoringExtnCase(dir);
        return found != null ? found.getPath() : dir + policyFile;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
        /* return 'false' to stop the parsing for any kind of critical error or inconsistencies */
        String attrValue;
        int eventType = xpp.getEventType();
        switch (eventType) {
            case XmlPullParser.START_TAG: {
                if (isCurrentPath(filterPath)) {
                    action = xpp.getAttributeValue(null, actionAttr);
                    type = xpp.getAttributeValue(null, typeAttr);
                } else if (isCurrentPath(networkPath)) {
                    ssid = xpp.getAttributeValue(null, ssidAttr);
                    attrValue = xpp.getAttributeValue(null, macAttr);
                    // The mac attribute is converted to OM format before storage.
                    mac = MacAddressFormatter.convertToOMFormat(attrValue);
                }
                break;
            }
            case XmlPullParser.END_TAG: {
                if (isCurrentPath(filterPath)) {
                    // resets the filter attributes
                    action = type = "";
                } else if (isCurrentPath(networkPath)) {
                    saveCurrentEntry();
                    // Cleared after each network so the next entry cannot inherit a stale ssid or
                    // mac.
                    ssid = mac = "";
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void readXML(InputStream is) throws IOException {
        try {
            // All inserts of one file run in one transaction, committed only if parsing finishes.
            store.beginTransaction();
            super.readXML(is);
            store.setTransactionSuccessful();
        } catch (IOException ioe) {
            Logger2.error(logTag, ioe.getMessage());
            throw ioe;
        } catch (Exception e) {
            Logger2.error(logTag, e.getMessage());
        } finally {
            store.endTransaction();
        }
    }
}
