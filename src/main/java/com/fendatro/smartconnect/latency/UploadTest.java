/*
 * Runs a timed HTTP upload throughput test. A background task streams zero-filled multipart POST
 * data for a set number of seconds. A timer thread waits on that task and sends the final report
 * to the listener, while a main-thread runnable reports progress every half second. The upload
 * thread writes its byte count and elapsed time into the shared fields dataBytes and elapsedNanos,
 * which the progress runnable and the timeout path read. testStart launches the task and then at
 * once schedules the waiting timer task.
 */
package com.fendatro.smartconnect.latency;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.sollevel.device.Logger2;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

//upload test task
class UploadTest {
    private static String TAG = "OM.UploadTest";
    private final int durationSeconds;
    /**
     * Size of the zero-filled buffer made on each pass of the outer upload loop; it is written in
     * slices of at most 16 KiB.
     */
    private  int chunkSize = 0;

    private final Handler mainHandler;
    private UploadListener callback;
    private UploadTask uploadTask;
    private UploadProgressRunnable progressRunnable;
    private int progressPercent;
    /**
     * Bytes counted by the DataOutputStream so far, multipart header text included; written on the
     * upload thread and read on the main thread by the progress runnable and on the timer thread
     * when the wait times out.
     */
    private long dataBytes;
    private Timer timer;
    /**
     * Nanoseconds since just before the output stream was requested, so connection setup counts
     * toward the test time.
     */
    private long elapsedNanos = 0;

    //chunksize, time
    public UploadTest(final Context context, int chunk, int duration, UploadListener listener) {
        // Bound to the main looper so that progress callbacks run on the main thread.
        mainHandler = new Handler(context.getMainLooper());
        callback = listener;
        chunkSize = chunk;
        durationSeconds = duration;
        uploadTask = new UploadTask();
        progressRunnable = new UploadProgressRunnable();
        timer = new Timer();
        progressPercent = 0;
        elapsedNanos = 0;
        dataBytes = 0;
    }

    /**
     * Progress is dropped without a log when no listener is set.
     */
    private void reportProgress(final long byteCount, final long timeTaken, final int progressPercentage) {
        if (this.callback != null) {
            this.callback.onUploadProgress(byteCount, timeTaken, progressPercentage);
        }
    }

    private void reportComplete(final long datBytes, final long timeTaken, boolean status) {
        if (this.callback != null) {
            this.callback.onUploadTestComplete(datBytes, timeTaken, status);
        } else {
            Logger2.info(TAG, "Callback interface is null");
        }
    }

    /**
     * The flag stops a runnable that is already running from re-posting itself, and
     * removeCallbacks drops any post still pending.
     */
    private void cancelProgress() {
        progressRunnable.cancel();
        mainHandler.removeCallbacks(progressRunnable);
    }

    /**
     * The task is returned so the caller can cancel it; the completion callback is delivered from
     * the Timer's thread, not the main thread.
     */
    public QualityAsyncTask<URL, Integer, TestResult> testStart(URL url ) {
        uploadTask.executeOnExecutor(url);
        timer.schedule(new TimerTask(){

                           @Override
                           public void run() {
                               long uploadData = 0;
                               long uploadTime = 0;
                               boolean status = false;
                               final long startTime = System.nanoTime();
                               try {
                                   // wait for the task, allowing two extra seconds beyond the test duration
                                   TestResult result = uploadTask.get(durationSeconds + 2, TimeUnit.SECONDS);
                                   if (result != null) {
                                       uploadData = result.getDataBytes();
                                       uploadTime = result.getTimeTaken();
                                       status = result.getStatus();

                                       Logger2.info(TAG, "upload date: ", Long.toString(uploadData), "time Taken", Long.toString((uploadTime)), "result: " , Boolean.toString(status));
                                   }
                               } catch (InterruptedException e) {
                                   Logger2.error(TAG, "InterruptedException " + e.toString());
                               } catch (ExecutionException e) {
                                   Logger2.error(TAG, "ExecutionException " + e.toString());
                               } catch (TimeoutException e) {
                                   Logger2.error(TAG, "TimeoutException " + e.toString());
                                   // The task is still running here; time is measured from the
                                   // start of the wait, which began right after launch, so with a
                                   // 10-second test this is about 12e9 ns, and the run is reported
                                   // as successful with the last flushed byte count.
                                   uploadTime = System.nanoTime() - startTime;
                                   cancelProgress();
                                   reportProgress(dataBytes, uploadTime, 100);
                                   status = true;
                                   uploadData = dataBytes;
                               } catch (CancellationException e) {
                                   Logger2.error(TAG, "CancellationException " + e.toString());
                               } finally {
                                   // Sends one completion report per run; after an interrupt,
                                   // execution failure or cancellation it carries 0 bytes, 0 time
                                   // and status false.
                                   reportComplete(uploadData, uploadTime, status);
                               }
                           }
                       }
                ,0);
        return uploadTask;
    }

    /**
     * AsyncTask class for running the HTTP upload
     */
    private class UploadTask extends QualityAsyncTask<URL, Integer, TestResult> {
        private String taskTag;
        public UploadTask() {
            super();
            taskTag = "OM.UploadTestAsyncTask";
        }
        /**
         * Sends the opening boundary and a Content-Disposition line, then raw bytes until the
         * duration passes or the task is cancelled, and then the closing boundary. The result
         * holds the stream's byte count and the elapsed nanoseconds.
         */
        private TestResult performUpload(URL url) {
            String fileName = "File" + System.currentTimeMillis() + ".bin";
            // The hex form of the uptime makes the boundary differ from one request to the next.
            String boundary =  "---------------------------" + Long.toHexString(SystemClock.elapsedRealtime());
            elapsedNanos = 0;
            dataBytes = 0;
            long uploadCount = 0;  // total bytes uploaded
            DataOutputStream dos = null;
            ByteArrayInputStream fileInputStream = null;
            HttpURLConnection conn =  null;

            int bytesAvailable;
            int bufferSize;
            int bytesRead;
            boolean status = true;

            try {
                // open a URL connection
                conn = (HttpURLConnection) url.openConnection(); // Open a HTTP  connection to  the URL
                conn.setConnectTimeout(5000); // connection timeout
                conn.setReadTimeout(1000); // read timeout
                conn.setDoInput(true); // Allow Inputs
                conn.setDoOutput(true); // Allow Outputs
                conn.setUseCaches(false); // Don't use a Cached Copy

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                String boundaryTerminate = twoHyphens + boundary + twoHyphens + lineEnd;
                final String requestBody = "Content-Disposition: form-data; name=\"media\";filename=\"" + fileName + "\"" + lineEnd;

                // A chunk length of 0 selects the default, so the body can be sent without a known
                // total length and without buffering it all in memory.
                conn.setChunkedStreamingMode(0);

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                final long startTime = System.nanoTime();

                OutputStream os = conn.getOutputStream();
                dos = new DataOutputStream(os);
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes(requestBody);

                elapsedNanos = System.nanoTime() - startTime;

                // Elapsed time is checked against the duration only between whole chunks, so a run
                // can overshoot by the time one chunk takes to write.
                while (!isCancelled() && elapsedNanos < TimeUnit.SECONDS.toNanos(durationSeconds)) {
                    byte[] buffer = new byte[chunkSize];
                    fileInputStream = new ByteArrayInputStream(buffer);
                    bytesAvailable = fileInputStream.available();
                    // With a chunk size of 40000, the slices are 16384, 16384 and then 7232 bytes.
                    bufferSize = Math.min(bytesAvailable, 16 * 1024); // limit byte array size to 16k
                    byte[] mbuffer = new byte[bufferSize];
                    // read from the buffer and write to the URL connection DataOutputStream
                    bytesRead = fileInputStream.read(mbuffer);

                    while (bytesRead > 0) {
                        dos.write(mbuffer, 0, bytesRead); // write the byte stream thru buffer
                        elapsedNanos = System.nanoTime() - startTime;

                        // Progress reporting starts only after the first second; schedule posts
                        // the runnable once, and after that it re-posts itself.
                        if (TimeUnit.NANOSECONDS.toSeconds(elapsedNanos) >= 1) {
                            progressRunnable.schedule();
                        }
                        if (!isCancelled()) {
                            dos.flush();
                            // dos.size() counts every byte written, boundary text included, and
                            // stops at Integer.MAX_VALUE; that value is never stored, so dataBytes
                            // keeps its last count.
                            uploadCount =  dos.size();
                            Logger2.debug(taskTag,  "upload a chunk " ,   Integer.toString((int) uploadCount));
                            if (uploadCount != Integer.MAX_VALUE) {
                                dataBytes = uploadCount;
                            }
                        } else {
                            // Cancelled: close the multipart body before returning
                            dos.writeBytes(lineEnd);
                            dos.writeBytes(boundaryTerminate);
                            dos.flush();
                            uploadCount =  dos.size();
                            Logger2.info(taskTag, "Task Cancelled uploadCount ", Integer.toString((int) uploadCount));
                            if ((uploadCount != Integer.MAX_VALUE)) {
                                dataBytes = uploadCount;
                            }
                            closeStream(fileInputStream);
                            closeStream(dos);
                            cancelProgress();
                            Logger2.warn(taskTag, "Upload time " + Long.toString(elapsedNanos));
                            // The result is built from the count taken above, but the finally
                            // block still runs before returning and disconnects the connection.
                            return new TestResult(dataBytes, elapsedNanos, status);
                        }
                        bufferSize = Math.min(fileInputStream.available(),  16 * 1024);
                        mbuffer = new byte[bufferSize];
                        bytesRead = fileInputStream.read(mbuffer, 0, bufferSize);
                    }
                    elapsedNanos = System.nanoTime() - startTime;
                }

                // Normal end: the multipart body is closed after the loop ends on time.
                dos.writeBytes(lineEnd);
                dos.writeBytes(boundaryTerminate);
                dos.flush();
            } catch (IOException e) {
                Logger2.error(taskTag, "IOException: " + e.getMessage());
                // I/O errors, such as connect or write failures, mark the run as failed.
                status = false;
            } catch (OutOfMemoryError e) {
                Logger2.error(taskTag, "OutOfMemoryError: ", e.getMessage());
                status = false;
            } catch (Exception e) {
                if (e != null) {
                    Logger2.error(taskTag, "Exception:" , e.getMessage());
                }
            } finally {
                // The final count is taken whether or not an error occurred; it is 0 when the
                // stream was never opened.
                uploadCount =  dos != null ? dos.size() : 0;
                Logger2.info(taskTag, "Task completed uploadCount ", Integer.toString((int) uploadCount));

                if ((uploadCount != Integer.MAX_VALUE)) {
                    dataBytes = uploadCount;
                }

                closeStream(fileInputStream);
                closeStream(dos);
                if (conn != null) {
                    conn.disconnect(); // Disconnect the Http Url connection
                }
            }

            Logger2.info(taskTag, "Exiting upload task");

            // Stops progress posts once the upload ends; otherwise the runnable would keep
            // re-posting until it reached 100 percent.
            cancelProgress();
            return new TestResult(dataBytes, elapsedNanos, status);
        }

        /**
         * Close errors are logged and swallowed, so cleanup in the finally block cannot throw.
         */
        private void closeStream(ByteArrayInputStream fileInputStream) {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
                if (e != null) {
                    Logger2.error(taskTag, "Exception:" , e.getMessage());
                }
            }
        }

        private void closeStream(DataOutputStream dos) {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) {
                if (e != null) {
                    Logger2.error(taskTag, "Exception:" , e.getMessage());
                }
            }
        }

        @Override
        public void doCleanUp() {
            super.doCleanUp();
            Logger2.debug(taskTag, "doCleanUp");
            // Stops progress reports when the task is cleaned up as well.
            cancelProgress();
        }

        @Override
        protected TestResult doInBackground(URL... params) {
            // Only the first URL is used.
            return performUpload(params[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(TestResult result) {
            // Only logs the result; the listener is notified by the timer task in testStart.
            super.onPostExecute(result);
            if (result != null) {
                long uploadData = result.getDataBytes();
                long uploadTime = result.getTimeTaken();
                boolean status = result.getStatus();

                Logger2.info(taskTag, "onPostExecute upload date: ",  Long.toString(uploadData) , "time Taken" , Long.toString((uploadTime)) , "result: " , Boolean.toString(status));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Main-thread runnable that reports progress every 500 ms. Because scheduled never resets, the
     * upload thread posts it at most once per instance.
     */
    private class UploadProgressRunnable implements Runnable {
        boolean scheduled = false;
        boolean cancelled = false;

        public UploadProgressRunnable() {

        }

        private void schedule() {
            if (!scheduled) {
                scheduled = true;
                mainHandler.post(this);
                Logger2.info(TAG, "schedule upload runnable");
            }
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // With elapsedNanos at 4.2e9 and a 10-second test, seconds is 4 and progress is 40.
            final int seconds = (int) TimeUnit.NANOSECONDS.toSeconds(elapsedNanos);
            progressPercent = seconds * 100 / durationSeconds;
            // The post-increment reports 40 but leaves the field at 41, and the stop check below
            // uses that incremented value.
            reportProgress(dataBytes, elapsedNanos, progressPercent++);

            // Stops at 100 or more; otherwise it re-posts after 500 ms unless cancelProgress has
            // run.
            if (progressPercent >= 100) {
                mainHandler.removeCallbacks(this);
            } else if (!cancelled) {
                mainHandler.postDelayed(this, 500);
            }
        }
    }
}
