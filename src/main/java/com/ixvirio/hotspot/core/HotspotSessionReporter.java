/*
 * Keeps the context and blocking flag from construction and uses them on each sessionEnded call. A
 * report is sent only when the Hotspot singleton exists, and its result code is logged.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;

/**
 * Reports the end of a hotspot session to the server through the library's aggregate report.
 */
public class HotspotSessionReporter {

  private static final String TAG = "HotspotSessionReporter";

  private final Context mContext;
  private final boolean mDoBlocking;

  /**
   * @param doBlocking passed on to the aggregate report (wait for it to be sent)
   */
  public HotspotSessionReporter(Context context, boolean doBlocking) {
    mContext = context;
    mDoBlocking = doBlocking;
  }

  public void sessionEnded() {
    Hotspot hotspot = Hotspot.instance();
    // With no Hotspot instance the session end is dropped, not queued; it is only logged.
    if (hotspot == null) {
      Hotspot.hotspotLog(TAG, "sessionEnded: no hotspot instance, nothing reported");
      return;
    }
    int result = hotspot.hotspotAggregateReport(mContext, mDoBlocking);
    Hotspot.hotspotLog(TAG, "sessionEnded: aggregate report result = " + result);
  }
}
