/*
 * Runs a network speed test in stages and reports each state change to a listener. The stages are
 * a latency probe against every configured download server, then parallel downloads from the first
 * server to report a positive latency, then one upload. TestListener receives the callbacks of the
 * latency, download and upload tasks, gathers their figures into one shared SpeedTestStats, and
 * sets its state string. FullTest and LatencyTest watch those states to start the next stage, and
 * at the end broadcast a completion event. Progress callbacks are posted to the main looper, while
 * completion callbacks update the counters on whichever thread calls them. Every task started is
 * kept in tasks, so cancel() can stop the ones still running.
 */
package com.fendatro.smartconnect.latency;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fendatro.smartconnect.SmartConnectConfig;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConnectionsProfilerParser;
import com.sollevel.config.TestParams;
import com.sollevel.device.Logger2;
import com.sollevel.device.NumberParser;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMSpeedTestCompleteEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SpeedTestRunner
{
	private static String TAG = "OM.SMCSpeedTest";
	private Context context;
	/**
	 * Latest upload task created by startUpload; it is also appended to tasks.
	 */
	QualityAsyncTask<URL, Integer, TestResult> currentTask;
	/**
	 * Each latency, download and upload task this runner creates is appended here, and cancel()
	 * walks this list. Only the constructor clears it.
	 */
	private ArrayList<QualityAsyncTask<URL, Integer, TestResult>> tasks = new ArrayList<QualityAsyncTask<URL, Integer, TestResult>>();
	private ConnectionManager connectionManager;

	/**
	 * Download tasks started but not yet reported complete. It is raised before each launch and
	 * lowered in onDownloadTestComplete, and reaching zero there ends the download stage.
	 */
	private int activeDownloads = 0;
	private int completedDownloads = 0;
	private URL testUrl;
	/**
	 * Set by startDownload and reused for every follow-up download and for the stop condition in
	 * onDownloadTestComplete.
	 */
	private long downloadTimeoutSeconds = 0;
	/**
	 * When true, the full-test parameters are chosen, and a failed upload fails the whole test
	 * even if the download succeeded.
	 */
	private boolean miniTestMode = false;
	private SmartConnectConfig.SpeedTestMode testType;
	private long startTime;
	private ConnectionInfo activeNetwork;
	public SpeedTestRunner(Context context, boolean miniTestMode)
	{
		this.context = context;
		this.miniTestMode = miniTestMode;
		connectionManager = ConnectionManager.getInstance(this.context);
		tasks.clear();
	}

	/**
	 * FullTest and LatencyTest pass status 1 on success and 0 on failure. The end time is taken at
	 * the moment of broadcasting, and startTime comes from the last startTest call.
	 */
	private void broadcastResult(SpeedTestStats results, SmartConnectConfig.SpeedTestMode testMode, int status)
	{
		EventCenter.getInstance().broadcast(new OMSpeedTestCompleteEvent(results, miniTestMode, testMode, activeNetwork,
				startTime, System.currentTimeMillis(), status));
	}

	/**
	 * One instance serves one test run. The same result object is mutated and handed to the
	 * listener on every notify, so listeners always see the latest values in that single object.
	 */
	private class TestListener implements ProgressListener, LatencyListener, UploadListener
	{
		private TestStatsListener listener;
		private SpeedTestStats result = new SpeedTestStats("com.iPass.OpenMobile.START_CONNECTION_TEST_STARTED");
		/**
		 * Sum of the times of the successful downloads in the current round of 8. It is folded
		 * into downloadTimeNanos and reset when a round completes.
		 */
		private long downloadTimeAccum;
		private boolean latencyDone;
		private long downloadStartNanos;
		/**
		 * Latency tasks still outstanding. Once it reaches zero with no positive latency, the
		 * latency stage fails.
		 */
		private int latencyPending;
		private int downloadCount;
		private int downloadSucceeded;
		private int downloadFailed;

		TestListener(TestStatsListener testStatsListener){
			listener = testStatsListener;
			downloadTimeAccum = 0;
			downloadStartNanos = 0;
			downloadCount=0;
			downloadSucceeded=0;
			downloadFailed = 0;
		}

		/**
		 * Fills the RTT fields from a task's text output. A single line such as "[297.760 ms]"
		 * loses its brackets and "ms", and the parsed float goes into latency, average and max
		 * alike. Two or more lines are read as a ping-style summary.
		 */
		private void parseOutput(String output)
		{
			if (StringUtils.isNullOrEmpty(output))
			{
				Logger2.error(TAG, "output cannot be empty");
				return;
			}
			/*
			 * Parse the output. The output should contain the rtt time(s)
			 */
			String [] lines = output.split("\n");
			if (lines == null || lines.length <= 0){
				return;
			}
			if (lines.length == 1){
				/**
				 * single output
				 * [297.760 ms] => [24ms] ===>format
				 * 297.760 ms ===> new format
				 */
				String rttString = "";
				try{
					rttString = lines[0].replaceAll("\\[|\\]", "");
					if (rttString != null){
						if (rttString.contains("ms")){
							rttString = rttString.replace("ms", "");
						}
					}
				}catch (Exception exp){
					if (exp != null){
						Logger2.error(TAG, "exception:", exp.getMessage());
					}
				}
				result.latency = result.averageRttTime = result.maxRttTime = NumberParser.getFloat(rttString);
			}else{
				// The first line, e.g. "4 packets transmitted, 4 received, 0% packet loss, time
				// 3004ms", gives sent=4, received=4, loss=0 and pingCount=3004 from the word after
				// "time".
				String[] tempStats = lines[0].split(", ");
				// Dropping the first 23 characters and the last 2 turns "rtt min/avg/max/mdev =
				// 1.2/3.4/5.6/0.7 ms" into "1.2/3.4/5.6/0.7 ", which is split on "/".
				String stats = lines[1].substring(23,
						lines[1].length() - 2);

				String[] tempRtt = stats.split("/");
				result.packetsSent = NumberParser.getInteger(tempStats[0].split(" ")[0]);
				result.packetsReceived = NumberParser.getInteger(tempStats[1].split(" ")[0]);
				result.packetLossPercentage = NumberParser.getInteger(tempStats[2].split(" ")[0].replace("%", ""));
				result.pingCount = NumberParser.getInteger(tempStats[3].split(" ")[1].replace("ms", ""));

				// latency takes the minimum RTT, the first slash-separated field.
				result.latency = NumberParser.getFloat(tempRtt[0]);
				result.averageRttTime = NumberParser.getFloat(tempRtt[1]);
				result.maxRttTime = NumberParser.getFloat(tempRtt[2]);
			}
		}

		private void runLatencyTests(ArrayList<URL> urls)
		{
			Logger2.info(TAG, "testLatency");
			latencyDone = false;
			result.startTime = System.currentTimeMillis();
			if (urls.isEmpty())
			{
				Logger2.warn(TAG, "no urls configured");
				result.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
				listener.onNotify(result);
				return;
			}
			result.state = "com.iPass.OpenMobile.LATENCY_TEST_STARTED";
			listener.onNotify(result);
			// latencyPending is set before any task is launched, so completions that arrive early
			// are counted against the full total.
			latencyPending = urls.size();
			for (URL url : urls)
			{
				LatencyTask task = (LatencyTask) new LatencyTask(this).executeOnExecutor(url);
				if (task == null)
				{
					Logger2.error(TAG, "latency task cannot be created");
				} else
				{
					tasks.add(task);
				}
			}
		}

		/**
		 * Starts a single upload through UploadTest. Its result comes back via onUploadProgress
		 * and onUploadTestComplete on this object.
		 */
		void startUpload(URL url, int chunkSize, int timeoutInSeconds)
		{
			Logger2.info(TAG, "testUpload");
			result.uploadServer = url;
			result.state = "com.iPass.OpenMobile.UPLOAD_TEST_STARTED";
			listener.onNotify(result);
			UploadTest uploadTest = new UploadTest(context, chunkSize, timeoutInSeconds, this);
			currentTask = uploadTest.testStart(url);
			if (currentTask == null)
			{
				Logger2.error(TAG, "upload task cannot be created");
			} else
			{
				tasks.add(currentTask);
			}
		}

		/**
		 * Launches 8 downloads of the same URL in parallel. It records the start time, URL and
		 * timeout so that onDownloadTestComplete can launch follow-ups and decide when to stop.
		 */
		void startDownload(URL url, long timeoutInSeconds)
		{
			Logger2.info(TAG, "testDownload");
			result.state = "com.iPass.OpenMobile.DOWNLOAD_TEST_STARTED";
			listener.onNotify(result);
			downloadStartNanos = System.nanoTime();
			downloadTimeoutSeconds = timeoutInSeconds;
			testUrl = url;
			for (int i = 0; i < 8; i++){
				activeDownloads++;
				DownloadTask task = (DownloadTask) new DownloadTask(this, downloadTimeoutSeconds).executeOnExecutor(url);
				if (task == null)
				{
					Logger2.error(TAG, "download task cannot be created");
				} else
				{
					tasks.add(task);
				}
			}
		}

		/**
		 * Only the posting is synchronized; the counters are changed inside the Runnable on the
		 * main thread.
		 */
		@Override
		public synchronized void onDownloadProgress(final long dataBytes, final long timeTaken, final int sizeProcessedRatio)
		{
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					result.downloadBytesProgress += dataBytes;
					result.downloadTimeProgressNanos += timeTaken;
					Logger2.debug(TAG, "Download bytes ", Long.toString(result.downloadBytesProgress), " timeTaken ",Long.toString(result.downloadTimeProgressNanos), " progress ", Integer.toString(sizeProcessedRatio));
					// Times reported by the 8 parallel tasks are summed, so dividing by 8
					// approximates wall time. For example, 8 tasks reporting 2 s each give 16 s,
					// treated as 2 s.
					long timeProgressAvg = result.downloadTimeProgressNanos / 8L;
					if (result.downloadBytesProgress > 0 && result.downloadTimeProgressNanos > 0)
					{
						result.downloadRate = RateCalculator.calculate(result.downloadBytesProgress, timeProgressAvg);
					}
					result.state = "com.iPass.OpenMobile.DOWNLOAD_STATISTICS";
					// Keeps the highest progress ratio seen, so the reported progress never moves
					// backwards.
					if (sizeProcessedRatio > result.maxDownloadProgress)
					{
						result.maxDownloadProgress = sizeProcessedRatio;
					}
					listener.onNotify(result);
				}
			});
		}

		/**
		 * Successful downloads are grouped into rounds of 8. Each full round adds its summed time
		 * divided by 8 to downloadTimeNanos; for example, 8 downloads of 4 s each give 32 s, and 4
		 * s is added.
		 */
		@Override
		public void onDownloadTestComplete(long dataBytes, long timeTaken, boolean couldComplete)
		{
			activeDownloads -=1;
			downloadCount +=1;
			if (couldComplete)
			{
				downloadSucceeded +=1;
				result.downloadDataBytes += dataBytes;
				downloadTimeAccum += timeTaken;
				if (downloadSucceeded % 8 == 0) {
					// intentional long division
					result.downloadTimeNanos += downloadTimeAccum/8L;
					result.averageDownloadRate = RateCalculator.calculate(result.downloadDataBytes, result.downloadTimeNanos);
					downloadTimeAccum = 0;
				}
				// Start another download only while the elapsed time and twice the
				// time of the last download both stay within the download timeout.
				if (downloadCount < 12 && 
						TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - downloadStartNanos) < downloadTimeoutSeconds
						&& (downloadTimeoutSeconds - TimeUnit.NANOSECONDS.toSeconds(timeTaken * 2L)) >= 0)
				{	
					// activeDownloads is raised before launching so the zero check below does not
					// treat this call as the last completion. With timeout 10 s, a last download
					// of 4 s allows another (8 ≤ 10), while one of 6 s does not (12 > 10). Seconds
					// are truncated.
					activeDownloads +=1;
					DownloadTask task = (DownloadTask) new DownloadTask(this, downloadTimeoutSeconds).executeOnExecutor(testUrl);
					if (task == null)
					{
						Logger2.error(TAG, "download task cannot be created");
					} else
					{
						tasks.add(task);
					}
				}
			} else
			{
					// Failed to download
				downloadFailed +=1;
				// Reports failure only when nothing is still running and every finished download
				// failed.
				if (activeDownloads == 0 && downloadFailed == downloadCount) {
					Logger2.error(TAG, "Failed to download");
					result.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
					listener.onNotify(result);
				}
			}

			// Last completion. Successful downloads left over from an incomplete round add their
			// average time. For example, 11 successes leave 3 over, and an accumulated 9 s adds 3
			// s. At least 1025 bytes must arrive for the download to count as completed.
			if (activeDownloads == 0){
				long timeTakenNow = 0; 
				int remainingDownloads = downloadSucceeded % 8; // gives less that 8
				// if time already summed up
				if (downloadTimeAccum != 0 && remainingDownloads != 0) {
					// cumulate time spent of last incomplete round
					timeTakenNow = downloadTimeAccum / remainingDownloads;
					result.downloadTimeNanos += timeTakenNow;
				}
				Logger2.info(TAG, "Download task finished ", Integer.toString(downloadCount), " succeed task ", Integer.toString(downloadSucceeded),
						" download bytes ", Long.toString(result.downloadDataBytes), " timeTaken ", Long.toString(result.downloadTimeNanos));
				if (result.downloadDataBytes > 1024L) {
					result.averageDownloadRate = RateCalculator.calculate(result.downloadDataBytes, result.downloadTimeNanos);
					result.state = "com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED";
				} else {
					Logger2.error(TAG, "Download byte is too low failing the test");
					result.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
				}
				listener.onNotify(result);
			}
		}

		@Override
		public void onLatencyProgress(final float minimumRttTime)
		{
			// Posted to the main thread and ignored once a latency result has been accepted or the
			// stage has failed.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!latencyDone) {
						result.state = "com.iPass.OpenMobile.LATENCY_UPDATE";
						result.minRttTime = minimumRttTime;
						listener.onNotify(result);
					}
				}
			});
		}

		@Override
		public void onLatencyTestComplete(URL testedServer, String statistics, boolean couldComplete)
		{
			// After the first accepted result or a failure, later completions are ignored, so the
			// next stage starts at most once.
			if (latencyDone) {
				return;
			}
			latencyPending -= 1;
			// A completion with no positive latency after parsing counts as a failure; the test
			// fails once every server has failed.
			if (couldComplete){
				result.state = "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED";
				result.latencyServer = testedServer;
				parseOutput(statistics);
				if (result.latency > 0) {
					latencyDone = true;
					listener.onNotify(result);
					return;
				}
			}
			if (latencyPending > 0) {
				return;
			}
			latencyDone = true;
			Logger2.error(TAG, "Latency test failed");
			result.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
			listener.onNotify(result);
		}

		/**
		 * Unlike the download path, the rate uses only this callback's bytes and time, without
		 * accumulating across calls.
		 */
		@Override
		public synchronized void onUploadProgress(final long dataBytes, final long timeTaken, final int sizeProcessedRatio)
		{
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Logger2.debug(TAG, "Upload bytes ", Long.toString(dataBytes), " timeTaken ", Long.toString(timeTaken), " progress ", Integer.toString(sizeProcessedRatio));
					if (timeTaken > 0)
					{
						result.uploadRate = RateCalculator.calculate(dataBytes, timeTaken);
					}
					result.state = "com.iPass.OpenMobile.UPLOAD_STATISTICS";
					if (sizeProcessedRatio > result.maxUploadProgress)
					{
						result.maxUploadProgress = sizeProcessedRatio;
					}
					listener.onNotify(result);
				}
			});
		}

		/**
		 * When the upload fails, the test still completes if not in mini mode and the download
		 * received more than 1024 bytes; otherwise the whole test fails.
		 */
		@Override
		public void onUploadTestComplete(long dataBytes, long timeTaken, boolean couldComplete)
		{
			if (couldComplete)
			{
				result.uploadDataBytes += dataBytes;
				result.uploadTimeNanos += timeTaken;
				Logger2.info(TAG, "Upload bytes " + Long.toString(dataBytes), " timeTaken " + Long.toString(timeTaken));
				if (result.uploadDataBytes > 0 && result.uploadTimeNanos > 0)
				{
					result.averageUploadRate = RateCalculator.calculate(result.uploadDataBytes, result.uploadTimeNanos);
				}
				result.state = "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";
			} else
			{
				Logger2.error(TAG, "Failed to upload");
				if (miniTestMode || result.downloadDataBytes <= 1024L){
					result.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
				}else{
					result.state = "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";
				}
			}
			listener.onNotify(result);
		}

	}

	/**
	 * Chains the stages by state: completed latency starts the download against the winning
	 * server, completed download starts the upload, and completed upload evaluates quality and
	 * broadcasts success. Any failure broadcasts status 0.
	 */
	private class FullTest implements TestStatsListener
	{
		private ConnectionsProfilerParser profiler;
		private TestStatsListener callback;
		private TestListener testListener;
		private URL latencyServer;
		private ConnectionQualityEvaluator qualityCalculator;
		private SmartConnectConfig.SpeedTestMode testType;
		FullTest(TestStatsListener listener, SmartConnectConfig.SpeedTestMode testMode)
		{
			callback = listener;
			profiler = ConfigManager.getInstance(context).getConnectionProfiler();
			testListener = new TestListener(this);
			testType = testMode;
			qualityCalculator = new ConnectionQualityEvaluator(profiler);
		}

		private void startDownload()
		{
			if (latencyServer != null)
			{
				TestParams params = null;
				// Mini mode or FULL_TEST uses the full-test parameters, any other mode uses the
				// mini parameters, and the manual parameters serve when the choice is null.
				if(miniTestMode || testType == SmartConnectConfig.SpeedTestMode.FULL_TEST){
					 params = profiler.getQualityProfile().getFullTestParams();
				}else{
					 params = profiler.getQualityProfile().getMiniTestParams();
				}

				if(params == null){
					Logger2.warn(TAG,"Configured Params for Mini/Full is null, falling back to manual test params");
					params = profiler.getQualityProfile().getManualTestParams();
				}

				String downloadResource = params.getDownloadResource();
				long downloadTimeout = params.getDownloadTimeout();
				String downloadUrl = latencyServer.toString() + "/" + downloadResource;

				try
				{
					URL url = new URL(downloadUrl);
					// The configured timeout is in milliseconds and is truncated to whole seconds,
					// e.g. 15500 becomes 15.
					int downloadTimeoutSeconds = (int)(downloadTimeout / 1000);
					testListener.startDownload(url, downloadTimeoutSeconds);
				} catch (MalformedURLException e)
				{
					Logger2.info(TAG, "MalformedURLException: ", e.getMessage());
				}
			} else
			{
				Logger2.warn(TAG, "Latency test doesn't performed yet");
			}
		}

		private void startUpload()
		{
			if (latencyServer != null)
			{
				TestParams params = null;
				if(miniTestMode || testType == SmartConnectConfig.SpeedTestMode.FULL_TEST){
					params = profiler.getQualityProfile().getFullTestParams();
				}else{
					params = profiler.getQualityProfile().getMiniTestParams();
				}

				if(params == null){
					Logger2.warn(TAG,"Configured Params for Mini/Full is null, falling back to manual test params");
					params = profiler.getQualityProfile().getManualTestParams();
				}
				int uploadSize = params.getUploadSize();
				if(uploadSize == 0){
					Logger2.warn(TAG,"Configuration have uploadSize as zero");
					// A configured size of zero is replaced by 1048576 bytes.
					uploadSize = 1048576;
				}

				long uploadTimeout = params.getUploadTimeout();
				ArrayList<URL> uploadServers = profiler.getUploadServerList();
				URL toBeTestedWithUploadServer = null;
				// Picks the last upload server sharing the latency server's host; with none, the
				// first entry is used, and an empty list counts as a failed upload.
				for (URL url : uploadServers){
					if (url.getHost().equals(latencyServer.getHost())){
						toBeTestedWithUploadServer = url;
					}
				}
				// if no match found go with the first one
				if (toBeTestedWithUploadServer == null) {
					if (uploadServers.isEmpty()) {
						Logger2.warn(TAG, "no upload servers configured");
						// An empty server list is reported as a failed upload, which
						// onUploadTestComplete may still treat as a completed test.
						testListener.onUploadTestComplete(0, 0, false);
						return;
					}
					toBeTestedWithUploadServer = uploadServers.get(0);
				}
				Logger2.info(TAG, "upload Url: ", toBeTestedWithUploadServer.toString());
				int uploadTimeoutSeconds = (int)(uploadTimeout / 1000);
				testListener.startUpload(toBeTestedWithUploadServer, uploadSize, uploadTimeoutSeconds);
			} else
			{
				Logger2.warn(TAG, "Latency test doesn't performed yet");
			}
		}
		@Override
		public void onNotify(SpeedTestStats result)
		{
			// The callback always sees each state first, before this class reacts to it.
			callback.onNotify(result);
			String state = result.getState();
			if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED"))
			{
				Logger2.info(TAG, "Latency test completed");
				latencyServer = result.getLatencyServer();
				startDownload();
			}else if (state.equals("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED")){
				Logger2.info(TAG, "Download test completed");
				startUpload();
			} else if (state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")){
				Logger2.info(TAG, "Upload test completed");
				result.quality = qualityCalculator.getQualityType(result);
				// The state is rewritten after quality is computed, so the callback is notified a
				// second time with the final state.
				result.state = "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED";
				callback.onNotify(result);
				broadcastResult(result, testType, 1);
			} else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")){
				broadcastResult(result, testType, 0);
			}
		}
		
		public void startTest()
		{
			startTime = System.currentTimeMillis();
			// The download server list also serves as the set of latency servers.
			ArrayList<URL> latencyServers = profiler.getDownloadServerList();
			testListener.runLatencyTests(latencyServers);
		}

	}

	/**
	 * Runs only the latency stage. It forwards the started, update and completed states to a
	 * TestEventListener, whose parameter type SpeedTestStats extends, and broadcasts the outcome
	 * as LATENCY_ONLY.
	 */
	private class LatencyTest implements TestStatsListener
	{
		private ConnectionsProfilerParser profiler;
		private TestEventListener callback;
		private TestListener testListener;

		LatencyTest(TestEventListener listener)
		{
			callback = listener;
			profiler = ConfigManager.getInstance(context).getConnectionProfiler();
			testListener = new TestListener(this);
		}

		@Override
		public void onNotify(SpeedTestStats result)
		{
			String state = result.getState();
			if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_STARTED") ||
					state.equals("com.iPass.OpenMobile.LATENCY_UPDATE")){
				callback.onNotify(result);
			}else if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED"))
			{
				Logger2.info(TAG, "Latency test completed");
				callback.onNotify(result);
				broadcastResult(result, SmartConnectConfig.SpeedTestMode.LATENCY_ONLY, 1);
			}else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")){
				broadcastResult(result, SmartConnectConfig.SpeedTestMode.LATENCY_ONLY, 0);
			}
		}

		public void startTest()
		{
			startTime = System.currentTimeMillis();
			ArrayList<URL> latencyServers = profiler.getDownloadServerList();
			testListener.runLatencyTests(latencyServers);
		}
	}

	/**
	 * Static handler on the main looper, shared by every runner, used to move progress updates
	 * onto the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());;

	public interface TestEventListener
	{
		public void onNotify(LatencyTestStats testStats);
	}

	public interface TestStatsListener
	{
		public void onNotify(SpeedTestStats testStats);
	}

	/**
	 * Captures the active network before starting, so the broadcast event reports the network the
	 * test began on.
	 */
	public void startLatencyTest(TestEventListener callback)
	{
		testType = SmartConnectConfig.SpeedTestMode.LATENCY_ONLY;
		activeNetwork = connectionManager.getActiveNetwork();
	    LatencyTest latencyTest = new LatencyTest(callback);
		latencyTest.startTest();
	}

	public void startTest(TestStatsListener callback, SmartConnectConfig.SpeedTestMode type)
	{
		testType = type;
		activeNetwork = connectionManager.getActiveNetwork();
	    FullTest fullTest = new FullTest(callback, type);
	    fullTest.startTest();
	}

	/**
	 * Cancels, with interruption, and cleans up only tasks whose status is RUNNING. Pending and
	 * finished tasks are skipped, and the list is kept.
	 */
	public void cancel()
	{
		for (QualityAsyncTask<URL, Integer, TestResult> task : tasks)
		{
			if (task == null)
				continue;
			if (task.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				task.cancel(true);
				task.doCleanUp();
			}
		}
	}

}
