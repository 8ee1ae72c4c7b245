/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks library). The
 * stand-in services finish their work when called, so a Task is complete when it is returned; as
 * with the real one, listeners are called later on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Called only when the task succeeded. */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        // There is no addOnFailureListener here, so a failed task tells nobody, whereas the real
        // Task can report the failure.
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }
}
