/*
 * Static logger that tags every message with the current connection transaction id and forwards it
 * to Logger2. incrementCounter starts a new transaction by advancing a counter persisted in
 * ClientSettings. collectLog later hands the gathered data to JsonLogCollector and clears the id.
 * createInstance must run first, because both of those methods use the stored Context. The short
 * and long method names are aliases for the same levels.
 */
package com.sollevel.l.logging;

import android.content.Context;
import android.util.Log;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.config.ClientSettings;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;
import com.sollevel.logs.JsonLogCollector;
import com.sollevel.logs.LogTypes;

public class ConnectionLogger
{
    private static Context context;
    /**
     * Shared by every caller and thread. Each log call reads it, incrementCounter replaces it and
     * resetTransactionId clears it.
     */
    private static String transactionId = "";

    private static void logMessage(int logType, String tag, Object... message)
    {
        String msg = Logger2.getConcatenatedString(message);
        Logger2.log(logType, tag, transactionId, msg);
    }

    private static void logMessageTimestamped(int logType, boolean incrementElapsedTime,  String tag, Object... message)
    {
        String msg = Logger2.getConcatenatedString(message);
        Logger2.logTS(logType, incrementElapsedTime, tag, transactionId, msg);
    }

    public static void collectLog(String messageId, String destination, CompositeAccumulator accumulator, ConnectionEvent event, boolean connectionBeingEstablished, int connStatusCode)
    {
        // Nothing is logged or collected unless a connection is being established; in the other
        // case the transaction id is left as it is.
        if (connectionBeingEstablished)
        {
            i("ConnectionLog", String.format("SQM ConnectionStatusCode=%s", connStatusCode));
            // isLogin is true only for the two login events.
            boolean isLogin = (event == ConnectionEvent.LOGIN_FAILED || event == ConnectionEvent.LOGIN_SUCCESS);
            // A clone of the accumulator is passed rather than the caller's object, and the
            // transaction id is read before the reset on the next line.
            JsonLogCollector.getInstance(context).collectLogs("connection", transactionId, messageId, destination, accumulator.clone(), isLogin, true);
            resetTransactionId();
        }
    }

    public static void createInstance(Context appContext)
    {
        context = appContext;
    }

    public static void d(String tag, Object... message)
    {
        logMessage(Log.DEBUG, tag, (Object) Logger2.getConcatenatedString(message));
    }

    public static void e(String tag, Object... message)
    {
        logMessage(Log.ERROR, tag, (Object) Logger2.getConcatenatedString(message));
    }

    public static String getTransactionId()
    {
        return transactionId;
    }

    /**
     * Logs at info level with the message filtered for the given log type.
     * @param logType
     * @param tag
     * @param message
     */
    public static void i(int logType, String tag, Object... message)
    {
        String msg = Logger2.getConcatenatedString(message);
        // Filtering runs on the joined text, and logType goes both to the filter and to Logger2.
        msg = CoreUtil.getLogFilteredString(msg, logType);
        Logger2.log(Log.INFO, tag, transactionId, msg, logType);
    }

    public static void i(String tag, Object... message)
    {
        logMessage(Log.INFO, tag, (Object) Logger2.getConcatenatedString(message));
    }

    /**
     * Reads the stored counter, adds one, writes it back and names the transaction after it. A
     * stored 4 becomes 5, and the id becomes the CONNECTION type name followed by 5. The return
     * value is always 0. Synchronization keeps two callers of this method from reading the same
     * stored value.
     */
    public static synchronized int incrementCounter()
    {
        int conLogCntr = ClientSettings.getInstance(context).getConnectionLogCounter() + 1;
        ClientSettings.getInstance(context).addConnectionLogCounter(conLogCntr);
        transactionId = LogTypes.LogType.CONNECTION.toString() + conLogCntr;
        return 0;
    }

    public static void logDiagInfo(String tag, Object... message)
    {
        logMessageTimestamped(Log.INFO, false, tag, (Object) Logger2.getConcatenatedString(message));
    }

    public static void logDiagInfoEx(String tag, Object... message)
    {
        logMessageTimestamped(Log.INFO, true, tag, (Object) Logger2.getConcatenatedString(message));
    }

    /**
     * After this call, messages carry no transaction until the next incrementCounter.
     */
    public static void resetTransactionId()
    {
        transactionId = "";
    }

    public static void v(String tag, Object... message)
    {
        logMessage(Log.VERBOSE, tag, (Object) Logger2.getConcatenatedString(message));
    }

    public static void w(String tag, Object... message)
    {
        logMessage(Log.WARN, tag, (Object) Logger2.getConcatenatedString(message));
    }

    public static void debug(String tag, Object... message)
    {
        d(tag, message);
    }

    public static void info(String tag, Object... message)
    {
        i(tag, message);
    }

    public static void infoFiltered(int logType, String tag, Object... message)
    {
        i(logType, tag, message);
    }

    public static void error(String tag, Object... message)
    {
        e(tag, message);
    }

    public static void warn(String tag, Object... message)
    {
        w(tag, message);
    }

    public static void verbose(String tag, Object... message)
    {
        v(tag, message);
    }
}
