/*
 * Parses trimmed strings into float, int or long values. When parsing throws
 * NumberFormatException, the error is logged and 0 is returned instead.
 */
package com.sollevel.device;

public class NumberParser
{
    private static String logTag = "OM.NumberUtil";

    public static float getFloat(String value)
    {
        float f = 0;
        try
        {
            if (value != null)
                value = value.trim();

            // Trimming first lets " 1.5 " parse. Float.parseFloat also accepts forms such as "1e3"
            // and "NaN".
            f = Float.parseFloat(value);
        }
        catch (NumberFormatException e)
        {
            Logger2.e(logTag, "NumberFormatException: ", e.getMessage());
        }
        return f;
    }

    public static int getInteger(String value)
    {
        int i = 0;
        try
        {
            if (value != null)
                value = value.trim();

            // Example: " 42 " gives 42, while "4.2" or "99999999999" logs the error and gives 0.
            i = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            Logger2.e(logTag, "NumberFormatException: ", e.getMessage());
        }
        return i;
    }

    public static long getLong(String value)
    {
        long l = 0;
        try
        {
            if (value != null)
                value = value.trim();

            // Same pattern for long. Example: "99999999999" parses here, although it overflows int
            // in getInteger.
            l = Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            Logger2.e(logTag, "NumberFormatException: ", e.getMessage());
        }
        return l;
    }
}
