/*
 * Queries the Themis server over REST for the Wi-Fi access points and cellular networks pending in
 * a ScanState, and publishes the answers as events. processNewNetworks stores the scan state in a
 * field, builds the request body from its pending lists and location, and sends it through a
 * RestRequest. That request's processResponse either parses the reply body or, on a non-200
 * status, falls back to the ThemisHandler cache. Parsed AP results are merged with the results the
 * scan state already holds and posted as a ScanListResponseEvent that onEvent rebroadcasts, while
 * cellular results are broadcast straight away. Every step reads the scanState field, so it must
 * be set before a request is built.
 */
package com.sollevel.themis;

import android.content.Context;
import android.location.Location;

import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.EventHandlerThread;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.network.NetworkService;
import com.sollevel.network.WifiScanResult;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.ThemisCnResponse;
import com.sollevel.themis.policy.CellularUsePreference;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestHelper extends EventHandlerThread
{
    /**
     * Carries one query's AP requests, the matching responses and the timings from the parsing
     * code to onEvent. broadcastApResults then turns it into an OMThemisFindAPResponseEvent with
     * status 200.
     */
    class ScanListResponseEvent extends Event 
    {
	    protected ArrayList<ThemisApResponse> apResponseList; // e.g : [(Network: "G66"), PredictedNoProbe.Success]
	    /**
	     * The empty default is always overwritten by the only constructor, so this holds the
	     * caller's own list reference rather than a copy.
	     */
	    ArrayList<NetworkEntry> networkRequestList = new ArrayList<NetworkEntry>();
	    public final long dnsQueryTime; // stores info about DNS connectivity and latency, in milliseconds 
        public final long queryDuration; // query duration in milliseconds
        public final long queryStartTime;
        public final long queryEndTime;

	    /**
	     * Both lists are stored as given and are not copied, so later changes to them by the
	     * caller show through this event.
	     */
	    public ScanListResponseEvent (ArrayList<NetworkEntry> networkRequest, ArrayList<ThemisApResponse> response, long dnsQueryTime, 
	            long queryDuration, long queryStartTime, long queryEndTime) 
	    {
	        super("ThemisScanListResponseEvent");
	        this.apResponseList = response;
	        this.networkRequestList = networkRequest;
	        this.dnsQueryTime = dnsQueryTime;
	        this.queryDuration = queryDuration;
	        this.queryStartTime = queryStartTime;
	        this.queryEndTime = queryEndTime;
	    }

	    public ArrayList<ThemisApResponse> getAPResponseList() 
	    {
	        return apResponseList;
	    }

        public ArrayList<NetworkEntry> getNetworkRequestList() 
        {
            return networkRequestList;
        }
	}

	/**
	 * Wraps one HttpRequestClient set up for JSON bodies, with logging of posted and returned data
	 * turned off. Each processNewNetworks call creates a fresh instance, sends through it and
	 * handles the result on the same call path.
	 */
	private class RestRequest implements HttpCallback
    {
        HttpRequestClient httpRequest = null;
	    public RestRequest(String name)
	    {
	        httpRequest = new HttpRequestClient (this, name);
	        httpRequest.setContentType("application/json");
	        httpRequest.setLogResponseData(false);
	        httpRequest.setLogPostData(false);
	    }

        /**
         * Logs only the message of anything parseResponseBody throws and keeps it from reaching
         * processResponse.
         */
        private void handleSuccessResponse(ArrayList<NetworkEntry> list, String responseData, long startTime)
        {
            try
            {
                parseResponseBody(list, responseData, startTime);
            }
            catch (Exception e) 
            {
                Logger2.e(TAG, e.getMessage());
            }
        }
        
        /**
         * Fills qoeMetrics from the optional "qoe" object. When the key is missing or null, or
         * loading throws a JSONException, qoeMetrics is left untouched, and the log line after
         * parsing prints "QoE is null" if it is still null.
         */
        private void parseQoe(JSONObject respObj, ThemisApResponse resp)
        {
            if (!respObj.isNull("qoe"))
            {
                try
                {
                    resp.qoeMetrics = QoeMetrics.loadJsonObject(respObj.getJSONObject("qoe"));
                }
                catch (JSONException e)
                {
                    Logger2.e(TAG, e.getMessage());
                }
            }
            else
            {
                Logger2.i(TAG, "handleSuccessResponse: qoe value is null");
            }
        }

        /**
         * Appends one ThemisCnResponse to responses for each entry of the optional "cns" array. A
         * null list, a missing or null key, or an empty array adds nothing. A JSONException from a
         * malformed entry propagates to parseResponseBody, which then abandons the rest of the
         * reply.
         */
        private void parseCellularNetworks(JSONObject respObj, ArrayList<ThemisCnResponse> responses) throws JSONException
        {
            if (responses == null) return;
            if (respObj.isNull("cns"))  return;
            
            JSONArray cns = respObj.getJSONArray("cns");     
            Logger2.i(TAG, "Cellular networks REST response = ", cns.toString());
            
            if (cns.length() == 0) return; // no networks in response array
            
            int numNetworks = cns.length();
            for (int count = 0; count < numNetworks; count++)
            {
                JSONObject cnJson = cns.getJSONObject(count);
                if (cnJson != null)
                {
                    ThemisCnResponse response = new ThemisCnResponse(cnJson);
                    responses.add(response);
                    Logger2.i(TAG, "Received response for cellular network with id = ", 
                            response.cellularNetwork.getUniqueId());
                }               
            }           
        }
        
        /**
         * Parse the HTTP response body string for this network request. This may include one or more SSIDs
         * for this request.
         * @param requestList
         * @param responseData
         */
        private void parseResponseBody(ArrayList<NetworkEntry> requestList, String responseData, long queryStartTime)
        {         
            // Any exception below, such as a missing "aps" array or a non-numeric field, skips all
            // remaining work: no event is posted and no dncs value is stored, but scanState is
            // still cleared afterwards.
            try 
            {
                JSONObject respObj = new JSONObject(responseData);
                ArrayList<ThemisApResponse> responseList = new ArrayList<ThemisApResponse>();
                
                // Kronos state information
                CellularUsePreference kronosState = CellularUsePreference.use; // def value
                // ks defaults to CellularUsePreference.use. A value that is present must exactly
                // match an enum constant name, because valueOf otherwise throws
                // IllegalArgumentException and the whole reply is abandoned.
                if (!respObj.isNull("ks")) 
                {
                    kronosState = CellularUsePreference.valueOf(respObj.getString("ks"));
                    Logger2.i(TAG, "handleSuccessResponse: ks value is ", kronosState);
                }
                else
                {
                    Logger2.i(TAG, "handleSuccessResponse: ks value is null");
                }
                
                // update the Kronos state in the cache
                responseCache.setKronosState(kronosState);
                
                // aps is required: getJSONArray throws when the key is absent or null, so a reply
                // carrying only cellular data fails here. The "b" array of each entry is required
                // in the same way.
                JSONArray aps = respObj.getJSONArray("aps");     
                for (int count = 0; count < aps.length(); count++)
                {
                    JSONObject obj = aps.getJSONObject(count);
                    
                    // Each AP entry becomes one REST-sourced response, tagged with the Kronos
                    // state that applies to the whole query.
                    ThemisApResponse response = new ThemisApResponse(ThemisApResponse.SourceType.REST);
                    response.setKronosState(kronosState);
                    
                    // Profile Restriction response
                    if (!obj.isNull("pr"))
                    {
                        int pr = obj.getInt("pr");
                        response.setProfileRestricted(pr);
                    }
                    else
                    {
                        Logger2.i(TAG, "handleSuccessResponse: pr value is null");
                    }
                    
                    // SSID response
                    if (!obj.isNull("s"))
                    {
                        String ssidStr = obj.getString("s");
                        // SSIDs travel hex-encoded in both directions: getJSONObjectforNetwork
                        // encodes them with asciiToHex and this line decodes them with hexToAscii.
                        // A null or empty decoded name is only logged, and the response is still
                        // kept.
                        response.name = StringUtils.hexToAscii(ssidStr);
                        if (StringUtils.isNullOrEmpty(response.name))
                        {
                            String errMsg = String.format("handleSuccessResponse: Invalid ssid value in response : %s", ssidStr);
                            Logger2.e(TAG, errMsg);
                        }
                    }
                    else
                    {
                        Logger2.i(TAG, "handleSuccessResponse: ssid value is null");
                    }
                    
                    // MSS response
                    if (!obj.isNull("mss"))
                    {
                        int networkMss = obj.getInt("mss");
                        // When mss is absent, maxSegmentSize keeps whatever default
                        // ThemisApResponse gives it.
                        response.maxSegmentSize = networkMss;
                    }
                    else
                    {
                        Logger2.i(TAG, "handleSuccessResponse: min Signal Strength value is null");
                    }
                    
                    // Mobile/Moving response flag
                    if (!obj.isNull("mob"))
                    {
                        boolean isMobile = obj.getBoolean("mob");
                        response.setIsMobile(isMobile);
                    }
                    else
                    {
                        Logger2.i(TAG, "handleSuccessResponse: isMobile/Moving flag is null");
                    }
                    
                    // BSSIDs
                    JSONArray bssids = obj.getJSONArray("b");         
                    // The BSSID count is used only by the two log lines of this entry.
                    int numIterations = bssids.length();
                    for (int nCount = 0; nCount < bssids.length(); nCount++)
                    {
                        String bssid = bssids.getString(nCount);
                        response.names.add(bssid);
                    }

                    JSONArray networks = null;
                    int numNetworksInResponse = 0;
                    // Each element of the optional "as" array becomes one ProbeResult in the
                    // response's network list. Missing fields keep ProbeResult's defaults: null
                    // type, -1 predictedSuccess, -1 probe and 0 responseCode.
                    if (!obj.isNull("as"))
                    {
                        networks = obj.getJSONArray("as");
                        numNetworksInResponse = networks.length();
                        for (int nLoop = 0; nLoop < numNetworksInResponse; nLoop++)
                        {
                            // These locals mirror the ProbeResult fields for the log line below
                            // and start from the same defaults, so the log shows exactly what was
                            // stored.
                            int isRecovery = 0, predictedSuccess = -1, probe = -1;
                            
                            ProbeResult netResp = new ProbeResult();
                                                        
                            JSONObject netProt = networks.getJSONObject(nLoop);
                            
                            // Get type of network authentication
                            String type = null;
                            if (!netProt.isNull("t"))
                            {
                                type = netProt.getString("t");  
                                netResp.type = type;
                            }
                            else
                            {
                                Logger2.i(TAG, "handleSuccessResponse: type value is null");
                            }
                            
                            // Predicted Success.
                            if (!netProt.isNull("ps"))
                            {
                                predictedSuccess = netProt.getInt("ps");    
                                netResp.setPredictedSuccess(predictedSuccess);
                            }
                            else
                            {
                                Logger2.i(TAG, "handleSuccessResponse: predictedSuccess value is null");
                            }
                            
                            // probe
                            if (!netProt.isNull("pb"))
                            {
                                probe = netProt.getInt("pb");    
                                netResp.probe = probe;
                            }
                            else
                            {
                                Logger2.i(TAG, "handleSuccessResponse: probe value is null");
                            }
                            
                            // RecoveryState
                            if (!netProt.isNull("rc"))
                            {
                                isRecovery = netProt.getInt("rc");
                                netResp.responseCode = isRecovery;
                                
                                Logger2.i(TAG, "handleSuccessResponse: rc value is ", isRecovery);
                            }
                            
                            response.getThemisNetworksResponse().add(netResp);
                            
                            Logger2.i(TAG, String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s", response.name, StringUtils.asciiToHex(response.name), numIterations, (nLoop + 1), type, predictedSuccess, probe, isRecovery));
                        }
                    }
                    
                    parseQoe(obj, response);
                    
                    Logger2.i(TAG, String.format("SSID=%s(%s), BSSID Count=%s, Bssids = %s, networks count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s", response.name, StringUtils.asciiToHex(response.name), numIterations, bssidsToString(response.names), numNetworksInResponse, response.maxSegmentSize, response.canUse(), response.getProfileRestricted(), response.isMobile()));
                    Logger2.i(TAG, (response.qoeMetrics != null) ? String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                                            response.qoeMetrics.getUploadSpeed(),
                                            response.qoeMetrics.getDownloadSpeed(),
                                            response.qoeMetrics.getLatency(),
                                            response.qoeMetrics.getPacketLoss()) : "QoE is null");
                    
                    responseList.add(response);
                }       
                
                // Cellular networks REST response
                ArrayList<ThemisCnResponse> cnResponses = new ArrayList<ThemisCnResponse>();
                // Cellular data is parsed only after every AP entry has been read without error,
                // so a bad AP entry also suppresses the cellular broadcast.
                parseCellularNetworks(respObj, cnResponses);
                
                // DoNotCallSecs response
                if(!respObj.isNull("dncs"))
                {
                    // A dncs value that is present is stored under the "ThemisRestAPQueryDncs"
                    // setting, and an absent one resets that setting to 0, so each parsed reply
                    // overwrites the previous value.
                    int dncs = respObj.getInt("dncs");
                    ClientSettings.getInstance(context).setThemisDncs("ThemisRestAPQueryDncs", dncs);
                    Logger2.i(TAG, "handleSuccessResponse: doNotCallSecs value is ", dncs);
                }
                else
                {
                    ClientSettings.getInstance(context).setThemisDncs("ThemisRestAPQueryDncs", 0);
                    Logger2.i(TAG, "handleSuccessResponse: doNotCallSecs value is null");
                }
                
                // Results already recorded as succeeded are appended after the fresh ones.
                // requestList is the scan state's own pending list, so this addAll extends that
                // list in place, and the event lists pending entries first, then succeeded ones.
                if (scanState.hasSuccessfulResponses())
                {
                    requestList.addAll(scanState.getSucceededAPRequestList());
                    responseList.addAll(scanState.getSucceededAPResponseList());
                }
                
                // Must run before scanState is cleared at the end of this method, because
                // broadcastCnResults reads it.
                broadcastCnResults(cnResponses);
                
                // When a DNS query time was recorded (greater than 0), the reported start is the
                // scan state's start time; otherwise it is the start of this REST call. The
                // duration is always measured from the REST call's start. For example, a REST
                // start of 1000 and a current time of 1350 give 350 ms, even if the scan state
                // started at 900.
                long startTimeMs  = scanState.getDnsQueryTime() > 0 ? scanState.getQueryStartTime() : queryStartTime; // query start time in milliseconds
                long endTimeMs = System.currentTimeMillis(); // query end time in milliseconds
                ScanListResponseEvent e = new ScanListResponseEvent(requestList, responseList, 
                        scanState.getDnsQueryTime(), endTimeMs - queryStartTime, startTimeMs, endTimeMs);        
                // Not broadcast here: the OMThemisFindAPResponseEvent is built only in
                // broadcastApResults, which onEvent calls for this event class.
                postEvent(e);               
            }
            catch (Exception e)
            {
                Logger2.e(TAG, e.getMessage());
            }
            // Ends this query's use of the scan state, whether parsing succeeded or failed; the
            // next processNewNetworks call sets the field again.
            scanState = null;
        }

        /**
         * Left empty because the status and body are read in processResponse right after the send
         * returns, not through this callback.
         */
        @Override public void httpInterfaceCallback(Request2 req) {}
        
        public void processResponse(ArrayList<NetworkEntry> requestList, long queryStartTime)
        {        
            // Only HTTP 200 leads to parsing; every other status takes the cache path below.
            if (httpRequest.getStatusCode() == HttpURLConnection.HTTP_OK)
            {
                try
                {
                    handleSuccessResponse(requestList, httpRequest.getResponseData(), queryStartTime);
                }
                catch (SecurityException e)
                {       
                    Logger2.e(TAG, String.format("SecurityException %s", e.getMessage()));
                }
                Logger2.d(TAG, "Successfully processed response from Themis server");
            }
            else
            {
                // The end time is taken before the cache recheck, so the reported duration covers
                // only the HTTP exchange.
                long queryEndTime = System.currentTimeMillis();
                Logger2.i(TAG, "Failed to get response from Themis server..., rechecking cache ", httpRequest.getExceptionMessage());
                
                applyCachedResponses(scanState); // re-check the cache for any responses that may have arrived on the way
                
                // Succeeded entries, including those just taken from the cache, go out as one
                // posted event that ends up with status 200. Entries still pending are broadcast
                // directly with null responses and status -1. No cellular event is sent on this
                // path.
                if (scanState.hasSuccessfulResponses())
                {
                    ScanListResponseEvent e = new ScanListResponseEvent(scanState.getSucceededAPRequestList(), scanState.getSucceededAPResponseList(), scanState.getDnsQueryTime(),
                            queryEndTime - queryStartTime, queryStartTime, queryEndTime);        
                    postEvent(e);    
                }

                if (!scanState.getPendingAPRequestList().isEmpty())
                {
                    // add APs for which there are no responses to null response
                    OMThemisFindAPResponseEvent eventWithNoResp = new OMThemisFindAPResponseEvent(scanState.getPendingAPRequestList(), 
                            null, -1, scanState.getDnsQueryTime(), queryEndTime - queryStartTime, queryStartTime, queryEndTime);
                    EventCenter.getInstance().broadcast(eventWithNoResp);
                }
            }
        }

	    /**
	     * The start time is taken just before sending, so the duration computed on the success
	     * path also includes parsing up to the event's creation.
	     */
	    public void sendHttpRequest(ArrayList<NetworkEntry> requestList, String url, int reqType, String reqStr, boolean cancelAll, int timeout)
	    {	
	        long queryStartTime = System.currentTimeMillis();
	        httpRequest.sendHttpRequest(url, reqType, reqStr, cancelAll, 20);              
	        processResponse(requestList, queryStartTime);
	    }
    }

    private static final String TAG = "OM.ThemisRestHelper";
    
    /**
     * Receives the Kronos state from every parsed reply and supplies cached AP responses on the
     * failure path; uninitialize sets it to null.
     */
    private ThemisHandler responseCache;
    /**
     * Static and replaced by each constructor call, so every instance and its inner classes use
     * the context supplied most recently.
     */
    private static Context context;
    /**
     * The scan currently being served. processNewNetworks sets it; request building, parsing, the
     * cache recheck and the cellular broadcast read it; a parsed 200 reply clears it.
     */
    private ScanState scanState;
    
    /**
     * Starts the handler thread at once; uninitialize shuts it down.
     */
    public RestHelper(Context context, ThemisHandler cache)
    {
        super("OM.ThemisRestHelper");
        super.start();
        RestHelper.context = context;
        responseCache = cache;
    }
    
    
    /**
     * Produces "[a,b,]" style text with a comma after every entry. A null list gives an empty
     * string and an empty list gives "[]".
     */
    private String bssidsToString(List<String> bssids)
    {   
        StringBuilder sb = new StringBuilder();
        if (bssids == null) 
            return "";
        sb.append('[');
        for (String bssid : bssids)
        {
            sb.append(bssid);
            sb.append(',');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Walks the pending list backwards, so removing by index never shifts an entry that has not
     * been visited yet. An entry moves to the succeeded lists only if NetworkService still knows
     * its SSID and the cache holds a response for that network; otherwise it stays pending. Each
     * moved request is added together with its response, keeping the two succeeded lists paired by
     * position.
     */
    private void applyCachedResponses(ScanState scanState)
    {
        ArrayList<NetworkEntry> pendingReqList = scanState.getPendingAPRequestList();
        ArrayList<NetworkEntry> succeededReqList = scanState.getSucceededAPRequestList();
        ArrayList<ThemisApResponse> succeededRespList = scanState.getSucceededAPResponseList();
        
        for (int index = pendingReqList.size() - 1; index >= 0 ; index--)
        {
            NetworkEntry entry = pendingReqList.get(index);
            String ssid = entry.name;
            WifiScanResult net =  NetworkService.getInstance(context).getOMNetwork(ssid);
            if (net != null) // network may have gone out of range
            {
                ThemisApResponse resp = responseCache.getCachedResponse(net, true);
                if (resp != null)
                {
                    succeededReqList.add(entry);
                    succeededRespList.add(resp);
                    pendingReqList.remove(index);
                }
            }
        }
    }
    
    /**
     * Copies the entry's items in order as JSON strings; the result is sent under the "b" key.
     */
    public JSONArray getJSONArrayForBSSIDList(NetworkEntry network)
    {
        JSONArray jBssid = new JSONArray();       
        for (int i=0; i < network.items.size(); i++)
        {
            String name = network.items.get(i);
            jBssid.put(name);
        }
        return jBssid;
    }

    /**
     * Entries whose toJsonObject returns null are skipped, so the array can be shorter than the
     * input list.
     */
    public JSONArray getJSONArrayForCellularNetworkList(ArrayList<CellularNetworkHolder> cellularNetworks)
    {
        JSONArray jCellularNetworkList = new JSONArray();
        for (int i=0; i < cellularNetworks.size(); i++)
        {
            JSONObject network = cellularNetworks.get(i).getCellularNetwork().toJsonObject();
            if (network != null) jCellularNetworkList.put(network);
        }
        return jCellularNetworkList;
    }

    /**
     * Builds one object per entry, in the same order as the input list.
     */
    public JSONArray getJSONArrayForNetworkList(ArrayList<NetworkEntry> networkList)
    {
        JSONArray jNets = new JSONArray();       
        for (int i=0; i < networkList.size(); i++)
        {
            JSONObject netObj = getJSONObjectforNetwork(networkList.get(i));
            jNets.put(netObj);
        }
        return jNets;
    }
    
    /**
     * Builds the request body: platform, profile id with version, the location when known, and
     * "aps" and "cns" only for non-null lists (an empty list still yields an empty array). It
     * reads scanState, so processNewNetworks must set the field first. A JSONException is logged,
     * and the partly filled object is still returned.
     */
    public JSONObject getJSONObjectforFindNetworks(ArrayList<NetworkEntry> networkList, ArrayList<CellularNetworkHolder> cellularNetworks)
    {
        JSONObject jObj = new JSONObject();
        try 
        {
            jObj.put("pl", "android");
            jObj.put("pv", getProfileIdWithVersion());
            
            // Latitude and longitude are either both written or both omitted.
            Location location = scanState.getLocation();
            if (location != null)
            {
                jObj.put("lat", location.getLatitude());
                jObj.put("lng", location.getLongitude());
            }
                           
            if (networkList != null)
            {
                JSONArray jNetList = getJSONArrayForNetworkList(networkList);
                jObj.put("aps", jNetList);
            }
            
            if (cellularNetworks != null)
            {
                JSONArray jCellularNetworkList = getJSONArrayForCellularNetworkList(cellularNetworks);
                jObj.put("cns", jCellularNetworkList);
            }            
            
            // Kronos state
            jObj.put("ks", null);
        } 
        catch (JSONException e) 
        {
            Logger2.e(TAG, "Exception:", e.getMessage());
        }
        return jObj;
    }
    
    /**
     * The SSID is sent hex-encoded, and "se" is 1 for an active entry and 0 otherwise.
     */
    public JSONObject getJSONObjectforNetwork(NetworkEntry netInfo)
    {
        JSONObject jObj = new JSONObject();
        try 
        {
            jObj.put("s", StringUtils.asciiToHex(netInfo.name));
            JSONArray jBssid = getJSONArrayForBSSIDList(netInfo);
            jObj.put("b", jBssid);
            jObj.put("se", netInfo.active? 1 : 0);
        } 
        catch (JSONException e) 
        {
            Logger2.e(TAG, "JSONException: " + e.getMessage());
        }
        return jObj;
    }
    
    /**
     * Handles only exact ScanListResponseEvent instances, compared by class, so subclasses, other
     * events and null are ignored. Any exception is logged rather than rethrown.
     */
    @Override
    protected void onEvent(Event e)
    {
        try 
        {
            if (e == null) return;
            if (e.getClass().equals(ScanListResponseEvent.class))
                broadcastApResults((ScanListResponseEvent) e);
        } 
        catch (Exception ex) 
        {
            Logger2.e(TAG, "ThemisRestHelper raised exception while processing ThemisScanListResponseEvent event:", ex.getMessage());
        }
    }


    /**
     * The key function to be invoked with a list of networks whose names are to be resolved.
     * List can also include cellular networks
     * @param scanState The scan state whose pending requests the Themis server is to be queried for
     */
    public synchronized int processNewNetworks(ScanState scanState) 
    {
        // Returns -1 in every case, including success. Because the method is synchronized, another
        // call cannot replace scanState while this one is running.
        if (scanState == null) 
            return -1;
        
        Logger2.d(TAG, "processNewNetworks via Rest called for networks= ", scanState.getPendingAPRequestListString());
        
        try 
        {
            this.scanState = scanState;
            
            ArrayList<NetworkEntry> pendingAPRequestList = scanState.getPendingAPRequestList();
            JSONObject jobj = getJSONObjectforFindNetworks(pendingAPRequestList, scanState.getPendingCNRequestList());
            String path = ConfigManager.getInstance(context).getKronosRestAPQueryApi();
            // A new RestRequest is made for each call. The list passed on is the scan state's own
            // pending list, which the success path later extends.
            RestRequest request = new RestRequest("iPassKronos");
            request.sendHttpRequest(pendingAPRequestList, path, 1, jobj.toString(), true, 20); // BODY data
        }
        catch (Exception e) 
        {
            Logger2.e(TAG,  "processNewNetworks Exception: " + e.getMessage()); 
        }
        return -1;
    }
    
    /**
     * Rewraps the event for EventCenter with a fixed status of 200 and passes its timings through
     * unchanged.
     */
    private void broadcastApResults(ScanListResponseEvent e)
    {
    	if (e != null)
        {
            OMThemisFindAPResponseEvent resp = new OMThemisFindAPResponseEvent(e.getNetworkRequestList(), e.getAPResponseList(), 200, e.dnsQueryTime, e.queryDuration, e.queryStartTime, e.queryEndTime);
            EventCenter.getInstance().broadcast(resp);
        }
    }
    
    /**
     * Previously succeeded cellular results come first. All pending cellular requests are added
     * only when the reply held at least one cellular entry, and nothing is broadcast if both
     * sources are empty. For example, 2 succeeded results, 3 pending requests and 3 parsed entries
     * give 5 requests and 5 responses.
     */
    private void broadcastCnResults(ArrayList<ThemisCnResponse> cnResponses)
    {
        ArrayList<CellularNetworkHolder> cnRequests = new ArrayList<CellularNetworkHolder>();
        ArrayList<ThemisCnResponse> allResponses = new ArrayList<ThemisCnResponse>();
        
        if (scanState.hasSuccessfulCNResponses())
        {
            cnRequests.addAll(scanState.getSucceededCNRequestList());
            allResponses.addAll(scanState.getSucceededCNResponseList());
        }
        
        if (cnResponses.size() > 0)
        {
            cnRequests.addAll(scanState.getPendingCNRequestList());
            allResponses.addAll(cnResponses);
        }

        if (allResponses.size() > 0)
        {
            OMThemisFindCNResponseEvent resp = new OMThemisFindCNResponseEvent(cnRequests, allResponses, 200);
            EventCenter.getInstance().broadcast(resp);            
        }
    }

    
    // builds the profile id followed by ".V" and the profile version
    private String getProfileIdWithVersion() 
    {   
        // For example, a profile id of 42 with version 3 yields "42.V3".
        return ConfigManager.getInstance(context).getProfileID() + ".V" + ConfigManager.getInstance(context).getProfileVersion();
    }
    
    //the uninitialize() should be called before the object gets destroyed.
    public void uninitialize()
    {
        super.shutdown();
        // Once this is null, any later parse fails at setKronosState and is only logged.
        responseCache = null;   
    }
}
