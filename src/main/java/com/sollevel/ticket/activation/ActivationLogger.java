/*
 * Static logger whose shared state is a context and the current transaction id. createInstance
 * must run first, because incrementCounter and collectLog look up settings and the collector
 * through that context. incrementCounter starts a transaction id, every log call stamps that id on
 * its entries, and collectLog gathers the transaction's entries and then clears the id.
 */
package com.sollevel.ticket.activation;

import android.content.Context;
import android.util.Log;

import com.sollevel.config.ClientSettings;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;
import com.sollevel.logs.JsonLogCollector;
import com.sollevel.logs.LogTypes;

/**
 * Logger for the activation flow: entries carry the activation transaction id ("A" plus the
 * activation log counter) and collectLog hands the entries of that transaction to the JSON log
 * collector.
 */
public class ActivationLogger
{
    private static Context context;
    /**
     * Empty outside a transaction, so entries logged before incrementCounter or after collectLog
     * carry no id.
     */
    private static String transactionId = "";

    private static void logMessage(int logType, String tag, Object... message)
    {
        String msg = Logger2.getConcatenatedString(message);
        Logger2.log(logType, tag, transactionId, msg);
    }

    public static void collectLog()
    {
        JsonLogCollector.getInstance(context).collectLogs("activation", transactionId);
        // Reset after collecting, so the next activation must call incrementCounter to get a new
        // id.
        resetTransactionId();
    }

    public static void createInstance(Context appContext)
    {
        context = appContext;
    }

    public static void d(String tag, Object... message)
    {
        logMessage(Log.DEBUG, tag, message);
    }

    public static void e(String tag, Object... message)
    {
        logMessage(Log.ERROR, tag, message);
    }

    public static void error(String tag, Object... message)
    {
        e(tag, message);
    }

    public static String getTransactionId()
    {
        return transactionId;
    }

    /**
     * Logs at info level with the message filtered for the given log type.
     */
    public static void i(int logType, String tag, Object... message)
    {
        String msg = Logger2.getConcatenatedString(message);
        // Besides filtering the message, this overload passes logType on to Logger2.log as an
        // extra argument.
        msg = CoreUtil.getLogFilteredString(msg, logType);
        Logger2.log(Log.INFO, tag, transactionId, msg, logType);
    }

    public static void i(String tag, Object... message)
    {
        logMessage(Log.INFO, tag, message);
    }

    public static void info(String tag, Object... message)
    {
        i(tag, message);
    }

    public static synchronized void incrementCounter()
    {
        // Reads the stored counter, adds one and writes it back; for example, a stored 4 becomes 5
        // and the id ends in 5. The method is synchronized so that two callers of it cannot read
        // the same value.
        int actLogCntr = ClientSettings.getInstance(context).getActivationLogCounter() + 1;
        ClientSettings.getInstance(context).addActivationLogCounter(actLogCntr);
        transactionId = LogTypes.LogType.ACTIVATION.toString() + actLogCntr;
    }

    public static void resetTransactionId()
    {
        transactionId = "";
    }

    public static void v(String tag, Object... message)
    {
        logMessage(Log.VERBOSE, tag, message);
    }

    public static void w(String tag, Object... message)
    {
        logMessage(Log.WARN, tag, message);
    }
}
