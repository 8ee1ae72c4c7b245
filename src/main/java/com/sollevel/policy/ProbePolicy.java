/*
 * Loads probe exclusions by manufacturer and model from the GlobalCMPolicy XML file in the
 * AppProfile config location. The context is kept from construction and used later: initialize
 * must run before getProbeExcludedManufacturers returns any parsed data. Each initialize builds a
 * fresh ExcludeModelsXmlParser and parses the file into it, and the getter then reads the
 * manufacturers straight from that parser. ManufacturerExclusion and its nested ExcludedModel are
 * plain holders for the parsed entries, with toString output meant for logging.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.ExcludeModelsXmlParser;
import com.sollevel.config.PolicyFileName;
import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbePolicy
{
    private ExcludeModelsXmlParser policy;
    private static final PolicyFileName policyFileName = new PolicyFileName("GlobalCMPolicy", "XML");
    private Context context;
    public ProbePolicy(Context ctx)
    {
        context = ctx;
    }
    
    public void initialize()
    {
        // A new parser on each call drops the manufacturers from any earlier load instead of
        // merging with them, so calling initialize again reloads from scratch.
        policy = new ExcludeModelsXmlParser(); //new load policy
        loadPolicyFile(context);
    }
       
    
    private void loadPolicyFile(Context context)
    {        
        ConfigManager cfgManager = ConfigManager.getInstance(context);
        ConfigFile[] configFilesInPriority = {
                ConfigFile.AppProfile
        };
        
        File file = cfgManager.findConfigFile(configFilesInPriority, policyFileName);
        // If the file is missing, the parser created in initialize stays in place without having
        // read anything, so the getter returns whatever that unparsed parser reports rather than
        // the empty-list fallback.
        if (file == null || !file.exists())
        {
            return;
        }
        
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            policy.readXML(fis);// parse policy file
        } catch (Exception e)
        {
            Logger2.e("OM.ProbePolicy", "Exception:", e.getMessage());
            // Parse and open failures are only logged and never reach the caller; the finally
            // block still runs after this return, so the stream is closed on both paths.
            return;
        } finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                } catch (IOException ioe)
                {
                    Logger2.e("OM.ProbePolicy", "IOException:", ioe.getMessage());
                }
            }
        }
    }
    
    /**
     * Gets a list of Probeable manufacturer exclusions
     * 
     * @return the excluded manufacturers, empty if not initialized
     */
    public List<ManufacturerExclusion> getProbeExcludedManufacturers()
    {
        // policy is null only before the first initialize; in that case a new empty list comes
        // back each time.
        if(policy != null)
            return policy.getManufacturers();

        return new ArrayList<ManufacturerExclusion>(); 
    }
    
    /**
     * Class to represent a Manufacturer excluded from probing
     *
     */
    public static class ManufacturerExclusion
    {
        private final String name;
        private final boolean excludeAll;
        /**
         * Starts non-null and is never reassigned, so addModels only appends; duplicates are kept,
         * and a null argument makes addAll throw NullPointerException.
         */
        private List<ExcludedModel> models = new ArrayList<ExcludedModel>();

        public ManufacturerExclusion(String name, boolean exclueAll)
        {
            this.name = name;
            this.excludeAll = exclueAll;
        }

        public void addModels(List<ExcludedModel> models)
        {
            this.models.addAll(models);
        }

        /**
         * @return the models
         */
        public List<ExcludedModel> getModels()
        {
            // Returns the live list, so changes made by a caller show up in this exclusion.
            return models;
        }

        /**
         * @return the name
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return the excludeAll
         */
        public boolean isExcludeAll()
        {
            return excludeAll;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Name:").append(name).append(", ");
            sb.append("ExcludeAll:").append(excludeAll).append(", ");

            // The Models section is left out when there are no models, so a bare entry reads
            // "Name:foo, ExcludeAll:true, " with its trailing separator.
            if (models != null && models.size() > 0)
            {
                sb.append("Models:{");
                for (ExcludedModel model : models)
                {
                    sb.append(model.toString()).append(" ");
                }
                sb.append("}, ");
            }

            return sb.toString();
        }

        public static class ExcludedModel
        {
            private String name;
            /**
             * Both versions stay 0 until their setters are called, and toString treats 0 as unset.
             */
            private int minOsVersion;
            private int maxOsVersion;

            public int getMaxOsVersion()
            {
                return maxOsVersion;
            }

            public int getMinOsVersion()
            {
                return minOsVersion;
            }

            public String getName()
            {
                return name;
            }

            public void setMaxOsVersion(int maxOsVersion)
            {
                this.maxOsVersion = maxOsVersion;
            }

            public void setMinOsVersion(int minOsVersion)
            {
                this.minOsVersion = minOsVersion;
            }

            public void setName(String name)
            {
                this.name = name;
            }

            @Override
            public String toString()
            {
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                sb.append("Name:").append(name);

                // For a model with minOsVersion 0 and maxOsVersion 5, only the max is printed:
                // "[Name:m, MaxSdkVersion:5]".
                if (minOsVersion != 0)
                    sb.append(", ").append("MinSdkVersion:").append(minOsVersion);
                if (maxOsVersion != 0)
                    sb.append(", ").append("MaxSdkVersion:").append(maxOsVersion);

                sb.append("]");

                return sb.toString();
            }
        }
    }    
}
