/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics for Android,
 * not served). Trackers hand their hits to it; it keeps them in memory and sends nothing. While
 * the app has opted out, hits are dropped, as the real one drops them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private boolean appOptOut;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One per application (the process's one Application, or each new one a test host makes). */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        // This stub makes a new instance, losing the kept hits and opt-out, whenever the
        // application context differs. The real GoogleAnalytics keeps one instance for the
        // process.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, context, trackingId);
    }

    public synchronized boolean getAppOptOut() {
        return appOptOut;
    }

    public synchronized void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    /** Nothing is ever sent from here, so there is no dispatch to schedule. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    /** Nothing is ever sent from here: the hits stay in memory. */
    public void dispatchLocalHits() {
    }

    /** Every hit kept so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }

    synchronized void keep(Map<String, String> hit) {
        if (!appOptOut) {
            hits.add(Collections.unmodifiableMap(hit));
        }
    }
}
