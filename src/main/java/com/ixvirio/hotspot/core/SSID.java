/*
 * Immutable: the constructors decode either a WifiInfo name or a hex string into octets, and the
 * accessors encode them again. getString() of an SSID built from "4A4B" returns "4a4b", because
 * hexBytes always writes lower case.
 */
package com.ixvirio.hotspot.core;

import android.net.wifi.WifiInfo;

import java.nio.charset.StandardCharsets;

/**
 * A Wi-Fi network name kept as its raw octets, with the BSSID it was seen on when it comes from
 * the connection info. getString() gives the hex form that the SDK's intents carry and that
 * CoreUtils.hexString produces for scan results; toString() gives the readable name.
 */
public class SSID {

  /* WifiInfo.getSSID() for a network without a known name */
  private static final String UNKNOWN_SSID = "<unknown ssid>";

  private final byte[] mBytes;
  private final String mBssid;

  /**
   * Builds the SSID of the current connection. WifiInfo quotes a name that decodes as UTF-8 and
   * gives any other name as hex digits.
   */
  public SSID(WifiInfo wifiInfo) {
    String name = (wifiInfo != null) ? wifiInfo.getSSID() : null;
    // An absent or unknown name becomes zero octets, so length() returns 0.
    if (name == null || name.equals(UNKNOWN_SSID)) {
      mBytes = new byte[0];
    } else if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
      // Reached only for names of at least two characters that begin and end with a quote. The
      // length test keeps a lone quote character, which both starts and ends with a quote, from
      // giving substring(1, 0), which would throw.
      mBytes = name.substring(1, name.length() - 1).getBytes(StandardCharsets.UTF_8);
    } else if (CoreUtils.isHex(name)) {
      // An unquoted name is taken as hex only when isHex accepts it, for example "4a4b" gives two
      // octets.
      mBytes = CoreUtils.unhexBytes(name);
    } else {
      // Any other unquoted name is kept as its UTF-8 text.
      mBytes = name.getBytes(StandardCharsets.UTF_8);
    }
    String bssid = (wifiInfo != null) ? wifiInfo.getBSSID() : null;
    mBssid = (bssid != null) ? CoreUtils.stripBssid(bssid) : null;
  }

  /**
   * Builds an SSID from its hex form, as carried in the "ssid" extra of the SDK's intents.
   */
  public SSID(String hexSsid) {
    // No isHex check is made here; unhexBytes drops a trailing odd digit.
    mBytes = CoreUtils.unhexBytes(hexSsid);
    mBssid = null;
  }

  public byte[] getBytes() {
    // Returns a copy, so callers cannot change the stored octets.
    return mBytes.clone();
  }

  /**
   * The BSSID (colons stripped) of the connection this SSID was read from, or null.
   */
  public String getBssid() {
    return mBssid;
  }

  /**
   * The SSID octets as hex digits.
   */
  public String getString() {
    return CoreUtils.hexBytes(mBytes);
  }

  public int length() {
    return mBytes.length;
  }

  @Override
  public String toString() {
    // Octets that are not valid UTF-8 decode to replacement characters, so this may not round-trip
    // to the same bytes; compare with getBytes or getString instead.
    return new String(mBytes, StandardCharsets.UTF_8);
  }
}
