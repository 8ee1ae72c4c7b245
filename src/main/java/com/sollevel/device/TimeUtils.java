/*
 * Formats the current time as "MM/dd/yyyy HH:mm:ss" with Locale.US, in GMT for record times or in
 * the device zone for device time. RecordUtil.getConnectionStartTime parses the GMT form back with
 * the same pattern.
 */
package com.sollevel.device;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps for connection records: "MM/dd/yyyy HH:mm:ss", in GMT for the record times and in the
 * device's zone for the device time.
 */
public class TimeUtils
{
    private static final String RECORD_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /**
     * The current time in GMT, "MM/dd/yyyy HH:mm:ss".
     */
    public static String getCurrentTime()
    {
        return getGMTTimeStamp(RECORD_TIME_FORMAT);
    }

    /**
     * The current time in the device's time zone, "MM/dd/yyyy HH:mm:ss".
     */
    public static String getCurrentDeviceTime()
    {
        // No zone is set, so the formatter uses the default zone of the JVM.
        return new SimpleDateFormat(RECORD_TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * The current time in GMT, in the given SimpleDateFormat pattern.
     */
    public static String getGMTTimeStamp(String pattern)
    {
        // Any SimpleDateFormat pattern works; an invalid pattern throws IllegalArgumentException.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
