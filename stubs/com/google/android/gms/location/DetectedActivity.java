/*
 * Stand-in for com.google.android.gms.location.DetectedActivity (Google Play services location
 * library): one recognised activity type with its confidence (0-100).
 */
package com.google.android.gms.location;

public class DetectedActivity {
    private final int type;
    private final int confidence;

    public DetectedActivity(int activityType, int confidence) {
        this.type = activityType;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        // Type printed as number; the real class prints its name.
        return "DetectedActivity [type=" + type + ", confidence=" + confidence + "]";
    }
}
