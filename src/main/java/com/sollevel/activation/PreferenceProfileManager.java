/*
 * Holds the preference profiles read from an XML configuration file and tracks which one is
 * active. The constructor restores the saved active profile ID from client settings and then has
 * the parser read the file. The parser calls back into addPreferenceProfile for each profile,
 * which fills a table keyed by profile ID. getActive looks the saved ID up in that table.
 * setDefaultPreferenceProfile adopts a new ID only when the saved one no longer matches a loaded
 * profile; it then persists the ID and broadcasts a change event if the app's activation state
 * allows.
 */
package com.sollevel.activation;

import android.content.Context;

import com.fendatro.smartconnect.SmartConnectConfig;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.PolicyFileName;
import com.sollevel.config.PreferenceProfile;
import com.sollevel.config.PreferenceProfilesXmlParser;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMPreferenceProfileChangeEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class PreferenceProfileManager implements com.fendatro.smartconnect.PreferenceProfileManager,
		PreferenceProfilesXmlParser.ProfileCallback {
	private String activeProfileId;
	private Hashtable<String, PreferenceProfile> profiles;
    private PreferenceProfilesXmlParser xmlReader;
    private ClientSettings prefs;
    private ConfigManager configManager;
    private Context context;
    private boolean allowModify;
    
    PreferenceProfileManager(Context context) {
    	this.context = context;
    	configManager = ConfigManager.getInstance(context);
    	profiles = new Hashtable<String, PreferenceProfile>();
    	prefs = ClientSettings.getInstance(context);
    	activeProfileId = prefs.getActivePreferenceProfileIdID();
    	xmlReader = new PreferenceProfilesXmlParser(this);
    	// This runs after the saved ID is read and the parser is built, so the table is filled
    	// before any caller can query it. Both the custom and the standard profile file types are
    	// passed to the config lookup.
    	loadPreferenceProfiles(new ConfigManager.ConfigFile[] {ConfigManager.ConfigFile.AppProfile_Custom,
				ConfigManager.ConfigFile.AppProfile}, "PreferenceProfiles");
    }    

    private void notifyProfileChanged() {
    	int activationState = ClientSettings.getInstance(context).getAppActivatedState();
    	// broadcast only in activated states 2 and 3
    	if (activationState == 2 ||
    		activationState == 3) {
			EventCenter.getInstance().broadcast(new OMPreferenceProfileChangeEvent());
    	}
	}

	private void loadPreferenceProfiles(ConfigManager.ConfigFile[] searchTypes, String lookFor) {
		File file = configManager.findConfigFile(searchTypes, new PolicyFileName(lookFor, "XML"));
    	// When no file is found, no profiles are loaded and getActive returns null.
    	if (file == null || ! file.exists()) {
    		return;
    	}
        FileInputStream fin = null;
        try {
        	fin = new FileInputStream(file);
        	xmlReader.readXML(fin);
        }
        catch (Exception e) {
        	Logger2.e("SMCPreferenceProfileManager", "Exception:", e.getMessage());
        }
        finally {
        	if (fin != null) {
        		try {
        			fin.close();
        		}
        		catch (IOException io) {
    	        	Logger2.e("SMCPreferenceProfileManager", "IOException:", io.getMessage());
        		}
        	}
        }
    }
    
    //	xml parser callback
	@Override
 	public void addPreferenceProfile(PreferenceProfile preferenceProfile) {
		// A profile whose ID is already in the table replaces the earlier entry.
		profiles.put(preferenceProfile.getID(), preferenceProfile);
	}

	@Override
	public SmartConnectConfig getActive() {
		// Returns null when nothing was loaded or no ID was saved. A saved ID with no matching
		// profile also gives null from the lookup.
		if (profiles.isEmpty() || (StringUtils.isNullOrEmpty(activeProfileId))) 
			return null;
		return profiles.get(activeProfileId);
	}

	@Override
	public void setAllowModifyFlag(boolean allowModifyFlag) {
		this.allowModify = allowModifyFlag;
	}

	@Override
	public boolean setDefaultPreferenceProfile(String id) {
		// A saved ID that still matches a loaded profile wins over the requested one. The call
		// then only logs a warning, but it still reports success and notifies.
		if ( this.activeProfileId!=null && profiles.get(activeProfileId)!=null) {
			Logger2.w("SMCPreferenceProfileManager", "Default active profile already exist");
		} else if (profiles.get(id)==null) {
			// An unknown requested ID returns false without changing state or notifying.
			Logger2.e("SMCPreferenceProfileManager", "Default preference profile doesn't match with any exist profile");
			return false;
		} else {
			// The ID is kept in memory and also persisted, so the next construction restores it.
			this.activeProfileId = id;
			prefs.setActivePreferenceProfileIdID(activeProfileId);
		}

		notifyProfileChanged();
		return true;
	}
}
