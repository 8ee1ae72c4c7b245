package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.ErrorRetryRule;
import com.sollevel.config.LoginErrorPolicyParser;
import com.sollevel.config.PolicyFileName;
import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Policy for enabling AMION errors.
 * Loads POLICY file.
 */
public class AmionPolicy
{
    private String logTag = AmionPolicy.class.getName();
    private static final PolicyFileName policyFileName = new PolicyFileName("GlobalCMPolicy", "XML");
    private LoginErrorPolicyParser parser;
    // Set of AMION enabled error code stored by network name
    private HashMap<String, List<ErrorRetryRule>> errorsByNetwork = new HashMap<String, List<ErrorRetryRule>>();
    // Set of AMION enabled error codes that don't depend on which network is used
    private List<ErrorRetryRule> errors = new ArrayList<ErrorRetryRule>();
    
    
    public AmionPolicy()
    {
        // The parser is built once and feeds both collections; initialize clears them before each
        // reload so rules are not added twice.
        parser = new LoginErrorPolicyParser(new LoginErrorPolicyParser.LoginErrorListener()
        {
            
            @Override
            public void onNetworkFound(String network, List<ErrorRetryRule> retryRules)
            {
                errorsByNetwork.put(network, retryRules);
            }
            
            @Override
            public void onErrorsFound(List<ErrorRetryRule> retryRules)
            {
                // These rules are appended, so without the clear in initialize a second load would
                // duplicate them.
                errors.addAll(retryRules); // add to list of AMION enabled errors that can be triggered regardless
                                           // of the network
            }
        });
    }
    
    private void loadPolicyFile(Context context)
    {
        
        ConfigManager cfgManager = ConfigManager.getInstance(context);
        ConfigFile[] configFilesInPriority = {
                ConfigFile.AppProfile
        };
        
        File file = cfgManager.findConfigFile(configFilesInPriority, policyFileName);
        if (file == null || !file.exists())
        {
            return;
        }
        
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            parser.readXML(fis);
        } catch (Exception e)
        {
            Logger2.e(logTag, "Exception:", e.getMessage());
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
                Logger2.e(logTag, "IOException:", ioe.getMessage());
            }
        }
    }
    
    public void initialize(Context context)
    {
        errorsByNetwork.clear();
        errors.clear();
        loadPolicyFile(context);
    }
    
    /**
     * Verify if the error code is enabled for AMION retrying.
     * 
     * @param network the network name
     * @param errorCode the error code
     * @return true if AMION retrying is enabled for the error code
     */
    public boolean isAmIonRequired(String network, int errorCode)
    {
        // first check the errors enabled for any network condition
        boolean amIonRequired = false;
        
        // Network-independent rules are checked first; the network-specific list is only consulted
        // when they give false.
        amIonRequired = hasRetryCode(1, errors, errorCode);
        
        if (!amIonRequired)
        {
            // If it's not required by the network
            // network specific error codes
            List<ErrorRetryRule> retryRules = errorsByNetwork.get(network);
            // A network with no rules in the policy simply counts as not required.
            if (retryRules != null)
            {
                // first we look for 'AmIon' rules under the error retry criteria
                amIonRequired = hasRetryCode(1, retryRules, errorCode);                
            }
        }
        
        Logger2.i(logTag, String.format("AMION retry for %s %d  result: %s", network, errorCode, amIonRequired));
        return amIonRequired;
        
    }
    
    /**
     * Finds the error inside the list of retryRules
     * 
     * @param amIon the rule type to look for
     * @param retryRules the rules to search
     * @param errorCode the error code
     * @return true if the error is found otherwise is false
     */
    private boolean hasRetryCode(int amIon, List<ErrorRetryRule> retryRules, int errorCode)
    {
        // Only the first rule with a matching amIOn value and a non-null code list decides the
        // result; later rules of the same type are never checked.
        for (ErrorRetryRule retryRule: retryRules)
        {
            if (retryRule.amIOn == amIon && retryRule.errorCodes != null)
            {
                // Returning here means a code that appears only in a second matching rule yields
                // false.
                return retryRule.errorCodes.contains(errorCode);
            }
        }
        
        return false;
    }
 
}
