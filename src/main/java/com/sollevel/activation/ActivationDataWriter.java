/*
 * Copies the values that a credentials parser extracted during activation into persistent
 * settings. The prefix, user name, domain and password go into user preferences. An "AutoAssigned"
 * credential type also stores the dynamic credential data, turns off account settings and
 * recreates the accounts. A non-empty dialer id becomes the client id. The directory-service
 * registration flag is then set from the response status and code.
 */
package com.sollevel.activation;

import android.content.Context;

import com.sollevel.auth.ixvirio.DsRegistrar;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.CredentialsParser;
import com.sollevel.config.UserPreferences;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

public class ActivationDataWriter {
    private final String TAG = "ActivationDataWriter";
    private Context context;

    public ActivationDataWriter(Context context) {
        this.context = context;
    }

    /**
     * Does nothing for a null parser. The password, dialer id and registration fields are checked
     * before use, while prefix, user name and domain are written exactly as the parser returns
     * them.
     */
    public void save(CredentialsParser credParser) {
        if (credParser == null)
            return;

        UserPreferences preferences = UserPreferences.getInstance(context);

        String password      = credParser.getPassword();
        String username      = credParser.getUsername();
        String prefix        = credParser.getPrefix();
        String domain        = credParser.getDomain();
        String credType      = credParser.getCredType();
        String activationEmail = credParser.getActivationEmail();
        String secret        = credParser.getSecret();
        String authToken     = credParser.getAuthToken();

        preferences.setCredentials(prefix, username, domain, true);

        if (password != null)
            preferences.setPassword(password);

        // The comparison ignores case, so "autoassigned" also takes this branch; any other or
        // empty type leaves account settings untouched.
        if (!StringUtils.isNullOrEmpty(credType) && credType.equalsIgnoreCase("AutoAssigned")) {
            //We have received dynamic credentials (CFC enabled client)
            preferences.setDynamicCredData(credType, activationEmail, secret, authToken);
            ClientSettings.getInstance(context).enableAccountSettings(false);
            ConfigManager.getInstance(context).createAccounts();
            Logger2.info(TAG, "Received AutoAssigned credentials, (CFC enabled client)");
        }

        String dialerId   = credParser.getDialerId();
        if (!StringUtils.isNullOrEmpty(dialerId)) {
            ClientSettings.setClientID(context, dialerId);
        }

        String dsResponseCode   = credParser.getDSResponseCode();
        String dsResponseMsg    = credParser.getDSResponseMsg();
        String dsResponseStatus = credParser.getDSResponseStatus();

        Logger2.info(TAG, "dsRegisterResponse: Status=", dsResponseStatus,
                " Msg=", dsResponseMsg, " ,Code=", dsResponseCode);

        // The flag is set true only when status is "OK" and code is "0", ignoring case. If both
        // are present but differ, e.g. status "OK" with code "3", the stored flag is left
        // unchanged. If either is null or empty it is set false.
        if (!StringUtils.isNullOrEmpty(dsResponseCode) && !StringUtils.isNullOrEmpty(dsResponseStatus)) {
            if ((dsResponseStatus.compareToIgnoreCase("OK") == 0) && (dsResponseCode.compareToIgnoreCase("0") == 0)) {
                DsRegistrar dsRegistrar  = new DsRegistrar(context);
                dsRegistrar.setDSRegistered(true);
            }
        } else {
            DsRegistrar dsRegistrar  = new DsRegistrar(context);
            dsRegistrar.setDSRegistered(false);
        }


    }
}
