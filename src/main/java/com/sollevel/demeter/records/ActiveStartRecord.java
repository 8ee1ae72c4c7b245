/*
 * Captures the start of an active session (network, device, scan, identifiers, reason codes and a
 * list of Kronos responses) and turns it into a JSON object with short keys.
 * ActiveStartRecordBuilder gathers the values and defaults both integer codes to -1 and the Kronos
 * list to an empty ArrayList; build() then hands the builder to the constructor. getJSONObject()
 * writes the time stamp first, then each nested record only when present, the two string
 * identifiers on every call, and the codes and auth type only when set.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for holding Active Start record
 *
 */
public class ActiveStartRecord extends Record2
{
    /**
     * Tag passed to Logger2 when JSON building fails.
     */
    private static String logTag = "ActiveStartRecord";
	private final NetworkRecord activeNetworkRecord;
    private final DeviceRecord deviceRecord;
    private final ScanRecord scanRecord;
    private final String baseSessionId;
    private final String connectionSource;
    private final String authType;
    /**
     * The -1 initialiser is overwritten in the constructor, which always copies the builder's
     * value.
     */
    private int decisionSource = -1;
    /**
     * Must not be null, because getJSONObject() calls size() on it without a check; the builder
     * supplies an empty list unless addKronosResponseList replaces it.
     */
    private final List<KronosResponseRecord> kronosRecords;
    private final int wifiConnectReason;
    
    public ActiveStartRecord(ActiveStartRecordBuilder builder)
    {
        super(builder);
		activeNetworkRecord = builder.activeNetworkRecord;
        deviceRecord = builder.deviceRecord;
        scanRecord = builder.scanRecord;
        baseSessionId = builder.baseSessionId;
        connectionSource = builder.connectionSource;
        kronosRecords = builder.kronosRecords;
        decisionSource = builder.decisionSource;
        authType = builder.authType;
        wifiConnectReason = builder.wifiConnectReason;
    }

    /**
     * Gets the json object representing this active start record
     *
     * @return json object for active start record
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();
        try 
        {   
            // timeStamp is inherited from Record2 and goes under "t" before any other key.
            json.put("t", timeStamp);
            if (activeNetworkRecord != null)
            {
                json.put("net", activeNetworkRecord.getJSONObject());
            }
            // bsid and cs are passed through StringUtils.null2Empty instead of being null-checked,
            // so both keys are written whether or not a value was set.
            json.put("bsid", StringUtils.null2Empty(baseSessionId));
            if (scanRecord != null)
            {
                json.put("scan",scanRecord.getJSONObject());
            }
            if (deviceRecord != null)
            {
                json.put("dv",deviceRecord.getJSONObject());    
            }
            json.put("cs",StringUtils.null2Empty(connectionSource));
            // Example: addDecisionSource(2) writes "ds":2, while leaving the builder default -1
            // omits the key; "cr" follows the same rule.
            if (decisionSource != -1)
            {
                json.put("ds", decisionSource);
            }
            if (wifiConnectReason != -1)
            {
            	json.put("cr", wifiConnectReason);
            }
            // add authType if exists
            if(!StringUtils.isNullOrEmpty(authType)) {
            	json.put("auth", authType);
            }
            // A non-empty list becomes an array under "kr" in list order; an empty list adds
            // nothing.
            if(kronosRecords.size()>0)
            {
                Iterator<KronosResponseRecord> iterator = kronosRecords.iterator();
                JSONArray jsonArray = new JSONArray();
                while(iterator.hasNext())
                {
                    jsonArray.put(iterator.next().getJSONObject());
                }
                json.put("kr",jsonArray);
            }
        }
        catch (JSONException e)
        {
            // The exception is logged and the partly built object is still returned.
            Logger2.error(logTag,"Exception:",e.getMessage());
        }
        return json;
    }

    /**
     * Builds ActiveStart record
     *
     */
    public static class ActiveStartRecordBuilder extends Builder
    {
        private NetworkRecord activeNetworkRecord;
        private DeviceRecord deviceRecord;
        private ScanRecord scanRecord;
        private String baseSessionId;
        private String connectionSource;
        private String authType;
        private List<KronosResponseRecord> kronosRecords;
        /**
         * These -1 defaults are the "not set" markers that getJSONObject() checks before writing
         * "ds" and "cr".
         */
        private int decisionSource = -1;
        private int wifiConnectReason = -1;
        
        public ActiveStartRecordBuilder()
        {
            // Starting with an empty list lets the size() check in getJSONObject() run when no
            // responses were added.
            kronosRecords  = new ArrayList<KronosResponseRecord>();
        }
        
        public ActiveStartRecordBuilder addActiveNetworkRecord(NetworkRecord activeNetworkRecord)
        {
            this.activeNetworkRecord = activeNetworkRecord;
            return this;
        }

        public ActiveStartRecordBuilder addDeviceRecord(DeviceRecord deviceRecord)
        {
            this.deviceRecord = deviceRecord;
            return this;
        }

        public ActiveStartRecordBuilder addScanRecord(ScanRecord scanRecord)
        {
            this.scanRecord = scanRecord;
            return this;
        }

        public ActiveStartRecordBuilder addWiFiConnectReason(int wifiConnectReason)
        {
            this.wifiConnectReason = wifiConnectReason;
            return this;
        }
        
        public ActiveStartRecordBuilder addBaseSessionId(String baseSessionId)
        {
            this.baseSessionId = baseSessionId;
            return this;
        }
        public ActiveStartRecordBuilder addKronosResponseList(List<KronosResponseRecord> kronosRecords)
        {
            // Replaces the default list with the caller's own list. The argument must not be null,
            // because getJSONObject() calls size() on it.
            this.kronosRecords = kronosRecords;
            return this;
        }
        public ActiveStartRecordBuilder addConnectionSource(String connectionSource)
        {
            this.connectionSource = connectionSource;
            return this;
        }

        public ActiveStartRecordBuilder addDecisionSource(int decisionSource)
        {
            this.decisionSource = decisionSource;
            return this;
        }

        public ActiveStartRecordBuilder addAuthType(String authType)
        {
            this.authType = authType;
            return this;
        }

        public ActiveStartRecord build()
        {
            return new ActiveStartRecord(this);
        }
    }
}
