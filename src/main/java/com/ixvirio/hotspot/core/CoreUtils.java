/*
 * Stateless static helpers. hexString and unhexString convert text through its UTF-8 octets, with
 * hexBytes, isHex and unhexBytes as the byte-level steps, which SSID also uses. stripBssid
 * normalizes BSSIDs for comparison, and hasSecureCapabilities looks for security markers in a
 * scan-result capability string.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.webkit.WebSettings;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Small helpers of the hotspot core: BSSID and SSID forms, the user agent and scan capabilities.
 */
public class CoreUtils {

  private static final String HEX_DIGITS = "0123456789abcdef";

  /* Capability markers of a scan result that mean the network is not open */
  private static final String[] SECURE_CAPABILITIES = {"WEP", "WPA", "PSK", "EAP", "SAE"};

  /**
   * Returns the BSSID without separators in lower case, e.g. "00:1A:2b:..." gives "001a2b...".
   */
  public static String stripBssid(String bssid) {
    if (bssid == null)
      return null;
    // Locale.US keeps the lower-casing independent of the device language.
    return bssid.replace(":", "").replace("-", "").toLowerCase(Locale.US);
  }

  /**
   * Returns the platform's default user agent, or null when it cannot be had.
   */
  public static String getDefaultUserAgentString(Context context) {
    try {
      return WebSettings.getDefaultUserAgent(context);
    } catch (Exception e) {
      Hotspot.hotspotLog("CoreUtils", "getDefaultUserAgentString: " + e);
      // Any exception, not just a particular type, is logged and turned into null, so callers must
      // handle null.
      return null;
    }
  }

  /**
   * Returns the UTF-8 octets of the string as hex digits; a null string gives an empty one.
   */
  public static String hexString(String s) {
    // unhexString maps null to null instead, so a null string does not come back unchanged from a
    // round trip.
    if (s == null)
      return "";
    return hexBytes(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reverse of hexString: decodes the hex digits and reads the octets as UTF-8.
   */
  public static String unhexString(String hex) {
    if (hex == null)
      return null;
    // The input is not validated here; callers that must reject non-hex text call isHex first.
    return new String(unhexBytes(hex), StandardCharsets.UTF_8);
  }

  /**
   * True when the capabilities of a scan result name any kind of link security.
   */
  public static boolean hasSecureCapabilities(String capabilities) {
    if (capabilities == null)
      return false;
    for (String marker : SECURE_CAPABILITIES) {
      // A plain substring test, so a marker anywhere in the string counts. "[WPA2-PSK-CCMP][ESS]"
      // matches at "WPA" and gives true, while "[ESS]" gives false.
      if (capabilities.contains(marker))
        return true;
    }
    return false;
  }

  static String hexBytes(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // The mask after the shift is needed because a byte is sign-extended. For (byte) 0xAB the
      // shift gives -6, which masks to 10 ('a'); the low nibble 11 then gives 'b'.
      sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0f));
      sb.append(HEX_DIGITS.charAt(b & 0x0f));
    }
    return sb.toString();
  }

  static boolean isHex(String s) {
    // Odd lengths such as "abc" are rejected, since hex digits pair into octets.
    if (s.length() % 2 != 0)
      return false;
    for (int i = 0; i < s.length(); i++) {
      // Character.digit also accepts upper-case digits, so "1A2B" passes.
      if (Character.digit(s.charAt(i), 16) < 0)
        return false;
    }
    return true;
  }

  /**
   * Decodes pairs of hex digits; a trailing odd digit is ignored.
   */
  static byte[] unhexBytes(String hex) {
    // Integer division drops a trailing odd digit, so "abc" yields one byte, taken from "ab".
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      // Each octet is the high digit shifted left four bits, ORed with the low digit; "1f" gives
      // (1 << 4) | 15 = 31.
      bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
          | Character.digit(hex.charAt(2 * i + 1), 16));
    }
    return bytes;
  }
}
