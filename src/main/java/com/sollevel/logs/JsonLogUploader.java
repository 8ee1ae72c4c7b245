/*
 * Uploads stored JSON log records, sending each record's zip file only after the log service
 * grants an upload ticket. uploadRecords checks the DNCS deadline in ClientSettings, picks records
 * from JsonLogDatabase and hands them to uploadPendingRecords; it is called directly, through
 * uploadRecentRecords, or on a new thread through uploadInBackground. uploadPendingRecords fills
 * in device and config fields and calls uploadRecord for each record. uploadRecord checks the
 * retry schedule and the network, requests a ticket, then either stores a new DNCS deadline or
 * uploads a zip that fits the size limit. On success the database row and the zip are removed and
 * a status line is appended through JsonLogUtils, and the integer code uploadRecord returns
 * decides whether the loop goes on.
 */
package com.sollevel.logs;

import android.content.Context;
import android.os.Build;

import com.fendatro.smartconnect.upload.UploadListener;
import com.fendatro.smartconnect.upload.UploadStatus;
import com.sollevel.ResourceIds;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.cell.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.database.JsonLogDatabase;
import com.sollevel.device.AppConstants;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.RecursiveFile;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.network.NetworkService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JsonLogUploader
{
    /**
     * Created lazily by getInstance; the context passed on the first call is kept for every later
     * call.
     */
    private static JsonLogUploader sInstance;

    private Context context;
    /**
     * Sends ticket requests to the log service URL; uploadRecord uses it once for each due record.
     */
    private TicketHelper uploadRecordStore;
    /**
     * Source of pending activation and connection records, and the place where attempt counts,
     * upload results and deletions are written.
     */
    private JsonLogDatabase dataStore;
    /**
     * Stored on each ticket as productName, separate from the platform string that
     * uploadPendingRecords also sets.
     */
    private final String productName;

   /**
     * Constructs a object that is responsible to upload the log records.
     *
     * @param context
     *            the context.
     */
    private JsonLogUploader(Context context)
    {
        this.context = context;
        uploadRecordStore = new TicketHelper(this.context);
        dataStore = JsonLogDatabase.getInstance(this.context);
        productName = CoreUtil.getProductName(this.context);
    }

    /**
     * Retrieves or initializes a JsonLogUploader object.
     *
     *  @param context
     *            the context.
     *
     * @return a JsonLogUploader object.
     */
    public static JsonLogUploader getInstance(Context context)
    {
        // Later calls ignore their context argument and return the instance built from the first
        // one.
        if (sInstance == null)
            sInstance = new JsonLogUploader(context);
        return sInstance;

    }

    /**
     * Adapter that owns an HttpRequestClient; the client needs an HttpCallback, and the callback
     * is left empty because the status is read from the client after sendHttpRequest returns.
     */
    private class HttpRequestSender implements HttpCallback
    {
        HttpRequestClient httpClient = null;

        public HttpRequestSender(String userAgent)
        {
            this.httpClient = new HttpRequestClient(this, userAgent);
        }

        /** @return Returns the httpClient. */
        public HttpRequestClient getHttpClient()
        {
            return httpClient;
        }

        public void httpInterfaceCallback(Request2 request)
        {
            // do nothing.
        }

        /**
         * Returns the client's HTTP status code only when isGzipFile is true and 0 otherwise; the
         * boolean result is only logged, so callers judge success by the code alone, and
         * uploadZipFile always passes true.
         */
        public int sendHttpRequest(String httpUrl, int method, String dataFile, boolean isGzipFile)
        {
            boolean isHttpSuccess = httpClient.sendHttpRequest( httpUrl, method, new File(dataFile), isGzipFile, 20 );
            if (isHttpSuccess)
            {
                Logger2.i( "sendHttpRequest return value="+isHttpSuccess);
            }
            if (isGzipFile)
            {
                return httpClient.getStatusCode();
            }
            return 0;
        }
    }

    /**
     * Uploads a single record.
     *
     * @return 0 not due yet, 1 no network, 2 ticket request failed, 3 uploaded,
     *         4 file too big or upload failed, 5 network not usable, 6 DNCS received
     */
    private synchronized int uploadRecord(TicketHelper.LogTicket logTicket, UploadListener uploadListener,
            String installID)
    {
        // Records outside their retry schedule get code 0, which uploadPendingRecords treats like
        // success, moving on without changing the attempt count.
        if(!isUploadDue(logTicket))
        {
            return 0;
        }

        int statusCode = -1;
        // A listener means a user-started upload; background uploads pass null and are held to
        // stricter network rules.
        boolean isInteractiveFlow = uploadListener != null;
        ConnectionManager connectionManager = ConnectionManager.getInstance( context );
        WifiUtil wifiUtil = WifiUtil.getInstance( context );

        // check network type
        if (connectionManager.isInitialized())
        {
            // On Wi-Fi an interactive upload goes ahead, while a background one returns 5 when
            // there is no active network or the active network is identified and needs a username
            // and password.
            if(connectionManager.isWifiConnected() )
            {
                if(!isInteractiveFlow)
                {
                    WifiNetwork wifiNetwork = NetworkService.getInstance(context).getActiveNetwork();
                    if(wifiNetwork == null ||  (wifiNetwork.isIpassIdentifiedNetwork() && wifiNetwork.requiresUsernamePassword()))
                    {
                        return 5;
                    }
                }
            }
            else if(!connectionManager.isMdsConnected() )
            {
                // Neither Wi-Fi nor MDS is connected; code 1 stops the whole batch in
                // uploadPendingRecords.
                notifyUploadStatus(uploadListener, 1, installID);
                return 1;
            }
            else if(!isInteractiveFlow)
            {
                // With only an MDS connection, background uploads wait with code 5 while
                // interactive ones continue.
                return 5;
            }
        }
        else
        {
            // Without an initialized ConnectionManager, WifiUtil and NetworkUtil decide:
            // background uploads need Wi-Fi, interactive ones need Wi-Fi or MDS.
            if(!isInteractiveFlow)
            {
                if(!wifiUtil.isConnected())
                {
                    return 1;
                }
            }
            else if ( !wifiUtil.isConnected() && !NetworkUtil.isMdsConnected( context ) )
            {
                notifyUploadStatus(uploadListener, 1, installID);
                return 1;
            }
        }
        // Request an upload ticket from the log service.
        String url = ConfigManager.getInstance( context ).getLogServiceUrl();

        // A null response counts as a failed ticket request and is reported at once, returning
        // before the shared report after the switch.
        TicketHelper.TicketResponse ticketResponse = uploadRecordStore.sendTicketRequest(logTicket, url);
        Logger2.i( "OM.JsonLogUploader", "Ticket response : ", ticketResponse );

        //Check for response code
        if(ticketResponse == null)
        {
            statusCode = 2;
            Logger2.i( "OM.JsonLogUploader", "Response data from server is null" );
            notifyUploadStatus(uploadListener, statusCode, installID);
            return statusCode;
        }

        // 401, 400 and 404 map to 2 and are reported after the switch; 200 carries a DNCS value;
        // every other status is taken as a granted ticket with an upload URL, method, content type
        // and size limit.
        switch(ticketResponse.status)
        {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            {
                statusCode = 2;
                Logger2.i( "OM.JsonLogUploader", "Client not authorized" );
                break;
            }
            case HttpURLConnection.HTTP_BAD_REQUEST:
            {
                statusCode = 2;
                Logger2.i( "OM.JsonLogUploader", "Invalid input data" );
                break;
            }
            case HttpURLConnection.HTTP_NOT_FOUND:
            {
                statusCode = 2;
                Logger2.i( "OM.JsonLogUploader", "Requested resource not found" );
                break;
            }
            case HttpURLConnection.HTTP_OK:
            {
                Logger2.i( "OM.JsonLogUploader", String.format("DNCS occurred. Value = %s",
                        ticketResponse.dncs) );
                ClientSettings clientSettings = ClientSettings.getInstance( context );
                // dncs is in seconds: 3600 gives a deadline 3,600,000 ms from now, and
                // uploadRecords sends nothing until it passes. Code 6 also ends the current batch.
                long dncsUntil = System.currentTimeMillis() + (ticketResponse.dncs * 1000);
                clientSettings.setJsonLogDncs( dncsUntil );
                statusCode = 6;
                break;
            }
            default:
            {
                long limit = ticketResponse.fileSize;
                String filePath = getZipFilePath(logTicket.zipFileName);
                // Compares the sum of compressed entry sizes, not the file length, with the
                // server's limit; a record over the limit gets 4 with no upload and no listener
                // call, and a zip that cannot be opened measures 0.
                if(getZipCompressedSize(filePath) <= limit)
                {
                    statusCode = uploadZipFile(ticketResponse.logCollectorUrl, ticketResponse.method,
                            ticketResponse.contentType, filePath);
                    // Only HTTP 200 counts; any other code, including 0, is reported to the
                    // listener as 2 and returned as 4 so the caller records a failed attempt.
                    if(statusCode == HttpURLConnection.HTTP_OK)
                    {
                        statusCode = 3;
                        markRecordUploaded(logTicket, ticketResponse, filePath);
                        notifyUploadResult(uploadListener, ticketResponse, installID);
                    }
                    else
                    {
                        notifyUploadResult(uploadListener, null, installID);
                        Logger2.i( "OM.JsonLogUploader", String.format("File is not uploaded. StatusCode = %s", statusCode) );
                        statusCode = 4;
                    }
                }
                else
                {
                    statusCode = 4;
                }
            }
        }
        if(statusCode == 2)
        {
            notifyUploadStatus(uploadListener, statusCode, installID);
        }
        return statusCode;
    }

    /**
     * Upload zip file to the server
     *
     * @param url
     *         URL to upload the file to.
     * @param method
     *         HTTP method name
     * @param contentType
     *         content type
     * @param filePath
     *         complete path of the .zip file
     *
     * @return Status code or error code of file upload
     */
    private synchronized int uploadZipFile(String url, String method, String contentType, String filePath)
    {
        Logger2.i( "OM.JsonLogUploader", "uploading zip file to server with params : ", url, method, contentType, filePath );
        int type;

        // Maps the server's method name to HttpRequestClient's request type codes; any other name
        // falls back to the GET code 0.
        switch(method)
        {
            case "GET":
                type =  0;
                break;
            case "POST":
                type =  1;
                break;
            case "PUT":
                type =  3;
                break;
            default:
                type =  0;
        }

        // A new sender is built for each upload, so the content type set here applies to this
        // request only.
        HttpRequestSender httpRequestSender = new HttpRequestSender(AppConstants.appName);
        httpRequestSender.getHttpClient().setContentType(contentType);
        int statusCode = httpRequestSender.sendHttpRequest(url, type, filePath , true);
        Logger2.i("OM.JsonLogUploader", "Status code after uploading .zip file server : ", statusCode);
        return statusCode;
    }

    // Get current GMT time zone in abbreviated name format. Eg: -> IST for India
    private String getGmtZoneName()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"),  Locale.US);
        Date gmtTime = calendar.getTime();
        SimpleDateFormat timeFormat = new SimpleDateFormat( "z" ,Locale.US);
        return timeFormat.format( gmtTime );
    }

    private String formatTimestamp(long timestamp){
        // Renders epoch milliseconds in the device's zone with millisecond precision and a numeric
        // offset, such as a time part of 14:05:09.123+0530.
        SimpleDateFormat logTimeFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" ,Locale.US);
        return logTimeFormat.format( new Date(timestamp ) );
    }

    private String getZipFilePath(String fileName)
    {
        // Zips live in the JsonLogs/send subdirectory under the record's zipFileName, so a name ab
        // gives a path ending in JsonLogs/send/ab.zip.
        return CoreUtil.getSubDirectory( context, "JsonLogs", "send" )
                .getAbsolutePath() + File.separator + fileName + ".zip";
    }

    /**
     * Uploads the json logs stored in db for immediate processing.
     *
     */
    void uploadInBackground(final int uploadType)
    {
        try
        {
            // Runs uploadRecords with no listener, so the background network rules apply; an
            // exception inside is logged and the thread ends.
            Thread uploadThread = new Thread( new Runnable()
            {
                public void run()
                {
                    try
                    {
                        uploadRecords( uploadType, dataStore, null );
                    }
                    catch ( Exception e )
                    {
                        Logger2.e( "OM.JsonLogUploader", e.getMessage() );
                    }
                }
            } );
            uploadThread.start();
        }
        catch ( Exception e )
        {
            Logger2.e("OM.JsonLogUploader", e.getMessage());
        }
    }

    void uploadRecentRecords(UploadListener uploadListener)
    {
        // Type 2 selects at most five records; this runs on the caller's thread and, with a
        // listener, under the interactive network rules.
        uploadRecords( 2, dataStore, uploadListener );
    }

    /**
     * Uploads the entries of the data store selected by uploadType (1 all, 2 recent).
     */
    synchronized boolean uploadRecords( int uploadType, JsonLogDatabase dataStore, UploadListener uploadListener )
    {
        ClientSettings clientSettings = ClientSettings.getInstance( context );
        // uploadRecord stores the DNCS deadline as epoch milliseconds; while it lies in the future
        // nothing is sent, whatever uploadType asks for.
        long nextUploadAfter = clientSettings.getJsonLogDncs();
        if(System.currentTimeMillis() < nextUploadAfter) // DNCS active
        {
            Logger2.i( "OM.JsonLogUploader", "DNCS active. Not uploading records" );
            //Dont send any json logs occurred in the DNCS time.
            return false;
        }

        List<TicketHelper.LogTicket> logTickets = new ArrayList<TicketHelper.LogTicket>();
        switch ( uploadType )
        {
            case 1:
                logTickets = getAllUploadRecords(dataStore);
                break;
            case 2:
                logTickets = getRecentUploadRecords(dataStore);
                break;
            default:
                Logger2.i( "OM.JsonLogUploader", "Not uploading any file." );
        }

        // True means records were handed to the loop, not that any upload succeeded; an unknown
        // type or an empty store returns false.
        if ( logTickets.size() > 0 )
        {
            uploadPendingRecords(logTickets, uploadListener);
            return true;
        }
        return false;
    }

    /**
     * Returns all entries in the data store.
     * @return the logs
     */
    private List<TicketHelper.LogTicket> getAllUploadRecords( JsonLogDatabase dataStore )
    {
        List<TicketHelper.LogTicket> logTickets = new ArrayList<TicketHelper.LogTicket>();
        try
        {
            // Activation records come first, then connection records, so reversing the combined
            // list puts the last connection record first. If a query throws, the records added
            // before the error are still returned.
            logTickets.addAll(dataStore.getAllActivationData());
            logTickets.addAll(dataStore.getAllConnectionData());

            Collections.reverse(logTickets);//Sort the list in descending order wrt created_at time.
        }
        catch(Exception e)
        {
            Logger2.e( "OM.JsonLogUploader", e.getMessage() );
        }

        return logTickets;
    }

    private void notifyUploadStatus(UploadListener uploadListener, int statusCode, String installID)
    {
        if(uploadListener != null)
        {
            // Status 1 here means no network, 2 a failed ticket request. The UploadStatus has an
            // empty ticket id because no ticket exists yet.
            uploadListener.onUploadStatus(statusCode, new UploadStatus("", installID));
        }
    }

    private void notifyUploadResult(UploadListener uploadListener, TicketHelper.TicketResponse ticketResponse, String installID)
    {
        if(uploadListener != null)
        {
            if(ticketResponse != null)
            {
                // Success carries the server's ticket id with status 3; a failed upload is
                // reported as 2 with an empty id, the same code a failed ticket request uses.
                uploadListener.onUploadStatus( 3, new UploadStatus(ticketResponse.ticketId, installID));
            }
            else
            {
                uploadListener.onUploadStatus( 2, new UploadStatus("", installID));
            }
        }
    }

    /**
     * Steps followed,
     * 1. Mark record status as uploaded
     * 2. Update db, Mark as uploaded. Delete the file.
     * 3. Write upload status to local file
     */
    private void markRecordUploaded(TicketHelper.LogTicket ticket, TicketHelper.TicketResponse ticketResponse, String filePath){
        try
        {
            RecursiveFile newDir = new RecursiveFile( filePath );
            // if upload is success, then log record has to be deleted from the
            // database and also its uploaded file.
            if(ticket.flow.equalsIgnoreCase("activation")){
                // The steps run in order, so an exception in one skips the rest: a failed row
                // update, for example, leaves both the row and the zip for a later run.
                dataStore.updateActivationTicketIdAndStatus(ticketResponse.ticketId,
                        "Uploaded", ticket.transactionId);

                ticket.ticketId = ticketResponse.ticketId;
                ticket.ticketStatus = "Uploaded";
                // Create a log file and dump status of uploaded record to it
                JsonLogUtils.writeUploadStatus(ticket.toString(), context);

                // delete the record after creating a log file.
                dataStore.deleteActivationData(ticket.zipFileName);
                // delete json zip file
                if(filePath.contains(ticket.zipFileName))
                {
                    Logger2.i("OM.JsonLogUploader","Activation : File is deleted on Successful response : ", newDir.delete());
                }
            }
            else{
                // Same steps as the activation branch, applied to the connection table.
                dataStore.updateConnectionTicketIdAndStatus(ticketResponse.ticketId,
                        "Uploaded", ticket.transactionId);

                ticket.ticketId = ticketResponse.ticketId;
                ticket.ticketStatus = "Uploaded";
                // Create a log file and dump status of uploaded record to it
                JsonLogUtils.writeUploadStatus(ticket.toString(), context);

                // delete the record after creating a log file.
                dataStore.deleteConnectionData(ticket.zipFileName);
                // delete json zip file
                if(filePath.contains(ticket.zipFileName))
                {
                    Logger2.i("OM.JsonLogUploader","Connection : File is deleted on Successful response : ", newDir.delete());
                }
            }
        }
        catch(Exception e){
            Logger2.e( "OM.JsonLogUploader", e.getMessage() );
        }
    }

    /***
     * Uploads the pending records one by one. Stops when there is no usable network or DNCS was received.
     *
     * @param pendingRecords
     */
    private void uploadPendingRecords( List<TicketHelper.LogTicket> pendingRecords, UploadListener uploadListener ){
        int statusCode;
        boolean breakLoop = false;
        ConfigManager config = ConfigManager.getInstance( context );
        // Values shared by every record in the batch are read once before the loop; the dialer id
        // is read again for each record.
        String installId  = DeviceIdentity.getSecuredDeviceId( context );
        // This local productName shadows the field: it holds the platform, defaulting to Android,
        // and goes to ticket.platform, while the field goes to ticket.productName.
        String productName = StringUtils.isNullOrEmpty(config.getPlatform()) ? "Android" : config.getPlatform();
        String appVer = CoreUtil.getProductVersion( context );
        String logVer = context.getString( ResourceIds.StringIds.log_version_code );
        String clientID = StringUtils.null2Empty(config.getCompanyID());
        String profileID = StringUtils.null2Empty(config.getProfileID());
        String timeZone = getGmtZoneName();
        String email = UserPreferences.getInstance(context).getActivationEmail();
        String filteredEmail; //Filter the email before upload
        String logUploadTime;

        if(pendingRecords.size() > 0)
        {
            Iterator<TicketHelper.LogTicket> ticketIterator = pendingRecords.iterator();
            while(ticketIterator.hasNext())
            {
                TicketHelper.LogTicket ticket = ticketIterator.next();
                // createdAt must hold decimal epoch milliseconds and is replaced by the formatted
                // time; a non-numeric value throws out of this method and ends the batch.
                logUploadTime = formatTimestamp(Long.parseLong( ticket.createdAt ));
                ticket.createdAt = logUploadTime;
                ticket.installId = installId;
                ticket.platform = productName;
                ticket.clientVersion = appVer;
                ticket.productName = this.productName;
                ticket.version = logVer;//LOG VERSION CODE
                ticket.companyId = clientID;//COMPANY ID
                ticket.profileId = profileID;//PROFILE ID
                ticket.dialerId = ConnectionManager.getInstance(context).getDialerId();
                ticket.osVersion = Build.VERSION.RELEASE; // OS VERSION
                ticket.timeZone = timeZone; //TIME ZONE OF LOG
                filteredEmail = CoreUtil.getLogFilteredString(email, 2);
                ticket.email = filteredEmail; // USER EMAIL
                //Obfuscate user name before upload
                String obfuscatedUserId = CoreUtil.obfuscateUsername(ticket.nai, 2, false, context);
                ticket.nai = obfuscatedUserId;
                // Compressed size of the zip file
                ticket.logDumpSize = getZipCompressedSize(getZipFilePath(ticket.zipFileName));

                statusCode = uploadRecord( ticket, uploadListener, installId );
                // 6, 5 and 1 end the batch, since they come from DNCS or network state rather than
                // from this record; 4 and 2 record a failed attempt that isUploadDue later reads;
                // 3 and 0 just continue.
                switch(statusCode)
                {
                    case 6: // DNCS received
                    case 5:
                    case 1:
                        breakLoop = true;
                        break;

                    case 4:// zip file too big or upload failed
                    case 2:
                        dataStore.updateUploadAttempt(ticket);
                        break;

                    case 3:
                    default:
                        break;
                }

                if(breakLoop)
                {
                    break;
                }
            }
        }

    }

    private boolean isUploadDue(TicketHelper.LogTicket ticket)
    {
        long lastAttemptTime = ticket.lastUploadAttempt;
        // A record may be tried while it has fewer than 3 attempts, then once per 24 hours: 2
        // attempts is due at once, 3 attempts with the last 25 hours ago is due, and 3 attempts
        // with the last 1 hour ago is not.
        if(ticket.uploadAttempts < 3)
        {
            return true;
        }
        else if((System.currentTimeMillis() - lastAttemptTime) > 86400000L) // 24 hours
        {
            return true;
        }
        return false;
    }

    // Returns the total compressed size of the entries in the zip file
    private long getZipCompressedSize(String filePath)
    {
        long size = 0;
        ZipFile jsonLogZip = null;
        try {
            jsonLogZip = new ZipFile(filePath);
            // Sums each entry's compressed size, so entries of 100 and 250 bytes give 350; if
            // opening or reading fails the error is logged and the sum so far is returned, 0 when
            // opening fails.
            for (Enumeration<? extends ZipEntry> e = jsonLogZip.entries(); e.hasMoreElements();) {
                ZipEntry ze = e.nextElement();
                size += ze.getCompressedSize();
            }
        } catch (IOException e) {
            Logger2.e("OM.JsonLogUploader", e.getMessage());
        } finally{
            // Closing in finally releases the file even when reading fails.
            try{
                if(jsonLogZip != null)
                {
                    jsonLogZip.close();
                }
            }catch (IOException e)
            {
                Logger2.e("OM.JsonLogUploader", e.getMessage());

            }
        }

        return size;
    }

    /**
     * Returns up to 5 recent entries of the data store, auth failures first.
     */
    private List<TicketHelper.LogTicket> getRecentUploadRecords( JsonLogDatabase dataStore )
    {
        List<TicketHelper.LogTicket> recentRecords = new ArrayList<TicketHelper.LogTicket>();
        try
        {
            // Auth-error records may take all five places; if there are 2 of them, up to 3 other
            // records fill the list.
            List<TicketHelper.LogTicket> authErrorRecords = dataStore.getLatestAuthErrors( 5 );
            recentRecords.addAll(authErrorRecords);

            //If there are fewer than 5 auth failures, fill up with the latest other logs.
            if(recentRecords.size() < 5)
            {
                List<TicketHelper.LogTicket> logTickets = new ArrayList<TicketHelper.LogTicket>();
                logTickets.addAll(dataStore.getAllActivationData());
                logTickets.addAll(dataStore.getAllConnectionData());
                // The sort uses LogTicket's natural ordering reversed, and removeAll uses its
                // equals to drop the auth-error records already taken.
                Collections.sort(logTickets, Collections.reverseOrder());//Sort the list in descending order wrt created_at time.

                logTickets.removeAll( authErrorRecords );//logTickets will have only non Auth error records.
                // Stops when five records are collected or the other records run out, so fewer
                // than five come back when the store holds fewer.
                for ( int i = 0; i < logTickets.size() && recentRecords.size() < 5; i++ )
                {
                    recentRecords.add( logTickets.get( i ) );
                }
            }
        }
        catch(Exception e)
        {
            Logger2.e( "OM.JsonLogUploader", e.getMessage() );
        }
        return recentRecords;
    }
}
