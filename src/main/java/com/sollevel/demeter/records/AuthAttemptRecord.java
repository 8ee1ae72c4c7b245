/*
 * Stores one authentication attempt: the auth value, its result, a session id, a status code and a
 * login sequence string. getJSONObject writes these as JSON together with the attempt's start and
 * end timestamps. Fields are gathered through the builder and copied in the constructor, and
 * AuthRecord collects these records and nests their JSON.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

public class AuthAttemptRecord extends Record2
{
    private static String tag = "OM.AuthAttemptRecord";
    private String auth;
    private int result;
    private String sessionId;
    private int sqmStatusCode;
    private String dsLoginSequence;

    public AuthAttemptRecord(AuthAttemptRecordBuilder b)
    {
        super(b);
        this.auth = b.auth;
        this.result = b.result;
        this.sessionId = b.sessionId;
        this.sqmStatusCode = b.sqmStatusCode;
        this.dsLoginSequence = b.dsLoginSequence;
    }

    public static class AuthAttemptRecordBuilder extends Record2.Builder
    {
        private String auth;
        private int result;
        private String sessionId;
        private int sqmStatusCode;
        public String dsLoginSequence;

        public AuthAttemptRecordBuilder addAuth(String auth)
        {
            this.auth = auth;
            return this;
        }

        public AuthAttemptRecordBuilder addResult(int result)
        {
            this.result = result;
            return this;
        }

        public AuthAttemptRecordBuilder addSessionId(String sessionId)
        {
            this.sessionId = sessionId;
            return this;
        }

        public AuthAttemptRecordBuilder addSQMStatusCode(int statusCode)
        {
            this.sqmStatusCode = statusCode;
            return this;
        }

        public AuthAttemptRecordBuilder addDSLoginSequence(String dsLoginSequence)
        {
            this.dsLoginSequence = dsLoginSequence;
            return this;
        }

        public AuthAttemptRecord build()
        {
            return new AuthAttemptRecord(this);
        }
    }

    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            // Null auth and session values are written as empty strings, so "a" and "usid" are
            // present on every call.
            obj.put("a", StringUtils.null2Empty(auth));
            obj.put("st", startTimeStamp);
            // The result and "sc" status code are 0 when the builder never set them.
            obj.put("r", result);
            obj.put("usid", StringUtils.null2Empty(sessionId));
            obj.put("sc", this.sqmStatusCode);
            obj.put("et", endTimeStamp);
            // The login sequence is put as is, and org.json removes a key put with null, so "dsid"
            // appears only when a sequence was set.
            obj.put("dsid", this.dsLoginSequence);
        }
        catch (JSONException e)
        {
            // Errors are logged and the partly filled object is still returned.
            Logger2.error(tag, "JSONException:", e.getMessage());
        }
        return obj;
    }
}
