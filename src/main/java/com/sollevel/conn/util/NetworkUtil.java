/*
 * Static helpers with no state. Every text comparison ignores case, so "WiFi", "wifi" and "WIFI"
 * all count as Wi-Fi.
 */
package com.sollevel.conn.util;

import com.sollevel.credentials.AuthMethod;

/**
 * Maps the directory's authentication method text to AuthMethod and back, and classifies the
 * connection types of OSUtil.getNetworkType ("wifi", "mobile", "wimax"). The cellular helpers
 * are in conn.cell.NetworkUtil.
 */
public class NetworkUtil
{
    /**
     * The AuthMethod whose name or printed form ("8021x" for X8021) matches the text, in any case,
     * or FHIS for the directory's code "FH.1"; null, empty or unmatched text gives Unknown.
     */
    public static AuthMethod getAccessType(String accessType)
    {
        if (accessType != null)
        {
            // Surrounding spaces are trimmed, so " 8021x " matches like "8021x".
            String type = accessType.trim();
            // Checked before the enum loop, so this code returns FHIS even if some constant's name
            // or printed form were also "FH.1".
            if (type.equalsIgnoreCase("FH.1"))
            {
                return AuthMethod.FHIS;
            }
            for (AuthMethod method : AuthMethod.values())
            {
                // The first constant in declaration order whose name or toString matches wins;
                // example: "x8021" matches X8021 by name, "8021X" by its printed form.
                if (method.name().equalsIgnoreCase(type) || method.toString().equalsIgnoreCase(type))
                {
                    return method;
                }
            }
        }
        return AuthMethod.Unknown;
    }

    /**
     * The access procedure reported for a method, its printed form; "" when the network has no
     * known method (null, Unknown or Other).
     */
    public static String getAccessProcedure(AuthMethod authMethod)
    {
        // Unknown and Other are treated like null, so they give "" instead of their printed form.
        if (authMethod == null || authMethod == AuthMethod.Unknown || authMethod == AuthMethod.Other)
        {
            return "";
        }
        // Example: X8021 gives "8021x".
        return authMethod.toString();
    }

    public static boolean isMobileType(String type)
    {
        // The literal is the receiver, so a null type gives false instead of throwing.
        return "mobile".equalsIgnoreCase(type);
    }

    public static boolean isWiFiType(String type)
    {
        return "wifi".equalsIgnoreCase(type);
    }
}
