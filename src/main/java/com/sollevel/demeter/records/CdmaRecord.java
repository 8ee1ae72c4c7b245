/*
 * Combines a CDMA registration flag and timestamp with optional signal and identity sub-records,
 * and converts the whole to and from JSON. The registered flag comes from RegistrationRecord and
 * is set through addRegValue on the shared builder chain. fromJson hands the "sig" and "it"
 * objects to CdmaSignalRecord and CdmaIdentityRecord, and getJSONObject nests their JSON back
 * under the same keys.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;

/**
 * Class for logging Mobile Subscriber data. Instances of this class are created
 * by using its Builder
 *
 */
public class CdmaRecord extends RegistrationRecord
{
    private CdmaSignalRecord signalRecord;
    private CdmaIdentityRecord identityRecord;

    public CdmaRecord(CdmaRecordBuilder b)
    {
        super(b);
        signalRecord = b.signalRecord;
        identityRecord = b.identityRecord;
    }

    public static class CdmaRecordBuilder extends RegistrationRecord.RegistrationRecordBuilder
    {
        private CdmaSignalRecord signalRecord;
        private CdmaIdentityRecord identityRecord;

        public CdmaRecordBuilder()
        {
        }

        public CdmaRecordBuilder addSignalRecord(CdmaSignalRecord sigRecord)
        {
            signalRecord = sigRecord;
            return this;
        }

        // Identity
        public CdmaRecordBuilder addIdentityRecord(CdmaIdentityRecord idRecord)
        {
            identityRecord = idRecord;
            return this;
        }

        public CdmaRecord build()
        {
            return new CdmaRecord(this);
        }

    }

    /**
     * Returns an CdmaRecord object from the trustedJs Data
     *
     * @return CdmaRecord
     */
    public static CdmaRecord fromJson(JSONObject trustedJSData)
    {
        if (trustedJSData != null)
        {
            // The builder comes from RecordFactory under the CDMA key and is cast to this builder
            // type.
            CdmaRecord.CdmaRecordBuilder builder = (CdmaRecord.CdmaRecordBuilder) RecordFactory
                    .createBuilder(RecordFactory.CDMA);
            // A missing "t" reads as 0.
            builder.addTimeStamp(trustedJSData.optLong("t"));
            // Only the integer 1 counts as registered, which matches the 1/0 written by
            // getJSONObject; a missing key or any other value gives false.
            builder.addRegValue(trustedJSData.optInt("reg") == 1);
            // A missing "sig" or "it" object passes null to the sub-parser, which returns null, so
            // that sub-record stays absent.
            builder.addSignalRecord(CdmaSignalRecord.fromJson(trustedJSData.optJSONObject("sig")));
            builder.addIdentityRecord(CdmaIdentityRecord.fromJson(trustedJSData.optJSONObject("it")));

            return builder.build();
        }
        return null;
    }

    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("t", timeStamp);
            obj.put("reg", registered ? 1 : 0);
            // Null sub-records are skipped. An identity whose getJSONObject returns null because
            // all its fields are unset also leaves "it" out, since org.json removes a key put with
            // null.
            if (identityRecord != null)
            {
                obj.put("it", identityRecord.getJSONObject());
            }
            if (signalRecord != null)
            {
                obj.put("sig", signalRecord.getJSONObject());
            }

        }
        catch (JSONException e)
        {
            // Errors are logged and the partly filled object is still returned.
            Logger2.error("OM.CDMARecord", "Exception:", e.getMessage());
        }
        return obj;
    }
}
