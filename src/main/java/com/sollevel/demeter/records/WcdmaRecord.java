package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for holding Wcdma Registration Information.
 *
 */
public class WcdmaRecord extends RegistrationRecord
{
    private final SignalRecord signalRecord;
    private final WcdmaIdentityRecord identityRecord;
    /**
     * initialize WcdmaRegistration record using the builder
     *
     * @param builder WcdmaRegistration record builder
     */
    public WcdmaRecord(WcdmaRecordBuilder builder)
    {
       super(builder);
       signalRecord=builder.signalRecord;
       identityRecord=builder.identityRecord;
    }

    /**
     * Builds the WcdmaRecord Information given a JSON object
     * 
     * @param jsonObject to be parsed to build WcdmaRecord object
     * @return WcdmaRecord parsed from the json object.
     */
    public static WcdmaRecord fromJson(JSONObject jsonObject)
    {
        if(jsonObject != null)
        {
            // A missing "t" reads as 0, and a "reg" value other than 1 reads as not registered.
            WcdmaRecordBuilder builder = (WcdmaRecordBuilder)RecordFactory.createBuilder(RecordFactory.WCDMA);
            builder.addTimeStamp(jsonObject.optLong("t"));
            builder.addRegValue(jsonObject.optInt("reg") == 1);
            // An absent "sig" or "it" yields a null child, which getJSONObject skips on output.
            builder.addSignalRecord(SignalRecord.
                    fromJson(jsonObject.optJSONObject("sig")));
            builder.addIdentityRecord(WcdmaIdentityRecord.fromJson
                    (jsonObject.optJSONObject("it")));
            return builder.build();
        }
        return null;    
    }

    /**
     * Gets the json object representing this registration record
     *
     * @return json object for registration record
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject registrationRecord = new JSONObject();
        try
        {
            registrationRecord.put("t", timeStamp);
            // The boolean is written as 1 or 0 so it matches the "== 1" test in fromJson.
            registrationRecord.put("reg",registered ? 1 : 0);
            if(identityRecord != null)
            {
                registrationRecord.put("it", identityRecord.getJSONObject());
            }
            if (signalRecord != null)
            {
                registrationRecord.put("sig", signalRecord.getJSONObject());
            }
            
        }
        catch (JSONException e)
        {
            Logger2.error("OM.WcdmaRecord", "Exception:", e.getMessage());
        }
        return registrationRecord;
    }
    
    /**
     * Builds WcdmaRegistration record
     *
     */
    public static class WcdmaRecordBuilder extends RegistrationRecordBuilder
    {
        private SignalRecord signalRecord;
        private WcdmaIdentityRecord identityRecord;
        
        public WcdmaRecordBuilder addSignalRecord(SignalRecord signalRecord)
        {
            this.signalRecord = signalRecord;
            return this;
        }

        public WcdmaRecordBuilder addIdentityRecord(WcdmaIdentityRecord identityRecord)
        {
            this.identityRecord = identityRecord;
            return this;
        }
        
        public WcdmaRecord build()
        {
            return new WcdmaRecord(this);
        }
    }
}
