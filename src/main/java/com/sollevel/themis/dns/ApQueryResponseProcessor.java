/*
 * Decodes the DNS answers gathered for a batch of Themis query tasks and builds one ScanState from
 * them. processResponses walks the tasks in order. A task goes to the pending list if its DNS call
 * failed, its answer cannot be decoded, or the decoded action is not a success. A successful
 * answer is parsed into per-AP ThemisApResponse objects and cellular responses, which join the
 * succeeded list. The "dncs" value is kept in a field across calls and passed, with the finished
 * state, to the listener once the whole batch is done.
 */
package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.themis.ScanState;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.ThemisKeyExchanger;
import com.sollevel.themis.ProbeResult;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.ThemisCnResponse;
import com.sollevel.themis.policy.CellularUsePreference;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApQueryResponseProcessor {
    private static String TAG = "OM.ThemisDns.APQueryResponseProcessor";
    private Context context;
    /**
     * Seconds taken from the latest parsed answer that carried "dncs". It starts at 0 and is
     * overwritten only when an answer has that key, so a later batch without it reports the older
     * value.
     */
    private int doNotCallSecs;
    /**
     * Created once in the constructor and reused for every decode this processor performs.
     */
    JniHelper jniHelper;
    /**
     * Listener given to the constructor; it is called exactly once at the end of each
     * processResponses call.
     */
    final ResponseProcessingListener keyExchanger;

    
    ApQueryResponseProcessor(final Context context, final ResponseProcessingListener listener) {
        this.context = context;
        keyExchanger = listener;
        jniHelper = new JniHelper(context);
    }

    /*
     * Takes the response data from the dns request and attempts to decode it.
     */
    private JniHelper.ThemisResponseMsgAction decodeResponse(JniHelper.ThemisMessageHeader header,
                                                                int apCnt,
                                                               int cnCnt,
                                                               String response) {

        // A null or empty answer yields null, which processResponses treats like an undecodable
        // answer: the task's requests go to the pending list.
        if (StringUtils.isNullOrEmpty(response)) {
            return null;
        }
        JniHelper.ThemisResponseMsgAction action = new JniHelper.ThemisResponseMsgAction();
        // The native call fills action in place from the header and answer text, given how many AP
        // and cellular requests the task sent.
        jniHelper.JniProcessThemisMsgAPQueryResponse(header, apCnt, cnCnt, response, action);
        return action;
    }

    /*
     * Adds the task's AP and cellular requests to the pending list.
     */
    private void queuePendingRequests(ApQueryRunner.QueryTask task, ScanState state){
        // Both lists are appended together, so a failed task's Wi-Fi and cellular requests always
        // go pending as a pair.
        state.appendToPendingList(task.getAPRequestList(), task.getCNRequestList());
    }

    /**
     * Adds the QoeMetrics to the themis response if the qoe value is present
     * @param apsd the ap details sections returned by themis
     * @param resp the themis response object to add the QoeMetrics information to
     */
    private void applyQoe(JSONObject apsd, ThemisApResponse resp){
        try {
            // isNull is true both for a missing key and an explicit JSON null, so either case
            // leaves qoeMetrics unset.
            if (!apsd.isNull("qoe")){
                resp.qoeMetrics = QoeMetrics.loadJsonObject(apsd.getJSONObject("qoe")); 
            }
            else{
                Logger2.info(TAG, "handleSuccessResponse: qoe value is null");
            }
        } catch (JSONException ex) {
            // A malformed "qoe" object is only logged, and the AP response is still kept without
            // QoE data.
            Logger2.error(TAG,ex.getMessage());
        }
    }

    /*
     * Parses the cellular network responses ("cns") into the given list.
     */
    private void parseCellularNetworks(JSONObject jsonResp,
                                       ArrayList<CellularNetworkHolder> cellularNetworks,
                                       ArrayList<ThemisCnResponse> cellularNetworksResponse)
    		throws JSONException {
    	// A missing output list, a missing "cns" key or an empty array all leave the output list
    	// unchanged and are not treated as errors.
    	if (cellularNetworksResponse ==  null) return;
    	if (jsonResp.isNull("cns")) return;

        JSONArray cns = jsonResp.getJSONArray("cns");
        Logger2.info(TAG, "Cellular networks DNS responses = ", cns.toString());
        if (cns.length() == 0) return;

    	int count = cns.length();
    	for (int i = 0; i < count; i++) {
    		// Answers are matched to requested networks by position, so entry i belongs to
    		// cellularNetworks.get(i). More answers than requests raises
    		// IndexOutOfBoundsException, which parseSuccessResponse catches and logs.
    		CellularNetworkHolder request = cellularNetworks.get(i);
    		JSONObject json = cns.getJSONObject(i);
    		if (json != null) {
    			ThemisCnResponse response =
    					new ThemisCnResponse(request.getCellularNetwork(), json);
    			cellularNetworksResponse.add(response);
    			Logger2.info(TAG, "Received response for cellular network with id = ",
    					response.cellularNetwork.getUniqueId());
    		}
    	}
    }

    /*
     * Attempts to parse the response based on the action that the decoder returned.
     */
    private boolean handleAction(ArrayList<NetworkEntry> requests,
							     ArrayList<CellularNetworkHolder> networks,
                                 JniHelper.ThemisResponseMsgAction action,
                                 ScanState state) {
        Logger2.info(TAG, String.format("Response: %s",action.toString()));
        boolean handled = false;
        // Only the THEMIS_SUCCESS branch can return true. Every other action returns false, and
        // the caller sends the task's requests to the pending list.
        switch(action.getAction()) {
        
        case THEMIS_SUCCESS:
            parseSuccessResponse(requests, networks, action.mResponseData, state);
            handled = true;
            break;
            
        case THEMIS_BAD_CRYPTO:
            Logger2.info(TAG, "Received bad crypto error, renewing themis key.");
            // send the request to REST and renew themis key
            ThemisKeyExchanger.getInstance(context).renewThemisKey();
            return false;
        
        /*
         * Unknown errors.
         */
        case THEMIS_BAD_PACKET:
        // The listed failures fall through to the shared return with handled still false; unlisted
        // values return false directly, so both paths end the same way.
        case THEMIS_FAILURE:
       case THEMIS_MISC_FAILURE:
       case THEMIS_UNKNOWN:
           break;
       default:
           return false;
        }
        
        // on any other action, we are going to use rest
        return handled;
    }
    
    /*
     * Parses a successful Themis response into the scan state.
     */
    private synchronized boolean parseSuccessResponse(
    						ArrayList<NetworkEntry> requests,
							ArrayList<CellularNetworkHolder> networks,
                            String responseData,
                            ScanState state) {
        // Any exception here is caught below, logged, and turns into a false return with nothing
        // appended to the succeeded list. Examples are malformed JSON, a missing "networks" key,
        // an unknown "ks" name or an index error.
        try {
            // Convert the response to a json object
            ArrayList<ThemisApResponse> wifiNetworkResponse = new ArrayList<ThemisApResponse>();
            JSONObject jsonResp = new JSONObject(responseData);
            
            JSONArray bdyn = jsonResp.getJSONArray("networks");
            
            /* The size of the request array and the response array must be equal. */
            if(requests.size()!=bdyn.length()){
                Logger2.info(TAG, "Request and response size are not equal, failing this request...");
                return false;
            }else{
                Logger2.info(TAG, "Request and response size are equal, processing responses...");
            }
            
            /* Set default kronos state: ks=use */
            CellularUsePreference cellularUsePreference = CellularUsePreference.use;
            if(!jsonResp.isNull("ks")){
            	// valueOf throws IllegalArgumentException for a name that is not a
            	// CellularUsePreference constant. That fails the whole parse through the catch
            	// below.
            	cellularUsePreference = CellularUsePreference.valueOf(jsonResp.getString("ks"));
            }
            // The preference is written to the state even if a later step fails. A later
            // successful task in the same batch overwrites it.
            state.setKronosState(cellularUsePreference);
            
            
            // Iterate all of the results
            int pos = 0;
            for(pos = 0; pos < bdyn.length(); pos++) {
                JSONObject bssidJson = bdyn.getJSONObject(pos);
                // Each entry becomes a DNS-sourced response carrying the same top-level preference
                // as the whole answer.
                ThemisApResponse resp = new ThemisApResponse(ThemisApResponse.SourceType.DNS);
                resp.setKronosState(cellularUsePreference);
                NetworkEntry dr = requests.get(pos);
                // Take the ssid from the requested network entry
                resp.name = dr.name;
                // Parse the json bssid json
                if(!bssidJson.isNull("pr")){
                    resp.setProfileRestricted(bssidJson.getInt("pr"));
                }else{
                    Logger2.info(TAG, "handleSuccessResponse: pr value is null");
                }
                
                // min signal strength for this AP
                if(!bssidJson.isNull("mss")){
                    resp.maxSegmentSize = bssidJson.getInt("mss");
                }else{
                    Logger2.info(TAG, "handleSuccessResponse: min Signal Strength value is null");
                }
                
                // mobile/moving network flag
                 if(!bssidJson.isNull("mob")){
                     resp.setIsMobile(bssidJson.getBoolean("mob"));
                 }else  {
                     Logger2.info(TAG, "handleSuccessResponse: mobile/moving network flag is null");
                 }

                // Copy the requested BSSIDs into the response
                int bssidCount = dr.items.size();
                for (String item: dr.items) {
                	resp.names.add(item);
                }
                // Stays 0 when "as" is absent, in which case the response gets no probe results.
                int networkCnt = 0;
                if(!bssidJson.isNull("as")){
                    JSONArray probeList = bssidJson.getJSONArray("as");
                    networkCnt = probeList.length();
                    for(int i = 0; i < networkCnt; i++) {
                        ProbeResult result = new ProbeResult();
                        JSONObject probe = probeList.getJSONObject(i);
                        String type = null;
                        // Get the type
                        if(!probe.isNull("t")){
                            type = result.type = probe.getString("t");
                        }else{
                        	Logger2.info(TAG, "handleSuccessResponse: type value is null");
                        }
                        
                        // Get the predictedSuccess
                        int predictedSuccess = -1;
                        if(!probe.isNull("ps")){
                            predictedSuccess = probe.getInt("ps");
                            result.setPredictedSuccess(predictedSuccess);
                        }else{
                                Logger2.info(TAG, "handleSuccessResponse: predictedSuccess value is null");
                  
                        }
                        
                        // Get the actual "probe"
                        int p = -1;
                        if(!probe.isNull("pb")){
                            p = probe.getInt("pb");
                            result.probe = p;
                        }else{
                            Logger2.info(TAG, "handleSuccessResponse: probe value is null");
                  
                        }
                        
                        //catch the error code from the networks array.
                        int responseCode = 0;
                        if(!probe.isNull("rc")){
                            responseCode = probe.getInt("rc");
                            result.responseCode = responseCode;
                            Logger2.info(TAG, "handleSuccessResponse: rc value is " , responseCode);
                        }
                        
                        resp.getThemisNetworksResponse().add(result);
                        Logger2.info(TAG, String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s", 
                                resp.name, StringUtils.asciiToHex(resp.name), bssidCount, i+1, type, predictedSuccess, p,responseCode));
                    }
                }
                // applyQoe catches its own JSON errors, so a bad "qoe" never drops this AP from
                // the result.
                applyQoe(bssidJson, resp); 
                Logger2.info(TAG, "SSID=", resp.name, ",BSSID Count=", bssidCount, " networks count=",networkCnt);
                Logger2.info(TAG, String.format("SSID=%s(%s), BSSID Count=%s, networks count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s", 
                        resp.name, StringUtils.asciiToHex(resp.name), bssidCount, networkCnt, resp.maxSegmentSize, resp.canUse(), resp.getProfileRestricted(), resp.isMobile()));
                if (resp.qoeMetrics!=null)
                    Logger2.info(TAG, String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                		resp.qoeMetrics.getUploadSpeed(), resp.qoeMetrics.getDownloadSpeed(), resp.qoeMetrics.getLatency(), resp.qoeMetrics.getPacketLoss()));
                else
                    Logger2.info(TAG,"QoE is null");
                // Responses are added in request order, which keeps wifiNetworkResponse
                // index-aligned with requests when both go to the state.
                wifiNetworkResponse.add(resp);
            }
            
            // Parse cellular networks portion of the themis response
            ArrayList<ThemisCnResponse> cellularNetworksResponse = new ArrayList<ThemisCnResponse>();
            parseCellularNetworks(jsonResp, networks, cellularNetworksResponse);

            // Find out how long we need to wait until calling the server again
            if(!jsonResp.isNull("dncs")){
                doNotCallSecs = jsonResp.getInt("dncs");
            }else{
                Logger2.info(TAG, "handleSuccessResponse: doNotCallSecs value is null");
            }
            
            // On success, add it to the list
            state.appendToSucceededList(requests, wifiNetworkResponse,
            							networks, cellularNetworksResponse);
            
            // The succeeded lists are appended only after every AP entry and the cellular part
            // have parsed, so a task is never partly recorded as succeeded.
            return true;
        } catch (Exception e) {
             Logger2.error(TAG, e.getMessage());
            return false;
        }
   }
    
    /* 
     * Takes the DNS query results and attempts to extract the information from the dns server. 
     */
    public synchronized void processResponses(List<ApQueryRunner.QueryTask> list, long startTime) {
        // A fresh ScanState is built for each batch; only doNotCallSecs carries over between
        // calls.
        ScanState state = new ScanState();

        // Each task adds to exactly one counter, so successCount plus failureCount always equals
        // list.size().
        int successCount = 0, failureCount = 0;

        for (ApQueryRunner.QueryTask task : list) {
            // isSuccessful also requires a non-empty response. A task still running when the wait
            // ended, or one with an empty answer, therefore takes the else branch.
            if (task.isSuccessful()) {
                Logger2.info(TAG, String.format("Dns request succeeded, raw response = %s", task.getResponse()));
                JniHelper.ThemisResponseMsgAction action = decodeResponse(task.getHeader(),
                        task.getAPRequestList().size(), task.getCNRequestList().size(), task.getResponse());
                if(action==null){
                    Logger2.info(TAG,String.format("Could not decode the response... sending to rest..."));
                    // should go to rest.
                    queuePendingRequests(task, state);
                    failureCount++;
                    continue;
                }
                if (handleAction(task.getAPRequestList(), task.getCNRequestList(), action, state)) {
                    successCount++;
                } else {
                    queuePendingRequests(task, state);
                    failureCount++;
                }
            } else {
                queuePendingRequests(task, state);
                failureCount++;
            }
        }

        Logger2.info(TAG, String.format("Dns query results: Success = %d, Failed = %d", successCount, failureCount));
        // startTime is taken before the tasks were submitted, so the reported DNS query time
        // covers submission, the wait and decoding.
        long endTime = System.currentTimeMillis();
        state.setDnsQueryTime(endTime - startTime);
        state.setQueryStartTime(startTime);
        state.setQueryEndTime(endTime);
        // Runs on the thread that called processResponses, while this processor's lock is still
        // held.
        keyExchanger.onResponseProcessingCompleted(state, doNotCallSecs);

    }

    public interface ResponseProcessingListener {
       void onResponseProcessingCompleted(ScanState state, int dncs);
    }
}
