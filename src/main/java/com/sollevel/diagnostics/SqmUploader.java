/*
 * Uploads queued SQM connection record files to the configured SQM connection URL on a background
 * AsyncTask. startUpload launches the task for the "SQM" / "Queued/SQMConnection" directory unless
 * one is already running. The task sorts the files oldest first and posts each file's full text as
 * text/xml in a blocking request. After each request, HTTP 200 deletes the file held in lastFile,
 * and any other status only logs. cancelUpload stops the loop before the next file.
 */
package com.sollevel.diagnostics;

import android.content.Context;
import android.os.AsyncTask;

import com.sollevel.config.ConfigManager;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Comparator;

/**
 * uploads SQM connection XML records
 */

class SqmUploader
{
    /**
     * The file being uploaded, set by the task just before uploadFile so that checkUploadResult
     * knows which file to delete.
     */
    private File lastFile = null;
    /**
     * Task from the latest startUpload, kept to prevent concurrent runs and to allow cancelling.
     */
    private UploadTask uploadTask = null;
    private Context context;

    SqmUploader(Context context)
    {
        this.context = context;
    }

    // compares file modification time so that the oldest file is uploaded first
    private void sortByModified(File[] fileList)
    {
        try {

            // Ascending by lastModified: files stamped 300, 100 and 200 upload in the order 100,
            // 200, 300. If sorting throws, it is logged and the upload goes on with the array as
            // it stands.
            Arrays.sort(fileList, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    if (f1.lastModified() > f2.lastModified())
                        return 1;
                    else if (f1.lastModified() < f2.lastModified())
                        return -1;
                    else
                        return 0;
                }
            });
        }
        catch (Exception e) {
            Logger2.e("SMC.SQMUploader", e.getMessage());
        }
    }

    void cancelUpload()
    {
        // Only a RUNNING task is cancelled. cancel(true) may interrupt the thread, and the loop
        // also checks isCancelled before each file.
        if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
            uploadTask.cancel(true);
        }
    }

    /**
     * Wraps an HttpRequestClient whose callback is this object. The asynchronous callback is
     * empty, so results are checked only for blocking sends.
     */
    private class HttpUploadCallback implements HttpCallback
    {
        HttpRequestClient httpClient = null;

        public HttpUploadCallback(String appName)
        {
            httpClient = new HttpRequestClient(this, appName);
        }

        public void httpInterfaceCallback(Request2 request)
        {
        }

        void checkUploadResult()
        {
            int httpStatus = httpClient.getStatusCode();
            // Only HTTP 200 removes the file; any other status leaves it in the queue directory
            // for the next run.
            if (httpStatus == HttpURLConnection.HTTP_OK) {

                try {
                    if (lastFile != null && !lastFile.delete())
                        Logger2.e("SMC.SQMUploader", String.format("Unable to delete %s", lastFile.getName()));
                }
                catch (SecurityException e) {
                    Logger2.e("SMC.SQMUploader", String.format("SecurityException %s", e.getMessage()));
                }

            }
            else {
                Logger2.e("SMC.SQMUploader", String.format("Failed to upload SQM connection record: HTTP status=%d", httpStatus));
                if (httpClient.getResponseData() != null)
                    Logger2.e("SMC.SQMUploader", httpClient.getResponseData());
            }
        }

        public HttpRequestClient getHttpClient()
        {
            return httpClient;
        }

        public void sendHttpRequest(String urlStr, int timeoutSecs, String postData, boolean isBlocking)
        {
            httpClient.sendHttpRequest(urlStr, timeoutSecs, postData, isBlocking, 20);
            if (isBlocking)
                checkUploadResult();
        }

        public void setPrintStackTrace(boolean printStack)
        {
            httpClient.printStackTrace(printStack);
        }
    }

    /**
     * Close failures are logged and never rethrown.
     */
    private void closeQuietly(FileReader f)
    {
        if (f != null) {
            try {
                f.close();
            }
            catch (IOException e) {
                Logger2.e("SMC.SQMUploader", "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Reads the whole file into memory in 1024-char chunks, into a buffer pre-sized to the file
     * length plus 100. It then sends the text in one blocking POST. A missing file, or a
     * SecurityException while checking it, skips the send.
     */
    private boolean uploadFile(File f)
    {
        try {
            if (!f.exists()) return false;
        }
        catch (SecurityException e) {
            Logger2.e("SMC.SQMUploader", e.getMessage());
            return false;
        }

        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder((int) f.length() + 100);
        FileReader reader = null;

        try {
            reader = new FileReader(f);

            for (;;) {
                int readCount = reader.read(buffer);
                // read returns -1 at end of file, and a 0 result also ends the loop.
                if (readCount <= 0) break;
                sb.append(buffer, 0, readCount);
            }

            closeQuietly(reader);
            String sqmConntionUrlStr = ConfigManager.getInstance(context).getSqmConnectionUrl();
            HttpUploadCallback httpCallback = new HttpUploadCallback("ExampleSQM");
            httpCallback.getHttpClient().setContentType("text/xml");
            httpCallback.setPrintStackTrace(false);
            // Because the request is blocking, checkUploadResult runs before the next file is
            // read.
            httpCallback.sendHttpRequest(sqmConntionUrlStr, 1, sb.toString(), true);
        }
        catch (Exception e) {
            Logger2.e("SMC.SQMUploader", String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
            return false;
        }

        return false;
    }

    private class UploadTask extends AsyncTask<String, Void, Void>
    {
        private Context context;

        UploadTask(Context c)
        {
            context = c;
        }

        @Override
        protected Void doInBackground(String... strings )
        {
            // Expects exactly two names, the top-level directory and the subdirectory; any other
            // count does nothing.
            if (strings.length == 2) {
                String topLevelName = strings[0];
                String subDirName = strings[1];

                try {
                    File dir = CoreUtil.getSubDirectory(context, topLevelName, subDirName);

                    if (dir != null && dir.exists()) {
                        File[] fileList = dir.listFiles();
                        if (fileList != null && fileList.length > 0) {

                            sortByModified(fileList);

                            // Cleared before the loop and set before each upload, so a 200
                            // response deletes the file just sent.
                            lastFile = null;
                            for (File f : fileList) {
                                if (isCancelled()) {
                                    Logger2.i("SMC.SQMUploader", "Stopping SQM connection record upload");
                                    break;
                                }
                                // Subdirectories are skipped and never uploaded.
                                if (!f.isDirectory()) {
                                    lastFile = f;
                                    uploadFile(f);
                                }
                            }

                            if (!isCancelled())
                                Logger2.i("SMC.SQMUploader", "SQM connection record upload complete");

                        }
                    }
                }
                catch (Exception e) {
                    Logger2.e("SMC.SQMUploader", e.getMessage());
                }
            }

            return null;
        }
    }

    void startUpload()
    {
        // A finished, pending or cancelled task is replaced by a new one, since an AsyncTask runs
        // only once. While a task is running, this call does nothing.
        if (uploadTask == null || uploadTask.getStatus() != AsyncTask.Status.RUNNING) {
            Logger2.i("SMC.SQMUploader", "Starting SQM connection record upload");
            uploadTask = new UploadTask(context);
            uploadTask.execute(new String[]{"SQM", "Queued/SQMConnection"});
        }
    }


}
