/*
 * Builds false-positive records from a connection accumulator and uploads the saved records over
 * HTTP. createFalsePositiveRecord refills a single reused FalsePositiveRecord and hands it to
 * SqmDataCollector for writing. sendFalsePositiveRecords renames the record file to a sending
 * file, wraps its contents in the sqmList header and footer, and posts them. The inner
 * FalsePositiveUploader deletes the sending file only on an HTTP 200 reply.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.network.NetworkService;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

class FalsePositiveReporter {

	private FalsePositiveRecord record;
	private static String TAG = "OM.SQMFalsePositiveHelper";
	private static FalsePositiveReporter instance = null;
	private Context context;

	public FalsePositiveReporter(Context ctx) {
		context = ctx;
		record = new FalsePositiveRecord();
	}

	private void closeReader(FileReader reader){
		if (reader != null) {
			try {
				reader.close();
			}
			catch(IOException e) {
				Logger2.error(TAG, "IOException: ", e.getMessage());
			}
		}
	}

	private void loadBssids(String ssid){
		if( ssid != null ){
			List<String> bssids = NetworkService.getInstance(context).getAssociatedBSSIDs(ssid);
			record.setBSSIDS(bssids);
		}
	}

	private void putAttribute(String name, String value){
		record.setAttribute(name, value);
	}

	public static FalsePositiveReporter getInstance(Context ctx){
		if( instance == null ){
			return new FalsePositiveReporter(ctx);
		}
		return instance ;
	}

	/**
	 * The record object is shared across calls, so its attributes are cleared first to keep values
	 * from an earlier report out of this one.
	 */
	public void createFalsePositiveRecord(CompositeAccumulator connRecord,String recId) {
		if (record != null) {
			record.clear();
			// While the client id is still the default, the secured device id is reported in its
			// place.
			String clientId = ClientSettings.getInstance(context).isDefaultClientId() ? DeviceIdentity.getSecuredDeviceId(context) : ClientSettings.getInstance(context).getClientID();
			putAttribute("extAttr1", clientId);
			putAttribute("extAttr2",recId);
			putAttribute("extAttr3", connRecord.getValue("locClass"));
			putAttribute("reasonCode", connRecord.getValue("conn_fp_reasoncode"));

			CompositeAccumulator networkAccumulator = connRecord.getAccumulator("NetworkInfo");
			if( networkAccumulator != null ){
				String ssid = networkAccumulator.getValue("ssid");
				loadBssids(ssid);
			}
			// Location comes from the global accumulator registry, not from the connection record
			// passed in.
			CompositeAccumulator loc = AccumulatorManager.getInstance().getAccumulator("locationInfo");			
			if( loc != null ){
				putAttribute("Lon", loc.getValue("longitude"));
				putAttribute("Lat", loc.getValue("latitude"));
				putAttribute("Source", loc.getValue("locationSource"));
			}
			SqmDataCollector dataCollector = SqmDataCollector.getInstance(context);
			record.setRecType("diag");
			dataCollector.writeSQMRecord(record);
		}
	}

	public void sendFalsePositiveRecords() {
		File recFile = new File(record.getFileName(context));
		File sendFile = new File(record.getSendFileName(context));
		// The rename runs under this reporter's monitor, so two sends on the same instance cannot
		// both move the record file.
		synchronized(this){
			try {
				// An existing sending file means an earlier upload did not get a 200 reply. It is
				// resent as is, and records written since then stay in the record file for a later
				// round.
				if (!sendFile.exists()){
					if (recFile.exists() == false){
						return;
					}
					recFile.renameTo(sendFile);
				}
			}
			catch(SecurityException e ) {
				String logText = String.format("sendSQMRecords: rename failed %s", e.getMessage());
				Logger2.error(TAG, logText);
				return;
			}
		}

		// empty files and files over 350000 bytes are discarded
		long len = sendFile.length();
		// For example, a 350001-byte file is deleted unsent, while a file of exactly 350000 bytes
		// is sent.
		if (len > 350000L || len == 0 ){
			sendFile.delete();
			Logger2.error(TAG, new String ("SQM file is too large, ignoring sendFalsePositiveRecords() and deleting existing contents"));
			return;
		}
		FileReader reader = null;

		try {
			// The extra 100 characters leave room for the sqmList header and footer around the
			// file contents.
			StringBuffer buf = new StringBuffer((int) sendFile.length() + 100);
			buf.append(record.getXMLHeader());
			reader = new FileReader(sendFile);
			char ch[] = new char[1024];
			int len2 = 0;
			
			while ((len2 = reader.read(ch)) > 0)
			{
				buf.append(ch, 0, len2);
			}
			buf.append(record.getXMLFooter());
			String sendUrl = ConfigManager.getInstance(context).getSqmFalsePositiveUrl();
			// With no configured URL nothing is posted, and the sending file is left for the next
			// call.
			if (!StringUtils.isNullOrEmpty(sendUrl)) {
				Logger2.debug(TAG, "Sending False Positive " + " records");
				FalsePositiveUploader uploader = new FalsePositiveUploader("ExampleSQM");
				uploader.getHttpClient().setContentType("text/xml");
				uploader.sendHttpRequest(sendUrl, 1, buf.toString());
			}
		}
		catch (Exception e) {
			String strMsg = String.format("sendSQMRecords: buffer creation failed %s", e.getMessage());
			Logger2.error(TAG, strMsg);
		}
		finally {
			closeReader(reader);
		}
	}

	private class FalsePositiveUploader implements HttpCallback {

		HttpRequestClient httpClient = null;

		public FalsePositiveUploader(String userAgent)
		{
			httpClient = new HttpRequestClient(this, userAgent);
		}

		public HttpRequestClient getHttpClient()
		{
			return httpClient;
		}

		@Override
		public void httpInterfaceCallback(Request2 req)
		{
			// Any other status leaves the sending file in place, so the next
			// sendFalsePositiveRecords call posts it again.
			if (httpClient.getStatusCode() == 200) {
				try {
					File file = new File(record.getSendFileName(context));
					if (!file.delete()){
						String logText = String.format("Unable to delete %s", record.getSendFileName(context));
						Logger2.error(TAG, logText);
					}
				} catch (SecurityException e) {
					String logText = String.format("SecurityException %s", e.getMessage());
					Logger2.error(TAG, logText);
				}

				Logger2.info(TAG, "Successfully sent SQM False Positive records");
			}
			else {
				Logger2.error(TAG, String.format("Failed to upload SQM False Positive record: HTTP status=%d", httpClient.getStatusCode()));
				if (httpClient.getResponseData() != null) {
					Logger2.error(TAG, httpClient.getResponseData());
				}
			}
		}

		public void sendHttpRequest(String url, int requestType, String data)
		{
			httpClient.sendHttpRequest(url, requestType, data);
		}
	}
}
