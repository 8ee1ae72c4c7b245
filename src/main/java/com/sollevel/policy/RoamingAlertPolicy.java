package com.sollevel.policy;

import android.content.Context;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.CmPolicyParser;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.PolicyFileName;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.Logger2;
import com.sollevel.device.MacAddressFormatter;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.ConcreteEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.eventbus.EventListener;
import com.sollevel.eventbus.EventManager;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.notify.NotificationListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for handling roaming alerts.
 * Loads the POLICY file and participates in all appropriate network status updates
 * to determine how, where, and when roaming alerts should be shown.
 *
 */
public class RoamingAlertPolicy
{
    private static final String TAG = "OM.RoamingAlertPolicy";
    private static final PolicyFileName policyFileName = new PolicyFileName("PartnerCMPolicy", "XML");

    public interface RoamingAlertListener
    {
    }
    
    /** Group of alerts, by alertType, that share a common alert text */
    class RoamingAlertGroup
    {
        private String alertText = null;
        private String authMethodPrefix = null;
    
        private List<NetworkExclusion> exclusions = null;
        
        RoamingAlertGroup(String authPrefix, String text)
        {
            authMethodPrefix = authPrefix;
            alertText = text;
            exclusions = new LinkedList<NetworkExclusion>();
        }
        
        /** Adds an exclusion to the list;  exclusions define networks that should NOT show the roaming alert */
        void addExclusion(NetworkExclusion ex)
        {
            exclusions.add(ex);
        }

        /** Returns true if the specified network is excluded from roaming alerts. 
         *  @param  group  The RoamingAlertGroup for this network.
         *  @param  net    The current network.
         */
        boolean isExcluded(RoamingAlertGroup group, WifiNetwork net)
        {
            // The BSSID is stored in the authMethod slot of the exclusion, so exclusions match on
            // SSID and optionally the access point address.
            NetworkExclusion ex = new NetworkExclusion(net.ssid, net.bssid);
            for (NetworkExclusion exclusion : exclusions)
            {
                // The first matching exclusion wins, and each match is logged.
                if (exclusion.compareTo(ex))
                {
                    Logger2.i(TAG, "Network " + ex.toString() + "is excluded from roaming alerts...");
                    return true;
                }
            }
            return false;
        }
    };
    
    // tuple of SSID @bssid to be used for exclusions list on an exclusive alert
    class NetworkExclusion
    {
        private String ssid;
        private String authMethod;
        
        public NetworkExclusion(String s, String a)
        {
            ssid = s;
            // The value is normalized by MacAddressFormatter so exclusions and live networks
            // compare in the same format.
            authMethod = MacAddressFormatter.convertToOMFormat(a);
        }
        
        // two exclusions are equal iff they match on SSID, and, if present on exclusion, match on authMethod.  
        // NOTE: if exclusion does NOT have authMethod, then the two are still considered equal, regardless of what
        //       value (if any) authMethod has in this case
        public boolean compareTo(NetworkExclusion other)
        {
            // SSIDs compare without case, e.g. "Cafe" matches "CAFE".
            boolean same = (ssid.compareToIgnoreCase(other.ssid) == 0);
            if (!same)
                return false;

            if (StringUtils.isNullOrEmpty(authMethod)) // skip authMethod check iff exclusion's authMethod is not set
                return true;

            // An exclusion with an address never matches a network whose address is null.
            return (other.authMethod != null) && (authMethod.compareToIgnoreCase(other.authMethod) == 0);
        }
        
        @Override
        public String toString()
        {
            if (authMethod == null)
                return ssid;
            
            return ssid + " <" + authMethod +">";
        }
    }

    
    /** Alert groups by alert name */
    private Map<String, RoamingAlertGroup> groupsByName = null;
    private AcaMigrationCallback alertDisplay = null;
    private boolean alertsEnabled = false;
    
    private RoamingAlertGroup activeGroup;
    private EventListener<ConcreteEvent> roamingListener = null;
   
    public RoamingAlertPolicy()
    {
    }
    
     /**
      * A network is roaming only when it is not exclusive, its auth method falls under an alert
      * group, and that group does not exclude it.
      */
     public boolean isRoaming(WifiNetwork net)
    {
        // no roaming alert on an exclusive network
        if (net.isExclusive() || !alertsEnabled)
            return false;

        RoamingAlertGroup group = findGroup(net.getAuthMethod());
        if (group != null)
        {
            // Each group is checked against its own exclusions.
            return !group.isExcluded(group, net);
        }

        return false;
    }

    /**
     * Shows the roaming alert if the network of the event is roaming.
     * @param event the pre-login event
     * @return always false, so that normal error processing is performed
     */
    public boolean processPreloginEvent(OMPreLoginEvent event)
    {
        WifiNetwork net = event.getWifiNetwork();
        if (isRoaming(net))
        {
            // An alert not shown leaves no answer to wait for, so the login goes ahead at once.
            if (!showRoamingAlert(net, event.getConnectionMode(), new RoamingAlertListener(){}))
                EventCenter.getInstance().broadcast(new OMLoginEvent(net));
        }

        // We always return false since normal error processing should occur. 
        return false;
    }
    
    /**
     * Shows the roaming alert if the network of the event is roaming.
     *
     * @param precEvent the pre-connect event
     * @param listener the roaming alert listener
     * @return boolean false if a roaming alert is shown, true otherwise
     */
    public boolean processPreconnectEvent(OMPreConnectEvent precEvent, RoamingAlertListener listener)
    {
        WifiNetwork net = precEvent.getWifiNetwork();
        ConnectionTrigger connTrigger = precEvent.getConnectionMode();
        // The flag is reset first so a network not roaming now does not keep a stale value from an
        // earlier alert.
        net.setRoamingAlertShown(false);
        
        if (isRoaming(net))
            return !showRoamingAlert(net, precEvent.getConnectionMode(), listener);
        
        return true;
    }

    /**
     * Handles roaming alert dismiss action
     */
    private void dismissActiveAlert()
    {
        if (activeGroup == null)
            return;

        if (alertDisplay != null)
            alertDisplay.dismissAlert(activeGroup.alertText);

        activeGroup = null;

        // The listener is detached here so any later event does not dismiss again.
        EventManager.getInstance().detachListener(roamingListener);
        roamingListener = null;
    }
    
    /**
     * Loads the roaming alert groups from the policy file and sets the alert display.
     */
    void start(Context ctx, AcaMigrationCallback display)
    {
        ConfigManager cfgManager = ConfigManager.getInstance(ctx);
        // A new map per start drops groups from any earlier load, even when no file is found.
        groupsByName = new HashMap<String, RoamingAlertGroup>();
        ConfigFile[] configFilesInPriority = {
                ConfigFile.AppProfile_PartnerConfig,
                ConfigFile.AppProfile,
                ConfigFile.AppBundle_PartnerConfig
        };
        File theFile = cfgManager.findConfigFile(configFilesInPriority, policyFileName);
        if(theFile != null)
        {
            tryLoadFile(theFile);
            Logger2.i(TAG, "Loading from path = " + theFile.getPath());
        }
        else
        {
            Logger2.i(TAG, "File not found fileName = " + policyFileName);
        }

        // The display is set even when loading failed, so alerts may be shown only for groups that
        // were loaded.
        alertDisplay = display;
    }    
    
    /**
     * Loads the policy file if it exists.
     * 
     * @param policy the policy file
     * @return true if the file was loaded
     */
    private boolean tryLoadFile(File policy)
    {
        boolean tryUpdate = policy.exists();
        if (!tryUpdate)
            return false;
        try
        {
            loadPolicyFile(policy);
        } catch (Exception e)
        {
            Logger2.e(TAG, "Exception occured while loading file...");
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /** Retrieves the roaming alert group associated with the specified network */
    private RoamingAlertGroup findGroup(String repDomain)
    {
        // Null or empty auth methods never match a group, so such networks are never roaming.
        if ((repDomain != null) && (repDomain.length() > 0))
        {
            Collection<RoamingAlertGroup> groups = groupsByName.values();
             
            // Groups are visited in HashMap order, so when two prefixes both match, which group
            // wins is not fixed.
            for (RoamingAlertGroup g : groups)
            {
                if (repDomain.startsWith(g.authMethodPrefix))
                {
                    return g;
                }
            } 
        }
        return null;
    }
    
    private boolean showRoamingAlert(WifiNetwork net, ConnectionTrigger connTrigger, RoamingAlertListener callback)
    {
        RoamingAlertGroup alertGroup = findGroup(net.getAuthMethod());
        boolean shown = false;

        NotificationListener alert = new NotificationListener(){};
        
        // Any alert already up is dismissed first so only one roaming alert is active at a time.
        dismissActiveAlert();

        // The loop runs once; break just leaves it when the alert was shown.
        do if (alertDisplay != null && alertDisplay.showAlert(alertGroup.alertText, alert))
        {
            shown = true;
            break;
        }
        while(false);

        if (shown)
        {
            // dismiss the roaming alert when the next event arrives
            attachRoamingListener();
            activeGroup = alertGroup;
            net.setRoamingAlertShown(true);
        }
        return shown;
    }
    
    private void attachRoamingListener()
    {
        // Any earlier listener is detached first so only one dismiss listener is attached.
        EventManager.getInstance().detachListener(roamingListener);

        // Listens to the base event type, so the next event of any kind dismisses the alert.
        roamingListener = new EventListener<ConcreteEvent>(ConcreteEvent.class){
            @Override
            public void onEvent(ConcreteEvent event)
            {
                // dismiss the popup
                dismissActiveAlert();
            }
        };
        EventManager.getInstance().attachListener(roamingListener);
    }

    private void loadPolicyFile(File f) throws IOException, XmlPullParserException
    {
        CmPolicyParser parser = new CmPolicyParser(new CmPolicyParser.PolicyListener(){
            @Override
            public void addAlert(String internalAlertName, String text)
            {
                RoamingAlertGroup group = new RoamingAlertGroup(internalAlertName, text);
                // An alert with a repeated name replaces the earlier group, losing its exclusions.
                groupsByName.put(internalAlertName, group);
            }

            @Override
            public void enableAlerts(boolean enable)
            {
                alertsEnabled = enable;
            }

            @Override
            public void excludeNetwork(String internalAlertName, String ssid, String authMethod)
            {
                RoamingAlertGroup group = groupsByName.get(internalAlertName);
                // Exclusions for an alert not yet defined in the file are dropped, so alerts must
                // precede their exclusions.
                if (group != null)
                {
                    group.addExclusion( new NetworkExclusion(ssid, authMethod) );
                }
            }
        });
        
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(f);
            // Parse errors propagate to tryLoadFile; the stream is still closed here.
            parser.readXML(fis);
        } finally
        {
            closeStream(fis);
        }
    }

    private void closeStream(FileInputStream fis)
    {
        if (fis != null)
        {
            try
            {
                fis.close();
            } catch (IOException ioe)
            {
                Logger2.e(TAG, "IOException: ", ioe.getMessage());
            }
        }
    }
}
