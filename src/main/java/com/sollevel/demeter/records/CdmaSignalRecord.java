/*
 * Holds CDMA signal readings and converts them to and from JSON. The readings are signal strength
 * and level, their EV counterparts, a value kept in evDBSignalLevel, and an snr field. fromJson
 * fills the builder from short keys through RecordFactory's CDMA_SIGNAL builder. getJSONObject
 * writes all six fields on every call, with no absent marker.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;

/**
 * Class for logging CDMA Signal data. Instances of this class are created by
 * using its Builder
 *
 */
public class CdmaSignalRecord extends Record2
{
    /**
     * Field names and JSON keys differ: the level uses "ll" and the EV level "evll".
     */
    private int signalStrength;
    private int signalLevel;
    private int evSignalStrength;
    private int evSignalLevel;
    private int evDBSignalLevel;
    private int snr;

    public CdmaSignalRecord(CdmaSignalRecordBuilder b)
    {
        super(b);
        signalStrength = b.signalStrength;
        evSignalStrength = b.evSignalStrength;
        signalLevel = b.signalLevel;
        evSignalLevel = b.evSignalLevel;
        evDBSignalLevel = b.evDBSignalLevel;
        snr = b.snr;
    }

    public static class CdmaSignalRecordBuilder extends Record2.Builder
    {
        private int signalStrength;
        private int signalLevel;
        private int evSignalStrength;
        private int evSignalLevel;
        private int evDBSignalLevel;
        private int snr;

        public CdmaSignalRecordBuilder()
        {
        }

        public CdmaSignalRecordBuilder addSignalStrength(int strength)
        {
            signalStrength = strength;
            return this;
        }

        public CdmaSignalRecordBuilder addSignalLevel(int level)
        {
            signalLevel = level;
            return this;
        }

        public CdmaSignalRecordBuilder addEVSignalStrength(int evStrength)
        {
            evSignalStrength = evStrength;
            return this;
        }

        public CdmaSignalRecordBuilder addEvSignalLevel(int evLevel)
        {
            evSignalLevel = evLevel;
            return this;
        }

        public CdmaSignalRecordBuilder addEvDBSignalLevel(int evDBLevel)
        {
            evDBSignalLevel = evDBLevel;
            return this;
        }

        public CdmaSignalRecord build()
        {
            return new CdmaSignalRecord(this);
        }
    }

    /**
     * Returns CdmaSignalRecord object from trustedJs data
     *
     * @return CdmaSignalRecord
     */
    public static CdmaSignalRecord fromJson(JSONObject trustedJSData)
    {
        if (trustedJSData != null)
        {
            // The builder comes from RecordFactory under the CDMA_SIGNAL key and is cast to this
            // builder type.
            CdmaSignalRecordBuilder builder = (CdmaSignalRecordBuilder) RecordFactory
                    .createBuilder(RecordFactory.CDMA_SIGNAL);
            // Missing or non-numeric keys read as 0, so an absent reading cannot be told apart
            // from a real zero, unlike CdmaIdentityRecord's MAX_VALUE marker.
            builder.addSignalStrength(trustedJSData.optInt("ss"));
            builder.addEVSignalStrength(trustedJSData.optInt("evss"));
            builder.addSignalLevel(trustedJSData.optInt("ll"));
            builder.addEvSignalLevel(trustedJSData.optInt("evll"));
            // evDBSignalLevel is read from and written to the key "eveci".
            builder.addEvDBSignalLevel(trustedJSData.optInt("eveci"));

            return builder.build();
        }
        return null;
    }

    /**
     * Returns CDMASignalRecord in Json Object
     *
     * @return JSONObject for CDMASignalRecord
     */
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();

        try
        {
            // Every key is written without a check, so a reading that was never set appears as 0.
            obj.put("ss", signalStrength);
            obj.put("ll", signalLevel);
            obj.put("evss", evSignalStrength);
            obj.put("evll", evSignalLevel);
            obj.put("eveci", evDBSignalLevel);
            obj.put("snr", snr);
        }
        catch (JSONException e)
        {
            // Errors are logged and the partly filled object is still returned.
            Logger2.error("OM.CDMASignalRecord", "Exception:", e.getMessage());
        }
        return obj;

    }
}
