/*
 * Static logger for network characterization messages. Each call builds a transaction id from the
 * NETWORK_CHARACTERIZATION type name and an in-memory counter and passes it to Logger2.
 * incrementCounter syncs that counter with ClientSettings, so createInstance must run before it.
 */
package com.sollevel.l.netcharacterization;

import android.content.Context;
import android.util.Log;

import com.sollevel.config.ClientSettings;
import com.sollevel.device.Logger2;
import com.sollevel.logs.LogTypes;

public class NetworkCharacterizationLogger
{
    private static Context context;
    /**
     * Stays 0 until incrementCounter runs, so earlier messages carry the type name followed by 0.
     */
    private static int networkLogCounter;

    private static void logMessage(int logType, String tag, Object... message)
    {
        String msg = Logger2.getConcatenatedString(message);
        Logger2.log(logType, tag, LogTypes.LogType.NETWORK_CHARACTERIZATION.toString() + networkLogCounter, msg);
    }

    public static void createInstance(Context appContext)
    {
        context = appContext;
    }

    public static void d(String tag, Object... message)
    {
        logMessage(Log.DEBUG, tag, Logger2.getConcatenatedString(message));
    }

    public static void e(String tag, Object... message)
    {
        logMessage(Log.ERROR, tag, Logger2.getConcatenatedString(message));
    }

    public static void i(String tag, Object... message)
    {
        logMessage(Log.INFO, tag, Logger2.getConcatenatedString(message));
    }
    
    public static synchronized void incrementCounter()
    {
        // The persisted value is loaded first, so a counter already at 7 becomes 8 both in memory
        // and in storage.
        networkLogCounter = ClientSettings.getInstance(context).getNetworkLogCounter();
        networkLogCounter++;
        ClientSettings.getInstance(context).addNetworkLogCounter(networkLogCounter);
    }
    
    public static void v(String tag, Object... message)
    {
        logMessage(Log.VERBOSE, tag, Logger2.getConcatenatedString(message));
    }

    public static void debug(String tag, Object... message)
    {
        d(tag, message);
    }

    public static void info(String tag, Object... message)
    {
        i(tag, message);
    }

    public static void error(String tag, Object... message)
    {
        e(tag, message);
    }

    public static void verbose(String tag, Object... message)
    {
        v(tag, message);
    }
}
