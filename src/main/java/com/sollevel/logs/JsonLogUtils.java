package com.sollevel.logs;

import android.content.Context;

import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Helpers for the json log upload.
 */
public class JsonLogUtils
{
    /**
     *  Appends the log info to failureRecordsInfo.txt in the app's LOG directory, creating the file if needed.
     *  If the file size is > 500kb then we delete the existing .old file and rename existing file to .old and create a new file,
     *
     * @param logInfo
     * @param context
     *
     */
    public static void writeUploadStatus( String logInfo, Context context )
    {
        try
        {
            final String dirPath = context.getDir( "LOG" ,Context.MODE_PRIVATE).getAbsolutePath();
            File outputFile;
            outputFile = new File( dirPath + File.separator + "failureRecordsInfo.txt" );
            //If file size greater than 500kb, delete older log backup file and
            //rename existing file to log backup file
            if(outputFile.exists() && outputFile.length() > 500 * 1000)
            {
                File logBackupfile = new File(dirPath + File.separator + "failureRecordsInfo.txt" + ".old");

                //delete older backup file
                if(logBackupfile.exists())
                {
                    // Results of delete and renameTo are ignored. If the rename fails, writing
                    // simply goes on appending to the large file.
                    logBackupfile.delete();
                }

                //rename the currently existing file to backup file
                outputFile.renameTo(logBackupfile);
            }

            // Append mode keeps earlier entries. If println fails, the writer is left unclosed,
            // because only IOException from opening is caught.
            PrintWriter writer = new PrintWriter( new FileWriter( outputFile, true ) );
            writer.println( logInfo );
            writer.flush();
            writer.close();
        }
        catch ( IOException e )
        {
            Logger2.e("JsonLogUtils", e.getMessage());
        }
    }
}
