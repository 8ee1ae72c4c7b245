/*
 * Combines one Wi-Fi usage record and any number of cellular usage records into one usage JSON
 * object. UsageRecordBuilder collects them, build() passes the builder to the private constructor,
 * and getJSONObject() writes the Wi-Fi part under "wifiusg" and the cellular parts as an array
 * under "cellusg", each only when there is something to write.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.ticket.activation.ActivationLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for holding usage statistics
 *
 * 
 */
public class UsageRecord extends Record2
{

    /**
     * List of Usage record
     */
    private List<CellUsageRecord> cellUsageRecords;
    /**
     * WIFI usage record
     */
    private WifiUsageRecord wifiUsageRecord;
  
    /**
     * Initialize usage stat record with builder
     * 
     * @param builder usage stat record builder
     */
    private UsageRecord(UsageRecordBuilder builder)
    {
       super(builder);
       wifiUsageRecord = builder.wifiUsageRecord;
       // Keeps the builder's list rather than a copy, so cell records added to the builder after
       // build() also appear in this record's JSON.
       cellUsageRecords = builder.cellUsageRecords;
    }

    /**
     * Gets the json object representing this usage record
     * 
     * @return json object for usage record
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject usageRecord = new JSONObject();
        try
        {
            if (wifiUsageRecord != null)
            {
                   usageRecord.put("wifiusg",
                                  wifiUsageRecord.getJSONObject());
            }
            if (cellUsageRecords != null)
            {
                   JSONArray jsonArray = new JSONArray();
                   for (CellUsageRecord record : cellUsageRecords )
                   {
                        // A cell record can return null from getJSONObject(); such entries are
                        // skipped instead of being put into the array.
                        JSONObject cellUsage = record.getJSONObject();
                        if(cellUsage != null)
                        {
                            jsonArray.put(cellUsage);
                        }
                   }
                   // Example: three cell records of which two return null give a one-element
                   // array; if all of them return null, "cellusg" is left out.
                   if(jsonArray.length() > 0)
                   {
                       usageRecord.put("cellusg", jsonArray);
                   }
            } 
        }
        catch (JSONException e)
        {
            ActivationLogger.error("OM.UsageRecord",e.getMessage());
        }
        return usageRecord;
    }

     /**
      * Builds UsageStat record
      *
      */
    public static class UsageRecordBuilder extends Builder
    {
        private List<CellUsageRecord> cellUsageRecords;
        private WifiUsageRecord wifiUsageRecord;

        public UsageRecordBuilder()
        {
            // Created here so the list is never null and setCellUsageRecord can append to it.
            cellUsageRecords = new ArrayList<CellUsageRecord>();
        }

        public UsageRecordBuilder setCellUsageRecord(List<CellUsageRecord> cellUsageRecords)
        {
            // Appends rather than replaces, so two calls with two records each leave four; a null
            // argument makes addAll throw NullPointerException.
            this.cellUsageRecords.addAll(cellUsageRecords);
            return this;
        }
        public UsageRecordBuilder setWifiUsageRecord(WifiUsageRecord wifiUsageRecord)
        {
            this.wifiUsageRecord= wifiUsageRecord;
            return this;
        }
        public UsageRecord build()
        {
            return new UsageRecord(this);
        }
    }
}
