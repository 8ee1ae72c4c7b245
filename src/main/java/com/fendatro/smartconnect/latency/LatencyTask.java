/*
 * Measures latency to a URL's host in the background by running the system ping command, passing
 * each reply's time to the listener as progress and keeping only the summary lines after the "---"
 * header. If ping exits non-zero, a static flag is set and LatencyTester is used instead; from
 * then on, every later task in the process goes straight to LatencyTester. onPostExecute passes
 * the TestResult to the listener unless the task was cancelled.
 */
package com.fendatro.smartconnect.latency;

import com.sollevel.device.Logger2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;

/**
 * Runs a ping against the given server and reports the latency results.
 */
class LatencyTask extends QualityAsyncTask<URL, Integer, TestResult> {
    private static String TAG = "OM.LatencyTask";
    private LatencyListener listener;
    /**
     * Static, so one failed ping switches all later instances to the LatencyTester path; nothing
     * here ever resets it.
     */
    private static volatile boolean pingRetried = false;
    
    public LatencyTask(LatencyListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Creates TestResult object with given ping output and server.
     */
    private TestResult buildResult (String pingOutput, URL server) {
        // A result built here always has status true; failure results are built directly without a
        // server.
        TestResult result = new TestResult(pingOutput, true);
        result.setServer(server);
        return result;
    }

    private String measureLatency (String host)
            throws IOException, InterruptedException {
        LatencyTester lt = new LatencyTester();
        return lt.getLatency (host);
    }

    /**
     * Extracts the "time=" value from a ping reply line and reports it as progress.
     */
    private void parsePingLine(String aLine) {
        Logger2.info(TAG, aLine);

        String from_seq = "";
        // For "64 bytes from h: icmp_seq=3 ttl=64 time=12.4 ms", the tail splits into
        // "icmp_seq=3", "ttl=64", "time=12.4" and "ms", so 12.4 is reported.
        int index = aLine.indexOf("icmp_seq");
        if (index!=-1) {
            try {
                from_seq = aLine.substring( index, aLine.length() );
                String [] words = from_seq.split(" ");

                for (String w : words) {
                    if (w != null) {
                        String [] pieces = w.split("=");
                        // Words without exactly one "=", such as "ms", are skipped.
                        if (pieces.length == 2) {
                            String key = pieces[0];
                            String value = pieces[1];

                            if (key.compareToIgnoreCase("time") == 0 ) {
                                // A non-numeric time value throws NumberFormatException, which is
                                // caught below and only logged.
                                listener.onLatencyProgress (Float.valueOf(value));
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                Logger2.error(TAG, "IndexOutOfBoundsException:", e.getMessage());
                Logger2.info(TAG, from_seq);
            } catch (NumberFormatException e) {
                Logger2.error(TAG, "NumberFormatException:", e.getMessage());
            }
        }
    }

    @Override
    protected TestResult doInBackground(URL ... params) {
        String pingOutput = "";
        
        // After a failed ping in any task, the ping process is skipped entirely.
        if (pingRetried) {
            try {
                pingOutput = measureLatency (params[0].getHost().toString());
                return buildResult(pingOutput, params[0]);
            } catch (IOException e) {
                Logger2.error(TAG, "IOException:", e.getMessage());
            } catch (InterruptedException e) {
                Logger2.error(TAG, "InterruptedException:", e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger2.error(TAG, "IllegalArgumentException:", e.getMessage());
            }
            // A failed fallback gives status false, empty output and no server.
            return new TestResult("", false);
        }
        
        
        Process proc = null;
        try {
            // send 10 packets at a rate of 1 per sec, and timeout is 1 sec.
            proc = Runtime.getRuntime().exec ("ping -c 10 -i 1 -W 1 " + params[0].getHost());
            InputStreamReader inReader = new InputStreamReader(proc.getInputStream());
            LineNumberReader reader = new LineNumberReader(inReader);

            pingOutput = new String();
            String line = null;
            boolean statsHeaderFound = false;
            
            while ((line = reader.readLine()) != null) {
                // Reply lines are parsed for progress even though they are not kept in the output.
                if (line.contains("icmp_seq")) {
                    parsePingLine (line);
                }
                // Do not append ping output lines before the stats header is found,
                // only summary stats are required.
                if(statsHeaderFound) {
                    pingOutput += line + "\n";
                }
                // The flag is set after the append check, so the "---" header line itself is not
                // kept.
                if(line.startsWith("---")) {
                    statsHeaderFound = true;
                }
            }

            // Cancellation is checked only after the whole output has been read; returning null
            // makes onPostExecute skip the callback.
            if (isCancelled()) {
                Logger2.info(TAG, "cancelled latency task");
                return null;
            }

            // The ping exit code decides success; any non-zero code triggers the fallback.
            int pingStatus = proc.waitFor();
            if (pingStatus == 0) {
                Logger2.info(TAG, "LatencyTask: ", pingOutput.trim());
                return buildResult (pingOutput, params[0]);
            } else {
                Logger2.info(TAG, "ping test failed", pingOutput.trim());
                pingRetried = true;
                Logger2.info(TAG, "retrying ping test");
                try {
                    pingOutput = measureLatency (params[0].getHost().toString());
                    return buildResult(pingOutput, params[0]);
                } catch (IOException e) {
                    Logger2.error(TAG, "IOException:", e.getMessage());
                } catch (InterruptedException e) {
                    Logger2.error(TAG, "InterruptedException:", e.getMessage());
                } catch (IllegalArgumentException e) {
                    Logger2.error(TAG, "IllegalArgumentException:", e.getMessage());
                } 
            }
        } catch (IOException e) {
            Logger2.error(TAG, "IOException:", e.getMessage());
        } catch (InterruptedException e) {
            Logger2.error(TAG, "InterruptedException:", e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger2.error(TAG, "IllegalArgumentException:", e.getMessage());
        } finally {
            // Runs on every path, including the returns above, so the ping process is always
            // destroyed.
            if (proc != null) {
                proc.destroy();
            }
        }
        // Reached when an exception ends the ping run or the fallback after a failed ping also
        // throws.
        return new TestResult("", false);
    }

    @Override
    protected void onPostExecute(TestResult result) {
        // A null result comes only from cancellation, so the listener hears nothing in that case.
        if ((listener != null) && (result != null)) {
            listener.onLatencyTestComplete
            (result.getServer(), result.getPingOutput(), result.getStatus());
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
