/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services client
 * library). The real library only talks to the Play services app, which cannot run here; this
 * class carries the outcome of a connection attempt of the stand-in GoogleApiClient.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
