/*
 * Starts SDK activation with either login credentials or a token string and reports the outcome to
 * an ActivationListener. Each constructor picks the matching Activator. activate stores the
 * listener and gives a new ActivationHandler to that activator. The handler turns the message
 * codes posted during activation into onFail, onPostProgress or onSuccess calls on the stored
 * listener, so activate must store it before any message can arrive.
 */
package com.fendatro.smartconnect.activation;

import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.credentials.LoginCredentials;
import com.sollevel.device.Logger2;

public final class SmcActivation {

    private final Activator activator;
    private ActivationListener listener;

    public SmcActivation(LoginCredentials credential) throws SmcException {
        activator = new CredentialActivation(credential);
    }
    
    public SmcActivation(String token) throws SmcException {
        activator = new TokenActivation(new TokenActivation.TokenHolder(token));
    }

    /**
     * Throws when the listener is null. The no-argument Handler constructor binds to the calling
     * thread's Looper, so listener callbacks run on that thread and the caller needs a Looper.
     */
    public void activate(ActivationListener listener) throws SmcException {
        Logger2.i("SMCActivation", "starting activation");
        if ((listener == null) || (activator == null)) {
            throw new SmcException("Invaild Activation listener/constructor");
        }
        this.listener = listener;
        ActivationHandler activationHandler = new ActivationHandler();
        activator.activate(activationHandler);
    }

    public interface ActivationListener {

        void onFail(int error, String trace);

        void onPostProgress();

        void onSuccess();
    }

    private class ActivationHandler extends Handler {

        // message ids posted by the activation manager
        @Override
        public void handleMessage(Message msg) {
            // Codes -2, -1 and 201 to 211 go to onFail with msg.obj cast to String, 6 goes to
            // onSuccess, and 1 to 4 go to onPostProgress; any other code is ignored without a
            // callback.
            switch (msg.what) {
                case -2:
                case -1:
                    listener.onFail(msg.what, (String) msg.obj);
                    return;

                case 6:
                    listener.onSuccess();
                    return;

                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                case 206:
                case 207:
                case 208:
                case 209:
                case 210:
                case 211:
                    listener.onFail(msg.what, (String) msg.obj);
                    return;
                case 1:
                case 2:
                case 3:
                    listener.onPostProgress();
                    return;

                case 4:
                    Logger2.i("SMCActivation", "Activation is completed, waiting for loading of profiles");
                    listener.onPostProgress();
                    return;
            }
        }

    }

}
