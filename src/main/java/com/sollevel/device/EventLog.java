package com.sollevel.device;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Provides utilities to log device events in a JSON log file in the app's data store.
 */
public class EventLog {
    private static Context context;

    private static SimpleDateFormat dateFormat;
    
    public static void createInstance(Context context) {
        EventLog.context = context;
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    }
    
    private static void appendEvent(String eventText) {
        String eventlogDir = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        
        File eventLog = new File(eventlogDir + File.separator + "deviceEventLog.json");

        // If the log is larger than 100 KB, move it to the backup file
        // and start a new one
        if (eventLog.exists()) 
            if (eventLog.length() > 102400) {
                File oldLogFile = new File(eventlogDir + File.separator + "deviceEventLog.json.old");

                if (oldLogFile.exists()) 
                    oldLogFile.delete();
                
                eventLog.renameTo(oldLogFile);
            }
        
        PrintWriter writer = null;
                
        try {
            writer =
            new PrintWriter(new FileWriter(eventLog, true));
            
            JSONObject json = new JSONObject();
            
            json.put("", dateFormat.format(new Date()));
            json.put("", eventText);
           
            writer.println(json.toString());
            writer.flush();
        } catch (Exception e1) {
            Logger2.error("OM.DeviceEventLog", e1.getMessage());
        }
        finally {
            if(writer != null) {
                writer.close();
            }
        }
    }
   
    /**
     * Concatenates the given values and appends them as one record to the event log.
     * 
     * @param eventTextFields A list of strings or non strings
     */
    public synchronized static void log(Object... eventTextFields) {
        appendEvent(Logger2.getConcatenatedString(eventTextFields));
    }
}
