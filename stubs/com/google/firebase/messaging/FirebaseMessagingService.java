/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
 * not served; a push service). No message ever arrives here, so the service has nothing to do
 * with the intents it is started with.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stops every start without reading the intent, whereas the real service passes messages
        // to onMessageReceived.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
