/*
 * Holds one activity-recognition sample, a moving flag plus a list of ActivityRecord entries, and
 * converts it to and from a compact JSON form. Records are assembled through the nested builder
 * and take over its flag and list in the constructor. fromJson reads "act", "mv", "et" and "t",
 * and getJSONObject writes those same four keys, with each activity entry producing its own JSON.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.l.logging.ConnectionLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for logging activity recognition data. Instances of this class are created by using
 * its Builder
 *
 */
public class ActivityRecognitionRecord extends Record2
{


    private boolean moving;
    private List<ActivityRecord> records;

    private static String tag = "ActivityRecognitionRecord";

    public ActivityRecognitionRecord(ActivityRecognitionRecordBuilder b)
    {
        super(b);
        moving = b.moving;
        // The builder's list is assigned, not copied, so entries added to the builder after
        // build() also show up in this record.
        records = b.records;
    }

    public static class ActivityRecognitionRecordBuilder extends Record2.Builder
    {

        private List<ActivityRecord> records = new ArrayList<ActivityRecord>();
        private boolean moving;

        public ActivityRecognitionRecordBuilder()
        {

        }

        public ActivityRecognitionRecordBuilder addMoving(boolean m)
        {
            moving = m;
            return this;
        }

        public ActivityRecognitionRecordBuilder addRecord(ActivityRecord r)
        {
            // Null entries are dropped, so fromJson can pass along a null result from
            // ActivityRecord.fromJson without adding a hole to the list.
            if (r != null)
            {
                records.add(r);
            }
            return this;
        }

        public ActivityRecognitionRecord build()
        {
            return new ActivityRecognitionRecord(this);
        }


    }

    /**
     * Returns an ActivityRecognitionRecord object from the trustedJs Data
     * @return ActivityRecognitionRecord
     */

    public static ActivityRecognitionRecord fromJson(JSONObject trustedJSData)
    {
        // A null input yields null rather than an empty record.
        if (trustedJSData != null)
        {
            ActivityRecognitionRecordBuilder builder = new ActivityRecognitionRecordBuilder();

            JSONArray arr = trustedJSData.optJSONArray("act");
            // A missing or empty "act" array leaves the record with an empty activity list.
            if (arr != null && arr.length() > 0)
            {
                for (int i = 0; i < arr.length(); i++)
                {
                    JSONObject obj = arr.optJSONObject(i);
                    ActivityRecord r = ActivityRecord.fromJson(obj);

                    builder.addRecord(r);
                }
            }
            // "mv" counts as moving when it is the integer 1 or the boolean true, which covers the
            // 1/0 form written by getJSONObject; a missing key reads as false, and missing "et" or
            // "t" read as 0.
            builder.addMoving(trustedJSData.optInt("mv") == 1 || trustedJSData.optBoolean("mv")).addEndTimeStamp(trustedJSData.optLong("et")).addTimeStamp(trustedJSData.optLong("t"));

            return builder.build();
        }
        return null;
    }

    /**
     * get Json object for activity recognition record.
     * @return JSONObject for activity recognition record
     */
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();

        try
        {

            obj.put("t", this.timeStamp);
            // Written as 1 or 0 rather than a JSON boolean; fromJson accepts either form on read.
            obj.put("mv", moving ? 1:0);
            obj.put("et", endTimeStamp);

            JSONArray array = new JSONArray();
            for (int i=0; i<records.size();i++)
            {
                array.put(records.get(i).getJSONObject());
            }

            obj.put("act", array);


        }
        catch (JSONException e) {
            // On a JSON error the message is logged and the partly filled object is still
            // returned.
            ConnectionLogger.error(tag, "JSONException:", e.getMessage());
        }

        return obj;

    }
}
