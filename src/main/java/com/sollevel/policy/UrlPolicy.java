package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.InflightPolicyXmlParser;
import com.sollevel.config.PolicyFileName;
import com.sollevel.config.PolicyUrl;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Wrapper class around policy file parser
 * which loads a policy file and provides
 * policy information.
 */
public class UrlPolicy
{
    /**
     * Despite its name this field only serves as the log tag for this class.
     */
    private String networkUrls = UrlPolicy.class.getName();
    private InflightPolicyXmlParser parser;
    private static final PolicyFileName policyFileName = new PolicyFileName("GlobalCMPolicy", "XML");
    // HashMap of Inflight policy url objects stored by network name
    private HashMap<String, PolicyUrlMap> urlInfoByNetwork = new HashMap<String, PolicyUrlMap>();
    
    public UrlPolicy()
    {
        String defaultWifiNetwork = "Example_Wi-Fi";
        // The defaults registered in initialize are stored under this name, so a policy file entry
        // for the same network replaces them.
        networkName = defaultWifiNetwork; // default network name
        // set default parser listener
        parser = new InflightPolicyXmlParser(new InflightPolicyXmlParser.NetworkUrlListener()
        {
            @Override public void onNetworkUrlInfo(String network, PolicyUrlMap urlInfo)
            {
                // A later entry for the same network replaces the earlier map, which is how the
                // policy file overrides the defaults.
                urlInfoByNetwork.put(network, urlInfo);
            }
        });
    }

    /**
     * Method to register the default inflight urls.
     */
    private void registerDefaultUrls()
    {
        PolicyUrlMap policyUrlMap = new PolicyUrlMap();
        policyUrlMap.put("PortalStatus", new PolicyUrl("https://wifi.example/portal/client/v1/healthcheck", "ExampleClient", 15 * 1000));
        policyUrlMap.put("ServiceStatus", new PolicyUrl("https://wifi.example/portal/client/v1/connState", "ExampleClient", 15 * 1000));        
        policyUrlMap.put("ActivateDevice", new PolicyUrl("https://wifi.example/portal/client/v1/activatedevice", "ExampleClient", 15 * 1000));      
        policyUrlMap.put("ActivationState", new PolicyUrl("https://wifi.example/portal/client/v1/activationstate", "ExampleClient", 15 * 1000));

        
        // Each call replaces the whole map for the default network, so initialize must clear first
        // and load the file afterwards for file entries to win.
        urlInfoByNetwork.put(networkName, policyUrlMap);
    }
    
    private void loadPolicyFile(Context context)
    {
        ConfigManager cfgManager = ConfigManager.getInstance(context);
        ConfigFile[] configFilesInPriority = {
                ConfigFile.AppProfile
        };
        File file = cfgManager.findConfigFile(configFilesInPriority, policyFileName);
        // With no policy file only the defaults remain, which is not treated as an error.
        if (file == null || !file.exists())
        {
            return;
        }
        
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            parser.readXML(fis); // read policy file into memory by parsing each url section for a network
        } catch (Exception e)
        {
            // A parse failure is only logged; networks stored before the failure stay in the map.
            Logger2.e(networkUrls, "Exception:", e.getMessage()); 
        } finally
        {
            closeStream(fis);
        }
    }
    
    private void closeStream(FileInputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            } catch (IOException ioe)
            {
                Logger2.e(networkUrls, "IOException:", ioe.getMessage());
            }         
        }        
    }
    
    /**
     * Returns the inflight policy url map for a network
     * 
     * @param network the network name
     * @return the url map, or null if none is known for the network
     */
    public PolicyUrlMap getInFlightUrlMap(String network)
    {
        return urlInfoByNetwork.get(network);
    }

    private String networkName;

    public void initialize(Context context)
    {
        // Clearing first drops networks from a previous policy file, so nothing stale survives a
        // reload.
        urlInfoByNetwork.clear();
        registerDefaultUrls(); // init the default url map values
        loadPolicyFile(context); //check for new policy file and override defaults, add on new url maps
    }

}
