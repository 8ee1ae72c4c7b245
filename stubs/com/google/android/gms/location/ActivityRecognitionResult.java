/*
 * Stand-in for com.google.android.gms.location.ActivityRecognitionResult (Google Play services
 * location library): the activities ActivityRecognition.ActivityRecognitionApi sends through a
 * registered PendingIntent; hasResult/extractResult read them back from that Intent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityRecognitionResult {
    /**
     * Each field goes in its own extra here, so only Intents built by toIntent are read back; the
     * real class carries the whole result as one serialized extra.
     */
    private static final String EXTRA_TYPES = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT.types";
    private static final String EXTRA_CONFIDENCES = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT.confidences";
    private static final String EXTRA_TIME = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT.time";
    private static final String EXTRA_ELAPSED = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT.elapsed";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    /** The activities are kept most probable first. */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        if (time <= 0 || elapsedRealtimeMillis <= 0) {
            throw new IllegalArgumentException("Must set times");
        }
        List<DetectedActivity> sorted = new ArrayList<DetectedActivity>(probableActivities);
        Collections.sort(sorted, new Comparator<DetectedActivity>() {
            @Override
            public int compare(DetectedActivity a, DetectedActivity b) {
                return b.getConfidence() - a.getConfidence();
            }
        });
        this.probableActivities = Collections.unmodifiableList(sorted);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        List<DetectedActivity> activities = new ArrayList<DetectedActivity>(types.length);
        for (int i = 0; i < types.length; i++) {
            activities.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(activities, intent.getLongExtra(EXTRA_TIME, 0L),
                intent.getLongExtra(EXTRA_ELAPSED, 0L));
    }

    /** The fill-in Intent ActivityRecognitionApi sends through a registered PendingIntent. */
    Intent toIntent() {
        int[] types = new int[probableActivities.size()];
        int[] confidences = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = probableActivities.get(i).getType();
            confidences[i] = probableActivities.get(i).getConfidence();
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TYPES, types);
        intent.putExtra(EXTRA_CONFIDENCES, confidences);
        intent.putExtra(EXTRA_TIME, time);
        intent.putExtra(EXTRA_ELAPSED, elapsedRealtimeMillis);
        return intent;
    }

    public DetectedActivity getMostProbableActivity() {
        return probableActivities.get(0);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities + ", timeMillis=" + time
                + ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
    }
}
