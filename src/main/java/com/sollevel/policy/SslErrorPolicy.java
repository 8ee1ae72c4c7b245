package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.PolicyFileName;
import com.sollevel.config.SslErrorPolicyParser;
import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads POLICY file which specifies what SSL errors to ignore on a per host basis
 *
 */
public class SslErrorPolicy
{
    private String className = SslErrorPolicy.class.getName();
    private static final PolicyFileName policyFileName = new PolicyFileName("GlobalCMPolicy", "XML");
    /**
     * Each parsed entry is appended to the list for its host; initialize clears previous entries
     * first.
     */
    public SslErrorPolicyParser parser;

    // SslErrorEntry lists stored by host name
    private HashMap<String, List<SslErrorEntry>> sslErrorsByHost = new HashMap<String, List<SslErrorEntry>>();

    /**
     * Enum consisting of all possible SSL error types
     */
    public enum SslErrorType
    {
        NONE,
        UNTRUSTED,
        EXPIRED,
        INVALID
    }
    
    public class SslErrorEntry
    {
        private SslErrorType errorType;
        private boolean ignore;

        /* construct an SSLErrorEntry objects with ssl error type
         *  and whether or not to ignore that error
         */
        SslErrorEntry(SslErrorType sslErrType, boolean ignoreErr)
        {
            errorType = sslErrType;
            ignore = ignoreErr;
        }

        /**
         * @return SSL error type
         */
        public SslErrorType getErrorType()
        {
            return errorType;
        }

        /**
         * @return Whether or not the SSL error should be ignored
         */
        public boolean shouldIgnore()
        {
            return ignore;
        }
    }

    public SslErrorPolicy()
    {
        parser = new SslErrorPolicyParser(new SslErrorPolicyParser.SslErrorListener()
        {
            @Override
            public void addSslError(SslErrorType sslErrType, String host, boolean ignore)
            {
                List<SslErrorEntry> sslErrorEntries = sslErrorsByHost.get(host);
                if(sslErrorEntries == null)
                {
                    // The first error for a host creates its list; later ones append in file
                    // order.
                    sslErrorEntries = new ArrayList<SslErrorEntry>();
                }
                sslErrorEntries.add(new SslErrorEntry(sslErrType, ignore));
                sslErrorsByHost.put(host, sslErrorEntries);
            }
        });
    }

    /**
     * Loads the POLICY file if found
     *
     * @param ctx - current context
     */
    private void loadPolicyFile(Context ctx)
    {

        ConfigManager cfgManager = ConfigManager.getInstance(ctx);
        ConfigFile[] configFilesInPriority = {
                ConfigFile.AppProfile
        };

        File theFile = cfgManager.findConfigFile(configFilesInPriority, policyFileName);
        // Without a policy file no host has entries and getSslConfig returns null.
        if (theFile == null || !theFile.exists())
        {
            return;
        }
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(theFile);
            parser.readXML(fis); // parse policy file
        } catch (Exception e)
        {
            // Entries parsed before a failure stay in the map.
            Logger2.e(className, "Exception:", e.getMessage());
        } finally
        {
            closeStream(fis);
        }
    }

    /**
     * Closes the stream, logging any IOException
     * @param fis The FileInputStream
     */
    private void closeStream(FileInputStream fis)
    {
        if (fis != null)
        {
            try
            {
                fis.close();
            } catch (IOException ioe)
            {
                Logger2.e(className, "IOException:", ioe.getMessage());
            }
        }
    }

    /**
     * Returns a list of SSLErrorEntry objects that consists of certain ssl error
     * and whether or not to ignore that error for a specific host
     *
     * @param host The host for which to get the list of SSLErrorEntry objects
     * @return the list of SSLErrorEntry objects
     */
    public List<SslErrorEntry> getSslConfig(String host)
    {
        // Null when the host has no entries; matching is by exact host string.
        return sslErrorsByHost.get(host);
    }

    /**
     * Initialization
     * Loads the POLICY file
     *
     * @param ctx - current context
     */
    public void initialize(Context ctx)
    {
        sslErrorsByHost.clear();
        loadPolicyFile(ctx); //check for content values from policy file
    }

}
