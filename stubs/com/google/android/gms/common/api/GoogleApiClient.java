/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services client
 * library). The real client binds to the Play services app, which cannot run here. This one
 * "connects" to the stand-in services (which hand on to the host's LocationManager): connect()
 * checks their availability and reports the outcome asynchronously on the client's looper (the
 * main looper), as the real client does.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<Api>(builder.apis);
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
        handler = new Handler(context.getMainLooper());
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Asynchronous, as in the real client: onConnected or onConnectionFailed follows on the main
     * looper. A client that is connected or connecting ignores the call.
     */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no Api added, this stub builds the client and fails connect with
                // SERVICE_MISSING. The real Builder.build() throws IllegalArgumentException
                // instead.
                int code = apis.isEmpty() ? ConnectionResult.SERVICE_MISSING
                        : GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        // disconnect() came first
                        return;
                    }
                    connecting = false;
                    connected = code == ConnectionResult.SUCCESS;
                }
                if (code == ConnectionResult.SUCCESS) {
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(code);
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    @Override
    public String toString() {
        return "GoogleApiClient" + apis;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
