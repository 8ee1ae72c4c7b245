/*
 * Static helper with no state.
 */
package com.sollevel.analytics.helpers;

import java.util.Map;

/**
 * Formatting shared by the analytics helpers.
 */
public class AnalyticsUtil
{
    /**
     * Joins the parameters in the map's iteration order as "key=value&key=value" for a custom
     * dimension value; a null value is written as empty.
     */
    public static String getCustomParam(Map<String, String> params)
    {
        StringBuilder sb = new StringBuilder();
        if (params != null)
        {
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                // The separator goes before every entry but the first, so a null or empty map
                // gives "" and {a=1} gives "a=1" with no trailing ampersand. Keys and values are
                // written as they are, with no escaping.
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(entry.getKey()).append('=').append(entry.getValue() != null ? entry.getValue() : "");
            }
        }
        return sb.toString();
    }
}
