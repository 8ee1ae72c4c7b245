package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing the signal record.
 *
 * 
 */
public class SignalRecord extends Record2
{
    private final int signalStrength;
    private final int signalLevel;
    private final int asuSignalLevel;

    /**
     * initialize signal record using the builder
     *
     * @param builder signal record builder
     */
    public SignalRecord(SignalRecordBuilder builder)
    {
        super(builder);
        signalStrength = builder.signalStrength;
        signalLevel = builder.signalLevel;
        asuSignalLevel = builder.asuSignalLevel;
    }

    /**
     * fetch signal record from the json object
     *
     * @param jsonObject json object that should represent signal record
     * @return built SignalRecord object on valid json object
     */
    public static SignalRecord fromJson(JSONObject jsonObject)
    {
        if(jsonObject != null)
        {
            SignalRecordBuilder builder =
                    (SignalRecordBuilder)RecordFactory.createBuilder(RecordFactory.SIGNAL);
            // Missing keys read as 0, and all three values are always written back on output.
            builder.addSignalLevel(jsonObject.optInt("ll"));
            builder.addAsuSignalLevel(jsonObject.optInt("asu"));
            builder.addSignalStrength(jsonObject.optInt("ss"));
            return builder.build();
        }
        return null;
    }
    
    /**
     * Gets the json object representing this signal record
     *
     * @return json object for signal record
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("ss",signalStrength);
            jsonObject.put("ll", signalLevel);
            jsonObject.put("asu",asuSignalLevel);
        }
        catch (JSONException e)
        {
            // The log tag names ScanRecord although this class is SignalRecord.
            Logger2.error("OM.ScanRecord", "Exception:", e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Builds SignalRecord object
     *
     */
    public static class SignalRecordBuilder extends Builder
    {
        private int signalStrength;
        private int signalLevel;
        private int asuSignalLevel;

        public SignalRecordBuilder addAsuSignalLevel(int asuSignalLevel)
        {
            this.asuSignalLevel = asuSignalLevel;
            return this;
        }

        public SignalRecordBuilder addSignalLevel(int signalLevel)
        {
            this.signalLevel = signalLevel;
            return this;
        }

        public SignalRecordBuilder addSignalStrength(int signalStrength)
        {
            this.signalStrength = signalStrength;
            return this;
        }

        /**
         * Builds SignalRecord object
         *
         * @return SignalRecord object
         */
        public SignalRecord build()
        {
            return new SignalRecord(this);
        }
    }
}
