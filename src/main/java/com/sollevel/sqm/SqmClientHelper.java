/*
 * Gathers device, app, profile and configuration details into a client SQM record and uploads it
 * as XML when a connection reaches CONNECTED or a client-id broadcast arrives. sendClientRecord
 * fills the shared record, applies the SQM filters and compares the new XML with the copy saved on
 * disk, and only a change leads to an upload. pendingUploads acts as a busy flag. It is raised
 * before the HTTP request and lowered either after a retry fails or, on success, after the handler
 * writes the record to disk. clientRecord and pendingRecordXml are instance state shared by the
 * send path, the upload callback and the handler.
 */
package com.sollevel.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sollevel.ResourceIds;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkDirectoryParser;
import com.sollevel.config.UserPreferences;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.sqmfilter.SqmFilterManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SqmClientHelper {
    private final String TAG = "OM.SQMClientHelper";
    private static String ACTION_KEY = "writeRec";
    private static String ACTION_WRITE = "write";
    /**
     * This is the XML the handler writes to disk after a successful upload. A new send cannot
     * replace it while an upload is pending, because sendClientRecord returns early while busy.
     */
    private String pendingRecordXml;
    private Context appContext;
    private SqmClientRecord clientRecord = new SqmClientRecord();
    private BroadcastReceiver clientIdReceiver;
    private String buildInfo = "";
    private String lastProfileUpdate = "";
    private ConnectionEventListener progressListener;
    /**
     * The counter starts at 0, so pendingUploads equal to this value of 1 means one upload is in
     * flight. While that holds, sendClientRecord refuses new work, and the callback ignores any
     * response that arrives when it does not hold.
     */
    private int busyThreshold = 1;
    private AtomicInteger pendingUploads = new AtomicInteger();
    private final int uploadLimit = 1; 
    /**
     * The handler is used to write the client record to disk
     * when the client upload is successful
     */
    public static Handler uploadHandler;
    
    public SqmClientHelper(Context context) {
        this.appContext = context;
        uploadHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                if (bundle.getString(ACTION_KEY) != null) {
                    Object actionObj = bundle.get(ACTION_KEY);
                    // The write happens before the decrement, so a new send stays blocked until
                    // the uploaded record is on disk and can serve as the baseline for the next
                    // comparison.
                    if (actionObj != null && actionObj.equals(ACTION_WRITE)) {
                        SqmDataCollector.getInstance(appContext).writeSQMRecord(
                                clientRecord, pendingRecordXml);
                        pendingUploads.getAndDecrement();
                        Logger2.info(TAG, "Successfully wrote SQM client record");
                    }
                }
            }
        };
        // Both subscriptions are made here, so constructing the helper is enough to start sending
        // on connection and client-id events.
        progressListener = new ConnectionEventListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressListener);
        registerClientIdReceiver();
    }

    /**
     * Receives ConnectionProgress updates
     */
    private class ConnectionEventListener extends EventReceiver<OMConnectionProgressEvent> {
        public void onEvent(OMConnectionProgressEvent event) {
            onConnectionProgress(event);
        }
    }
    
    /**
     * Process connection notifications
     * @param data
     */
    private void onConnectionProgress(OMConnectionProgressEvent data) {
        if (data.getStatus() == ConnectionEvent.CONNECTED) {
            sendClientRecord();
        }
    }
    
    /**
     * Sets every one of these attribute keys again on the reused clientRecord, so values from an
     * earlier send do not linger. It also updates the buildInfo and lastProfileUpdate fields as a
     * side effect.
     */
    private void populateRecord(Context context) {
        String clientId = ClientSettings.getInstance(context).getClientID();
        clientRecord.setAttribute("clientId", clientId);
        clientRecord.setAttribute("companyId", getCompanyId());
        clientRecord.setAttribute("installid", getDeviceId());
        clientRecord.setAttribute("locale", getLocale());
        clientRecord.setAttribute("os", getOsName());
        clientRecord.setAttribute("osVersion", getOsVersion());
        
        String productVersion = getAppVersion(context);
        buildInfo  = readBuildInfo(context);
        lastProfileUpdate = ClientSettings.getInstance(context).getLastProfileUpdate();		
		Logger2.info(TAG, "Last updated profile " + lastProfileUpdate);
        // When no profile update has been recorded, the first line of the build resource is used
        // instead, so the profile's lastUpdated matches the product's.
        if (lastProfileUpdate.equals("")) {
        		lastProfileUpdate = buildInfo;
        }
        clientRecord.setAttribute("product", formatProductXml(productVersion, buildInfo));
        clientRecord.setAttribute("productcomponents", formatComponentsXml(productVersion, buildInfo));
        clientRecord.setAttribute("profiles", formatProfileXml(lastProfileUpdate,
                ConfigManager.getInstance(appContext).getProfileID(),
                ConfigManager.getInstance(appContext).getProfileVersion()));
        clientRecord.setAttribute("networkDirectories", formatNetworkDirectoriesXml());
        clientRecord.setAttribute("hostDevice", formatDeviceXml());
    }
    
    /**
     * The result falls back to "unknown" only when the package lookup throws
     * NameNotFoundException.
     */
    private String getAppVersion(Context context) {
        String strVersion = "unknown";
        
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            strVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version
        }
        
        return strVersion;
        
    }
    
    private String formatProductXml(String version, String lastUpdated) {
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append(String.format("<id>%s</id>", appContext.getString(ResourceIds.StringIds.entity_name)));
        buffer.append(String.format("<version>%s</version>", version));
        buffer.append(String.format("<lastUpdated>%s</lastUpdated>", lastUpdated));
        return buffer.toString();
    }
    
    /**
     * Produces a single component whose id is the entity_name string with ".apk" appended, sharing
     * the product's version and lastUpdated.
     */
    private String formatComponentsXml(String version, String lastUpdated) {
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append(String.format("<components>"));
        buffer.append(String.format("<component>"));
        buffer.append(String.format("<id>" +
                appContext.getString(ResourceIds.StringIds.entity_name) + ".apk" + "</id>"));
        buffer.append(String.format("<version>" + "%s" + "</version>", version));
        buffer.append(String.format("<lastUpdated>" + "%s" + "</lastUpdated>", lastUpdated));            
        buffer.append(String.format("</component>"));
        buffer.append(String.format("</components>"));
        return buffer.toString();
    }

    /**
     * The timestamp is read from preferences just before formatting. Calling this again after the
     * timestamp is reset therefore yields XML carrying the new value.
     */
    private String buildRecordXml(Context context) {
        clientRecord.setAttribute("timestamp", getClientIdTimestamp());
        return clientRecord.getFormattedRecord(context);
    }

    /**
     * The receiver is registered on appContext. Any matching broadcast calls sendClientRecord,
     * which still applies the busy check and the change check.
     */
    private void registerClientIdReceiver() {
        clientIdReceiver = new BroadcastReceiver() {
                @Override
			public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null && action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
                        Logger2.info(TAG, "Creating SQMClientRecord due to change in clientId");
                        sendClientRecord();
                    }
			}
        };
        Logger2.info(TAG, "registering for client id intent");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.iPass.OpenMobile.ClientIDReceived");
        appContext.registerReceiver(clientIdReceiver, filter);
    }
    
    
    private String formatDeviceXml() {
        StringBuffer buffer = new StringBuffer(1024);
        String model = StringUtils.XmlEscape(Build.MODEL);
        String manufacturer = StringUtils.XmlEscape(Build.MANUFACTURER);
        buffer.append(String.format("<manufacturer>%s</manufacturer>", manufacturer));
        buffer.append(String.format("<model>%s</model>", model));
        return buffer.toString();
    }

    /**
     * Returns only the first line of the raw build resource, or an empty string if reading fails
     * before that line is read.
     */
    private String readBuildInfo(Context c) {
        String buildTime = "";
        // read in build.txt   
        InputStream bin = null;
        if (c != null) {
            bin = c.getResources().openRawResource(ResourceIds.RawIds.build);
        }            
        if (bin != null) {
            try {
                BufferedReader buildReader = new BufferedReader(new InputStreamReader(bin));
                buildTime = buildReader.readLine();
                buildReader.close();
                bin.close();
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
                e.printStackTrace();
            }
        } else {
            Logger2.error(TAG, " build.txt file not found");
        }
        return buildTime;
    }
    
    /**
     * Emits one networkDirectory element per parsed directory. An empty list gives "", and
     * SqmClientRecord then leaves out the whole section.
     */
    private String formatNetworkDirectoriesXml() {
        StringBuilder builder = new StringBuilder(500);
        List<NetworkDirectoryParser> networkDirectories = ConfigManager.getInstance(appContext).getDirectoryXmlList();
        for (NetworkDirectoryParser directory: networkDirectories) {
            builder.append(String.format("<networkDirectory><id>%s</id><version>%s</version></networkDirectory>",
                    directory.getId(), directory.getVersion()));
        }
        return builder.toString();
    }
    
    private String getClientIdTimestamp() {
        return UserPreferences.getInstance(appContext).getClientIDTimestamp();
    }
    
    private String getLocale() {
        return Locale.getDefault().toString(); 
    }
    
    private String getOsName() {
        return "Android";
    }
    
    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    
    private String getCompanyId() {
        return ConfigManager.getInstance(appContext).getCompanyID(); 
    }

    private String getDeviceId() {
        return DeviceIdentity.getSecuredDeviceId(appContext);
    }

    /**
     * format profile xml based on lastUpdated, profile id, version
     * @param lastUpdated
     * @param id profile id, left out when empty
     * @param version
     * @return xml string
     */
    String formatProfileXml(String lastUpdated, String id, String version) {
        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(String.format("<profile>"));
        // Version and lastUpdated are always written, while the id is not. For example,
        // lastUpdated "b", id "" and version "3" give
        // <profile><version>3</version><lastUpdated>b</lastUpdated></profile>.
        if(!StringUtils.isNullOrEmpty(id)) {
            buffer.append(String.format("<id>" + "%s" + "</id>", id));
        }
        buffer.append(String.format("<version>" + "%s" + "</version>", version));
        buffer.append(String.format("<lastUpdated>" + "%s" + "</lastUpdated>", lastUpdated));
        buffer.append(String.format("</profile>"));
        return buffer.toString();
    }
    
    /**
     * A new uploader is created per send, with its own HttpRequestClient, so the status code and
     * response read in the callback belong to that request.
     */
    private class ClientRecordUploader implements HttpCallback 
    {
        HttpRequestClient httpClient = null;
        
        public ClientRecordUploader(String tag) {
            httpClient = new HttpRequestClient(this, tag);
        }
        
        public HttpRequestClient getHttpClient() {
            return httpClient;
        }
                
        /**
         * HttpCallback implementation
         * @param msg
         */
        public void httpInterfaceCallback(Request2 msg)
        {
            // This locks the uploader object, not the helper, so it does not serialize with
            // sendClientRecord.
            synchronized (this) {
                if (pendingUploads.get() != busyThreshold) {
                    return;
                }

                // On success the write is posted to uploadHandler rather than done here, so the
                // disk write and the counter decrement run on the handler's thread.
                if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // create and fill a message and put it on the internal
                    // Handler instance's event queue
                    Message actionMsg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString(ACTION_KEY, ACTION_WRITE);
                    actionMsg.setData(bundle);
                    uploadHandler.sendMessage(actionMsg);
                    
                } else {
                    Logger2.error(TAG, String.format("Failed to upload SQM client record: HTTP status=%d",
                            httpClient.getStatusCode()));
                    if (httpClient.getResponseData() != null) {
                        Logger2.error(TAG, httpClient.getResponseData());
                    }
                    // Allows one retry. A first failure has retry count 0, which is bumped to 1
                    // before the same request is resent. A second failure sees 1, gives up and
                    // clears the busy flag. A success after the retry follows the normal write
                    // path.
                    if (msg.getRetryCount() < 1) {
                        Logger2.info(TAG, "Retrying...");
                        msg.incrementRetryCount();
                        httpClient.sendHttpRequest(msg);
                    } else {
                        pendingUploads.getAndDecrement();
                    }                
                }
            }
        }
        
        public void sendHttpRequest(String url, int method, String data) {
            httpClient.sendHttpRequest(url, method, data);
        }        
    }
    
    /**
     * The method is synchronized on the helper, so triggers from the event bus and the broadcast
     * receiver run one at a time.
     */
    public synchronized void sendClientRecord() {
        if (pendingUploads.get() == busyThreshold) {
            // Drop this request because we are already handling an upload
            Logger2.info(TAG, "already processing a record");
            return;
        }

        populateRecord(appContext);
        clientRecord.setRecType("client");
        // Skip the client record when the SQM filters disable its recording
        if (SqmFilterManager.getInstance(appContext).isRecordingDisabled(clientRecord)) {
            Logger2.info(TAG, "SQMFilters has turned off recording of " + clientRecord.getRecType());
            return;
        }
                
        // When the client id equals this literal, nothing further is done.
        if (!ClientSettings.getInstance(appContext).getClientID()
                .equals("00000")) 
        {
            // Apply SqmFilter to clientRecord
            SqmFilterManager.getInstance(appContext).applyFilter(clientRecord);

            pendingRecordXml = buildRecordXml(appContext);
            // readRecord returns "" when the saved file is missing or unreadable, so the first
            // send after install always counts as changed and uploads.
            String lastRecordXml = SqmDataCollector.getInstance(appContext).readRecord(clientRecord);
            if (!pendingRecordXml.equals(lastRecordXml)) {
                Logger2.info(TAG, "Creating new client record");
                // Reset client id timestamp
                UserPreferences.getInstance(appContext).resetClientIDTimestamp();
                // Rebuild the xml to capture the updated timestamp
                pendingRecordXml = buildRecordXml(appContext);
                String clientUrl = ConfigManager.getInstance(appContext).getSqmClientUrl();
                // Without a URL, no upload is marked pending and nothing is saved to disk. The
                // next trigger will therefore detect the same change again.
                if (clientUrl != null) {
                    // Mark an upload as in progress
                    pendingUploads.getAndIncrement();
                    ClientRecordUploader uploader = new ClientRecordUploader("ExampleSQM");
                    uploader.getHttpClient().setContentType("text/xml");
                    uploader.sendHttpRequest(
                            clientUrl, 
                            1, 
                            pendingRecordXml);
                } else {
                    Logger2.error(TAG, "SQM client URL is null");
                }
                // The XML is logged whether or not an upload was started.
                Logger2.infoFiltered(1, TAG, CoreUtil.addEncDelimiter(pendingRecordXml));
            } else {
                Logger2.info(TAG, "Client record unchanged");
            }
        } 
    }
}
