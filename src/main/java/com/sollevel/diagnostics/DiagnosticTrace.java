/*
 * Collects diagnostic entries gathered during a connection attempt as key-tagged JSON objects and
 * turns them into a compressed Base64 blob. Each add method builds a JSON object and pushes it
 * onto the front of a list, so the newest entry comes first; auth and error entries are instead
 * looked up and reused, so each exists at most once. The auth entry must be created by
 * addAuthTrace before addLoginPollTrace can attach anything to it. toString merges the list into
 * one Trace object, compresses it and drops the result when it is too long.
 */
package com.sollevel.diagnostics;

import android.util.Base64;
import android.util.Pair;

import com.sollevel.device.Logger2;
import com.sollevel.device.ZipUtil;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structure to hold various state during the connection process
 */
class DiagnosticTrace {

	private final String AmIonKey 		= "AmION";
	private final String apMacKey		= "apmac";
	private final String aKey 			= "A";
	private final String authKey 		= "Auth";
	private final String dhcpKey		= "DHCP";
	private final String dirKey			= "Dir";
	private final String disKey			= "Dis";
	private final String dnsKey			= "DNS";
	private final String gwKey			= "GW";
	private final String statKey		= "Stat";
	private final String ipKey			= "IP";
	private final String linkKey		= "Link";
	private final String loginKey		= "Login";
	private final String loginPollKey	= "LoginPoll";
	private final String ssidKey		= "SSID";
	private final String nicKey			= "NIC";
	private final String postAuthAmIonKey = "PostAuthAmION"; 
	private final String pKey	= "P";
	private final String proxyKey = "Proxy";
	private final String respKey = "Resp";
	private final String secKey = "Sec";
	private final String sigKey = "Sig";
	private final String urlKey = "URL";
	private final String uaKey  = "UA";


	private final String logTag = getClass().getSimpleName();

	/**
	 * Newest-first list of (key, entry) pairs; keys such as AmION or Link may repeat, one pair per
	 * call.
	 */
	private LinkedList<Pair<String, JSONObject>> traces = new LinkedList<Pair<String, JSONObject>>();

	DiagnosticTrace() {
	}

	/**
	 * Scans the whole list and keeps overwriting the match, so with duplicate keys it returns the
	 * last, i.e. oldest, entry; returns null when no entry has the key.
	 */
	private JSONObject findTrace(String key) {
		JSONObject retval = null;
		for (Pair<String, JSONObject>jo: traces){
			if (key.compareTo(jo.first) == 0) {
				retval = jo.second;
			}
		}
		return retval;
	}

	/**
	 * Implementation of the pre-auth and post-auth trace 
	 * @param isPreAuth - flag to IDentify whether is called from pre-auth ( true )
	 *                       or post-auth ( false )
	 * @param url - the URL used to get the data from
	 * @param userAgent - an identifiction string for the request
	 * @param response - the result from the request, could be a XML blob 
	 *                          format or JSON or even HTML
	 * @param httpStatus - an code based on http standards of what happened.
	 * @param withProxy - a flag of whether a proxy server was used for this request
	 */
	private void addNetworkTrace(boolean isPreAuth, String url, String userAgent, 
			                                           String response, int httpStatus, boolean withProxy) {
		String keyString = isPreAuth ?  AmIonKey : postAuthAmIonKey;
		JSONObject joTemp = new JSONObject();
		// The pair is linked into the list before its fields are filled, so an entry stays listed
		// even if a put fails partway.
		traces.addFirst(new Pair<String, JSONObject> (keyString, joTemp));
		try {
			joTemp.put(urlKey, url);
			joTemp.put(uaKey, userAgent);
			joTemp.put(respKey, response);
			joTemp.put(statKey, httpStatus);
			joTemp.put(proxyKey, withProxy);
		}
		catch (JSONException e) {
			Logger2.e(logTag, e.getMessage());
		}
	}

	private void addAuthEntry(String key, String authURL, String response) {

		// Without a prior addAuthTrace there is no Auth entry and the request is silently dropped.
		JSONObject authSection = findTrace(authKey);
		if (authSection == null){
			return;
		}

		try {
			JSONObject authRequest = new JSONObject();
			authRequest.put(urlKey, authURL);
			authRequest.put(respKey, response);

			JSONObject joTemp = new JSONObject();
			joTemp.put(aKey, authRequest);

			// key must name one of the arrays created by addAuthTrace (LoginPoll or Dis); any
			// other key makes getJSONArray throw, which is only logged.
			authSection.getJSONArray(key).put(joTemp);
		}
		catch (JSONException e){
			Logger2.e(logTag, e.getMessage());
		}
	}

	void addLinkTrace(String ssid, int signal, String Sec, String apMacAddress){
		JSONObject joTemp = new JSONObject(); 
		try {
			joTemp.put(ssidKey, ssid);
			joTemp.put(ssidKey, ssid);
			joTemp.put(sigKey, signal);
			joTemp.put(secKey, Sec);
			joTemp.put(apMacKey, apMacAddress);

			traces.addFirst(new Pair<String, JSONObject> (linkKey, joTemp));

		}
		catch (JSONException e) {
			Logger2.e(logTag, e.getMessage());
		}
	}

	void addIpTrace(String NIC, String systemDNS, String DHCP, String gw) {
		JSONObject joTemp = new JSONObject();
		try {
			joTemp.put(nicKey, NIC);
			joTemp.put(dnsKey, systemDNS);
			joTemp.put(dhcpKey, DHCP);
			joTemp.put(gwKey, gw);
			traces.addFirst(new Pair<String, JSONObject> (ipKey, joTemp));
		}
		catch (JSONException e) {
			Logger2.e(logTag, e.getMessage());
		}
	}

	void addPostAuthTrace(String url, String userAgent, String response, int httpStatus, boolean withProxy) {
		addNetworkTrace(false, url, userAgent, response, httpStatus, withProxy);
	}

	void addAuthTrace(String providerName, String redirectURL, String userAgent) {

        JSONObject joTemp = findTrace(authKey);    // search to see if an auth trace has already been added

        if (joTemp == null){
            joTemp = new JSONObject();
            traces.addFirst (new Pair<String, JSONObject> (authKey, joTemp));
        }
        try {
            joTemp.put(pKey, providerName);
            joTemp.put(dirKey, redirectURL);
            joTemp.put(uaKey, userAgent);
            // Reusing an existing Auth entry keeps one per trace; each call overwrites provider,
            // redirect URL and user agent and replaces both arrays with empty ones, discarding
            // entries attached so far.
            joTemp.put(disKey, new JSONArray());
            joTemp.put(loginPollKey, new JSONArray());
        }
        catch (JSONException e) {
            Logger2.e(logTag, e.getMessage());
        }
    }

    void addLoginPollTrace(String authUrl, String postRsp) {
        addAuthEntry(loginPollKey, authUrl, postRsp);
    }

    boolean hasError(){

        JSONObject joTemp = findTrace("Error");    // search to see if an Error trace has already been added

        return (joTemp != null);
    }

    public void addErrorTrace(String errCode, String errDetails) {
        Logger2.i("SQMDiag", new Object[]{"Adding errror trace" + errCode + " Det: " + errDetails});
        // A second error overwrites Code and Details of the existing Error entry, so only the
        // latest error is kept.
        JSONObject joTemp = findTrace("Error");    // search to see if an Error trace has already been added
        if (joTemp == null){
            joTemp = new JSONObject();
            traces.addFirst (new Pair<String, JSONObject> ("Error", joTemp));
        }
        try {
            joTemp.put("Code", errCode);
            joTemp.put("Details", errDetails);
        } catch (JSONException e) {
            Logger2.e(logTag, e.getMessage());
        }
    }



    /**
	 * clear all of the traces added.
	 */
    void clearTraces() {
        Logger2.i("SQMDiag", new Object[]{"Diagnostic traces cleared."});
        traces.clear();
    }

    /**
     * adds a pre-auth network trace.
     */
    void addAmionTrace(String url, String userAgent, String response, int httpStatus, boolean withProxy) {
        addNetworkTrace(true, url, userAgent, response, httpStatus, withProxy);
    }

    /***
     * returns a BASE64 string compressed from orignal JSON string
     * or  "" if the blob is 4000 characters or longer
     * or  "" if the JSON could not be built.
     **/
    @Override
    public String toString() {
        JSONObject joHead = new JSONObject();
        // hasError only affects logging here; the blob is built the same way with or without an
        // error.
        if (hasError()) Logger2.i("SQMDiag", new Object[]{"has error"});
        try {
            JSONObject joTrace = new JSONObject();
            joHead.put("Trace", joTrace);

            for ( Pair<String, JSONObject> p : traces ) {
                // Because the list is newest first and isNull holds only for keys not yet copied,
                // only the most recent entry per key reaches the output, e.g. of two Link traces
                // only the later one.
                if (joTrace.isNull(p.first)) {
                    joTrace.put(p.first, p.second);
                }
            }
        } catch (JSONException e) {
            Logger2.e(logTag, e.getMessage());
            return "";
        }
        byte[] cBuf = ZipUtil.compress(joHead.toString());
        // NO_WRAP keeps the encoded blob on one line without line breaks.
        String encodedDiagBlob = Base64.encodeToString(cBuf, Base64.NO_WRAP);


        //don't attach to record if the blob is too long
        if (encodedDiagBlob.length() < 4000) {
            return encodedDiagBlob;
        }
        Logger2.i(logTag, new Object[]{"Discarding Diagnostis stack as the length of blob is greater than 4000 bytes."});

        //return empty string
        return "";
    }
}
