/*
 * Records one association step, its result code and optionally the IP stack details, and writes it
 * as JSON framed by start and end timestamps. The builder collects both values and the constructor
 * copies them over.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;

/**
 * Class for logging association record
 *
 * Instances of this class are created by using its Builder
 *
 */
public class AssociationRecord extends Record2
{

    private IpStackRecord ipStack;
    private String resultCode;

    public AssociationRecord(AssociationRecordBuilder builder)
    {
        super(builder);
        ipStack = builder.ipStack;
        resultCode = builder.resultCode;
    }

    public static class AssociationRecordBuilder extends Record2.Builder
    {

        private IpStackRecord ipStack;
        private String resultCode;

        public AssociationRecordBuilder addIPStack(IpStackRecord ipStack)
        {
            this.ipStack = ipStack;
            return this;
        }

        public AssociationRecordBuilder addResultCode(String resultCode)
        {
            this.resultCode = resultCode;
            return this;
        }

        public AssociationRecord build()
        {
            return new AssociationRecord(this);
        }
    }

    /**
     * Returns json representation of the association record
     *
     * @return JSONObject for AssociationRecord
     */
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("st", startTimeStamp);
            // The "ips" key is left out entirely when no IP stack was supplied.
            if (ipStack != null)
            {
                obj.put("ips", ipStack.getJSONObject());
            }
            obj.put("et", endTimeStamp);
            // The result code is not run through null2Empty, and org.json removes a key that is
            // put with null, so "rc" is absent when no code was set.
            obj.put("rc", this.resultCode);
        }
        catch (JSONException e)
        {
            // Errors are logged and the partly filled object is still returned.
            Logger2.error("OM.AssociationRecord", "Exception:", e.getMessage());
        }
        return obj;

    }
}
