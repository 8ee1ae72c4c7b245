package com.ixvirio.hotspot.core;

/**
 * Element of the array that the native library returns for Hotspot.hotspotGetWifi (the Wi-Fi
 * networks it knows around a location). The native side builds the instances; no Java code reads
 * them.
 */
public class GetWifiResult {
}
