/*
 * Records and uploads diagnostic entries about ACA migrations. createACADiagnosticRecord fills a
 * new AcaDiagnosticRecord with profile, client or device and session attributes plus the migration
 * payload, then passes it to SqmDataCollector.writeSQMRecord. sendAcaDigRecords renames the
 * record's log file to a separate send file, wraps its contents in the sqmList header and footer,
 * and posts the XML to the configured SQM URL. The uploader callback deletes the send file only
 * after HTTP 200, so a failed upload leaves it to be sent again on the next call. Both methods
 * reassign the shared record field.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.AcaMigration;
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

class AcaDiagnosticHelper {

    private static String logTag = "OM.SQMAcaDiagnosticHelper";
    private Context context;
    /**
     * Created lazily by getInstance; the context given on the first call is kept for all later
     * calls.
     */
    private static AcaDiagnosticHelper instance = null;
    private AcaDiagnosticRecord record;

    public AcaDiagnosticHelper(Context context) {
        super();
        this.context = context;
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

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static AcaDiagnosticHelper getInstance(Context context) {
        if (instance == null)
            instance = new AcaDiagnosticHelper(context);
        return instance;
    }

    /**
     * Builds an ACA migration diagnostic record and writes it to the SQM log.
     *
     *   extAttr1: Profile.V# or "0.V0"
     *   extAttr2: ClientID or DeviceID
     *   extAttr3: SessionID (only together with a ClientID)
     */
    public void createACADiagnosticRecord(AcaMigration migrationObject) {
        // Returns without writing when getInstance has never created the shared instance.
        if (instance == null)
            return;

        record = new AcaDiagnosticRecord();
        ConfigManager conf = ConfigManager.getInstance(context);
        ClientSettings settings = ClientSettings.getInstance(context);

        // Profile and client attributes are used only when the activated state equals 2; otherwise
        // the fallback values below apply.
        boolean activated = settings.getAppActivatedState() == 2;

        String profileName = conf.getProfileID();
        String profileVer = conf.getProfileVersion();

        if (activated && !StringUtils.isNullOrEmpty(profileName) && !StringUtils.isNullOrEmpty(profileVer)) {
            // Example: profile ID " abc " and version " 3 " are trimmed and joined as "abc.V3".
            profileName = String.format("%s.V%s", profileName.trim(), profileVer.trim());
            setRecordAttribute("extAttr1", profileName);
        } else {
            setRecordAttribute("extAttr1", "0.V0");
        }

        // A client ID equal to this default string counts as no client ID, so the device ID is
        // reported instead.
        String defaultClientId = "00000";
        String clientId = settings.getClientID();
        //get sessionID
        String sessionId = ConnectionManager.getInstance(context).getCurrentSessionId();
        String extAttr;
        String extAttrValue;
        // With a real client ID, extAttr2 holds it and extAttr3 holds the session ID; otherwise
        // extAttr2 holds the device ID and extAttr3 stays unset.
        if (activated && !clientId.equals(defaultClientId)) {
            setRecordAttribute("extAttr2", clientId);
            extAttr = "extAttr3";
            extAttrValue = sessionId;
        } else {
            //without a clientId, extAttr2 carries the DeviceID
            extAttr = "extAttr2";
            extAttrValue = DeviceIdentity.getSecuredDeviceId(context);
        }
        setRecordAttribute(extAttr, extAttrValue);
        record.setPayload(migrationObject);

        SqmDataCollector sdc = SqmDataCollector.getInstance(context);
        record.setRecType("diag");

        sdc.writeSQMRecord(record);
    }

    public void sendAcaDigRecords() {

        int contentLengthEstimateForXMLTags = 100;
        // A new record is made here only to obtain the log and send file names.
        record = new AcaDiagnosticRecord();

        File acaMigrationSQMFile = new File(record.getFileName(context));
        File sendFile = new File(record.getSendFileName(context));

        boolean arm = true;

        // Under the helper's lock, a send file left by an earlier failed upload is reused as is;
        // otherwise the log file is renamed to become it, and with neither file present there is
        // nothing to send.
        synchronized (this) {
            try {
                if (!sendFile.exists()) {
                    if (acaMigrationSQMFile.exists()) {
                        acaMigrationSQMFile.renameTo(sendFile);
                        arm = true;
                    } else
                        arm = false;
                }
            } catch (SecurityException e) {
                arm = false;
                Logger2.error(logTag, String.format("sendAcaDigRecords: rename failed %s", e.getMessage()));
            }
        }

        if (arm) {
            long sqmAcaMiggFileLength = sendFile.length();
            // Send files over 350000 bytes or of zero length are deleted without being posted.
            if (sqmAcaMiggFileLength > 350000L || sqmAcaMiggFileLength == 0) {
                sendFile.delete();
                Logger2.error(logTag, "SQM file is too large, ignoring sendAcaDigRecords() and deleting existing contents");
                return;
            }

            FileReader reader = null;
            try {
                // Capacity is the file length plus 100 for the list tags; the 350000-byte cap
                // above keeps the cast to int in range.
                StringBuffer xml = new StringBuffer((int) sendFile.length() + contentLengthEstimateForXMLTags);
                xml.append(record.getXMLHeader());
                reader = new FileReader(sendFile);

                int readLen = 0;
                char[] readBuffer = new char[1024];

                // Reads in 1024-char chunks until read returns -1 at end of file.
                while ((readLen = reader.read(readBuffer)) > 0)
                	xml.append(readBuffer, 0, readLen);

                xml.append(record.getXMLFooter());

                ConfigManager conf = ConfigManager.getInstance(context);
                String sqmServerUrl = conf.getSqmConnectionQualityUrl();

                // With no SQM URL configured nothing is posted and the send file stays for the
                // next call.
                if (!StringUtils.isNullOrEmpty(sqmServerUrl)) {
                    Logger2.debug(logTag, "Sending ACA migration diagnostic records");
                    // The send file is deleted by the uploader callback after a 200 response, not
                    // by this method.
                    AcaDiagnosticUploader sqmUploader = new AcaDiagnosticUploader("ExampleSQM");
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
     * Callback target for the upload: on HTTP 200 it deletes the send file, otherwise it logs the
     * status and any response body and keeps the file.
     */
    private class AcaDiagnosticUploader implements HttpCallback {

        HttpRequestClient client = null;

        public AcaDiagnosticUploader(String appName) {
            client = new HttpRequestClient(this, appName);
        }

        public HttpRequestClient getHttpClient() {
            return client;
        }

        @Override
        public void httpInterfaceCallback(Request2 requester) {

            if(client.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    // Uses the helper's current record only for the send file name, which is the
                    // same for every record.
                    if(!new File(record.getSendFileName(context)).delete())
                        Logger2.error(logTag, String.format("Unable to delete %s", record.getSendFileName(context)));
                } catch (SecurityException e) {
                    Logger2.error(logTag, String.format("SecurityException %s", e.getMessage()));
                }
                Logger2.info(logTag, "Successfully sent aca diag records");
            } else {
                Logger2.error(logTag, String.format("Failed to upload SQM aca diag records: HTTP status=%d",
                        client.getStatusCode()));
                if(client.getResponseData() != null) {
                    Logger2.error(logTag, client.getResponseData());
                }
            }
        }

        public void sendHttpRequest(String url, int type, String xmlReq) {
            client.sendHttpRequest(url, type, xmlReq);
        }
    }
}
