/*
 * Builds a one-line summary of an exception for the analytics client from its innermost cause.
 */
package com.sollevel.analytics;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Describes an uncaught exception for the analytics exception hit: the root cause's class and
 * message, where it was thrown, and the thread, e.g.
 * "IllegalStateException: bad state (@Foo:run:42) {main}".
 */
public class AnalyticsExceptionParser implements ExceptionParser
{
    @Override
    public String getDescription(String threadName, Throwable t)
    {
        Throwable cause = t;
        // Follows getCause down to the innermost cause; the self-check stops on a throwable that
        // returns itself. A RuntimeException wrapping an IOException is reported as IOException.
        while (cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();

        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        if (cause.getMessage() != null)
            sb.append(": ").append(cause.getMessage());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace != null && trace.length > 0)
        {
            StackTraceElement top = trace[0];
            String className = top.getClassName();
            // Keeps only the part after the last dot. A class name without a dot stays whole,
            // since lastIndexOf then returns -1 and the substring starts at 0.
            sb.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
                .append(':').append(top.getMethodName())
                .append(':').append(top.getLineNumber()).append(')');
        }
        if (threadName != null)
            sb.append(" {").append(threadName).append('}');
        return sb.toString();
    }
}
