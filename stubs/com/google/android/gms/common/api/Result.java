/*
 * Stand-in for com.google.android.gms.common.api.Result (Google Play services client library):
 * the outcome carried by a PendingResult.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
