/*
 * Starts activation with login credentials. The constructor takes the application context from
 * SolleVel and gets the ActivationManager for it. activate then passes three things to that
 * manager: the configured activation server URL, the credentials, and the caller's Handler.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.credentials.LoginCredentials;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.Logger2;

class CredentialActivation implements Activator {

    private final ActivationManager manager;
    private final Context context;
    private final LoginCredentials credentials;
    
    /**
     * The application context must already be available from SolleVel when this runs.
     */
    CredentialActivation(LoginCredentials credential) throws SmcException {
        this.credentials = credential;
        this.context = SolleVel.getApplicationContext();
        manager = ActivationManager.getInstance(context);
    }

    @Override
    public boolean activate(Handler handler) {
        Logger2.v("SMCCredentialActivation",
                "Starting credential activation");
        
        
        ConfigManager configManager = ConfigManager.getInstance(context);
        manager.activate(configManager.getSdkActivationServerURL(),
                credentials, handler );
        
        return true;
        
    }

}
