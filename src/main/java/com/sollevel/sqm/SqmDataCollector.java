/*
 * A singleton for the whole process that writes formatted SQM records to files under the app's
 * private SQM directory and reads them back. Each write goes to the record's own file, which is
 * overwritten or appended to according to appendFile, and the same text is also appended to a
 * ".txt" log named from getSQMLogFileName. The one-argument writeSQMRecord applies the SQM filters
 * and formats the record. The two-argument overload writes a string that is already formatted,
 * without filtering.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.ResourceIds;
import com.sollevel.device.Logger2;
import com.sollevel.sqmfilter.SqmFilterManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SqmDataCollector 
{
    private static final String TAG = "OM.SQMDataCollector";
    /**
     * The cap is compared with File.length, which counts bytes.
     */
    private static final int MAX_LOG_FILE_SIZE = 50000;
    private static SqmDataCollector instance = null;
    private Context appContext;
    
    private SqmDataCollector(Context context)
    {
        this.appContext = context;
        // getDir creates the directory when it is absent, so the mkdirs branch normally does not
        // run.
        File newFile = context.getDir("SQM", Context.MODE_PRIVATE);

        // make sure the SQM directory exists
        try {
            if (!newFile.exists()) {
                if (!newFile.mkdirs()) {
                    Logger2.error(TAG, "unable to create SQM directory");
                }
            }
        } catch(Exception e) {
            Logger2.error(TAG, 
                String.format("unable to create SQM direcotry %s", e.getMessage()));
        }
    }

    private void appendToFile(String fileData, String fName) throws IOException {
        File logFile = new File(fName);
        // The size check happens before writing. A 49,000-byte log plus a 5,000-byte record grows
        // to 54,000 bytes, and only the next write deletes the log and starts fresh, so the log
        // can exceed the cap by one record.
        if (logFile.length() > MAX_LOG_FILE_SIZE) {
            logFile.delete();
        }
        BufferedWriter bufOut = new BufferedWriter(new FileWriter(fName, true));
        bufOut.write(fileData);
        bufOut.close();
    }
    
    /**
     * The context from the first call is kept for the life of the process, and contexts passed in
     * later calls are ignored.
     */
    public static synchronized SqmDataCollector getInstance(Context c) {
        if (instance == null) {
            instance = new SqmDataCollector(c);
        }
        return instance;
    }
    
    /**
     * The record file is written first, and if that write throws, the log append is skipped.
     * Exceptions are caught and logged, not rethrown.
     */
    private SqmErrorCode writeToDisk(String filename, boolean append, String logRecordsFileName, String record) {
        SqmErrorCode returnCode = SqmErrorCode.ERR_SUCCESS;
        try {
            BufferedWriter bufOut = new BufferedWriter(new FileWriter(filename, append));
            bufOut.write(record);
            bufOut.close();
            appendToFile(record, logRecordsFileName + ".txt");

        } catch (Exception e) {
            Logger2.error(TAG, String.format("SQM Data Collector: Exception in WriteToDisk %s", e.getMessage()));
        }
        return returnCode;

    }
    
    /**
     * Reads the whole file in 1024-char chunks. Any failure, including a missing file, yields ""
     * instead of an exception.
     */
    String readRecord(SqmRecord record) {
        StringBuffer data = new StringBuffer(1024);
        char [] readBuf = new char[1024];
        int readAmount;
        try {
            BufferedReader fileIn = new BufferedReader(new FileReader(record.getFileName(appContext)));
            while ((readAmount = fileIn.read(readBuf)) > 0) {
                data.append(readBuf, 0, readAmount);
            }
            fileIn.close();
        } catch (Exception e) {
            Logger2.error(TAG, String.format("SQM Data Collector: Exception in ReadFromDisk %s", e.getMessage()));
            return "";
        }
        return data.toString();
    }
    
    public SqmErrorCode writeSQMRecord(SqmRecord record) {
        SqmErrorCode returnCode = SqmErrorCode.ERR_SUCCESS;

        if (record == null) {
            returnCode = SqmErrorCode.ERR_FAIL_INVALID_INPUT_PARAMS;
            return returnCode;
        }
        
        try {
            // Skip the record when the SQM filters disable its recording
            if (SqmFilterManager.getInstance(appContext).isRecordingDisabled(record)) {
                Logger2.info(TAG, "SQMFilters has turned off recording of "
                        + record.getRecType() + " : " + record.getSubRecType());
                return returnCode;
            }
            // Apply SqmFilter to the SQM Record 
            SqmFilterManager.getInstance(appContext).applyFilter(record);
            String formattedRecord = record.getFormattedRecord(appContext);
            // A null formatted record returns ERR_FAIL. Exceptions from filtering or formatting
            // also map to ERR_FAIL.
            if (formattedRecord == null) {
                returnCode = SqmErrorCode.ERR_FAIL;
            } else {
                returnCode = writeToDisk(record.getFileName(appContext), record.appendFile(),
                        record.getSQMLogFileName(appContext), formattedRecord);
                // The full record text is logged only when the production_build resource is false.
                if (!appContext.getResources().getBoolean(ResourceIds.BoolIds.production_build)) {
                    Logger2.info(TAG, "formattedRecord: " + formattedRecord);
                }
            }
        } catch (Exception ex) {
            returnCode = SqmErrorCode.ERR_FAIL;
        }
        
        return returnCode;
    }
    
    /**
     * Write the SQM data to disk.
     * @param record The SQM object to use to describe the record.
     * @param formattedRecord The formatted XML record to write to disk.
     * @return SqmErrorCode An error code for the write to disk.
     */
    public SqmErrorCode writeSQMRecord(SqmRecord record, String formattedRecord) {
        // Skips the filters and formatting, so SqmClientHelper saves exactly the XML it uploaded.
        // Unlike the one-argument version, it has no null check on the record.
        return writeToDisk(record.getFileName(appContext), record.appendFile(),
                record.getSQMLogFileName(appContext), formattedRecord);
    }
}
