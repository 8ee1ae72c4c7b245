/*
 * Stand-in for com.google.android.gms.location.ActivityRecognitionApi (Google Play services
 * location library), reached as ActivityRecognition.ActivityRecognitionApi. The real recogniser
 * runs in the Play services app on the device's sensors, neither of which exists here. This one
 * keeps each requested PendingIntent; a driver's own deliverResult call sends a result through
 * every one of them, so the code's own receiving service is driven.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ActivityRecognitionApi {
    private final Map<PendingIntent, Context> requests = new LinkedHashMap<PendingIntent, Context>();

    ActivityRecognitionApi() {
    }

    /** A second request with an equal PendingIntent replaces the first. */
    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
            PendingIntent callbackIntent) {
        // The detection interval is ignored: results arrive only when deliverResult is called,
        // whereas the real API runs detection on roughly that interval.
        Context context = FusedLocationProviderApi.connectedContext(client);
        synchronized (requests) {
            requests.put(callbackIntent, context);
        }
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        FusedLocationProviderApi.connectedContext(client);
        synchronized (requests) {
            requests.remove(callbackIntent);
        }
        return new PendingResult<Status>(new Status(0));
    }

    /**
     * Sends the result through every requested PendingIntent; cancelled ones are dropped.
     * Returns how many it was sent through.
     */
    public int deliverResult(ActivityRecognitionResult result) {
        List<Map.Entry<PendingIntent, Context>> targets;
        synchronized (requests) {
            targets = new ArrayList<Map.Entry<PendingIntent, Context>>(requests.entrySet());
        }
        int sent = 0;
        for (Map.Entry<PendingIntent, Context> target : targets) {
            try {
                target.getKey().send(target.getValue(), 0, result.toIntent());
                sent++;
            } catch (PendingIntent.CanceledException e) {
                synchronized (requests) {
                    requests.remove(target.getKey());
                }
            }
        }
        return sent;
    }
}
