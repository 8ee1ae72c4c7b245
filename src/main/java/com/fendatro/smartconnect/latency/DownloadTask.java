package com.fendatro.smartconnect.latency;

import com.sollevel.device.Logger2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class for down loading file for speed tests
 */
class DownloadTask extends QualityAsyncTask<URL, Integer, TestResult>
{
    private static String logTag = "OM.DownloadAsyncTask";
    private final long timeoutSeconds;
    private ProgressListener listener;
    // amount of currently running AsyncTasks ( for updating progress only once and after all parallel tasks are finished
    // downloading)
    private final static AtomicInteger runningTasks = new AtomicInteger();

    /**
     * Instantiates a new download task.
     * 
     * @param inputListener the progress listener
     * @param timeoutSec the download timeout in seconds
     */
    public DownloadTask(ProgressListener inputListener, long timeoutSec)
    {
        listener = inputListener;
        timeoutSeconds = timeoutSec;
    }

    /**
     * Download test file
     * 
     * @param url URL object for speed test file asset
     * @return test status for file download
     */
    private TestResult downloadFile(URL url)
    {

        Logger2.info(logTag, "downloadFile: ", url.toString());
        boolean testStatus = false;

        // raw data download file size in bytes and time to download
        long elapsedTime = 0L;
        long downloadBytes = 0;

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(4000);
            connection.connect();

            // init buffered input stream to read from server
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            int fileLength = connection.getContentLength();
            ByteArrayOutputStream baos = null;

            //init data buffer
            byte[] buffer = new byte[4096];

            // time measures for downloading file, ignores header data
            long startTime = System.nanoTime();
            long progressTime = startTime;
            boolean sendProgress = false;

            int bufferSize = 0;
            int progress = 0;

            while ((bufferSize = in.read(buffer)) > 0)
            {
                if (sendProgress)
                {
                    progressTime = System.nanoTime();
                    sendProgress = false;
                }

                // A fresh buffer holds only the current chunk and is closed every pass, so it
                // never collects the whole file.
                baos = new ByteArrayOutputStream();
                baos.write(buffer, 0, bufferSize);
                downloadBytes += bufferSize;

                // timeTaken
                long now = System.nanoTime();
                elapsedTime = now - startTime;
                // When the content length is unknown (-1) the percentage is negative, and when it
                // is 0 the division throws ArithmeticException.
                progress = (int) (((downloadBytes * 100) / fileLength));

                // check for timeout
                long timeout = TimeUnit.NANOSECONDS.toSeconds(elapsedTime);
                if (timeout > timeoutSeconds)
                {
                    Logger2.info(logTag, "download timeout");
                    // Timeout still counts as a successful test and returns early, so the
                    // decrement at the end of the method is skipped for this task.
                    reportProgress(downloadBytes, elapsedTime, getDeltaProgress(runningTasks.getAndDecrement(), progress));
                    closeQuietly(in);
                    closeQuietly(baos);
                    return new TestResult(downloadBytes, elapsedTime, true);
                }

                // only notify progress at most once per second inside the loop
                long elapsed = TimeUnit.NANOSECONDS.toSeconds(now - progressTime);
                if (elapsed >= 1)
                {
                    // After a report, sendProgress makes the next chunk reset the one-second
                    // window.
                    reportProgress(downloadBytes, elapsedTime, progress);
                    sendProgress = true;
                }

                closeQuietly(baos);
                
                // check if task is cancelled
                if (isCancelled())
                {
                    Logger2.info(logTag, "cancelled download");
                    // Cancelling resets the shared count for every task, and null is returned,
                    // which onPostExecute reports as zero bytes and failure.
                    runningTasks.set(0);
                    closeQuietly(in);
                    return null;
                }
            }

            elapsedTime = System.nanoTime() - startTime;
            closeQuietly(in);

            testStatus = true;

        }
        catch (IOException e)
        {
            Logger2.error(logTag, String.format("IOException", e.getMessage()));
            // if we download some data that means we are connected so the test is ok
            testStatus = downloadBytes != 0;
        }
        catch (OutOfMemoryError memoryErr)
        {
            Logger2.error(logTag, String.format("OutOfMemoryError", memoryErr.getMessage()));
            // if we download some data that means we are connected so the test is ok
            testStatus = downloadBytes != 0;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        // if this is last task
        if (runningTasks.getAndDecrement() == 1)
        {
            reportProgress(downloadBytes, elapsedTime, 100);
        }

        return new TestResult(downloadBytes, elapsedTime, testStatus);
    }

    private void reportProgress(long downloadBytes, long elapsedTime, int progress)
    {
        if (listener != null)
            listener.onDownloadProgress(downloadBytes, elapsedTime, progress);
    }

    private void closeQuietly(BufferedInputStream is)
    {
        try
        {
            if (is != null)
            {
                is.close();
            }
        }
        catch (Exception ex)
        {
            if (ex != null)
            {
                Logger2.error(logTag, "Exception:", ex.getMessage());
            }
        }
    }

    private void closeQuietly(ByteArrayOutputStream os)
    {
        try
        {
            if (os != null)
            {
                os.close();
            }
        }
        catch (Exception ex)
        {
            if (ex != null)
            {
                Logger2.error(logTag, "Exception:", ex.getMessage());
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected TestResult doInBackground(URL... urls)
    {
        // Only the first URL is used; others are ignored.
        return downloadFile(urls[0]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(TestResult result)
    {
        super.onPostExecute(result);

        if (listener != null)
        {
            long data = 0;
            long time = 0;
            boolean testStats = false;
            if (result != null)
            {
                data = result.getDataBytes();
                time = result.getTimeTaken();
                testStats = result.getStatus();
            }
            Logger2.info(logTag, "download data: ", Long.toString(data), "timeTaken: ", Long.toString(time),
                    "result: ", Boolean.toString(testStats));
            listener.onDownloadTestComplete(data, time, testStats);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fendatro.smartconnect.latency.QualityAsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // The increment runs on the calling thread before doInBackground, so the count includes
        // every task that has started.
        runningTasks.getAndIncrement();
    }

}
