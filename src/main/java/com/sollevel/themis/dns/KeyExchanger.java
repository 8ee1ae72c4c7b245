/*
 * Performs one Themis key exchange over DNS. The client's EC public key coordinates are padded and
 * hex encoded, the native helper builds the query, DnsResolver sends it with a 30-second timeout,
 * and the native helper decodes the answer. Only a THEMIS_SUCCESS answer is parsed as JSON, from
 * which the caller id, client id and server key coordinates are read. Callers should check
 * isSuccessful before using the getters, which return null until an exchange has set them.
 */
package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.config.ConfigManager;
import com.sollevel.themis.DnsResolver;
import com.sollevel.themis.EcCryptoHelper;
import com.sollevel.device.Logger2;

import org.json.JSONObject;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

/**
 * Performs the Themis key exchange over DNS.  If successful then the caller id, client id
 * and the server public key coordinates are kept in this object.
 */
public class KeyExchanger {
    private static String TAG = "OM.ThemisDns.KeyExchanger";
    private String callerId, clientId, publicKeyX, publicKeyY;
    /**
     * Becomes true only after all four JSON fields were read; any failure leaves it false.
     */
    private boolean successful = false;
    /**
     * Filled by handleResponseAction and read right after it in performKeyExchange.
     */
    private String responseData = "";

    public String getCallerId() {
        return this.callerId;
    }
    public String getPublicKeyX() {
       return this.publicKeyX;
    }

    public String getPublicKeyY() {
        return this.publicKeyY;
    }

    public boolean isSuccessful() {
        return successful;
    }
    
    public KeyExchanger() {
        
    }


    /**
     * Perform a key exchange with the DNS server.
     */
    public void performKeyExchange(Context context, ECPublicKeyParameters publicKey) {
        
        try {
            // Prepare the client public key
            Logger2.debug(TAG, "clientX len:", String.valueOf(publicKey.getQ().getX().toBigInteger().toByteArray().length),
                      " clientY len:", String.valueOf(publicKey.getQ().getY().toBigInteger().toByteArray().length));
            // The BigInteger byte form varies in length, since a sign byte may be added and
            // leading zeros dropped, as the debug line above logs. padTo66Bytes is applied before
            // hex encoding.
            String clientHexX = EcCryptoHelper.toHex(EcCryptoHelper.padTo66Bytes(publicKey.getQ().getX().toBigInteger().toByteArray()));
            String clientHexY = EcCryptoHelper.toHex(EcCryptoHelper.padTo66Bytes(publicKey.getQ().getY().toBigInteger().toByteArray()));

            JniHelper jniHelper = new JniHelper(context);
            JniHelper.ThemisMessageHeader header = new JniHelper.ThemisMessageHeader();
            String expectedBouncerHostname = ConfigManager.getInstance(context).getKronosDnsHostNameSuffix();
            JniHelper.PreparedQuery pq = new JniHelper.PreparedQuery();
            String clientId = "0000000000000";
            
            int retError = jniHelper.JniCreateThemisMsgKeyExchange(header, clientId, clientHexX, clientHexY,
                                                 expectedBouncerHostname, pq);
            // A non-zero return means the packet could not be built, and no DNS request is sent.
            if( retError != 0 ){
                Logger2.error( "Could not create key exchange packet... error = ", retError );
                return;
            }
            
            DnsResolver dnsResolver = new DnsResolver();
            StringBuilder response = new StringBuilder();
            // Send the request with a 30 second time out
            boolean requestSuccessful = false;
            // A single attempt with no retry, unlike the AP queries.
            requestSuccessful = dnsResolver.sendDNSRequest(pq.query, 30000, response);

            String responseString = response.toString();
            // An empty answer is treated the same as no answer.
            if (requestSuccessful && responseString.length() > 0) {
                // Parse the results
                JniHelper.ThemisResponseMsgAction action = new JniHelper.ThemisResponseMsgAction();
                jniHelper.JniProcessThemisMsgKeyExchangeResponse(header, responseString, action);
                if(handleResponseAction(action)) {
                    JSONObject jsonObj = new JSONObject(responseData); 
                    // Extract all of the settings for this client
                    callerId = jsonObj.getString("id");
                    this.clientId = jsonObj.getString("cid");
                    publicKeyX = jsonObj.getString("kx");
                    publicKeyY = jsonObj.getString("ky");
                    successful = true;
                }
            } else {
                Logger2.error(TAG, "No response from server, no Themis key available");
            }
        } catch (Exception ex) {
            // All exceptions, JSON errors included, are only logged, so the method never throws.
            Logger2.error(TAG,ex.getMessage());
        }       
    }

    private boolean handleResponseAction(JniHelper.ThemisResponseMsgAction action) {
        boolean success = false;
        // Any action other than THEMIS_SUCCESS, including crypto or packet errors, returns false
        // and leaves responseData unchanged.
        switch( action.getAction()) {
            case THEMIS_SUCCESS:
                success = true;
                responseData = action.mResponseData;
        }
        
        return success;
    }
}
