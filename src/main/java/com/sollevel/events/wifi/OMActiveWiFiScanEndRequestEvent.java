package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Ends the active WiFi scans requested by OMActiveWiFiScanRequestEvent. It carries no data.
 */
public class OMActiveWiFiScanEndRequestEvent extends OMEvent
{
}
