/*
 * Records authentication check results as SQM diagnostic entries and uploads them.
 * createAuthCheckRecord compares the current auth result and NAI with the pair last stored in user
 * preferences, writes a record only when either differs, then stores the new pair so the same
 * state is not recorded twice. sendAuthCheckRecord renames the log file to a send file, wraps its
 * contents in the sqmList header and footer and posts it to the SQM URL. The uploader deletes the
 * send file only after HTTP 200, so a failed upload is sent again from the same file on the next
 * call.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.device.CredentialUtil;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;

class AuthCheckHelper {
    private static String logTag = "OM.SQMAuthCheckHelper";
    private Context context;
    private static AuthCheckHelper instance = null;
    /**
     * Created once and reused for every entry; each write overwrites all four attributes and the
     * payload first.
     */
    private AuthCheckRecord record;

    public AuthCheckHelper(Context context) {
        super();
        this.context = context;
        record = new AuthCheckRecord();
    }

    private void closeReader(FileReader reader) {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            Logger2.error(logTag, "IOException: ", e.getMessage());
        }
    }

    private void setRecordAttribute(String key, String value) {
        record.setAttribute(key, value);
    }

    public static AuthCheckHelper getInstance(Context context) {
        if (instance == null)
            instance = new AuthCheckHelper(context);
        return instance;
    }

    public void createAuthCheckRecord() {
        // Does nothing unless getInstance has created the shared instance.
        if (instance != null) {
            try {
	            // only write a record when the result or the NAI has changed
	            String result, nai;
	            UserPreferences preferences = UserPreferences.getInstance(context);
	            // Saved credentials give the formatted NAI; otherwise the unverified NAI is used.
	            if (preferences.areCredentialsSaved())
	                nai = CredentialUtil.getFormattedNai(context);
	            else
	                nai = CredentialUtil.getUnverifiedNai(context);
	
	            result = preferences.getAuthCheckResult();
	            // Example: stored result A with NAI n1 against current result A with NAI n2 writes
	            // a record, because the NAI alone changed.
	            if ((!preferences.getPreviousAuthCheck().equals(result))
	                    || (!preferences.getPreviousNAIForAuthCheck().equals(nai))) {
		            String clientId = "";
		            // extAttr2 holds the device ID when the client ID is the default one.
		            if (ClientSettings.getInstance(context).isDefaultClientId()) {
			            clientId = DeviceIdentity.getSecuredDeviceId(context);
		            } else {
			            clientId = ClientSettings.getInstance(context).getClientID();
		            }
		            ConfigManager configMgr = ConfigManager.getInstance(context);
		            String profileName = configMgr.getProfileID();
		            String profileVer = configMgr.getProfileVersion();
		            // Example: " acme " and " 2 " give "acme.V2"; a null ID or version raises an
		            // exception that the catch below logs, and no record is written.
		            profileName = profileName.trim() + ".V" + profileVer.trim();
		            String sessionId = ConnectionManager.getInstance(context).getCurrentSessionId();
		            //set the extended attributes and payload
		            setRecordAttribute("extAttr1", profileName);
		            setRecordAttribute("extAttr2", clientId);
		            setRecordAttribute("extAttr3", sessionId);
		            setRecordAttribute("extAttr4", nai);
		            record.setPayload(result);
		
		            SqmDataCollector sdc = SqmDataCollector.getInstance(context);
		            record.setRecType("diag");
		            sdc.writeSQMRecord(record);
		
		            // The pair is stored only after the write call returns, so a failure earlier
		            // keeps the old pair and the next call tries again.
		            preferences.setPreviousAuthCheck(result);
		            preferences.setPreviousNAIForAuthCheck(nai);
	            }
            } catch (Exception e) {
	            // Any failure is only logged; the stored previous pair is left unchanged.
	            Logger2.error(logTag, e.getMessage());
            }
        }
    }

    public void sendAuthCheckRecord() {

        int contentLengthEstimateForXMLTags = 100;
        String logFile;
        String sendFile;

        logFile = record.getFileName(context);
        sendFile = record.getSendFileName(context);

        File sqmLogFile = new File(logFile);
        File sqmSendFile = new File(sendFile);

        boolean arm = true;

        synchronized (this) {
            try {

                // Under the lock, a send file left by a failed upload is sent again as is;
                // otherwise the log file is renamed to it, and with neither present arm becomes
                // false.
                if (!sqmSendFile.exists()) {
                    if (sqmLogFile.exists()) {
                        sqmLogFile.renameTo(sqmSendFile);
                        arm = true;
                    } else
                        arm = false;
                }

            } catch (SecurityException se) {

                arm = false;
                Logger2.error(logTag, String.format("sendSQMRecords: rename failed %s", se.getMessage()));
            }
        }

        if (arm) {
        	
        	long sqmFileLen = sqmSendFile.length();
        	// Files over 350000 bytes or of zero length are deleted without being posted.
        	if (sqmFileLen > 350000L || sqmFileLen == 0) {
            	sqmSendFile.delete();
            	Logger2.error(logTag, "SQM file is too large, ignoring sendAuthCheckRecord() and deleting existing contents");
            	return;
        	}
        	
        	FileReader reader = null;
            try {

                // Capacity is the file length plus 100 for the list tags; the size cap above keeps
                // the cast to int in range.
                StringBuffer xml = new StringBuffer((int) sqmSendFile.length() + contentLengthEstimateForXMLTags);

                xml.append(record.getXMLHeader());
                reader = new FileReader(sqmSendFile);

                int readLen = 0;
                char[] readBuffer = new char[1024];

                while ((readLen = reader.read(readBuffer)) > 0) {
                	xml.append(readBuffer, 0, readLen);
                }

                xml.append(record.getXMLFooter());

                ConfigManager conf = ConfigManager.getInstance(context);
                String sqmServerUrl = conf.getSqmConnectionQualityUrl();

                // Without a configured URL nothing is posted and the send file is kept for the
                // next call.
                if (!StringUtils.isNullOrEmpty(sqmServerUrl)) {
                    Logger2.debug(logTag, "Sending Auth Check  records");
                    AuthCheckUploader sqmUploader = new AuthCheckUploader("ExampleSQM");

                    sqmUploader.getHttpClient().setContentType("text/xml");
                    // request type 1 is a POST
                    sqmUploader.sendHttpRequest(sqmServerUrl, 1, xml.toString());
                }
            } catch (Exception e) {
                Logger2.error(logTag, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
            } finally {
                closeReader(reader);
            }
        }

    }

    /**
     * Deletes the send file only after HTTP 200; on any other status it logs the status and
     * response body and keeps the file for the next send.
     */
    private class AuthCheckUploader implements HttpCallback {

        HttpRequestClient client = null;

        public AuthCheckUploader(String appName) {
            client = new HttpRequestClient(this, appName);
        }

        public HttpRequestClient getHttpClient() {
            return client;
        }

        @Override
        public void httpInterfaceCallback(Request2 requester) {

            if(client.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    if(!new File(record.getSendFileName(context)).delete()) {
                        Logger2.error(logTag, String.format("Unable to delete %s", record.getSendFileName(context)));
                    }
                } catch (SecurityException se) {
                    Logger2.error(logTag,  String.format("SecurityException %s", se.getMessage()));
                }
                Logger2.info(logTag, "Successfully sent auth check records");
            } else {
                Logger2.error(logTag, String.format("Failed to upload SQM auth check records: HTTP status=%d", client.getStatusCode()));
                if(client.getResponseData() != null) {
                    Logger2.error(logTag, client.getResponseData());
                }
            }
        }

        public void sendHttpRequest(String urlString, int httpReqType, String postData) {
            client.sendHttpRequest(urlString, httpReqType, postData);
        }
    }
}
