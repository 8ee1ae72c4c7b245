package com.fendatro.smartconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.fendatro.smartconnect.connection.ConnectionManager;
import com.fendatro.smartconnect.connection.WiFiController;
import com.sollevel.activation.AuthorizationManager;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.CoreTrackerService;
import com.sollevel.auth.ISEELAccessHelper;
import com.sollevel.activation.ClientInitializer;
import com.sollevel.activation.ProvisionManager;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConnectionHistoryRecorder;
import com.sollevel.config.DataMigration;
import com.sollevel.device.BatteryMonitor;
import com.sollevel.device.ConfigResources;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.EncryptionUtil;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.lifecycle.AppForeground;
import com.sollevel.logbackconfig.LogbackInitializer;

/**
 * Static entry point of the SmartConnect SDK. The program hands it the application context once
 * through {@link #init(Context)}, which brings the engine up; the other calls need that done.
 * Activated states: 0 not activated, 1 default bundle, 2 activated, 3 activated and suspended.
 */
public final class SolleVel {

    private static final String TAG = "SMCSolleVel";

    private static Context appContext;
    private static ConnectionManager connectionManager;
    private static ClientInitializer clientInitializer;
    private static final UsageTracker usageTracker = new UsageTracker();

    private SolleVel() {
    }

    /**
     * Brings the engine up; only the first call does anything. Logging and the event bus come
     * first, since every later part logs and subscribes. The engine parts that wait for a
     * successful provisioning register before an already activated SDK announces it.
     */
    public static synchronized void init(Context context) {
        if (appContext != null) {
            return;
        }
        appContext = context;

        ConfigResources.setcontext(context);
        // The timestamped connection log (ConnectionLogger) is written only to the troubleshoot
        // files, which the log collection uploads.
        Logger2.createInstance(context, true);
        LogbackInitializer.init(context);
        EventCenter.getInstance().initialize(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new AppVisibility());
        EncryptionUtil.init();
        BatteryMonitor.init();
        // Analytics sees the engine's events from the start, activation included, unless this
        // app is listed as having it off.
        if (!CoreUtil.isAnalyticsDisabled(context)) {
            CoreTrackerService.getInstance().initialize(context, new ClientTracker(context, false));
        }

        // The iSEEL helper subscribes before any auth or provision event, so it sees the provisioning.
        ISEELAccessHelper.getInstance(context).initialize(context);
        SmcNotificationsCallback callback = new SmcNotificationsCallback(context);
        ProvisionManager provisionManager = ProvisionManager.getInstance(context);
        provisionManager.setProvisionManagerCallback(callback);
        AuthorizationManager.getInstance(context, callback);
        clientInitializer = ClientInitializer.getInstance(context, callback);
        connectionManager = ConnectionManager.getInstance(context, callback);
        ConnectionHistoryRecorder.getInstance(context);
        DataMigration.getInstance(context).handleUpgrade();

        Logger2.i(TAG, "initialized, activated state ", getActivatedState());
        if (isActivated()) {
            provisionManager.loadSMCManagerData();
            announceProvisioned();
        }
    }

    /**
     * Tells the engine, as a start-up event, that the stored provisioning is in place, so the
     * parts that start on a successful provisioning (Wi-Fi state machine, ClientInitializer,
     * auto-connect and QoE) come up as after an activation.
     */
    private static void announceProvisioned() {
        ProvisionManager.getInstance(appContext).sendProvisionIntent(
                ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, true);
    }

    private static void checkInitialized() throws SmcException {
        if (appContext == null) {
            throw new SmcException("SmartConnect is not initialized");
        }
    }

    /**
     * 0 (not activated) until init has run.
     */
    private static int getActivatedState() {
        if (appContext == null) {
            return 0;
        }
        return ClientSettings.getInstance(appContext).getAppActivatedState();
    }

    public static Context getApplicationContext() throws SmcException {
        checkInitialized();
        return appContext;
    }

    /**
     * Null until the preference profiles have been loaded after a provisioning.
     */
    public static PreferenceProfileManager getSMCPreferenceProfileManager() throws SmcException {
        checkInitialized();
        return ProvisionManager.getInstance(appContext).getSMCPreferenceProfileManager();
    }

    public static UsageTracker getUsageTracker() {
        return usageTracker;
    }

    public static WiFiController getConnectionManager() throws SmcException {
        checkInitialized();
        return connectionManager;
    }

    public static boolean isActivated() {
        int state = getActivatedState();
        return state == 2 || state == 3;
    }

    public static boolean isSuspended() {
        return getActivatedState() == 3;
    }

    /**
     * Suspends an activated SDK: the state before suspension is kept for resume, then the
     * connection and client services stop. Any other state is left as it is.
     */
    public static synchronized void suspend() {
        if (getActivatedState() != 2) {
            Logger2.w(TAG, "suspend ignored, activated state ", getActivatedState());
            return;
        }
        ClientSettings settings = ClientSettings.getInstance(appContext);
        settings.savePreSuspensionState();
        settings.setActivatedState(3);
        connectionManager.onSuspendState();
        clientInitializer.onSuspendState();
    }

    /**
     * Restores the state from before the suspension and restarts the services. The engine brings
     * its provisioned parts up again on the next successful provisioning, which is announced here.
     */
    public static synchronized void resume() {
        if (getActivatedState() != 3) {
            Logger2.w(TAG, "resume ignored, activated state ", getActivatedState());
            return;
        }
        ClientSettings.getInstance(appContext).restorePreSuspensionState();
        connectionManager.onResumeState();
        clientInitializer.onResumeState();
        announceProvisioned();
    }

    /**
     * Wipes the activation, the profile data and the stored credentials; the engine does this on
     * its own thread.
     */
    public static synchronized void deactivate() throws SmcException {
        checkInitialized();
        ProvisionManager.getInstance(appContext).deactivate(true);
    }

    /**
     * Tells the engine (AppVisibilityEvent) when the first of the app's activities starts and when
     * the last one stops, that is when its screens come to the foreground and go to the background.
     */
    private static final class AppVisibility implements Application.ActivityLifecycleCallbacks {
        private int started;

        @Override
        public void onActivityStarted(Activity activity) {
            if (started++ == 0) {
                AppForeground.setAppInForeground(true);
                EventCenter.getInstance().broadcast(new AppVisibilityEvent(true));
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--started == 0) {
                AppForeground.setAppInForeground(false);
                EventCenter.getInstance().broadcast(new AppVisibilityEvent(false));
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
