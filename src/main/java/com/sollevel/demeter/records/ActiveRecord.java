/*
 * Holds one active-session record as a set of optional sub-records and turns it into a compact
 * JSON object. ActiveRecordBuilder collects each part through chained add calls, build() passes
 * the builder to the constructor, which copies every field, and getJSONObject() writes each
 * present part under a short key by calling getJSONObject() on the nested record. Absent parts are
 * skipped rather than written as nulls, and the inherited end time stamp goes under "et" after
 * them. The record keeps the list objects handed to the builder, so later changes to those lists
 * show up in the JSON.
 */
package com.sollevel.demeter.records;

import java.util.List;

import com.sollevel.device.Logger2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for holding active record
 *
 *
 */
public class ActiveRecord extends Record2 {
    /**
     * Tag passed to Logger2 for the error messages raised while building the JSON.
     */
    private static String logTag = "OM.ActiveRecord";

    private final ActiveStartRecord activeStartRecord;
    private final GeoRecord geoPointRecord;
    private final List<ScanRecord> scanRecords;
    private final AmIOnRecord amIOnRecord;
    private final AssociationRecord associationRecord;
    private final NetworkRecord networkRecord;
    private final AuthRecord authRecord;
    private final List<SpeedRecord> speedTestRecords;
    /**
     * -1 means there is no disconnect reason; any other value, including the builder's default of
     * 0, is written under "dr".
     */
    private final int wifiDisconnectReason;

    /**
     *  initialize active record using the builder
     *
     * @param builder active record builder
     */
    public ActiveRecord(ActiveRecordBuilder builder) {
        // The superclass is initialised from the same builder before the record-specific fields
        // are copied.
        super(builder);
        activeStartRecord  = builder.activeStartRecord;
        associationRecord = builder.associationRecord;
        networkRecord = builder.networkRecord;
        amIOnRecord = builder.amIOnRecord;
        authRecord = builder.authRecord;
        scanRecords = builder.scanRecords;
        geoPointRecord = builder.geoPointRecord;
        speedTestRecords = builder.speedTestRecords;
        wifiDisconnectReason = builder.wifiDisconnectReason;
    }

    /**
     * Gets the json object representing this active record
     *
     * @return json object for active record
     */
    @Override
    public JSONObject getJSONObject()
    {
        // The object is filled key by key, so on a JSONException it is returned with only the keys
        // added before the failure.
        JSONObject json = new JSONObject();
        try
        {
            if(activeStartRecord != null)
            {
                json.put("start", activeStartRecord.getJSONObject());
            }
            if(associationRecord != null)
            {
                json.put("assoc" , associationRecord.getJSONObject());
            }
            if(networkRecord != null)
            {
                json.put("net", networkRecord.getJSONObject());
            }
            if(amIOnRecord != null)
            {
                json.put("amion", amIOnRecord.getJSONObject());
            }
            if(authRecord != null)
            {
                json.put("auth", authRecord.getJSONObject());
            }
            // A null list adds nothing. A list with entries becomes an array under "spds", and an
            // empty list is also left out because the length check below rejects it.
            if (speedTestRecords != null)
            {
                JSONArray jsonArray = new JSONArray();
                for (SpeedRecord record : speedTestRecords)
                {
                    jsonArray.put(record.getJSONObject());
                }
                if (jsonArray.length() > 0)
                    json.put("spds", jsonArray);
            }

            if(geoPointRecord!= null)
            {
                json.put("gp", geoPointRecord.getJSONObject());
            }

            // Example: addWiFiDisconnectReason(3) gives "dr":3; never calling it leaves the
            // builder default 0, which is still written as "dr":0.
            if (wifiDisconnectReason != -1)
            {
                json.put("dr", wifiDisconnectReason);
            }
            // Unlike the other parts, a null scan list is logged as an error, but the JSON is
            // still returned, just without "scans".
            if(scanRecords != null)
            {
                JSONArray jsonArray = new JSONArray();
                // Each entry must be non-null, since getJSONObject() is called on it without a
                // check; the array keeps list order.
                for(int ii = 0 ; ii < scanRecords.size(); ii++)
                {
                    jsonArray.put(scanRecords.get(ii).getJSONObject());
                }
                if(jsonArray.length() > 0)
                {
                    json.put("scans", jsonArray);
                }
            }
            else
                Logger2.error(logTag, "scan records null");

            // Written even when every optional part is absent, so the smallest result is an object
            // holding only "et".
            json.put("et", endTimeStamp);

        }
        catch (JSONException e)
        {
            // The exception is logged and swallowed, and the caller gets the partly filled object,
            // not null.
            Logger2.error(logTag, "JSONException:", e.getMessage());
        }

        return json;
    }
    /**
     * Builds Active record
     *
     */
    public static class ActiveRecordBuilder extends Builder
    {
        private ActiveStartRecord activeStartRecord;
        private AssociationRecord associationRecord;
        private NetworkRecord networkRecord;
        private AmIOnRecord amIOnRecord;
        private AuthRecord authRecord;
        private List<ScanRecord> scanRecords;
        private GeoRecord geoPointRecord;
        private List<SpeedRecord> speedTestRecords;
        private int wifiDisconnectReason;

        public ActiveRecordBuilder addActiveStartRecord(ActiveStartRecord activeStartRecord)
        {
            this.activeStartRecord = activeStartRecord;
            return this;
        }

        public ActiveRecordBuilder addAssociationRecord(AssociationRecord associationRecord)
        {
            this.associationRecord = associationRecord;
            return this;
        }

        public ActiveRecordBuilder addNetworkRecord(NetworkRecord networkRecord)
        {
            this.networkRecord = networkRecord;
            return this;
        }

        public ActiveRecordBuilder addAmIOnRecord(AmIOnRecord amIOnRecord)
        {
            this.amIOnRecord = amIOnRecord;
            return this;
        }

        public ActiveRecordBuilder addAuthRecord(AuthRecord authRecord)
        {
            this.authRecord = authRecord;
            return this;
        }

        public ActiveRecordBuilder addScanRecords(List<ScanRecord> scanRecords)
        {
            this.scanRecords = scanRecords;
            return this;
        }
        public ActiveRecordBuilder addGeoPointRecord(GeoRecord geoRecord)
        {
            this.geoPointRecord = geoRecord;
            return this;
        }

        public ActiveRecordBuilder addSpeedTestRecord(List<SpeedRecord> speedTestRecords)
        {
            this.speedTestRecords = speedTestRecords;
            return this;
        }

        public ActiveRecordBuilder addWiFiDisconnectReason(int wifiDisconnectReason)
        {
            this.wifiDisconnectReason = wifiDisconnectReason;
            return this;
        }

        /**
         * Builds activeRecord
         *
         * @return ActiveRecord
         */
        public ActiveRecord build()
        {
            // Each call makes a new record from the builder's current values, so one builder can
            // produce several records that share the same list objects.
            return new ActiveRecord(this);
        }
    }
}
