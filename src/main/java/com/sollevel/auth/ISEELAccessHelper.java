/*
 * Checks whether the app's iSEEL credential setup is accepted by the configured verification URL,
 * and stores the outcome as the iSEEL-keys-valid flag in UserPreferences. A successful provision
 * loads keys, URL and profile flags from ConfigManager and starts a check; account changes and a
 * pending recheck on a later connection start more. Each check runs on its own thread through
 * runVerification, tryGetCredentials and sendIseelCheck, and the HTTP callback parses the reply.
 * Failed logins are cached encrypted and replayed, then cleared, on a Wi-Fi connection. initialize
 * must follow getInstance before events arrive, since it creates the cache and subscribes the
 * listeners.
 */
package com.sollevel.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.sollevel.conn.Credentials;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.IseelResponseParser;
import com.sollevel.config.StatusFlags;
import com.sollevel.config.UserPreferences;
import com.sollevel.activation.ProvisionManager;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.DataSource;
import com.sollevel.device.AppConstants;
import com.sollevel.device.CounterEncoder;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.CredentialUtil;
import com.sollevel.device.EncryptionUtil;
import com.sollevel.device.NamedThread;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.receivers.ProvisionReceiver;
import com.sollevel.sqm.IseelDiagHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Singleton helper that validates iSEEL credential strings (NAI) against the
 * iSEEL verification URL and caches NAI strings of failed authentications.
 * </p>
 */
public class ISEELAccessHelper 
{
    /**
     * Lazily creates the one shared instance under the class lock; the context of the first caller
     * is kept and later contexts are ignored. The instance does nothing useful until initialize is
     * called.
     */
    public static synchronized ISEELAccessHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ISEELAccessHelper(context);
        }

        return instance;
    }

    private Context context;
    private static ISEELAccessHelper instance;
    /**
     * Set when a check could not run or did not get through (no internet, a failed login, or a
     * non-200 reply to an account or profile check); the next CONNECTED event clears it and starts
     * a new check.
     */
    private boolean recheckPending = false;

    /**
     * Tracks the last connection event: true after CONNECTED, false after DISCONNECTED or
     * CONNECTION_FAILED. prerequisitesMet refuses to check while it is false.
     */
    private boolean hasInternet = false;

    /**
     * Key material and URL for iSEEL, loaded from ConfigManager only when a provision completes;
     * null until then, so sendIseelCheck stops on the empty URL.
     */
    private String iseelPublicKey;
    private String iseelKeyVersion;
    private String iseelAlgorithm;
    private String iseelVerificationUrl;


    /**
     * Profile flags, also loaded on provision completion; they start false, so prerequisitesMet
     * and onAuthenticationEvent do nothing before the first successful provision.
     */
    private boolean profileIseelSupported;
    private boolean usidEnabled;
    private boolean checkCredEnabled;

    // fallback credentials used when no user name or password is saved
    private final String defaultUsername = "android_user";
    private final String defaultPassword = "android_password";

    // 0 means the application is not activated
    private int appActivatedState = 0;

    /**
     * Created in initialize and null before that, so the failed-login and replay paths need
     * initialize to have run. Also used as the lock that keeps two replays from running at once.
     */
    private NaiCache naiCache;

    /**
     * Records why a check started; runVerification uses it to choose unverified credentials, and
     * the HTTP callback uses it to decide whether a failed request sets recheckPending.
     */
    private enum AuthTrigger
    {
        Default,
        OnAccountChange,
        OnProfileUpdate,
        OnFailedAttempts,
        OnConnectionSuccess
    }

    /**
     * Creates the NAI cache before subscribing, so listeners that touch the cache find it ready.
     */
    public void initialize(Context ctx)
    {
        context = ctx;
        naiCache = new NaiCache();

        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultListener());
        EventCenter.getInstance().subscribe(OMAccountChangeEvent.class, new AccountChangeListener());
        EventCenter.getInstance().subscribe(OMISEELAuthEvent.class, new ISEELAuthEventListener());
        // Provision completion is what loads the iSEEL settings, so without this registration no
        // check ever passes prerequisitesMet.
        provisionListener.register2();

        ConnectionLogger.info(TAG, "Initialized ISEELAccessHelper");
    }

    /**
     * Only stores the context; the cache, listeners and provision registration are set up by
     * initialize.
     */
    private ISEELAccessHelper(Context ctx)
    {
        context = ctx;
        ConnectionLogger.info(TAG, String.format("ISEELAccessResponseHelper instance %d", hashCode()));
    }

    private static final String TAG = "OM.ISEELAccessHelper";

    /**
     * True only when the profile supports iSEEL and the last check stored a valid result; a
     * provision resets the stored result to false until a new check succeeds.
     */
    public boolean isISEELEnabled()
    {
        boolean iseelKeysValid = UserPreferences.getInstance(context).isISEELKeysValid();
        return (profileIseelSupported && iseelKeysValid);
    }

    /**
     * Reads the long dialerCounter from default preferences (0 if absent) and encodes it through
     * CounterEncoder with 3 as argument; tryGetCredentials replaces an empty result with "000".
     */
    private String getDialerCounterString()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        long counter = prefs.getLong("dialerCounter", 0);

        return CounterEncoder.getEncodedCounter(counter, 3);
    }

    /**
     * Wraps the NAI and password in CDATA sections inside credentials and authenticationRequest
     * elements; for nai "u@x" the body starts
     * <authenticationRequest><credentials><nai><![CDATA[u@x]]></nai>.
     */
    private String buildAuthRequestXml(String nai, String password)
    {
        // ADD cdata around nai and password
        StringBuilder sb = new StringBuilder();

        sb.append("<authenticationRequest>");
        sb.append("<credentials>");
        sb.append("<nai><![CDATA[");
        sb.append(escapeCData(nai));
        sb.append("]]></nai>");
        sb.append("<password><![CDATA[");
        sb.append(escapeCData(password));
        sb.append("]]></password>");
        sb.append("</credentials>");
        sb.append("</authenticationRequest>");

        return sb.toString(); // return the xml buffer
    }

    // splits any "]]>" so a value cannot close its CDATA section early
    private String escapeCData(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Example: "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML parser reads back as the
        // original text spread over two CDATA sections.
        return value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Runs runVerification on a new named thread so event handlers return at once; separate
     * triggers can start checks that run in parallel.
     */
    private void verifyInBackground(final AuthTrigger trigger, final String currentSessionId)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                runVerification(trigger, currentSessionId);
            }
        };

        NamedThread n = new NamedThread(r, "validate_iseel_key");
        n.start();
    }

    /**
     * Stops without sending if the NAI or the verification URL is empty, so no result is stored
     * and the keys-valid flag keeps its last value. A fresh IseelHttpRequest is made per call so
     * each reply is matched to its own NAI and trigger.
     */
    private void sendIseelCheck(AuthTrigger trigger, String nai, String password)
    {
        if (StringUtils.isNullOrEmpty(nai))
        {
            ConnectionLogger.error(TAG, "Will not check iseel validity, NAI string is empty");
            return;
        }

        String url = iseelVerificationUrl;
        if (StringUtils.isNullOrEmpty(url))
        {
            ConnectionLogger.error(TAG, "iSEEL verification URL is missing/empty. Will not verify iSEEL configuration.");
            return;
        }


        String xml = buildAuthRequestXml(nai, password);

        // Only a filtered form of the NAI goes to the log; the same filter is used wherever an NAI
        // is logged.
        String printableNai = CoreUtil.getLogFilteredString(nai, 2);

        ConnectionLogger.info(TAG, "checking iSEEL for nai: ", printableNai);

        IseelHttpRequest iseelHttpRequest = new IseelHttpRequest(AppConstants.appName);
        iseelHttpRequest.setNaiString(nai);

        // The trigger is stored on the request before sending so the callback can decide on a
        // recheck.
        iseelHttpRequest.sendHttpRequest(trigger, url, 1, xml);
    }

    /**
     * Close failures are only logged, so they cannot replace the parse result or its exception.
     */
    private void closeStream(InputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                ConnectionLogger.error(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Persists the flag that isISEELEnabled and parseIseelResponse read back.
     */
    private void setIseelKeysValid(boolean isValid)
    {
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setISEELKeysValid(isValid);
    }

    // fetch the credential nai string on demand.
    private boolean tryGetCredentials(
            String prefix,
            String username,
            String password,
            String domain,
            Map<String,String> authMap,
            String currentSessionId)
    {
        // A missing session id, client id or counter falls back to fixed zero strings of 10, 5 and
        // 3 digits, so credential building gets a value for each.
        String authFormat = CredentialUtil.getAuthFormat(context);
        String tmpDialerCounter = this.getDialerCounterString();
        String clientId = ClientSettings.getInstance(context).getClientID();

        String sessionId = currentSessionId;
        if (StringUtils.isNullOrEmpty(sessionId))
        {
            sessionId = "0000000000";
        }

        if (StringUtils.isNullOrEmpty(clientId))
        {
            clientId = "00000";
        }

        if (StringUtils.isNullOrEmpty(tmpDialerCounter))
        {
            tmpDialerCounter = "000";
        }

        // need to make this non-null
        if (authMap == null)
        {
            // Replacing a null map keeps getAuthCreds from receiving null, but the caller would
            // not see entries written to the new map; runVerification always passes its own map.
            authMap = new HashMap<String, String>();
        }

        // Builds iSEEL-mode credentials using the profile USID flag read straight from
        // ConfigManager; on success runVerification reads the NAI and PASSWORD entries from
        // authMap.
        AuthRecord authRecord = new AuthRecord(
                true,
                ConfigManager.getInstance(context).getProfileUSIDEnabled(),
                authFormat,
                WifiNetworkRecord.PasswordMode.iSeel);

        Credentials credentials = new Credentials(
                prefix,
                username,
                password,
                domain,
                false);

        boolean success = authRecord.getAuthCreds(
                context,
                sessionId,
                clientId,
                tmpDialerCounter,
                credentials,
                true,
                authMap,
                iseelPublicKey,
                iseelKeyVersion,
                iseelAlgorithm);

        return success;
    }

    /**
     * Gathers credentials and sends one check; every exception is caught and logged so the worker
     * thread ends quietly, and the finally block logs completion on every path.
     */
    private void runVerification(AuthTrigger trigger, String currentSessionId)
    {
        try
        {
            ConnectionLogger.info(TAG, String.format("initiating iSEEL verification:%s", trigger.toString()));

            // When prerequisites fail nothing is stored; only the no-internet case marks a
            // recheck.
            if (!prerequisitesMet())
            {
                ConnectionLogger.info(TAG, "prerequisites not met. Will verify iSEEL later.");
                return;
            }

            UserPreferences prefs = UserPreferences.getInstance(context);

            String userName = prefs.getUserName();
            String password = prefs.getPassword();
            String domain = prefs.getDomain();
            String prefix = CredentialUtil.getPrefix(context);

            // For an account change with check-cred enabled, the unverified credentials are
            // validated instead of the saved ones; other triggers always use the saved ones.
            if (trigger == AuthTrigger.OnAccountChange)
            {
                boolean useUnverified = false;
                if (checkCredEnabled)
                    useUnverified = true;

                ConnectionLogger.debug(TAG, String.format("using %s credentials for iSEEL validation", (useUnverified ? "unverified" : "saved")));

                if (useUnverified)
                {
                    userName = prefs.getUnverifiedUserName();
                    password = prefs.getUnverifiedPassword();
                    domain = prefs.getUnverifieddomain();
                    prefix = prefs.getUnverifiedPrefix();
                }
            }

            // Empty user name or password fall back to the built-in default fields, so
            // getAuthCreds always gets non-empty values for both.
            if (StringUtils.isNullOrEmpty(userName))
            {
                userName = defaultUsername;// "android_user";
            }

            if (StringUtils.isNullOrEmpty(password))
            {
                password = defaultPassword; // "android_password";
            }

            HashMap<String, String> map = new HashMap<String, String>();

            boolean success = tryGetCredentials(
                    prefix,
                    userName,
                    password,
                    domain,
                    map,
                    currentSessionId);

            // Without credentials nothing is sent and recheckPending is left as it was.
            if (!success)
            {
                ConnectionLogger.error(TAG, "failed to get credentials for iSEEL validation");
                return;
            }

            String nai = map.get("NAI");
            String bss_password = map.get("PASSWORD");

            sendIseelCheck(trigger, nai, bss_password);
        }

        catch (Exception e)
        {
            ConnectionLogger.error(TAG, "error initiating iSEEL verification");
            ConnectionLogger.error(TAG, String.format("ErrorMessage: %s StackTrace: %s", e.getMessage(), e.getStackTrace()));
        }
        finally
        {
            ConnectionLogger.info(TAG, String.format("iSEEL initiation completed:%s", trigger.toString()));
        }
    }

    /**
     * Parses the XML reply, stores whether the response code means enabled, and writes a
     * diagnostic record unless the flag was true before and still is. Example: previous true with
     * code "50" gives no record; previous true with code "8" sets the flag false and writes a
     * record; previous false with code "3" sets it true and writes a record.
     */
    private void parseIseelResponse(String xml, String naiString)
    {
        String responseCode = null;
        InputStream stream = null;

        IseelResponseParser parser = new IseelResponseParser();

        try
        {
            stream = new ByteArrayInputStream(xml.getBytes());

            parser.readXML(stream);

            responseCode = parser.getResponseCode();

            String noncePrint = CoreUtil.getLogFilteredString(naiString, 2);
            ConnectionLogger.info(TAG, String.format("iSEEL check result for nai:%s responseCode=%s", noncePrint, responseCode));

            // The previous flag must be read before setIseelKeysValid overwrites it, or the
            // no-change test would always see the new value.
            boolean lastValue = UserPreferences.getInstance(context).isISEELKeysValid();
            boolean currentValue = ResponseCodeParser.isEnabledResponse(responseCode);

            // store the current iseel enabled status.
            setIseelKeysValid(currentValue);

            // don't create an iSEEL record if iSEEL was enabled before and still is.
            if (currentValue && lastValue)
            {
                ConnectionLogger.info(TAG, String.format("Not creating iSEEL diag record; previous Enabled=%s, current enable=%s", lastValue, currentValue));
                return;
            }

            createDiagRecord(responseCode, naiString);
        }
        catch (Exception e)
        {
            // A failure while reading the XML happens before the flag is stored, so the flag stays
            // unchanged and no record is created.
            ConnectionLogger.error(TAG, "Error parsing iseel web response");
            ConnectionLogger.error(TAG, String.format("Error: %s StackTrace: %s", e.getMessage(), e.getStackTrace()));
        }
        finally
        {
            closeStream(stream);
        }
    }

    /**
     * Checks in a fixed order and logs the first reason it fails: activation, profile support, a
     * saved or unverified domain or prefix, internet, then dynamic-password capability. Only the
     * internet failure sets recheckPending.
     */
    private boolean prerequisitesMet()
    {
        if (appActivatedState == 0)
        {
            ConnectionLogger.info(TAG, "iSEEL validation not required: application not activated");
            return false;
        }

        if (!profileIseelSupported)
        {
            ConnectionLogger.info(TAG, "iSEEL validation not required: profile does not support ISEEL");
            return false;
        }

        // if prefix/domain are empty, don't do verification at all right now.
        if (!CredentialUtil.isDomainOrPrefixSet(this.context) && !isUnverifiedDomainOrPrefixSet())
        {
            ConnectionLogger.info(TAG, "no iSEEL validation now: domain/prefix field is empty");
            return false;
        }


        if (!hasInternet)
        {
            ConnectionLogger.info(TAG, "no iSEEL validation now: no internet");
            recheckPending = true;
            return false;
        }

        // Clients able to do dynamic password authentication skip iSEEL checks altogether.
        if (UserPreferences.getInstance(context).canDoDynamicPasswordAuth())
        {
            ConnectionLogger.info(TAG, "no iSEEL validation : client can do dynamic password authentication");
            return false;
        }

        return true;
    }

    private void createDiagRecord(String responseCode, String iSeelString)
    {
        IseelDiagHelper iseel =
                IseelDiagHelper.getInstance(this.context);

        iseel.createRecord(responseCode, iSeelString);
    }

    /**
     * Returns false only when the unverified domain is empty, the unverified prefix carries no
     * domain, and that prefix is empty; any one of them being set counts.
     */
    private boolean isUnverifiedDomainOrPrefixSet()
    {
        UserPreferences prefs = UserPreferences.getInstance(context);
        if (StringUtils.isNullOrEmpty(prefs.getUnverifieddomain())
                && !CredentialUtil.isDomainPresent(prefs.getUnverifiedPrefix())
                && StringUtils.isNullOrEmpty(prefs.getUnverifiedPrefix()))
        {
            ConnectionLogger.info(TAG, "unverified domain/prefix field is also empty");
            return false;
        }
        return true;
    }


    // this is called when connected to WIFI.
    private void replayFailedNaisInBackground()
    {
        // Runs the replay on its own thread so the connection handler is not blocked.
        Runnable r = new Runnable()
        {
            public void run()
            {
                replayFailedNais();
            }
        };

        NamedThread n = new NamedThread(r, "iseel_replayFailedNAIs");
        n.start();
    }

    /**
     * Sends one OnFailedAttempts check per cached NAI and password, then empties the cache in
     * finally even if loading or sending failed, so each cached entry is sent at most once. The
     * lock on naiCache keeps two replays from sending the same entries.
     */
    private void replayFailedNais()
    {
        if (!prerequisitesMet())
        {
            return;
        }

        synchronized (naiCache)
        {
            try
            {
                Map<String, String> naiMap = naiCache.loadAllNaiStrings();

                // A null map means reading or decrypting the cache threw; the finally still clears
                // it, so unreadable entries are dropped.
                if (naiMap == null)
                {
                    return;
                }

                int count = naiMap.size();

                if (count == 0)
                {
                    return;
                }

                ConnectionLogger.info(TAG, String.format("rechecking failed nai strings. Cached NAI count: %d", count));

                for (Map.Entry<String, String> entry : naiMap.entrySet())
                {
                    String nai = entry.getKey();
                    String password = entry.getValue();

                    sendIseelCheck(AuthTrigger.OnFailedAttempts, nai, password);
                }
            }
            catch (Exception e)
            {
                ConnectionLogger.error(TAG, "Error creating failed iseel diagnostic records");
                ConnectionLogger.error(TAG, String.format("Error: %s StackTrace: %s", e.getMessage(), e.getStackTrace()));
            }
            finally
            {
                // clear also removes the stored AES key entry, so the next cached NAI is encrypted
                // under a newly created key.
                naiCache.clear();
            }
        }
    }

    // one instance per iSEEL verification request.
    private class IseelHttpRequest implements HttpCallback
    {
        /**
         * One HttpRequestClient per request, with this object as its callback.
         */
        HttpRequestClient httpRequest = null;
        private String naiString;
        /**
         * Set by sendHttpRequest; the callback only sees Default if it runs before any send.
         */
        private AuthTrigger requestType = AuthTrigger.Default;

        public IseelHttpRequest(String userAgent)
        {
            this.httpRequest = new HttpRequestClient(this, userAgent);
            this.httpRequest.setContentType("application/xml");
            // Response bodies are kept out of the client's own log; the callback logs the body at
            // debug level itself.
            this.httpRequest.setLogResponseData(false);
        }

        /**
         * Handles the completed request under this object's lock. Any status other than 200 stores
         * the keys as invalid without parsing, and only account-change or profile-update checks
         * schedule a recheck; failed replays and connection-success checks do not.
         */
        public void httpInterfaceCallback(Request2 lamrequest)
        {
            synchronized (this)
            {
                String noncePrint = CoreUtil.getLogFilteredString(naiString, 2);

                int statusCode = this.httpRequest.getStatusCode();

                ConnectionLogger.info(TAG, String.format("iSEEL check result: http status code:%d for nai:%s type:%s ", statusCode, noncePrint, requestType.toString()));

                if (statusCode != 200)
                {
                    ConnectionLogger.info(TAG, "failed to get response, resetting iSEEL enabled as false");

                    setIseelKeysValid(false);

                    // if there's a problem, do a recheck the next time a connection succeeds.
                    if (requestType == AuthTrigger.OnAccountChange || requestType == AuthTrigger.OnProfileUpdate)
                    {
                        recheckPending = true;
                    }
                    return;
                }

                String result = this.httpRequest.getResponseData();
                ConnectionLogger.debug(TAG, String.format("processing iSEEL resposne stream: %s", result));

                parseIseelResponse(result, naiString);
            }
        }

        public void sendHttpRequest(AuthTrigger trigger, String url, int port, String xml)
        {
            this.requestType = trigger;
            this.httpRequest.sendHttpRequest(url, port, xml);
        }

        public void setNaiString(String nai)
        {
            this.naiString = nai;
        }
    }

    /**
     * Maps the iSEEL response code text to enabled or not: 50 and 3 through 7 count as enabled,
     * while any other number, empty text or a non-number counts as disabled.
     */
    private static class ResponseCodeParser
    {
        private static final List<Integer> validCodes = new ArrayList<Integer>();

        static
        {
            validCodes.add(3);
            validCodes.add(4);
            validCodes.add(5);
            validCodes.add(6);
            validCodes.add(7);
        }

        static boolean isEnabledResponse(String responseCode)
        {
            if (StringUtils.isNullOrEmpty(responseCode))
            {
                return false;
            }
            try
            {
                // Surrounding spaces are trimmed, so " 50 " gives 50 and true; "abc" throws
                // NumberFormatException, which is caught and gives false.
                int code = Integer.valueOf(responseCode.trim());

                // response code 50 means iSEEL is enabled.
                if (code == 50)
                {
                    return true;
                }

                return validCodes.contains(code);
            }
            catch (Exception e)
            {
                ConnectionLogger.error(TAG, "exception while parsing iSEEL response code");
                ConnectionLogger.error(TAG, e.getMessage());
                return false;
            }
        }

    }

    /**
     * Stores one entry per failed NAI in the private cached_nai_strings preferences: the key is
     * the plain NAI and the value its password encrypted with AES, plus one extra entry holding
     * the Base64 AES key. A repeated NAI overwrites its earlier password.
     */
    private class NaiCache
    {
        SharedPreferences prefs = null;

        private final String instanceKeyName = "cache_string_instance";

        NaiCache()
        {
            prefs = context.getSharedPreferences("cached_nai_strings", Context.MODE_PRIVATE);
        }

        // aes encryption method
        private String encrypt(String aesInheritingKey)
        {
            String key = getOrCreateAesKey();
            return EncryptionUtil.encryptDataUsingAES(key, aesInheritingKey);
        }

        // aes decryption method
        private String decrypt(String aesInheritedKey)
        {
            String temp = getOrCreateAesKey();
            byte[] key = Base64.decode(temp, Base64.DEFAULT);
            return EncryptionUtil.decryptDataUsingAES(key, aesInheritedKey);
        }

        private String defaultKeyBase64()
        {
            // placeholder for the built-in 16-byte fallback key
            byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            return Base64.encodeToString(key, Base64.DEFAULT);
        }


        /**
         * Reads the saved key, creates one through EncryptionUtil if none exists, and writes the
         * result back in finally on every call, so the first call fixes the key for later encrypt
         * and decrypt calls until clear removes it.
         */
        private String getOrCreateAesKey()
        {
            String key = prefs.getString(instanceKeyName, null);

            try
            {
                if (StringUtils.isNullOrEmpty(key))
                {
                    key = EncryptionUtil.getAESKey();
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                ConnectionLogger.error(TAG, e.getMessage());
                // If key creation throws NoSuchAlgorithmException, the fixed fallback from
                // defaultKeyBase64 is used and saved instead.
                key = defaultKeyBase64();
            }
            finally
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(instanceKeyName, key);
                editor.commit();
            }

            return key;
        }

        // check null before you call this !
        HashMap<String, String> loadAllNaiStrings()
        {
            // Builds an NAI-to-password map from every entry except the key entry; any exception,
            // such as a value that is not a String or fails to decrypt, makes the whole method
            // return null.
            synchronized (this)
            {
                try
                {
                    Map<String, ?> allKeys = prefs.getAll();

                    if (allKeys != null)
                    {
                        HashMap<String, String> map = new HashMap<String, String>();

                        for (Map.Entry<String, ?> entry : allKeys.entrySet())
                        {
                            // don't add the cache_string_instance key
                            if (entry.getKey().equals(instanceKeyName))
                            {
                                continue;
                            }

                            String encodedString = (String) entry.getValue();

                            String decodedString = decrypt(encodedString);

                            map.put(entry.getKey(), decodedString);
                        }
                        return map;
                    }
                }

                catch (Exception e)
                {
                    ConnectionLogger.error(TAG, "exception while reading cached nai. Error: ", e.getMessage());
                }

                return null;
            }
        }

        void storeNaiString(String nai, String bss_password)
        {
            // Encrypts and writes under the same lock as the reader and clear, so a store never
            // interleaves with a load or a clear.
            synchronized (this)
            {
                String encodedString = encrypt(bss_password);

                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(nai, encodedString);

                editor.commit();
            }
        }


        public void clear()
        {
            // Removes every entry, including the AES key entry.
            synchronized (this)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
            }
        }
    }

    /**
     * Starts an OnAccountChange check only when the change flags report the account active or
     * connected; the empty session id makes tryGetCredentials use its fixed default.
     */
    private class AccountChangeListener extends EventReceiver<OMAccountChangeEvent>
    {
        @Override
        public void onEvent(OMAccountChangeEvent event)
        {
            StatusFlags flags = event.getAccountChangeParams();

            if (flags != null && (flags.active || flags.connected))
            {
                ConnectionLogger.info(TAG, "account changed (domain/prefix changed), validating iseel");
                verifyInBackground(AuthTrigger.OnAccountChange, "");
            }
        }
    }

    /**
     * Tracks internet availability for prerequisitesMet and, on a successful connection, starts
     * the Wi-Fi replay and any pending recheck, each on its own thread.
     */
    private class ConnectionResultListener extends EventReceiver<OMConnectionResultEvent>
    {
        @Override
        public void onEvent(OMConnectionResultEvent event)
        {
            ConnectionEvent status = event.getStatus();

            if (status == ConnectionEvent.CONNECTED)
            {
                hasInternet = true;

                if (event.getNetworkType() == DataSource.WIFI)
                {
                    replayFailedNaisInBackground();
                }

                // on transition from false -> true, check again or will be "false" forever.
                if (recheckPending)
                {
                    ConnectionLogger.info(TAG, "previous iSEEL check didn't succeed, rechecking now");
                    // Cleared before starting, so one connection triggers at most one recheck; the
                    // new OnConnectionSuccess check does not set it again on a non-200 reply.
                    recheckPending = false;
                    verifyInBackground(AuthTrigger.OnConnectionSuccess, event.getCurrentSessionId());
                }
            }

            else if (status == ConnectionEvent.DISCONNECTED || status == ConnectionEvent.CONNECTION_FAILED)
            {
                hasInternet = false;
            }
        }
    }

    private class ISEELAuthEventListener extends EventReceiver<OMISEELAuthEvent>
    {
        @Override
        public void onEvent(OMISEELAuthEvent event)
        {
            onAuthenticationEvent(event.getNaiString(), event.getPassword(), event.isSuccess());
        }
    }

    // on a failed login (status = false) the nai string is cached to be rechecked later
    public void onAuthenticationEvent(final String nai, final String password, boolean status)
    {
        // Events are ignored until a provision reports iSEEL support, and successful logins are
        // not cached.
        if (!profileIseelSupported)
        {
            return;
        }

        if (status == false)
        {
            // Marks a recheck and caches the NAI with its password off the event thread; both take
            // effect at the next CONNECTED event and Wi-Fi replay.
            Runnable r = new Runnable()
            {
                public void run()
                {
                    ConnectionLogger.info(TAG, "authentication failed, will recheck iSEEL on next connection");
                    recheckPending = true;
                    naiCache.storeNaiString(nai, password);
                }
            };

            NamedThread n = new NamedThread(r, "iseel_cache_nai_string");
            n.start();
        }
    }

    /**
     * Reacts only to a provision that completed successfully: it resets the keys-valid flag,
     * reloads every iSEEL setting and the activation state, then starts an OnProfileUpdate check.
     */
    private class ProvisionListener implements ProvisionReceiver.ProvisionCallback
    {
        ProvisionReceiver dispatcher = new ProvisionReceiver();

        private void register2()
        {
            this.dispatcher.register(this);
        }

        @Override
        public void onProvisionCallback(OMProvisionEvent event)
        {
            ProvisionManager.ProvisionState state = event.getOperationState();
            ProvisionManager.ProvisionResult result = event.getResult();

            if (state == ProvisionManager.ProvisionState.PROVISION_COMPLETED
                    && result == ProvisionManager.ProvisionResult.SUCCESS)
            {
                ConnectionLogger.info(TAG, "provision completed event received, will initiate iSEEL validation");

                // Resetting first means isISEELEnabled reports false until the new check stores a
                // valid result.
                setIseelKeysValid(false);

                iseelPublicKey = ConfigManager.getInstance(context).getISEELPublicKey();
                iseelKeyVersion = ConfigManager.getInstance(context).getISEELKeyVersion();
                iseelAlgorithm = ConfigManager.getInstance(context).getISEELAlgorithm();
                profileIseelSupported = ConfigManager.getInstance(context).getProfileISEELSupported();
                iseelVerificationUrl = ConfigManager.getInstance(context).getISEELVerificationURL();
                usidEnabled = ConfigManager.getInstance(context).getProfileUSIDEnabled();
                checkCredEnabled = ConfigManager.getInstance(context).isCheckCredEnabled();
                appActivatedState = ClientSettings.getInstance(context).getAppActivatedState();
                verifyInBackground(AuthTrigger.OnProfileUpdate, "");
            }
        }
    }

    /**
     * Created along with the instance, so initialize can register it.
     */
    private ProvisionListener provisionListener = new ProvisionListener();
}
