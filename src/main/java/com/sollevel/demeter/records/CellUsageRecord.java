/*
 * Tracks mobile data usage over a time window and converts it to and from JSON. Usage is kept as
 * received and transferred byte totals, rx and tx counters, carrier and radio technology. A
 * private helper turns one JSON object into a builder. Two public fromJson overloads use it: one
 * parses a JSON string into a single record, the other maps a JSON array to a list. clone copies
 * every field, timestamps included, into a new record. getJSONObject returns null for a window in
 * which no bytes moved in either direction.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.StringUtils;
import com.sollevel.ticket.activation.ActivationLogger;

public class CellUsageRecord extends Record2
{
    private long         receivedBytes;
    private long         transferredBytes;
    private long         rxCounter;
    private long         txCounter;
    private String        carrier;
    private String        radioTech;

    /**
     * The constructor is private, so records come only from the builder's build(), clone or the
     * fromJson overloads.
     */
    private CellUsageRecord(CellUsageRecordBuilder b)
    {
        super(b);
        receivedBytes = b.receivedBytes;
        transferredBytes = b.transferredBytes;
        rxCounter = b.rxCounter;
        txCounter = b.txCounter;
        this.carrier = b.carrier;
        this.radioTech = b.radioTech;
    }

    public static class CellUsageRecordBuilder extends Record2.Builder
    {
        private long receivedBytes;
        private long transferredBytes;
        private long rxCounter;
        private long txCounter;
        private String carrier;
        private String radioTech;

        public CellUsageRecordBuilder()
        {
        }

        public CellUsageRecordBuilder setReceivedBytes(long receivedBytes)
        {
            this.receivedBytes = receivedBytes;
            return this;
        }

        public CellUsageRecordBuilder setTransferredBytes(long transferredBytes)
        {
            this.transferredBytes = transferredBytes;
            return this;
        }

        public CellUsageRecordBuilder setRxCounter(long rxCounter)
        {
            this.rxCounter = rxCounter;
            return this;
        }

        public CellUsageRecordBuilder setTxCounter(long txCounter)
        {
            this.txCounter = txCounter;
            return this;
        }

        public CellUsageRecordBuilder setCarrier(String carrier){
            this.carrier = carrier;
            return this;
        }

        public CellUsageRecordBuilder setRadioTech(String radioTech){
            this.radioTech = radioTech;
            return this;
        }

        public CellUsageRecord build()
        {
            return new CellUsageRecord(this);
        }
    }

    /**
     * Missing numeric keys read as 0 and missing string keys as empty strings, so a parsed record
     * never holds a null carrier or radio tech.
     */
    private static CellUsageRecordBuilder builderFromJson(JSONObject trustedJSData)
    {
        CellUsageRecordBuilder builder = (CellUsageRecordBuilder) RecordFactory
                .createBuilder(RecordFactory.CELL_USAGE);
        builder.setCarrier(trustedJSData.optString("car"))
                .setRadioTech(trustedJSData.optString("rt"))
                .setReceivedBytes(trustedJSData.optLong("rxb"))
                .setTransferredBytes(trustedJSData.optLong("txb"))
                .setRxCounter(trustedJSData.optLong("rxc"))
                .setTxCounter(trustedJSData.optLong("txc"));
        // Only the start and end timestamps are read here, matching getJSONObject, which writes
        // "st" and "et" but not the plain timeStamp.
        builder.addStartTimeStamp(trustedJSData.optLong("st")).addEndTimeStamp(trustedJSData.optLong("et"));
        return builder;
    }

    /**
     * Returns a CellUsageRecord object from a JSON string
     *
     * @return CellUsageRecord
     */

    public static CellUsageRecord fromJson(String jsonString)
    {
        // A null or empty string returns null without any parse attempt.
        if (!StringUtils.isNullOrEmpty(jsonString))
        {
            try
            {
                JSONObject trustedJSData = new JSONObject(jsonString);
                CellUsageRecordBuilder builder = CellUsageRecord.builderFromJson(trustedJSData);
                return builder.build();
            }
            catch (JSONException ex)
            {
                // Malformed JSON is logged and falls through to return null.
                ActivationLogger.error("OM.CellUsageRecord", ex.getMessage());
            }
        }
        return null;
    }

    public static List<CellUsageRecord> fromJson(JSONArray trustedJsData)
    {
        // A null or empty array yields null, not an empty list, so callers must check for null.
        if (trustedJsData != null && trustedJsData.length() > 0)
        {
            List<CellUsageRecord> records = new ArrayList<CellUsageRecord>();
            // One record is produced per element, in the array's order.
            for (int i = 0; i < trustedJsData.length(); i++)
            {
                JSONObject trustedJSObject = trustedJsData.optJSONObject(i);
                CellUsageRecordBuilder builder = CellUsageRecord.builderFromJson(trustedJSObject);
                records.add(builder.build());
            }
            return records;
        }
        return null;
    }

    /**
     * Deep clone of CellUsageRecord
     *
     * @return a deep clone of this object
     */
    public CellUsageRecord clone()
    {
        // Strings are shared rather than copied, which is enough for a deep copy because String is
        // immutable; every other field is a primitive.
        CellUsageRecordBuilder newRecord = new CellUsageRecordBuilder();
        newRecord.setReceivedBytes(this.receivedBytes);
        newRecord.setTransferredBytes(this.transferredBytes);
        newRecord.setRxCounter(this.rxCounter);
        newRecord.setTxCounter(this.txCounter);
        newRecord.setRadioTech(this.radioTech);
        newRecord.setCarrier(this.carrier);
        // All three timestamps are copied, including timeStamp, which a JSON round trip does not
        // keep.
        newRecord.addTimeStamp(this.timeStamp);
        newRecord.addStartTimeStamp(this.startTimeStamp);
        newRecord.addEndTimeStamp(this.endTimeStamp);
        return new CellUsageRecord(newRecord);
    }

    public JSONObject getJSONObject()
    {
        // If there is no data usage to report(no data has been transferred on
        // this mobile record, skip logging the record)
        if (this.transferredBytes <= 0 && receivedBytes <= 0)
        {
            return null;
        }

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("st", startTimeStamp);
            obj.put("et", endTimeStamp);
            obj.put("rxb", receivedBytes);
            obj.put("txb", transferredBytes);
            obj.put("rxc", rxCounter);
            obj.put("txc", txCounter);
            // A null carrier or radio tech is put as null, which org.json treats as removing the
            // key, so "car" or "rt" is then absent.
            obj.put("car", carrier);
            obj.put("rt", radioTech);
        }
        catch (JSONException e)
        {
            // Errors go to ActivationLogger here, and the partly built object is still returned.
            ActivationLogger.error("OM.CellUsageRecord", e.getMessage());
        }

        return obj;

    }
}
