/*
 * Stand-in for com.google.android.gms.analytics.ExceptionParser (Google Analytics for Android, not
 * served): turns an uncaught exception into the description ExceptionReporter sends.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
