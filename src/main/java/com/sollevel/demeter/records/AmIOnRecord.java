/*
 * Groups the attempts made during one connection check with their overall result and connection
 * type, and writes them as one JSON object. The builder collects the attempt list, result and
 * connection type. getJSONObject then writes the start time, nests each attempt's own JSON under
 * "atms", and ends with result, type and end time.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

/**
 * Class for logging Am I on connection data. Instances of this class are
 * created by using its Builder
 *
 */
public class AmIOnRecord extends Record2
{
    private static String tag = "OM.AmIOnRecord";
    private String connectionType;
    private List<AmIOnAttemptsRecord> attempts;
    private int result;

    public AmIOnRecord(AmIOnRecordBuilder b)
    {
        super(b);
        attempts = b.attempts;
        result = b.result;
        connectionType = b.connectionType;
    }

    public static class AmIOnRecordBuilder extends Record2.Builder
    {

        /**
         * Starts empty, but addAmIOnAttempts replaces the whole list, and getJSONObject accepts a
         * null list as well.
         */
        private List<AmIOnAttemptsRecord> attempts = new ArrayList<AmIOnAttemptsRecord>();

        private String connectionType;

        private int result;

        public AmIOnRecordBuilder addAmIOnAttempts(List<AmIOnAttemptsRecord> attempts)
        {
            // The caller's list is kept by reference, not copied.
            this.attempts = attempts;
            return this;
        }

        public AmIOnRecordBuilder addResult(int result)
        {
            this.result = result;
            return this;
        }

        public AmIOnRecordBuilder addConnectionType(String connType)
        {
            this.connectionType = connType;
            return this;
        }

        public AmIOnRecord build()
        {
            return new AmIOnRecord(this);
        }
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("st", this.startTimeStamp);
            // If there are no attempts, do not add an empty atms array
            if (this.attempts != null && this.attempts.size() > 0)
            {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < attempts.size(); i++)
                {
                    // Attempts keep their list order in the array.
                    arr.put(attempts.get(i).getJSONObject());
                }
                obj.put("atms", arr);
            }
            // The result is 0 when never set.
            obj.put("r", this.result);
            // A null connection type is written as an empty string, so "ct" is always present.
            obj.put("ct", StringUtils.null2Empty(this.connectionType));
            obj.put("et", endTimeStamp);

        }
        catch (JSONException e)
        {
            // Errors are logged and the partly filled object is still returned.
            Logger2.error(tag, "JSONException:", e.getMessage());
        }

        return obj;
    }

}
