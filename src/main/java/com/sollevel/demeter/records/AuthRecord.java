/*
 * Summarises a full authorization: the overall result, a status code and the list of
 * AuthAttemptRecord entries, written as one JSON object. The builder takes the attempts list as
 * supplied. getJSONObject serializes each attempt into an array first, then writes it under "atms"
 * alongside the summary fields and timestamps.
 */
package com.sollevel.demeter.records;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;

/**
 * Class for logging Final Authorization Result data and composes of all auth
 * records. Instances of this class are created by using its Builder
 *
 */
public class AuthRecord extends Record2
{
    private int result;
    private List<AuthAttemptRecord> authAttempts;
    private int sqmStatusCode;

    public AuthRecord(AuthRecordBuilder b)
    {
        super(b);
        authAttempts = b.authAttempts;
        result = b.result;
        sqmStatusCode = b.sqmStatusCode;
    }

    public static class AuthRecordBuilder extends Record2.Builder
    {

        /**
         * Has no default, so it stays null unless addAuthAttemptsRecord is called; getJSONObject
         * calls size() on it and needs it set.
         */
        private List<AuthAttemptRecord> authAttempts;
        private int result;
        private int sqmStatusCode;

        public AuthRecordBuilder addAuthAttemptsRecord(List<AuthAttemptRecord> authAttempts)
        {
            this.authAttempts = authAttempts;
            return this;
        }

        public AuthRecordBuilder addResult(int result)
        {
            this.result = result;
            return this;
        }

        public AuthRecordBuilder addSQMStatusCode(int statusCode)
        {
            this.sqmStatusCode = statusCode;
            return this;
        }

        public AuthRecord build()
        {
            return new AuthRecord(this);
        }

    }

    /**
     * Returns json representation of the auth record
     *
     * @return JSONObject for AuthRecord
     */
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        // The array is filled before the try block, since JSONArray.put(Object) declares no
        // JSONException; only the object puts below need the catch.
        JSONArray arr = new JSONArray();
        for (int i = 0; i < authAttempts.size(); i++)
        {
            arr.put(authAttempts.get(i).getJSONObject());
        }

        try
        {
            obj.put("st", startTimeStamp);
            // An empty attempts list still writes an empty "atms" array, unlike AmIOnRecord, which
            // leaves the key out.
            obj.put("atms", arr);
            obj.put("r", result);
            obj.put("sc", this.sqmStatusCode);
            obj.put("et", endTimeStamp);
        }
        catch (JSONException e)
        {
            // Errors are logged and the partly filled object is still returned.
            Logger2.error("OM.AuthRecord", "JSONException:", e.getMessage());
        }

        return obj;

    }
}
