/*
 * Wraps a Google Analytics tracker so the app can send screen-view hits that carry custom
 * dimensions, and event hits with or without one dimension. It also chains a crash reporter into
 * the default uncaught exception handler. The constructor must run before any send: it stores the
 * context and builds the tracker in static fields that every instance shares. Constructing again
 * replaces the tracker that all instances send through.
 */
package com.sollevel.analytics;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;

import java.util.Map;

/**
 * Used to capture analytics data and send it to GA.
 *
 */

public class ClientTracker
{
    private static String logTag = "OM." + ClientTracker.class.getSimpleName();
    /**
     * Shared by all instances and set only by the constructor, so the send methods work only after
     * one ClientTracker has been built.
     */
    private static Tracker tracker;
    protected static Context appContext;

    public ClientTracker(Context context, boolean enableAutoTracking)    
    {
        // Static and overwritten on each construction; the exception reporter is later given this
        // context.
        appContext = context;
        // Branded builds read the tracking id from sdk_trackerId, others from ga_trackingId; the
        // chosen resource id becomes the id string on the next lines.
        int trackerId = CoreUtil.isBranded(context)
                ?  com.sollevel.ResourceIds.StringIds.sdk_trackerId
                : com.sollevel.ResourceIds.StringIds.ga_trackingId;
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        tracker = ga.newTracker(appContext.getResources().getString(trackerId));
        // Runs after the tracker exists, because the reporter keeps a reference to it.
        installExceptionHandler();
        if (enableAutoTracking)
            tracker.enableAutoActivityTracking(true);
    }

    private void installExceptionHandler()
    {
        try
        {
            // The current default handler is passed in as the one the reporter hands exceptions on
            // to. Each construction therefore stacks another reporter on top of the previous one.
            Thread.UncaughtExceptionHandler handler = new ExceptionReporter(
                    tracker,
                    Thread.getDefaultUncaughtExceptionHandler(), appContext);
            ((ExceptionReporter) handler).setExceptionParser(new AnalyticsExceptionParser());
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        catch (Exception e)
        {
            // A failure here is only logged; hits are still sent, but crashes are not reported.
            Logger2.error(logTag, e.getMessage());
        }
    }

    public void sendCustomDimension(int index, String value)
    {
        // Sends a single dimension as a screen-view hit.
        tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(index, value).build());
    }

    public void sendCustomDimension(Map<Integer, String> customDimensions)
    {
        try
        {
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            // All entries go into one hit; an empty map sends a hit with no dimensions.
            for (Map.Entry<Integer, String> entry : customDimensions.entrySet())
            {
                builder.setCustomDimension(entry.getKey(), entry.getValue());
            }
            tracker.send(builder.build());
        }
        catch (IllegalStateException e)
        {
            Logger2.error(logTag, e.getMessage());
        }
    }

    public void sendCustomDimensionWithEvent(int customDimensiontypeIndex, String customDimensionValue,
                                             String eventCategory, String eventAction, String eventLabel, Long eventValue)
    {
        // The event and one custom dimension travel in the same hit. eventValue is unboxed into a
        // long, so passing null throws NullPointerException.
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(eventCategory)
                        .setAction(eventAction)
                        .setLabel(eventLabel)
                        .setValue(eventValue)
                        .setCustomDimension(customDimensiontypeIndex, customDimensionValue)
                        .build()
        );
    }



    public void sendEvent(String eventCategory, String eventAction, String eventLABEL, Long eventValue)
    {
            // A plain event hit; as above, eventValue must not be null.
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(eventCategory)
                            .setAction(eventAction)
                            .setLabel(eventLABEL)
                            .setValue(eventValue)
                            .build()
        );
    }
}
