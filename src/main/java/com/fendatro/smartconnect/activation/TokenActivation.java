/*
 * Starts activation with a token, the same way as credential activation. The token, the configured
 * activation server URL and the caller's Handler go to the ActivationManager for the application
 * context.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SmcException;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.Logger2;

class TokenActivation implements Activator {

    private final Context context;
    private final ActivationManager manager;
    private final TokenHolder tokenSource;

    TokenActivation(TokenHolder tokenSource) throws SmcException {
        this.tokenSource = tokenSource;
        context = SolleVel.getApplicationContext();
        manager = ActivationManager.getInstance(context);
    }

    @Override
    public boolean activate(Handler handler) {
        Logger2.v("SMCTokenActivation", "Starting activation");

        ConfigManager configManager = ConfigManager.getInstance(context);
        manager.activate(configManager.getSdkActivationServerURL(),
                tokenSource.getToken(), handler);

        return true;
    }

    /**
     * Keeps the token's toString value, taken once at construction; a null token throws
     * NullPointerException there.
     */
    static class TokenHolder {

        private final String token;

        TokenHolder(Object token) {
            this.token = token.toString();
        }

        String getToken() {
            return this.token;
        }

    }

}
