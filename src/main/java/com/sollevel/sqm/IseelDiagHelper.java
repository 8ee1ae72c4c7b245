/*
 * Builds iSEEL diagnostic records from the current profile, client and session data, hands them to
 * SqmDataCollector to be written, and later uploads the accumulated records to the SQM connection
 * quality URL. createRecord fills the one shared IseelDiagRecord and writes it. sendDiagRecords
 * renames the live file to a sending file while holding a lock on the helper, wraps the file's
 * text in the record's XML header and footer, and posts it through an HttpUploadCallback. The
 * callback deletes the sending file only on HTTP 200. A failed upload leaves the sending file in
 * place, and the next sendDiagRecords call resends it without renaming again.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnectionManager;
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

public class IseelDiagHelper {

    /**
     * Created lazily by getInstance; the context given on the first call is the one kept.
     */
    private static IseelDiagHelper instance;
    private static String TAG = "OM.SQMIseelDiagHelper";
    private Context context;
    /**
     * Reused by every createRecord call; its file name getters also locate the live and sending
     * files that sendDiagRecords works on.
     */
    private IseelDiagRecord record = new IseelDiagRecord();

    /**
     * Logs an IOException from close instead of throwing it, so the finally block in
     * sendDiagRecords cannot replace an earlier exception.
     */
    private void closeQuietly(final FileReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Logger2.error(TAG, "IOException: ", e.getMessage());
            }
        }
    }


    /**
     * Passes itself to a new HttpRequestClient as the callback, so the response of the request it
     * sends comes back to httpInterfaceCallback.
     */
    private class HttpUploadCallback implements HttpCallback {
        HttpRequestClient httpClient = null;

        public HttpUploadCallback(String netTypeName) {
            httpClient = new HttpRequestClient(this, netTypeName);
        }

        public HttpRequestClient getHttpClient() {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(Request2 req) {
            // Only a 200 removes the sending file, so the next sendDiagRecords call starts from
            // the live file again; any other status keeps the file for a resend.
            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    File sendFh = new File(record.getSendFileName(context));
                    // delete reports failure by returning false rather than throwing; a
                    // SecurityException is handled separately below.
                    if (!sendFh.delete()) {
                        String err = String.format("Unable to delete %s", record.getSendFileName(context));
                        Logger2.error(TAG, err);
                    }
                } catch(SecurityException ex) {
                    String err = String.format("SecurityException %s", ex.getMessage());
                    Logger2.error(TAG, err);
                }

                Logger2.info(TAG, "Successfully sent iSEEL diag records");
            } else {
                Logger2.error(TAG, String.format("Failed to upload SQM iSEEL diag records: HTTP status=%d", httpClient.getStatusCode()));
                if (httpClient.getResponseData() != null)
                    Logger2.error(TAG, httpClient.getResponseData());
            }
        }

        public void sendHttpRequest(String url, int method, String body) {
            httpClient.sendHttpRequest(url, method, body);
        }
    }

    public IseelDiagHelper(Context c) {
        context = c;
    }

    /**
     * Get the shared instance of IseelDiagHelper
     *
     * @param c Context
     * @return instance of IseelDiagHelper
     */
    public synchronized static IseelDiagHelper getInstance(Context c) {
        // The method is synchronized, so concurrent first calls still create just one instance;
        // later calls ignore their context.
        if (instance == null) {
            instance = new IseelDiagHelper(c);
        }
        return instance;
    }

    /**
     * Any exception is logged and swallowed, so callers never see a failure, and the shared record
     * may be left partly updated.
     */
    public void createRecord(String isEeligible, String nai) {
        try {
            ConfigManager cmgr = ConfigManager.getInstance(context);
            // For example, profile ID " abc " and version "3" give "abc.V3".
            String profile =  String.format("%s.V%s",cmgr.getProfileID().trim(), cmgr.getProfileVersion().trim());
            // Uses the secured device ID when the default client ID is in effect, and otherwise
            // the configured client ID.
            String clientId = ClientSettings.getInstance(context).isDefaultClientId() ?
                    DeviceIdentity.getSecuredDeviceId(context) : ClientSettings.getInstance(context).getClientID();
            String sessionId = ConnectionManager.getInstance(context).getCurrentSessionId();

            record.setAttribute("extAttr1", profile);
            record.setAttribute("extAttr2", clientId);
            record.setAttribute("extAttr3", sessionId);
            record.setAttribute("extAttr4", isEeligible);
            record.setNai(nai);
            record.setRecType("diag");

            SqmDataCollector.getInstance(context).writeSQMRecord(record);
        } catch (Exception ex) {
            Logger2.error(TAG, "exception while creating iSeel diag record");
            Logger2.error(TAG, ex);
        }
    }

    public void sendDiagRecords() {
        File fh = new File(record.getFileName(context));
        File sendFh = new File(record.getSendFileName(context));

        // The lock only covers choosing and renaming the file, so two concurrent callers cannot
        // both rename; reading and uploading happen outside it.
        synchronized (this) {
            try {
                // An existing sending file means an earlier upload was not confirmed; it is sent
                // again and the live file keeps accumulating.
                if (!sendFh.exists()) {
                    if (!fh.exists()) {
                        return;
                    }
                    // renameTo signals failure by returning false; then sendFh does not exist, its
                    // length below reads 0, and the method returns without sending.
                    fh.renameTo(sendFh);
                }
            } catch(SecurityException ex) {
                String err = String.format("ISEEL sendDiagRecord: rename failed %s", ex.getMessage());
                Logger2.error(TAG, err);
                return;
            }
        }

        // an empty or oversized diag file is deleted instead of sent
        long diagSize = sendFh.length();
        // For example, a 350001-byte file is deleted, while a 350000-byte file is sent.
        if (diagSize > 350000L || diagSize == 0) {
            sendFh.delete();
            Logger2.error(TAG, "SQM ISEEL diag file is too large, ignoring iseel sendDiagRecord()" +
                    " and deleting existing contents");
            return;
        }

        // Sized for the file plus room for the header and footer; the size check above keeps the
        // length within int range.
        StringBuffer iSeelBody = new StringBuffer((int)sendFh.length() + 100);
        iSeelBody.append(record.getXMLHeader());

        FileReader freader = null;
        try {
            freader = new FileReader(sendFh);
            char[] buffer = new char[1024];
            int nread;
            // Reads up to 1024 chars per call until read returns -1 at end of file.
            while ((nread = freader.read(buffer)) > 0)
                iSeelBody.append(buffer, 0, nread);

            iSeelBody.append(record.getXMLFooter());
            // The URL is read at send time; if it is null or empty, nothing is posted and the
            // sending file stays for a later call.
            String sqmUrl = ConfigManager.getInstance(context).getSqmConnectionQualityUrl();

            if(!StringUtils.isNullOrEmpty(sqmUrl)) {
                Logger2.debug(TAG, "Sending iSEEL response diagnostic records");
                HttpUploadCallback httpUpload = new HttpUploadCallback("ExampleSQM");
                httpUpload.getHttpClient().setContentType("text/xml");
                httpUpload.sendHttpRequest(sqmUrl, 1, iSeelBody.toString());
            }

        } catch (Exception ex) {
            String err = String.format("sendSQMRecords: buffer creation failed %s", ex.getMessage());
            Logger2.error(TAG, err);
        } finally {
            closeQuietly(freader);
        }
    }
}
