/*
 * Collects FHIS login diagnostics from an accumulator tree into record files and uploads each
 * pending file over HTTP. On construction it adds record files already in the app's private SQM
 * directory to FhisRecord's shared list, so files left from earlier runs are uploaded too.
 * createFhisRecord fills the single reused FhisRecord under the reporter's lock and hands it to
 * SqmDataCollector. sendFhisRecords posts every listed file with its list index as the request id,
 * and on a 200 reply FhisUploader uses that index to find and delete the file.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.ResourceIds;
import com.sollevel.accumulator.AccumulatorItem;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

class FhisReporter {

	private FhisRecord record;
	private Context context;
	private static String TAG = "OM.SQMFhisHelper";
	private static FhisReporter instance = null;
	/**
	 * One uploader and HTTP client serve all sends, so each reply is matched to its file only
	 * through the request id.
	 */
	FhisUploader uploader;

	public FhisReporter(Context ctx) {
		context = ctx;
		record = new FhisRecord();
		uploader = new FhisUploader("ExampleSQM");
		loadFileList();
	}

	private void closeReader(FileReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				Logger2.error(TAG, "IOException: ", e.getMessage());
			}
		}
	}

	private void putAttribute(String name, String value) {
		record.setAttribute(name, value);
	}

	private void loadFileList() {		
		// Takes names containing -sqm_fhis.xml but not -sqm_fhis.xml.txt: x-sqm_fhis.xml is
		// registered, while x-sqm_fhis.xml.txt is not.
		File[] files = new File(context.getDir("SQM", Context.MODE_PRIVATE), "/").listFiles();
		if (files != null && files.length != 0) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].toString();
				if (!FhisRecord.fileListContains(fileName) && fileName.contains("-sqm_fhis.xml") && !fileName.contains("-sqm_fhis.xml.txt"))
					FhisRecord.addFile(fileName);
			}
		}
	}

	private String buildProfileTag() {
		// Joins the profile id, ".V" and the profile version; for example, id P7 with version 3
		// gives P7.V3.
		return ConfigManager.getInstance(context).getProfileID() + ".V" + ConfigManager.getInstance(context).getProfileVersion();
	}

	/**
	 * The first context passed creates the instance; later calls return that instance and ignore
	 * their argument.
	 */
	public static FhisReporter getInstance(Context ctx) {
		if (instance == null) {
			instance = new FhisReporter(ctx);
		}
		return instance;
	}

	public void createFhisRecord(CompositeAccumulator fhisRecord, String reasonPhrase) {
		// Locking on the reporter keeps two callers from clearing and filling the shared record at
		// the same time.
		synchronized (this) {
			if (record != null) {

				record.clear();
				if (fhisRecord != null) {
					String clientId = ClientSettings.getInstance(context).isDefaultClientId() ? DeviceIdentity
									.getSecuredDeviceId(context) : ClientSettings.getInstance(context).getClientID();
					putAttribute("extAttr1", clientId);
					putAttribute("extAttr2", reasonPhrase);
					putAttribute("extAttr4", buildProfileTag());

					CompositeAccumulator networkAccumulator = fhisRecord.getAccumulator("NetworkInfo");
					if (networkAccumulator != null) {
						String ssid = networkAccumulator.getValue("ssid");
						// In a debug build an empty ssid stops the app with an AssertionError;
						// production builds store the empty value.
						if (isDebugBuild(context) && StringUtils.isNullOrEmpty(ssid)) {
							throw new AssertionError("Assertion:FHIS:SSID is Empty .Stopping the app to collect logs!");
						}
						putAttribute("ssid", ssid);
						putAttribute("bssid", networkAccumulator.getValue("accessPointMacAddress"));
					}

					// AmIOnTrace is checked only for presence. The rest of the chain,
					// Authentication, then FHIS, then FhisLoginInfo, is read from the root record.
					// A missing link at any step sets extAttr3 to 22009 instead of the login error
					// code.
					CompositeAccumulator amIOnTrace = fhisRecord.getAccumulator("AmIOnTrace");
					if (amIOnTrace != null) {
						CompositeAccumulator authenction = fhisRecord.getAccumulator("Authentication");
						if (authenction != null) {
							CompositeAccumulator fhis = authenction.getAccumulator("FHIS");
							if (fhis != null) {
								CompositeAccumulator loginInfo = fhis.getAccumulator("FhisLoginInfo");
								if (loginInfo != null) {

									putAttribute("extAttr3", loginInfo.getValue("sqmFhisErrorCode"));
									putAttribute("captivePageSource", loginInfo.getValue("captivePageSource"));
									putAttribute("probeURL", loginInfo.getValue("probeURL"));
									// This bssid overwrites the one taken from NetworkInfo above.
									putAttribute("bssid", loginInfo.getValue("bssid"));
									putAttribute("regexMatch", loginInfo.getValue("regexMatch"));
									putAttribute("regex", loginInfo.getValue("regex"));
									putAttribute("fhisconfig", loginInfo.getValue("fhisconfig"));
									
									CompositeAccumulator fhisActionsQueueAcc = loginInfo.getAccumulator("fhisActionsQueue");
									if (fhisActionsQueueAcc != null) {
										List<AccumulatorItem> fhisActionsQueue = fhisActionsQueueAcc.getList();
										StringBuilder fhisActionsBuilder = new StringBuilder();
										fhisActionsBuilder.append("{");
										for (int i = 0; i < fhisActionsQueue.size(); ++i) {
											// Each queue entry is cast to LeafAccumulator, and the
											// values are joined inside braces with a space before
											// each one; for example, entries A and B give "{ A
											// B}".
											String value = ((LeafAccumulator) fhisActionsQueue.get(i)).getValue();
											fhisActionsBuilder.append(" ").append(value);
										}
										fhisActionsBuilder.append("}");
										putAttribute("fhisActionsQueue", fhisActionsBuilder.toString());
									}

								} else {
									putAttribute("extAttr3", Integer.toString(22009));
								}
							} else {
								putAttribute("extAttr3", Integer.toString(22009));
							}
						} else {
							putAttribute("extAttr3", Integer.toString(22009));
						}

					} else {
						putAttribute("extAttr3", Integer.toString(22009));
					}
				}
			}
			SqmDataCollector dataCollector = SqmDataCollector.getInstance(context);
			record.setRecType("diag");
			dataCollector.writeSQMRecord(record);
		}
	}
	
	public boolean isDebugBuild(Context ctx) {
	    if (ctx == null ) {
	        return false;
	    }
	    // A build counts as debug when its production_build boolean resource is false; with no
	    // context it counts as production.
	    return !ctx.getResources().getBoolean(ResourceIds.BoolIds.production_build);
	}

	public void sendFhisRecords() {
		List<String> fileNames = FhisRecord.getFileNameList();
		if (fileNames != null) {
			if (!fileNames.isEmpty()) {
				for (int i = 0; i < fileNames.size(); i++) {
					String fileName = fileNames.get(i);
					File file = new File(fileName);
					if (file != null && file.exists()) {
							StringBuffer buf = new StringBuffer((int) file.length() + 100);
							FileReader reader = null;
							try {
								reader = new FileReader(file);
								char ch[] = new char[1024];
								int len2 = 0;
								while ((len2 = reader.read(ch)) > 0) {
									buf.append(ch, 0, len2);
								}
								String sendUrl = ConfigManager.getInstance(context).getSqmFhisUrl();
								// Without a configured URL the file is read but not sent, and it
								// stays both on disk and in the list.
								if (!StringUtils.isNullOrEmpty(sendUrl)) {
									Logger2.debug(TAG, "Sending Fhis record");
									uploader.getHttpClient().setContentType("text/xml");
									// The list index i is sent as the request id, so the callback
									// can map the reply back to this file.
									uploader.sendHttpRequest(sendUrl, 1, buf.toString(), i);
								}
							} catch (Exception e) {
								String strMsg = String.format("sendSQMRecords: fhis sqm buffer creation failed %s", e.getMessage());
								Logger2.error(TAG, strMsg);
							} finally {
								closeReader(reader);
							}
					} else {
						// A listed path whose file no longer exists is dropped from the shared
						// list instead of being sent.
						try {
							fileNames.remove(fileName);
						} catch (Exception e) {
							Logger2.info(TAG, e.getMessage());
						}
					}
				}
			}
		}
	}

	private class FhisUploader implements HttpCallback {

		HttpRequestClient httpClient = null;

		public FhisUploader(String userAgent) {
			httpClient = new HttpRequestClient(this, userAgent);
		}

		public HttpRequestClient getHttpClient() {
			return httpClient;
		}

		@Override
		public void httpInterfaceCallback(Request2 req) {
			String message = "", tag = TAG;

			if (httpClient.getStatusCode() == 200) {
				try {
					// the request id is the index of the sent file in the file name list
					int currentIndex = req.getRequestId();
					List<String> files = FhisRecord.getFileNameList();
					String fileName = "";
					// An index past the end of the list leaves the name empty, and the exists
					// check below then finds no file.
					if (currentIndex < files.size()) {
						fileName = files.get(currentIndex);
					}

					File file = new File(fileName);
					if (file.exists()) {
						// If the delete fails the method returns, leaving the file on disk to be
						// sent again by the next sendFhisRecords call.
						if (!file.delete()) {
							message = String.format("Unable to delete fhis sqm diag file : %s", file);
							tag = TAG;
							Logger2.error(tag, message);
							return;
						}
						files.remove(file);
						message = "Successfully sent  fhis SQM connection records, sent file";
						Logger2.info(tag, message, file);
					} else {
						message = "sqm file %s does not exists ";
						Logger2.info(tag, message, file);
					}
				} catch (SecurityException e) {
					message = String.format("SecurityException %s", e.getMessage());
					Logger2.error(TAG, message);
				} catch (Exception e) {
					message = e.getMessage();
					Logger2.error(TAG, message);
				}
			} else {
				// Any non-200 status leaves the file and its list entry in place for the next
				// send.
				Logger2.error(TAG, String.format("Failed to upload SQM fhis record: HTTP status=%d", httpClient.getStatusCode()));
				if (httpClient.getResponseData() != null) {
					Logger2.error(TAG, httpClient.getResponseData());
				}
			}
		}

		public void sendHttpRequest(String url, int requestType, String data, int requestId) {
			httpClient.sendHttpRequest(url, requestType, data, requestId);
		}
	}
}
