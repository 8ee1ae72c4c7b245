/*
 * Starts and stops Play Services activity recognition and relays each recognition result as an
 * OMActivityUpdateEvent on the EventCenter. startDetection builds and connects a GoogleApiClient.
 * The connection completes asynchronously in onConnected, which creates a PendingIntent for
 * ActivityDetectionService and requests updates at the configured interval. Play Services then
 * delivers results to that service, which copies the most probable activity and all probable ones
 * into the app's own DetectedActivity type and broadcasts them. stopDetection removes the updates
 * with the same PendingIntent and disconnects the client.
 */
package com.sollevel.osplugin.activity;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sollevel.ResourceIds;
import com.sollevel.config.ClientSettings;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMActivityUpdateEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the registration/unregistration for ActivityDetection
 */
 
public class ActivityDetection implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    private static ActivityDetection             instance;
    /**
     * Static and replaced on each successful startDetection; stopDetection and isClientConnected
     * act on whichever client was built last.
     */
    private static GoogleApiClient               googleApiClient;
    private final Context                        context;
    private final int                            intervalMillis;
    /**
     * Set in onConnected and reused by stopDetection, so removeActivityUpdates targets the same
     * request that was made.
     */
    private PendingIntent                        pendingIntent;
    /**
     * Becomes true as soon as connect() has been called, not when the connection succeeds; only
     * the synchronized start and stop methods change it.
     */
    private boolean                              detectionRunning;

    /**
     * The resource value is multiplied by 1000, so it is read as seconds: a value of 30 gives an
     * interval of 30000 ms.
     */
    private ActivityDetection(final Context cx)
    {
        context = cx;
        // Read the interval from the resources
        intervalMillis = 1000 * context.getResources().getInteger(ResourceIds.DimenIds.activity_detection_interval);
    }
	
    /**
     * Any exception, including a NullPointerException when no client has been built yet, is logged
     * and reported as not connected.
     */
    private boolean isClientConnected()
    {
        try
        {
            return googleApiClient.isConnected();
        }
        catch (Exception e)
        {
            Logger2.e("OM.ActivityDetection", e.getMessage());
        }
        return false;
    }
	
    /**
     * The Context passed on the first call is kept for the instance's lifetime; contexts passed on
     * later calls are ignored.
     */
    public static ActivityDetection getInstance(final Context cx)
    {
        if (instance == null)
        {
            instance = new ActivityDetection(cx);
        }
        return instance;
    }

    /**
     * A failed connection leaves detectionRunning true, so further startDetection calls return
     * false until stopDetection resets it.
     */
    public void onConnectionFailed(ConnectionResult result)
    {
        // Do nothing
    }

    public void onConnected(Bundle connectionHint)
    {
        Logger2.i("OM.ActivityDetection",  "Connected!!");
        try
        {
            if (isClientConnected())
            {
                // The service will be called back here with the list of activities detected.
                final Intent intent = new Intent(context, ActivityDetectionService.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means repeated connections reuse the
                // same PendingIntent and update it rather than adding a second one.
                pendingIntent =
                        PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Results then arrive at ActivityDetectionService through this PendingIntent at
                // the requested interval.
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                        googleApiClient, intervalMillis, pendingIntent);
				
            }
        }
        catch (Exception e)
        {
            Logger2.e("OM.ActivityDetection", e.getMessage());
        }
    }

    public void onConnectionSuspended(int cause)
    {
        // Do nothing
    }
	
    public synchronized boolean startDetection()
    {
        // Detection is refused while it is already running, and unless the activated state from
        // ClientSettings is exactly 2.
        if (detectionRunning
                || (ClientSettings.getInstance(context).getAppActivatedState() != 2))
        {
            return false;
        }
        try
        {
            // A new client is built on every start, with this object registered for both
            // connection callbacks so that onConnected can make the update request.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(ActivityRecognition.API)
                    .build();
            // connect() returns before the connection is made; the update request happens later,
            // in onConnected.
            googleApiClient.connect();
            Logger2.i("OM.ActivityDetection", "Starting ActivityDetection!");
            detectionRunning = true;
            return detectionRunning;
        }
        catch (Exception e)
        {
            Logger2.e("OM.ActivityDetection", e.getMessage());
        }
        // Reached only when building or connecting threw; in that case detectionRunning stays
        // false.
        return false;
    }
	
    public synchronized boolean stopDetection()
    {
        if (!detectionRunning)
        {
            return false;
        }
        try
        {
            // Updates can only be removed from a connected client, and pendingIntent is null if
            // onConnected never created one; the disconnect below runs either way.
            if (isClientConnected() && pendingIntent != null)
            {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                        googleApiClient, pendingIntent);
            }
            googleApiClient.disconnect();
            Logger2.i("OM.ActivityDetection", "Stopping ActivityDetection");
            detectionRunning = false;
            return !detectionRunning;
        }
        catch (Exception e)
        {
            Logger2.e("OM.ActivityDetection", e.getMessage());
        }
        // If removing updates or disconnecting throws, detectionRunning stays true and false is
        // returned, so stopDetection can be called again.
        return false;
    }

    /**
     * A service that will be called by Play Services for the detected activities.
     */
    public static class ActivityDetectionService extends IntentService
    {
        // no-arg constructor required so the system can instantiate the service
        public ActivityDetectionService()
        {
            super("OM.ActivityDetectionService");
        }

        // Once Google gave us the list of activities, broadcast it.
        @Override
        protected void onHandleIntent(Intent intent)
        {
            try
            {
                // Intents that carry no recognition result are ignored.
                if (ActivityRecognitionResult.hasResult(intent))
                {
                    final ActivityRecognitionResult result =
                            ActivityRecognitionResult.extractResult(intent);

                    DetectedActivity mostProbableAct = result.getMostProbableActivity();
                    List<DetectedActivity> detectedActivities = result.getProbableActivities();

                    Logger2.i("OM.ActivityDetectionService", result.toString());

                    // Each Play Services activity is copied by type and confidence into
                    // com.sollevel.device.DetectedActivity, which is the type the event carries.
                    com.sollevel.device.DetectedActivity mostProbalbleDetectedActivity =
                            new com.sollevel.device.DetectedActivity(
                                    mostProbableAct.getType(), mostProbableAct.getConfidence());
                    List<com.sollevel.device.DetectedActivity> detectedActivityList =
                            new ArrayList<com.sollevel.device.DetectedActivity>();
                    for (int i = 0; i < detectedActivities.size(); i++)
                    {
                        DetectedActivity activity = detectedActivities.get(i);
                        detectedActivityList.add(new com.sollevel.device.DetectedActivity(activity
                                .getType(), activity.getConfidence()));
                    }
	
                    // Besides the activities, the event carries the result's time and its
                    // elapsed-realtime timestamp.
                    OMActivityUpdateEvent omActivityUpdateEvent =
                            new OMActivityUpdateEvent(mostProbalbleDetectedActivity, detectedActivityList,
                                    result.getTime(), result.getElapsedRealtimeMillis());
					
                    EventCenter.getInstance().broadcast(omActivityUpdateEvent);
                }
            }
            catch (Exception e)
            {
                // Any failure while extracting or broadcasting is logged and the intent is
                // dropped.
                Logger2.e("OM.ActivityDetectionService", e.getMessage());
            }
        }
    }

}
