/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, not served; a push
 * service). There is no token until a driver's own deliverToken call hands one over. That call
 * then starts the app's registered FirebaseInstanceIdService (a <service> with the
 * com.google.firebase.INSTANCE_ID_EVENT intent filter), whose onTokenRefresh runs, as when the
 * real service issues a new token.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    /**
     * Returns the shared instance even when no FirebaseApp is set up, whereas the real getInstance
     * throws IllegalStateException then.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Null until a token has been delivered. */
    public synchronized String getToken() {
        return token;
    }

    /** Returns how many registered services were started to hear of the new token. */
    public int deliverToken(Context context, String newToken) {
        synchronized (this) {
            token = newToken;
        }
        Intent query = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        int started = 0;
        for (ResolveInfo service : services) {
            Intent intent = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)
                    .setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            if (context.startService(intent) != null) {
                started++;
            }
        }
        return started;
    }
}
