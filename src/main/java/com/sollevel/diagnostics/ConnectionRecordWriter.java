/*
 * Turns accumulated connection data into SQM connection records and passes them to the SQM data
 * collector. One shared record is reused. writeConnectRecord resets it, adds network, link and
 * location fields, collects DHCP, AmIOn and auth traces into the shared diagnostic buffer, and
 * then writes one record per Authentication entry, or a single record when there is none.
 * writeDisconnectRecord fills the same shared record as a stop-stage record and writes it.
 * formatDisconnectRecord builds a separate record and only returns its formatted text. Traces
 * build up in the diagnostic buffer between writes and are cleared only after each connect write.
 */
package com.sollevel.diagnostics;

import android.content.Context;
import android.util.Base64;

import com.sollevel.accumulator.AccumulatorItem;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.sqm.RecordMarker;
import com.sollevel.sqm.SqmDataCollector;
import com.sollevel.sqm.SqmHelper;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.device.TimeUtils;

import java.util.Iterator;
import java.util.List;

/**
 * SQM connection record writer
 */
class ConnectionRecordWriter implements RecordMarker
{

    /**
     * Shared record filled and written by writeConnectRecord, writeDisconnectRecord and
     * writeRecord(String). Only the clear() in fillStartRecord resets it, so a disconnect write
     * starts from whatever an earlier connect write left in it.
     */
    private ConnectionRecord record;
    private Context context;
    /**
     * Traces pile up here across calls and are dropped only by writeRecord(ConnectionRecord);
     * writeSqmRecord and writeRecord(String) leave them in place.
     */
    private DiagnosticTrace diagnostics = new DiagnosticTrace();

    /**
     * The shared record is created here so the write methods never need a null check. The context
     * is kept for the preferences, config, SQM collector and connection manager singletons.
     */
    ConnectionRecordWriter(Context context)
    {
        record = new ConnectionRecord();
        this.context = context;
    }


    /**
     * Uses PreAuthBlacklistStatusCode from connectionAccumulator when it is non-empty and
     * otherwise falls back to connectionStatusCode from systemInfoAccumulator. For example, "123"
     * in connectionAccumulator gives "123", while null or "" there gives the other accumulator's
     * value.
     */
    private String resolveStatusCode(CompositeAccumulator systemInfoAccumulator, CompositeAccumulator connectionAccumulator)
    {
        String statusCode = connectionAccumulator.getValue("PreAuthBlacklistStatusCode");

        if (!StringUtils.isNullOrEmpty(statusCode))
        {
            return statusCode;
        } else return systemInfoAccumulator.getValue("connectionStatusCode");
    }

    /**
     * Fills the stop-stage attributes into conRec: identity fields, both session ids, the reason
     * code, and the BSSID and signal level from scanResult. scanResult must be non-null because
     * bssid is read without a check. DisconnectStartTime and DisconnectEndTime fall back to the
     * current time when missing or empty.
     */
    private void fillDisconnectRecord(int reasonCode, CompositeAccumulator accumulator, WifiNetwork scanResult,
                                      ConnectionRecord conRec, double uploadedBytes, double downloadedBytes)
    {
        CompositeAccumulator networkAccumulator = accumulator.getAccumulator("NetworkInfo");
        // ssid is set only when a NetworkInfo child exists; otherwise the attribute is left
        // untouched.
        if (networkAccumulator != null) {
            conRec.setAttribute("ssid", networkAccumulator.getValue("ssid"));
        }
        conRec.setAttribute("clientId", accumulator.getValue("clientId"));
        conRec.setAttribute("timestamp",  UserPreferences.getInstance(context).getClientIDTimestamp());
        conRec.setAttribute("companyid", ConfigManager.getInstance(context).getCompanyID());
        conRec.setAttribute("stage", "stop");
        conRec.setAttribute("sdkVersion", accumulator.getValue("sdkVersion"));
        String startTime = accumulator.getValue("DisconnectStartTime");
        if (StringUtils.isNullOrEmpty(startTime)) {
            startTime = TimeUtils.getCurrentTime();
        }
        conRec.setAttribute("startTime", startTime);
        setSessionAttributes(accumulator, conRec); // stores both sessionId and baseSessionId in conRec
        conRec.setAttribute("accessPointMacAddress", scanResult.bssid);

        String reasonCodeStr = String.format("%d", reasonCode);

        conRec.setAttribute("disconnectReasonCode", reasonCodeStr);
        conRec.setAttribute("signalStrength", Integer.toString(scanResult.getSignalLevel()));
        // The int cast truncates toward zero and saturates: 1536.9 becomes "1536", and anything
        // above 2147483647 becomes "2147483647".
        conRec.setAttribute("uploadedBytes", String.valueOf(((int) uploadedBytes)));
        conRec.setAttribute("downloadedBytes", String.valueOf(((int)downloadedBytes)));
        String endTime = accumulator.getValue("DisconnectEndTime");
        if (StringUtils.isNullOrEmpty(endTime)) {
            endTime = TimeUtils.getCurrentTime();
        }
        conRec.setAttribute("endTime", endTime);
        // Index 1 marks the stop record; writeConnectRecord uses index 0.
        conRec.setAttribute("index", "1");
    }

    /**
     * Adds one IP trace for each non-null DHCPInfo child, passing the NIC, DNS1, DHCP and Gateway
     * values in that order.
     */
    private void addDhcpTraces(CompositeAccumulator acc)
    {
        List<CompositeAccumulator> dhcpList = acc.getAllAccumulators("DHCPInfo");
        if (dhcpList != null) {
            for (CompositeAccumulator item : dhcpList) {
                if (item == null) continue;
                addIpTrace(item.getValue("NIC"), item.getValue("DNS1"), item.getValue("DHCP"),
                                    item.getValue("Gateway"));
            }
        }
    }

    /**
     * sessionId defaults to baseSessionId and is replaced by the sessionId of the last
     * Authentication entry when that entry is a CompositeAccumulator. An empty Authentication list
     * makes get(size - 1) throw; the catch logs it, and neither attribute is set.
     */
    private void setSessionAttributes(CompositeAccumulator accumulator, ConnectionRecord conRec) {
        try {
            String baseSessionId = accumulator.getValue("baseSessionId");
            String sessionId = baseSessionId;
            CompositeAccumulator authAccumulator = accumulator.getAccumulator("Authentication");
            if (authAccumulator != null) {
                AccumulatorItem item = authAccumulator.getList().get(authAccumulator.getList().size() - 1);
                if (item != null && item instanceof  CompositeAccumulator) {
                    sessionId = ((CompositeAccumulator) item).getValue("sessionId");
                } else {
                    Logger2.e("SMC.SQMConnectionRecordWriter", "Invalid data inside AuthAccumulator");
                }
            }

            conRec.setAttribute("sessionId", sessionId);
            conRec.setAttribute("baseSessionId", baseSessionId);
        } catch (Exception e) {
            Logger2.e("SMC.SQMConnectionRecordWriter", e.getMessage());
        }
    }

    /**
     * Handles one authentication attempt. It sets that attempt's connection attributes and adds
     * its login-URL, poll, auth and error traces to the shared buffer. connectionDiagnostics then
     * holds the buffer text if an error is recorded, or "" otherwise. Any exception is logged and
     * leaves conRec partly filled.
     */
    private void fillAuthRecord(CompositeAccumulator accumulator, ConnectionRecord conRec, AccumulatorItem accItem)
    {
        try {
            if (accItem == null || !(accItem instanceof  CompositeAccumulator)) {
                Logger2.e("SMC.SQMConnectionRecordWriter", "Invalid AuthAccumulator");
                return;
            }
            CompositeAccumulator authAccumulator = (CompositeAccumulator) accItem;
            setConnectionAttributes(conRec, authAccumulator, accumulator);

            addAuthLoginUrlTraces(authAccumulator);
            addAuthLoginPollTraces(authAccumulator);
            addAuthTraces(authAccumulator);
            addErrorTraces(authAccumulator);
            // Set to empty before the error check so that, on the shared record, text from an
            // earlier attempt is replaced even when this attempt records no error.
            conRec.setAttribute("connectionDiagnostics", "");
            if (diagnostics.hasError()) {
                String diag = diagnostics.toString();
                if (diag.length() > 0)
                    conRec.setAttribute("connectionDiagnostics", diag);
            }
        } catch (Exception e) {
            Logger2.e("SMC.SQMConnectionRecordWriter", e.getMessage());
        }
    }

    /**
     * Clears the record and then sets the start-stage fields. It must run before any other connect
     * attribute is added, because it is the only reset of the shared record.
     */
    private void fillStartRecord(SqmConnectionRecord sqmRecord, CompositeAccumulator acc) {

        sqmRecord.clear();
        ConfigManager cfgMgr = ConfigManager.getInstance(context);
        sqmRecord.setAttribute("stage", "start");
        sqmRecord.setAttribute("startTime", acc.getValue("ConnectionStartTime"));
        sqmRecord.setAttribute("clientId", acc.getValue("clientId"));
        sqmRecord.setAttribute("sdkVersion", acc.getValue("sdkVersion"));
        sqmRecord.setAttribute("userId", acc.getValue("userId"));
        sqmRecord.setAttribute("timestamp", UserPreferences.getInstance(context).getClientIDTimestamp());
        sqmRecord.setAttribute("companyid", cfgMgr.getCompanyID());
        sqmRecord.setAttribute("profileId", cfgMgr.getProfileID());

    }

    /**
     * Writes and then clears the traces, so each later record sees only traces added since the
     * previous write. Traces that writeConnectRecord adds before its loop therefore appear only in
     * the first attempt's record.
     */
    private void writeRecord(ConnectionRecord connectionRecord) {
        writeSqmRecord(connectionRecord);
        diagnostics.clearTraces();
    }

    /**
     * Stamps the connection/wifi type before handing the record to the collector. Unlike the
     * overload above, it leaves the trace buffer as it is.
     */
    private void writeSqmRecord(ConnectionRecord connectionRecord) {
        SqmDataCollector sqm = SqmDataCollector.getInstance(context);
        connectionRecord.setRecType("connection");
        connectionRecord.setSubRecType("wifi");
        sqm.writeSQMRecord(connectionRecord);
    }

    private void setLinkAttributes(ConnectionRecord conRec, CompositeAccumulator accumulator) {

        conRec.setAttribute("linkSpeed", accumulator.getValue("linkSpeed"));
        conRec.setAttribute("frequency", accumulator.getValue("frequency"));
    }

    private void setAccessAttributes(ConnectionRecord conRec, CompositeAccumulator accumulator) {
        conRec.setAttribute("accessProcedure", accumulator.getValue("accessProcedure"));
        conRec.setAttribute("authMethod", accumulator.getValue("authMethod"));
        conRec.setAttribute("directoryId", accumulator.getValue("directoryId"));
    }

    /**
     * Encodes the string's bytes in the platform default charset without line breaks; a null input
     * is encoded as the literal text "<null>".
     */
    private static String encodeBase64(String data) {
        if (data == null)
            data = "<null>";
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Copies access, status, end time, location, login string and sessionId from accumulator.
     * loginUrl is Base64-encoded. Optional text fields are written as "" when missing, so those
     * attributes are always present. connectionStatusCode prefers PreAuthBlacklistStatusCode from
     * sysInfoAccumulator and falls back to connectionStatusCode from accumulator.
     */
    private void setConnectionAttributes(ConnectionRecord conRec, CompositeAccumulator accumulator, CompositeAccumulator sysInfoAccumulator) {
        setAccessAttributes(conRec, accumulator);
        conRec.setAttribute("connectionStatus", accumulator.getValue("connectionStatus"));
        conRec.setAttribute("connectionStatusCode", resolveStatusCode(accumulator, sysInfoAccumulator));

        conRec.setAttribute("endTime", accumulator.getValue("ConnectionEndTime"));

        String url = accumulator.getValue("loginUrl");
        if (!StringUtils.isNullOrEmpty(url))
            conRec.setAttribute("loginUrl", encodeBase64(url));
        else
            conRec.setAttribute("loginUrl", "");

        String locid = accumulator.getValue("locationId");
        if (!StringUtils.isNullOrEmpty(locid))
            conRec.setAttribute("locationId", locid);
        else
            conRec.setAttribute("locationId", "");

        String locDesc = accumulator.getValue("locationDescription");
        if (!StringUtils.isNullOrEmpty(locDesc))
            conRec.setAttribute("locationDescription", locDesc);
        else
            conRec.setAttribute("locationDescription", "");

        String loginString = accumulator.getValue("NAIString");
        if (!StringUtils.isNullOrEmpty(loginString))
            conRec.setAttribute("loginString", loginString);
        else
            conRec.setAttribute("loginString", "");
        conRec.setAttribute("sessionId", accumulator.getValue("sessionId"));
    }

    /**
     * When there is no NetworkInfo child, only an error is logged: no network attributes, link
     * trace or access attributes are set. Otherwise each call adds exactly one link trace to the
     * shared buffer.
     */
    private void setNetworkInfoAttributes(ConnectionRecord conRec, CompositeAccumulator accumulator, WifiNetwork scanResult) {
        CompositeAccumulator networkAccumulator = accumulator.getAccumulator("NetworkInfo");
        if (networkAccumulator == null) {
            Logger2.e("SMC.SQMConnectionRecordWriter", "NetworkInfoAccumulator is null!");
            return;
        }
        conRec.setAttribute("clientMacAddress", networkAccumulator.getValue("clientMacAddress"));
        conRec.setAttribute("accessPointMacAddress", scanResult.bssid);
        conRec.setAttribute("securityMode", networkAccumulator.getValue("securityMode"));

        String ssid = networkAccumulator.getValue("ssid");
        conRec.setAttribute("ssid", ssid);
        conRec.setAttribute("signalStrength", Integer.toString(scanResult.getSignalLevel()));

        String security = networkAccumulator.getValue("securityMode");

        String clientMac = networkAccumulator.getValue(scanResult.bssid);
        diagnostics.addLinkTrace(ssid, scanResult.getSignalLevel(), security, clientMac);

        // These access fields come from NetworkInfo. fillAuthRecord later sets the same keys again
        // from each authentication entry through setAccessAttributes.
        conRec.setAttribute("accessProcedure", networkAccumulator.getValue("accessProcedure"));
        conRec.setAttribute("authMethod", networkAccumulator.getValue("authMethod"));
        conRec.setAttribute("directoryId", networkAccumulator.getValue("directoryId"));
    }

    private void setLocation(ConnectionRecord conRec, String latlong, String source) {
        conRec.setAttribute("latlong", latlong);
        conRec.setAttribute("source", source);
    }

    private void addPostAuthTrace(String nic, String dns, String dhcp, int code, boolean isProxied) {
        diagnostics.addPostAuthTrace(nic, dns, dhcp, code, isProxied);
    }

    private void addIpTrace(String nic, String ip, String dhcp, String gateway) {
        diagnostics.addIpTrace(nic, ip, dhcp, gateway);
    }

    private void addAuthTrace(String authMethod, String directoryId, String auth) {
        diagnostics.addAuthTrace(authMethod, directoryId, auth);
    }

    /**
     * StatusCode goes through Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException, and writeConnectRecord does not catch it. Each trace is then routed
     * by addAmIOnTrace according to the current Wi-Fi state.
     */
    private void addAmIOnTraces(CompositeAccumulator acc) {
        List<CompositeAccumulator> amIOnList = acc.getAllAccumulators("AmIOnTrace");
        if (amIOnList != null) {
            for (CompositeAccumulator item : amIOnList) {
                if (item == null) continue;
                addAmIOnTrace(item.getValue("URL"), item.getValue("UserAgent"), item.getValue("ResponseData"),
                        Integer.parseInt(item.getValue("StatusCode")), Boolean.parseBoolean(item.getValue("ProxyUsed")));
            }
        }
    }

    /**
     * Each non-null AuthTrace child adds one auth trace, with UserAgent passed as the auth
     * argument.
     */
    private void addAuthTraces(CompositeAccumulator acc) {
        List<CompositeAccumulator> authList = acc.getAllAccumulators("AuthTrace");
        if (authList != null) {
            for (CompositeAccumulator item : authList) {
                if (item == null) continue;
                addAuthTrace(item.getValue("AuthMethod"), item.getValue("DirID"), item.getValue("UserAgent"));
            }
        }
    }

    /**
     * Makes one addAuthLoginUrlTrace call per non-null AuthLoginURLTrace child, passing only its
     * URL.
     */
    private void addAuthLoginUrlTraces(CompositeAccumulator acc) {
        List<CompositeAccumulator> authUrlList = acc.getAllAccumulators("AuthLoginURLTrace");
        if (authUrlList != null) {
            for (CompositeAccumulator item : authUrlList) {
                if (item == null) continue;
                addAuthLoginUrlTrace(item.getValue("URL"));
            }
        }
    }

    /**
     * Each non-null AuthLoginPollTrace child adds one login-poll trace built from its URL and Resp
     * values.
     */
    private void addAuthLoginPollTraces(CompositeAccumulator acc) {
        List<CompositeAccumulator> authPollList = acc.getAllAccumulators("AuthLoginPollTrace");
        if (authPollList != null) {
            for (CompositeAccumulator item : authPollList) {
                if (item == null) continue;
                addAuthLoginPollTrace(item.getValue("URL"), item.getValue("Resp"));
            }
        }
    }

    /**
     * Each non-null ErrorTrace child adds one error trace. Error traces are what make
     * diagnostics.hasError() decide whether connectionDiagnostics is filled.
     */
    private void addErrorTraces(CompositeAccumulator acc) {
        List<CompositeAccumulator> errList = acc.getAllAccumulators("ErrorTrace");
        if (errList != null) {
            for (CompositeAccumulator item : errList) {
                if (item == null) continue;
                addErrorTrace(item.getValue("Code"), item.getValue("Detail"));
            }
        }
    }

    /**
     * Fills the shared record as a stop record and writes it. Neither the record nor the trace
     * buffer is cleared first or afterwards.
     */
    void writeDisconnectRecord(int reasonCode, CompositeAccumulator accumulator, WifiNetwork scanResult,
    							 double uploadedBytes, double downloadedBytes)
    {
        if (accumulator == null) {
            Logger2.e("SMC.SQMConnectionRecordWriter", "Accumulator is null!");
            return;
        }

        fillDisconnectRecord(reasonCode, accumulator, scanResult, record, uploadedBytes, downloadedBytes);
        writeSqmRecord(record);
    }

    /**
     * Builds the start record once and then writes it once per Authentication entry, overlaying
     * that entry's attributes each time. Every entry must be a CompositeAccumulator because of the
     * cast. With no Authentication child, a single record is written, and it carries diagnostics
     * only if an error trace exists.
     */
    void writeConnectRecord(CompositeAccumulator accumulator, WifiNetwork scanResult,
    		                  SqmHelper.SqmResult sqmResult, String latlong, String source) {
        if (accumulator == null) {
            Logger2.e("SMC.SQMConnectionRecordWriter", "Accumulator is null!");
            return;
        }

        fillStartRecord((SqmConnectionRecord) record, accumulator);
        setNetworkInfoAttributes(record, accumulator, scanResult);
        record.setAttribute("connectReason", accumulator.getValue("connectReason"));
        record.setAttribute("locClass", accumulator.getValue("locClass"));
        record.setAttribute("baseSessionId", accumulator.getValue("baseSessionId"));
        record.setAttribute("index", "0");
        setLocation(record, latlong, source);

        setLinkAttributes(record, accumulator);

        // sessionId starts as baseSessionId; for each authentication entry,
        // setConnectionAttributes replaces it with that entry's sessionId.
        record.setAttribute("sessionId", accumulator.getValue("baseSessionId"));


        record.setAttribute("connectionStatus", accumulator.getValue("connectionStatus"));
        record.setAttribute("connectionStatusCode", accumulator.getValue("connectionStatusCode"));
        record.setAttribute("endTime", accumulator.getValue("ConnectionEndTime"));

        // These traces are added before any write, so only the first record written below includes
        // them.
        addDhcpTraces(accumulator);
        addAmIOnTraces(accumulator);
        addAuthTraces(accumulator);

        CompositeAccumulator authAccumulator = accumulator.getAccumulator("Authentication");
        if (authAccumulator != null) {
            Iterator<AccumulatorItem> iter = authAccumulator.getList().iterator();

            // one record is written per authentication attempt
            while (iter.hasNext()) {
                CompositeAccumulator accItem = (CompositeAccumulator) iter.next();
                fillAuthRecord(accumulator, record, accItem);
                // Only the final attempt is marked when the result is CANCEL. With three entries,
                // records one and two keep their own status, and record three gets status "0" and
                // code "23003".
                if (sqmResult == SqmHelper.SqmResult.CANCEL && !iter.hasNext()) {
                    record.setAttribute("connectionStatus", "0");
                    record.setAttribute("connectionStatusCode", String.valueOf(23003));
                    record.setAttribute("ConnectionEndTime", accumulator.getValue("ConnectionEndTime"));
                }
                writeRecord(record);
            }
        }
        else {
            // Without authentication entries, connectionDiagnostics is set only when an error is
            // recorded; otherwise the record has no such attribute after fillStartRecord's clear.
            if (diagnostics.hasError()) {
                String diag = diagnostics.toString();
                if (diag.length() > 0)
                    record.setAttribute("connectionDiagnostics", diag);
            }
            writeRecord(record);
        }
    }

    /**
     * Writes the shared record with a caller-supplied device local time. Unlike the private
     * overload, it leaves the traces in place.
     */
    void writeRecord(String deviceLocalTime)
    {
        SqmDataCollector sqm = SqmDataCollector.getInstance(context);
        record.setRecType("connection");
        record.setSubRecType("wifi");
        sqm.writeSQMRecord(record, deviceLocalTime);
    }

    /**
     * Routes the trace by Wi-Fi state. When connected it becomes a post-auth trace. Otherwise it
     * becomes an AmIOn trace if login is required or in progress. In any other state it is
     * dropped.
     */
    public void addAmIOnTrace(String url, String userAgent, String responseData, int statusCode, boolean bNewProxy) {
        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
        if(connectionManager.isWifiConnected())
            addPostAuthTrace(url, userAgent, responseData, statusCode, bNewProxy);
        else
        if (connectionManager.isWifiRequiresLogin() || connectionManager.isLoggingIn())
            addAmionTrace(url, userAgent, responseData, statusCode, bNewProxy);
    }

    private void addAmionTrace(String amionUrl, String userAgent, String responseData, int responseCode, boolean isUsingProxy)
    {
        diagnostics.addAmionTrace(amionUrl, userAgent, responseData, responseCode, isUsingProxy);
    }

    public void addAuthLoginUrlTrace(String url) {
    }

    public void addAuthLoginPollTrace(String url, String resp) {
        diagnostics.addLoginPollTrace(url, resp);
    }

    public void addErrorTrace(String nic, String errorDetail) {
        diagnostics.addErrorTrace(nic, errorDetail);
    }


    /**
     * Uses a fresh record so the shared one and the SQM collector are not touched, and returns its
     * formatted text. A null accumulator is logged and gives null.
     */
    String formatDisconnectRecord(int reasonCode, CompositeAccumulator accumulator, WifiNetwork scanResult,
                                  double uploadedBytes, double downloadedBytes)
    {
        ConnectionRecord conRec = new ConnectionRecord();
        if (accumulator == null) {
            Logger2.e("SMC.SQMConnectionRecordWriter", "Accumulator is null!");
            return null;
        }

        fillDisconnectRecord(reasonCode, accumulator, scanResult, conRec, uploadedBytes, downloadedBytes);
        return conRec.getFormattedRecord(context);
    }

}
