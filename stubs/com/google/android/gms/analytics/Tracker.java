/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android, not
 * served): stamps each hit with its tracking id and hands it to GoogleAnalytics, which keeps it in
 * memory. Automatic activity tracking sends a screen view each time an activity starts.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Context context;
    private final String trackingId;
    private Application.ActivityLifecycleCallbacks activityTracking;

    Tracker(GoogleAnalytics analytics, Context context, String trackingId) {
        this.analytics = analytics;
        this.context = context;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        // This stub adds only the tracking id to each hit, while the real Tracker also stamps
        // fields such as the client id.
        hit.put("&tid", trackingId);
        analytics.keep(hit);
    }

    public synchronized void enableAutoActivityTracking(boolean enabled) {
        if (!(context instanceof Application) || enabled == (activityTracking != null)) {
            return;
        }
        Application application = (Application) context;
        if (!enabled) {
            application.unregisterActivityLifecycleCallbacks(activityTracking);
            activityTracking = null;
            return;
        }
        activityTracking = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
                hit.put("&cd", activity.getClass().getCanonicalName());
                send(hit);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        application.registerActivityLifecycleCallbacks(activityTracking);
    }
}
