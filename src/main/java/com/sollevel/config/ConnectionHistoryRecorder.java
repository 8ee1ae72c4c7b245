/*
 * Listens for connection result events and, for wifi successes and failures only, writes a row to
 * the recent connection history on a separate thread. The constructor subscribes a listener to the
 * event center once per instance. The listener maps the event status to 1 or 0 and hands off to
 * recordConnectionAsync, which runs recordConnection off the calling thread. recordConnection
 * builds one NetworkRecord, stores it for the connected BSSID, then reuses it for every other
 * BSSID the network service associates with the SSID, and finally broadcasts a history event.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.DataSource;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.device.Logger2;
import com.sollevel.device.NamedThread;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.receivers.EventReceiver;

import java.util.Date;
import java.util.List;

/**
 * Records the results of wifi network connections into the recent
 * connection history.
 */
public class ConnectionHistoryRecorder
{
    /**
     * Kept from the first getInstance call, and used for config, preferences, the database helper
     * and the network service.
     */
    private Context context;
    private static ConnectionHistoryRecorder instance;

    private ConnectionHistoryRecorder(Context context)
    {
        this.context = context;
        // The subscription happens in the constructor, so as long as the single instance is
        // reused, each result event is handled once.
        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultListener());
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static ConnectionHistoryRecorder getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new ConnectionHistoryRecorder(context);
        }
        return instance;
    }

    /**
     * This private class is where we handle keeping track of wifi connection
     * successes/failures. Results with any other status are ignored.
     */
    private class ConnectionResultListener extends EventReceiver<OMConnectionResultEvent>
    {

        @Override
        public void onEvent(final OMConnectionResultEvent event)
        {
            int connectionStatus;
            ConnectionEvent status = event.getStatus();
            if(event.getNetworkType().equals(DataSource.WIFI)) //if it's wifi
            {
                // Failed maps to 0 and connected to 1, while any other status returns without
                // recording anything.
                switch(status)
                {
                    case CONNECTION_FAILED:
                        connectionStatus = 0;
                        break;
                    case CONNECTED:
                        connectionStatus = 1;
                        break;
                    default:
                        return;
                }
                recordConnectionAsync(event, connectionStatus);
            }
        }
    }

    /**
     * Runs {@link #recordConnection(com.sollevel.events.OMConnectionResultEvent, int)
     * }
     * in a background thread to ensure that we're not blocking the UI thread.
     * @param event The event we should process.
     * @param connectionStatus the connection status to log
     */
    private void recordConnectionAsync(final OMConnectionResultEvent event, final int connectionStatus)
    {
        // Only failures to create or start the thread are caught here; errors during recording are
        // caught and logged inside recordConnection.
        try
        {
            final NamedThread thread;
            thread = new NamedThread(new Runnable()
            {
                @Override
                public void run()
                {
                    recordConnection(event, connectionStatus);
                }
            }, "OM.recordHistory");
            thread.start();
        } catch(Exception e)
        {
            Logger2.e("EventReciverClientHistory", e.getMessage());
        }
    }

    /**
     * Creates and records a NetworkRecord in the database, and notifies the
     * observers that a new record has been added.
     * @param event The event we should process.
     * @param connectionStatus the connection status to log
     */
    private void recordConnection(OMConnectionResultEvent event, int connectionStatus)
    {
        try
        {
            // A network that is not a WifiNetwork throws ClassCastException, which the outer catch
            // logs, so nothing is stored or broadcast.
            WifiNetwork wNetworkInfo = (WifiNetwork) event.getNetwork();
            String ssid = wNetworkInfo.getSSID();
            if(StringUtils.isNullOrEmpty(ssid))
            {
                Logger2.i("EventReciverClientHistory", "SSID is null or empty, not writing ClientHistory");
                return;
            }

            ConnectionTrigger trigger = event.getConnectionMode();
            int connStatusCode = event.getStatusCode();
            // These are the values kept for networks without authentication support: requireAuth
            // 0, rtnStatus 0 and credStatus -1.
            int supportAuth = 0;
            int retStatus = 0;
            int credStatus = -1;
            if(wNetworkInfo.supportsAuthentication())
            {
                supportAuth = 1;
                // With the credential check enabled, credStatus comes from the stored auth check
                // result: AUTHENTICATED gives 50, REJECTED 100, UNRESOLVED 1, and any other string
                // leaves -1. With the check disabled, credStatus is 0.
                if (ConfigManager.getInstance(context).isCheckCredEnabled()) {
                    String authResult = UserPreferences.getInstance(context)
                            .getAuthCheckResult();
                    if (authResult.equals("AUTHENTICATED")) {
                        credStatus = 50;
                    } else if (authResult.equals("REJECTED")) {
                        credStatus = 100;
                    } else if (authResult.equals("UNRESOLVED")) {
                        credStatus = 1;
                    }
                } else {
                    credStatus = 0;
                }

                // Extras are used only when they are a non-empty String; for example "7" gives
                // rtnStatus 7, while "abc" fails parsing, is logged and leaves 0.
                Object obj = event.getExtras();
                if(obj != null && obj instanceof String)
                {
                    String extrasInString = (String)obj;
                    if(!StringUtils.isNullOrEmpty(extrasInString))
                    {
                        try
                        {
                            retStatus = Integer.parseInt(extrasInString);
                        } catch(NumberFormatException e)
                        {
                            retStatus = 0;
                            Logger2.e("EventReciverClientHistory", "rtnStatus: ", e.getMessage());
                        }
                        
                    }
                }
            }

            RecentConnectionHelper datasource = RecentConnectionHelper.getInstance(context);

            NetworkRecord record = new NetworkRecord();

            record.setSsid(ssid);
            record.setBssid(wNetworkInfo.bssid);
            // A null primary BSSID becomes an empty string only for the comparison below, so every
            // non-null associated BSSID is then inserted as secondary.
            String bssid = (wNetworkInfo.bssid != null) ? wNetworkInfo.bssid : "";
            record.setConnectionStatus(connectionStatus);
            record.setConnectionStatusCode(connStatusCode);
            try
            {
                // The enum ordinal is stored, so reordering the ConnectionTrigger constants
                // changes the meaning of stored values. A null trigger raises
                // NullPointerException, which is not caught here but by the outer catch.
                record.setConnect_mode(trigger.ordinal());
            } catch (EnumConstantNotPresentException ec)
            {
                Logger2.e("EventReciverClientHistory", ec.getMessage());
            }
            record.setDirId(wNetworkInfo.getDirID());
            record.setRtnStatus(retStatus);
            record.setCredStatus(credStatus);
            record.setRequireAuth(supportAuth);
            record.setExclusive(wNetworkInfo.isExclusive());
            record.setTimeStamp(StringUtils.getDateTimeString(
                    new Date(), context));
            record.setSysTime(System.currentTimeMillis());

            //Insert the connection history for the primary BSSID
            datasource.recordRecentConnection(record, 1);
            
            if(ssid != null)
            {
                // The same record object is reused: its BSSID and system time are overwritten
                // before each secondary insert, which passes 0 instead of 1 as the second
                // argument.
                List<String> listSecondaryBSSID = NetworkService.getInstance(context).getAssociatedBSSIDs(ssid);
                if (listSecondaryBSSID != null) {
                    for(String associatedBssid : listSecondaryBSSID)
                    {
                        //If the associated BSSID is not primary then insert
                        if(associatedBssid != null && !associatedBssid.equals(bssid))
                        {
                            record.setBssid(associatedBssid);
                            record.setSysTime(System.currentTimeMillis());
                            datasource.recordRecentConnection(record, 0);
                        }
                    }
                }
            }
            
            // Reached only when every insert finished without throwing, because any exception
            // skips the broadcast.
            EventCenter.getInstance().broadcast(new OMRecentConnectionHistoryEvent(record));
        } catch(NumberFormatException nfe)
        {
            Logger2.e("EventReciverClientHistory", nfe.getMessage());
        } catch(Exception e)
        {
            Logger2.e("EventReciverClientHistory", e.getMessage());
        }
    }
}
