package com.cytaren.utils;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.device.Logger2;

/**
 * This is a <b>LOG UTILITY</b> for native code. Every message is tagged with the "OM.Native." prefix.
 */
public class NativeLogUtil implements NonObfuscateable
{
    /**
     * Every tag gets the "OM.Native." prefix so native messages can be told apart from Java ones.
     * Formatting with "%s" turns a null msg into the text "null" instead of passing null on.
     */
    public static void log(int sev, String tag, String msg) {
        Logger2.logEx(sev, "OM.Native." + tag, String.format("%s", msg));
    }

    /**
     * All the location strings are joined with single spaces in a fixed order: error, method,
     * file, line, context, args. A null argument prints as "null".
     */
    public static void logException(int sev, Exception e, String method, String file, String title, String line, String contextMessage, String args) {
        // A null exception is logged as "None" rather than failing. A non-null exception with no
        // message still prints "null".
        String errorMsg = e != null ? e.getMessage() : "None";

        // The tag comes from title, not from method or file. Callers that want messages grouped by
        // tag must pass a stable title.
        Logger2.logEx(sev, "OM.Native." + title, String.format("%s %s %s %s %s %s", errorMsg, method, file, line, contextMessage, args));
    }
}
