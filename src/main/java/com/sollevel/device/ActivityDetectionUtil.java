/*
 * Turns activity-recognition updates from the event bus into one moving or not-moving answer, kept
 * in static state and broadcast again as a DeviceMovingEvent. init stores the context and
 * subscribes the listener, while startDetection and stopDetection switch the platform detector on
 * and off. On each update the top detected activity must pass a type filter set by
 * movingConfigFlag and a confidence of at least 50. If it fails, the second probable activity may
 * pass with at least 40. uninitialize stops detection with the context saved by init and
 * unsubscribes its listener, so init has to run first.
 */
package com.sollevel.device;

import android.content.Context;

import com.sollevel.credentials.ActivityType;
import com.sollevel.events.DeviceMovingEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.osplugin.activity.ActivityDetection;
import com.sollevel.receivers.EventReceiver;

import java.util.List;

public class ActivityDetectionUtil {

    private static boolean moving;
    private static ActivityUpdateListener listener;
    private static DetectedActivity detectedActivity;
    private static int confidenceThreshold = 50; // confidence of the top detected activity
    private static int secondConfidenceThreshold = 40; //confidence of the second probable activity
    /**
     * Lower levels accept more activity types. The default of 1 accepts running, cycling and
     * vehicle but not walking; 4 or higher accepts none.
     */
    private static int movingConfigFlag = 1;
    private static Context context;


    private static boolean isAtLeast(int confidence, int threshold) {
        return confidence >= threshold;
    }


    /**
     * Each listed type is accepted when the flag is at or below that type's level, so the levels
     * step up from walking (0) to vehicle (3). Example: with the flag at 2, RUNNING fails because
     * 2 <= 1 is false, and the method returns false. Null and any type not listed are never
     * accepted.
     */
    private static boolean isActivityAcceptable(ActivityType activityType) {
        if (activityType == null)
            return false;
        switch (activityType) {
            case WALKING:
                if (movingConfigFlag == 0) return true;
                break;
            case RUNNING:
                if (movingConfigFlag <= 1) return true;
                break;
            case ON_BICYCLE:
                if (movingConfigFlag <= 2) return true;
                break;
            case IN_VEHICLE:
                if (movingConfigFlag <= 3) return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Example: with the flag at 1, a primary STILL at 60 is rejected by the type filter, and a
     * second entry IN_VEHICLE at 45 passes because 1 <= 3 and 45 >= 40, so the result is true. The
     * second entry is read only when the primary fails.
     */
    private static boolean isMovingByActivities(DetectedActivity detectedActivity, List<DetectedActivity> activities ) {

        if (detectedActivity== null) {
            Logger2.error("OM.ActivityDetectionUtil", "activity not available");
            return false;
        }

        ActivityType activityType = detectedActivity.getActivityType();
        int confidence = detectedActivity.getConfidence();
        boolean isMoving = isActivityAcceptable(activityType) && isAtLeast(confidence, confidenceThreshold);

        //check probable activities
        if (activities != null && activities.size() > 1) { //check the second probable activity
            // The size > 1 guard makes index 1 valid; the entry at index 0 is never examined here.
            DetectedActivity activity = activities.get(1);
            Logger2.debug("OM.ActivityDetectionUtil", "second activity", activity.getActivityType());
            if (!isMoving) { //if the primary activity not acceptable, check the second most probable.
                if (isActivityAcceptable(activity.getActivityType()) && isAtLeast(activity.getConfidence(), secondConfidenceThreshold)) {
                    return true;
                }
            }
        }
        return isMoving;
    }

    /**
     * Initializing
     */
    public static void init(Context appContext) {
        // Kept so uninitialize can stop detection without being given a context.
        context = appContext;
        listener = new ActivityUpdateListener();
        EventCenter.getInstance().subscribe(OMActivityUpdateEvent.class, listener);
    }

    public static boolean isMoving() {
        return moving;
    }

    public static void setMovingConfigFlag(int level) {
        movingConfigFlag = level;
    }

    /**
     * Start Activity detection
     */
    public static void startDetection(Context appContext) {
        // moving is reset only when the platform call reports success; a failed start leaves the
        // previous value.
        if (ActivityDetection.getInstance(appContext).startDetection()) {
            moving = false;
        }
    }

    /**
     * Stop Activity detection
     */
    public static void stopDetection(Context appContext) {
        if (ActivityDetection.getInstance(appContext).stopDetection()) {
            moving = false;
        }
    }

    /**
     * Clean up ActivityDetection
     */
    public static void uninitialize() {
        // Cleared before stopDetection, so it ends false even if stopping fails.
        moving = false;
        stopDetection(context);
        // Unsubscribes the listener created by init; calling this before init passes a null
        // listener.
        EventCenter.getInstance().unsubscribe(listener);
    }

    static private class ActivityUpdateListener extends EventReceiver<OMActivityUpdateEvent> {
        @Override
        public void onEvent(OMActivityUpdateEvent activityEvent) {

            // Overwritten on every update, so the static field always holds the latest reported
            // activity, which may be null.
            detectedActivity = activityEvent.getDetectedActivity();
            List<DetectedActivity> activities= activityEvent.getProbableActivities();

            // The update may arrive without a detected activity; the null check below handles it.
            Logger2.debug("OM.ActivityDetectionUtil", "Activity received!", String.valueOf(detectedActivity));
            moving  = isMovingByActivities(detectedActivity, activities);
            Logger2.info("OM.ActivityDetectionUtil", "moving:", moving );

            // Broadcast on every update, even when the value has not changed since the last one.
            EventCenter.getInstance().broadcast(new DeviceMovingEvent(moving));
        }
    }
}
