package com.sollevel.demeter.records;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiUsageRecord extends Record2
{
    private final long receivedBytes;
    private final long transferredBytes;

    /**
     * initialize Wifi usage stat record using builder
     * 
     * @param builder Wifi usage record builder object
     */
    public WifiUsageRecord(WifiUsageRecordBuilder builder)
    {
        super(builder);
        receivedBytes = builder.receivedBytes;
        transferredBytes = builder.transferredBytes;
    }


    /**
     * Builds Wifi usage record from json object
     * 
     * @param jsonObject - usage json object
     * @return Wifi usage record object from json object
     */
    public static WifiUsageRecord fromJson(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            WifiUsageRecordBuilder builder = (WifiUsageRecordBuilder) RecordFactory
                    .createBuilder(RecordFactory.WIFI_USAGE);
            // Missing keys read as 0 through optLong, and both keys are always written.
            builder.setReceivedBytes(jsonObject.optLong("rxb")).setTransferredBytes(
                    jsonObject.optLong("txb"));
            return builder.build();
        }

        return null;
    }

    /**
     * Gets the json object representing this wifi usage record
     * 
     * @return json object for wifi usage record
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("rxb",receivedBytes);
            json.put("txb",transferredBytes);
        }
        catch (JSONException e)
        {
            Log.e("OM.WiFiUsageRecord",e.getMessage());
        }
        return json;
    }

    /**
     * Builds WifiUsage record
     *
     */
    public static class WifiUsageRecordBuilder extends Builder
    {
        private long receivedBytes;
        private long transferredBytes;

        public WifiUsageRecordBuilder setReceivedBytes(long receivedBytes)
        {
            this.receivedBytes = receivedBytes;
            return this;
        }
        public WifiUsageRecordBuilder setTransferredBytes(long transferredBytes)
        {
            this.transferredBytes= transferredBytes;
            return this;
        }
        public WifiUsageRecord build()
        {
            return new WifiUsageRecord(this);
        }

    }
}
