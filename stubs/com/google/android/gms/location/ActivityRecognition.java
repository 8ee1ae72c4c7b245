/*
 * Stand-in for com.google.android.gms.location.ActivityRecognition (Google Play services location
 * library): the API a GoogleApiClient is built for and the process-wide ActivityRecognitionApi.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {
    public static final Api API = new Api("ActivityRecognition.API");
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }
}
