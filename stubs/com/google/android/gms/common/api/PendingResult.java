/*
 * Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services client
 * library). The stand-in services finish their work when called, so the result is already known;
 * as with the real one, the callback is delivered later on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Every call posts; the real one accepts a single callback, then throws.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
