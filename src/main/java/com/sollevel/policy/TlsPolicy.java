/*
 * Maps SSIDs to allowed TLS protocol names read from the GlobalCMPolicy XML in the app profile.
 * initialize clears the map and then loads the file. HttpsSecurityPolicyParser reports each
 * network's protocols to the listener, which stores them by SSID, and getTLSProtocols reads that
 * map.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.config.HttpsSecurityPolicyParser;
import com.sollevel.config.PolicyFileName;
import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class TlsPolicy
{
	private String tag = TlsPolicy.class.getName();

    private HashMap<String, String[]> protocolsByNetwork;
    private static final PolicyFileName fileInfo = new PolicyFileName("GlobalCMPolicy", "XML");

    private void loadConfig(Context ctx)
    {
    	File policyFile = null;
    		ConfigManager.ConfigFile []configFiles = {ConfigManager.ConfigFile.AppProfile};
    		// Only the AppProfile location is searched; when no file is found the map stays empty
    		// and getTLSProtocols returns null for every network.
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
            // A parse failure is only logged; protocols stored before it remain.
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
     * Built with the other fields before the constructor body runs, so the parser gets a non-null
     * listener. A repeated SSID overwrites the earlier protocols.
     */
    private HttpsSecurityPolicyParser.ProtocolListener protocolListener = new HttpsSecurityPolicyParser.ProtocolListener() {
        @Override
        public void addNetworkProtocols(String ssid, String[] protocols) {
            protocolsByNetwork.put(ssid, protocols);
        }
    };

    HttpsSecurityPolicyParser parser;
    // constructor
    public TlsPolicy()
    {
        protocolsByNetwork = new HashMap<String, String[]>();

        parser = new HttpsSecurityPolicyParser(protocolListener);
    }

    public String[] getTLSProtocols(String networkName)
    {
        return protocolsByNetwork.get(networkName);
    }

    public void initialize(Context ctx)
    {
        protocolsByNetwork.clear();  // reset all
        loadConfig(ctx);             // load the policy file
    }
}
