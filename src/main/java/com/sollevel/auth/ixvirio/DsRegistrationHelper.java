/*
 * Posts DS registration data to the configured registration URL and reports whether the server
 * accepted it. registerDSUsingAs builds a JSON body from DsRegData and hands it to a new
 * DsHttpRequest. It returns only after the send and the response handling have both finished on
 * the calling thread. DsHttpRequest parses a 200 response with DsRegisterResponseParser and calls
 * the DsRegistrationCallback with true or false. The callback must be set before registration for
 * the result to be delivered.
 */
package com.sollevel.auth.ixvirio;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.config.DsRegisterResponseParser;
import com.sollevel.device.AppConstants;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.l.logging.ConnectionLogger;

import java.io.ByteArrayInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DsRegistrationHelper {
    static private String logTag = "OM.DSRegistrationHelper";
    
    /**
     * Null until registerCallback is called; while it is null, every result notification is
     * skipped.
     */
    private DsRegistrationCallback callback;
    
    public interface DsRegistrationCallback {
        public void onDSRegistrationCallback(boolean success);
    }
    
    public void registerCallback(DsRegistrationCallback cb) {
        callback = cb;
    }

    public DsRegistrationHelper(){
    }

    /**
     * retrieves a JSONObject representation of DS registration POST data to be used for registration.
     * @param regData DsRegData Object holding the info to be transmitted during registration
     */
    public JSONObject getJSONObjectForDSReg(DsRegData regData){
        JSONObject jsonRegData = new JSONObject();
        try {
            jsonRegData.put("dsRegType", regData.type);
            jsonRegData.put("dsRegUuid", regData.uuid);
            
            // Only one key field is sent: the encrypted key when it is present, otherwise the
            // plain key under a different name.
            if(StringUtils.isNullOrEmpty(regData.encKey)){
                jsonRegData.put("dsRegKey", regData.key);
            }else{
                jsonRegData.put("dsRegEncKey", regData.encKey);
            }
            jsonRegData.put("dsRegLocale", regData.locale);
            jsonRegData.put("dsRegModel", regData.model);
            jsonRegData.put("dsRegSig", regData.sig);
            jsonRegData.put("dsRegCountryCode", regData.countryCode);
            jsonRegData.put("dsRegEmail", regData.email);
            jsonRegData.put("dsRegPassword", regData.password);
        } catch (JSONException e) {
            // On a JSON error, the fields added so far are still returned and sent.
            ConnectionLogger.error(logTag, "Exception:", e.getMessage());
        }

        return jsonRegData;
    }
    
    /**
     * Holds one HttpRequestClient wired back to this object; a new instance is created for each
     * registration.
     */
    private class DsHttpRequest implements HttpCallback {
        HttpRequestClient httpRequest = null;

        public DsHttpRequest(String appName) {
            // use HttpCallback implementation
            this.httpRequest = new HttpRequestClient(this, appName);
            this.httpRequest.setHeader("X-OM-ACA-Key", "YOUR_ACA_KEY");
            this.httpRequest.setContentType("application/json");
            // The body carries dsRegPassword, so the client is told not to log it.
            this.httpRequest.setLogPostData(false);
        }

        private void parseResponseSafely(String response){
            try
            {
                parseResponse(response);
            }
            catch(Exception e)
            {
                ConnectionLogger.error(logTag, e.getMessage());
            }
        }
        /**
         * The reply is read as XML even though the request is JSON. Success needs status "OK" and
         * error code "0", compared ignoring case: "ok" with "0" gives true, while "OK" with "1" or
         * with an empty code gives false.
         */
        private synchronized void parseResponse(String response){
            DsRegisterResponseParser parser = new DsRegisterResponseParser();
            String responseStatus = null;
            String responseErrCode = null;
            String responseErrMsg = null;
            try{
                ConnectionLogger.info(logTag, response);
                parser.readXML(new ByteArrayInputStream(response.getBytes()));
                responseStatus = parser.getResponseStatus();
                responseErrMsg = parser.getResponseErrMsg();
                responseErrCode = parser.getResponseErrCode();
                ConnectionLogger.info(logTag, "Response Data: Status=", responseStatus, " Msg=",
                          responseErrMsg, " ,Code=", responseErrCode);
                boolean registrationSuccess=false;
                if (!StringUtils.isNullOrEmpty(responseErrCode)
                        && !StringUtils.isNullOrEmpty(responseStatus)
                        && responseStatus.compareToIgnoreCase("OK") == 0
                        && responseErrCode.compareToIgnoreCase("0") == 0){
                    registrationSuccess = true;
                }
                if (callback != null) {
                    callback.onDSRegistrationCallback(registrationSuccess);
                }
            } catch(Exception e) {
                ConnectionLogger.error(logTag, e.getMessage());
            }
        }
        
        /**
         * Left empty; the response is handled by processResponse after sendHttpRequest returns.
         */
        @Override
        public void httpInterfaceCallback(Request2 request) {
        }

        public void processResponse() {
            // Only HTTP 200 is parsed; any other status is reported to the callback as a failure.
            // A SecurityException while reading the body is logged and leaves the callback
            // uncalled.
            if (httpRequest.getStatusCode() == 200) {
                try {
                    String response = httpRequest.getResponseData();
                    parseResponseSafely(response);
                } catch (SecurityException ex) {
                    ConnectionLogger.error(logTag,
                            String.format("SecurityException %s", ex.getMessage()));
                }
                ConnectionLogger.info(logTag, "Successfully processed response from Activation server");
            } else {
                ConnectionLogger.info(logTag, "Failed to process response from Activation server");
                if (callback != null) {
                    callback.onDSRegistrationCallback(false);
                }
            }
        }

        /**
         * send the registration request to the server and process the response
         * @param postData - registration post data
         */
        public void sendHttpRequest(String location, int reqType, String postData, boolean postActivationInfo) {
            // the post data holds the password, so it is not logged
            ConnectionLogger.verbose(logTag, "Sending DSReg Post Data");
            this.httpRequest.sendHttpRequest(location, reqType, postData, postActivationInfo, 20);
            // Runs directly after the client call returns, on the same thread, and reads the
            // status and body from that same client.
            processResponse();
        }
    }

    /**
     * register the device using the activation server
     * @param context - registration context
     * @param regData -  DsRegData object holding the post data to encode and use
     * @return registration status
     */
    public int registerDSUsingAs(Context context, DsRegData regData) {
        // -1 is returned only when no registration URL is configured; in that case no request is
        // sent and the callback is not called.
        int registrationStatus = -1;

        String registerURL = ConfigManager.getInstance(context).getDSRegistrationUrl();
        if (StringUtils.isNullOrEmpty(registerURL))
        {
            ConnectionLogger.error(logTag, "Invalid DSRegistration URL. registration aborted");
            return registrationStatus;
        }
        ConnectionLogger.info(logTag, "Registering DS");
        // Logs only the listed fields; the email, password, keys and signature are left out.
        ConnectionLogger.debug(logTag, "Registration data:uuid=", regData.uuid,",type=",regData.type,"locale=",regData.locale,",model=",regData.model);

        String dsReqData = getJSONObjectForDSReg(regData).toString();
        DsHttpRequest dsHttpReq = new DsHttpRequest(AppConstants.appName);
        dsHttpReq.sendHttpRequest(registerURL, 1, dsReqData, true);
        // 1 means the request was attempted, not that the server accepted it; the actual outcome
        // has already gone to the callback.
        return 1;
    }
}
