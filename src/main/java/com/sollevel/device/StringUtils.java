/*
 * Static, stateless string helpers for escaping, hex, addresses, network-type names, file names
 * and time text. Most of them pass their input through null2Empty first, so null input gives "" or
 * an empty result instead of an exception. The time formatters build a new SimpleDateFormat on
 * each call.
 */
package com.sollevel.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * String helpers shared by the engine: null handling, XML escaping, hex conversion of SSIDs and
 * formatting of addresses, network types and times.
 */
public class StringUtils
{
    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static String null2Empty(String s)
    {
        return (s != null) ? s : "";
    }

    /**
     * Escapes the five XML special characters so the value can be embedded in element text or an
     * attribute; null gives "".
     */
    public static String XmlEscape(String s)
    {
        StringBuilder sb = new StringBuilder();
        // A null input turns into "" here, so the result is an empty string.
        for (char c : null2Empty(s).toCharArray())
        {
            switch (c)
            {
            // For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Hex form of the string's UTF-8 bytes, two uppercase digits per byte; null gives "".
     */
    public static String asciiToHex(String s)
    {
        // A character outside ASCII takes more than one UTF-8 byte, so "é" gives "C3A9", while
        // "Ab" gives "4162".
        return HexCodec.encode(null2Empty(s).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverse of asciiToHex, either letter case accepted; a null, odd-length or non-hex input
     * gives "".
     */
    public static String hexToAscii(String hex)
    {
        // Each byte needs exactly two digits, so an odd length is rejected before any parsing.
        if (hex == null || hex.length() % 2 != 0)
        {
            return "";
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Character.digit gives -1 for a character that is not hex and accepts both letter
            // cases.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
            {
                return "";
            }
            // "4A" gives 4 * 16 + 10 = 74.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        // Bytes that are not valid UTF-8 decode to replacement characters instead of failing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Dotted form of an address held as Android does (WifiInfo, DhcpInfo): the first octet in the
     * lowest byte.
     */
    public static String ipAddressToString(int ip)
    {
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >>> 24) & 0xff);
    }

    /**
     * Name of a TelephonyManager network type, spelled as conn.cell.NetworkUtil spells them.
     */
    public static String networkType2String(int networkType)
    {
        // Types not listed here, including newer platform types, give "Unknown".
        switch (networkType)
        {
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return "GPRS";
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return "EDGE";
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return "UMTS";
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return "HSDPA";
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return "HSUPA";
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return "HSPA";
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return "HSPAP";
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return "EVDO_0";
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return "EVDO_A";
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return "EVDO_B";
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return "1xRTT";
        case TelephonyManager.NETWORK_TYPE_LTE:
            return "LTE";
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return "IDEN";
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return "EHRPD";
        default:
            return "Unknown";
        }
    }

    /**
     * Drops the characters a file name cannot hold: \ / : * ? " < > | and control characters.
     */
    public static String removeInvalidCharsOfFile(String fileName)
    {
        // The class removes backslash, slash, : * ? " < > | and the ASCII control characters, so
        // "a/b:c?.txt" becomes "abc.txt".
        return null2Empty(fileName).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
    }

    /**
     * The BSSID without its ':' separators, as WifiNetwork.stripBssid gives it; null gives "".
     */
    public static String stripBssid(String bssid)
    {
        // "aa:bb:cc" becomes "aabbcc".
        return null2Empty(bssid).replace(":", "");
    }

    /**
     * SQL datetime text in UTC, "yyyy-MM-dd HH:mm:ss", for the given epoch milliseconds.
     */
    public static String getTimeSqlInUTC(long timeMillis)
    {
        // Locale.US keeps the digits ASCII whatever the device language, and UTC fixes the zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    /**
     * Date and time in the device's own date and time formats (locale and 12/24-hour setting).
     */
    public static String getDateTimeString(Date date, Context context)
    {
        // The date comes first and the time second, joined by one space, whatever the locale.
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }
}
