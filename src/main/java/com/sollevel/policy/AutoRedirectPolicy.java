/*
 * Holds per-SSID auto-redirect settings read from the GlobalCMPolicy XML in the app profile.
 * initialize clears the map and then loads the file. The parser calls the listener once per
 * setting, and the listener appends an AutoRedirectEntry under that SSID. Lookups are plain map
 * reads, so they see whatever the last initialize loaded.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.AutoRedirectEntry;
import com.sollevel.config.AutoRedirectPolicyParser;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.PolicyFileName;
import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoRedirectPolicy
{
	private String tag = AutoRedirectPolicy.class.getName();

	/**
	 * Keyed by SSID; each list keeps its entries in the order the parser reported them.
	 */
	private HashMap<String, List<AutoRedirectEntry>> redirectMap;
	public static enum AutoRedirectType {
		NONE, AM_I_ON
	};
	
	private static final PolicyFileName fileInfo = new PolicyFileName("GlobalCMPolicy", "XML");
	
    private void loadConfig(Context ctx)
    {
        ConfigManager.ConfigFile []configFiles = {ConfigManager.ConfigFile.AppProfile};
        File policyFile = null;

        // Only the AppProfile location is searched; a null or absent file leaves the map empty.
        policyFile = ConfigManager.getInstance(ctx).findConfigFile(configFiles, fileInfo);
        // profile file may not exist, so check first
        if (policyFile == null || !policyFile.exists())
            return;

        FileInputStream inStream = null;
        try
        {
            inStream = new FileInputStream(policyFile);
            parser.readXML(inStream); // start parsing
        }
        catch (Exception e)
        {
            // A parse failure is only logged, so entries added before it stay in the map.
            Logger2.error(tag, "Exception:", e.getMessage());
        }
        finally
        {
        	closeStream(inStream);
        }
        
    }
    
    private void closeStream(FileInputStream inStream)
    {
    	 if (inStream != null) {
             try {
                 inStream.close();
             } catch (IOException e) {
                 Logger2.error(tag, "IOException:", e.getMessage());
             }
         }
    }

    /**
     * Built during field initialization, before the constructor body runs, so it exists when the
     * constructor hands it to the parser.
     */
    private AutoRedirectPolicyParser.AutoRedirectListener autoRedirectListener = new AutoRedirectPolicyParser.AutoRedirectListener() {
        @Override
        public void addAutoRedirectNetwork(String ssid, AutoRedirectType autoType, boolean enabled) {
            List <AutoRedirectEntry> values = redirectMap.get(ssid);
            // The first setting for an SSID creates its list; later ones append. Example: two tags
            // for SSID X give X a list of two entries, the earlier tag first.
            if (values == null)
            {
            	values = new ArrayList<AutoRedirectEntry>();
            	values.add(new AutoRedirectEntry(autoType, enabled));
            	redirectMap.put(ssid, values);
            }
            else
            {
            	values.add(new AutoRedirectEntry(autoType, enabled));
            }
        }
    };

    public AutoRedirectPolicyParser parser;

    // constructor
    public AutoRedirectPolicy()
    {
        redirectMap = new HashMap<>();
        parser = new AutoRedirectPolicyParser(autoRedirectListener);
    }

    public List<AutoRedirectEntry> getAutoRedirectConfig(String ssid)
    {
        return redirectMap.get(ssid);
    }

    public void initialize(Context ctx)
    {
        redirectMap.clear();// reset all
        loadConfig(ctx); // load the policy file
    }
}
