/*
 * Starts the client's background components once provisioning succeeds. One shared instance,
 * created with a context and a migration callback, registers on its own provisioning receiver.
 * Each successful event logs the profile id and version unless it comes from startup, then calls
 * activate. activate sets up helpers, the policy manager and the notification service only the
 * first time, but on every call it rechecks the activated state and, when that state is 2, starts
 * the monitoring receivers and sends a client record. onSuspendState and onResumeState stop and
 * restart the two monitoring helpers.
 */
package com.sollevel.activation;

import android.content.Context;
import android.content.Intent;

import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkListStore;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.device.ActivityDetectionUtil;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.EventLog;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.logs.LogManager;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.receivers.ProvisionReceiver;
import com.sollevel.service.NotificationService;
import com.sollevel.sqm.SqmClientHelper;
import com.sollevel.sqm.SqmHelper;
import com.sollevel.diagnostics.SqmConnectionHelper;

public class ClientInitializer extends BaseProvisionHandler {
    private Context context;
    private static ClientInitializer instance;
    /**
     * A second receiver, separate from the inherited eventBus, registered in the constructor and
     * not unregistered anywhere in this class.
     */
    private ProvisionReceiver eventBus2 = new ProvisionReceiver();
    private SqmClientHelper clientRecordSender;
    private LogManager clientHelper;
    private String TAG = "OM.ClientInitializer";
    /**
     * Guards the one-time setup in activate and is not reset anywhere in this class.
     */
    boolean activated = false;
    private AcaMigrationCallback callback;
    private CMPolicyManager dataManager;

    private ClientInitializer(Context context, AcaMigrationCallback callback) {
        this.context = context;
        eventBus2.register(this);
        this.callback = callback;
        clientHelper = new LogManager(context);
    }

    private void activate() {
        // Read before the one-time block, so each call sees the current state; e.g. with state 2,
        // a second successful provisioning still sends a client record although setup is skipped.
        boolean sendSQM = (ClientSettings.getInstance(context).getAppActivatedState() == 2);

        if (!activated) {
            Logger2.info(TAG, "activate");

            if (clientRecordSender == null)
                clientRecordSender = new SqmClientHelper(context);


            // These getInstance calls only create the helpers early; their return values are not
            // kept.
            SqmHelper.getInstance(context);

            RecentConnectionHelper.getInstance(context);

            AcaMigrationManager.getInstance(context).setAcaMigrationCallback(callback);

            NetworkListStore.getInstance(context).initialize();

            dataManager = CMPolicyManager.getInstance();
            dataManager.initialize(context, callback);

            DemeterManager.getInstance(context).initialize(false);

            // keep-alive: the service re-arms its own alarm from then on
            context.startService(new Intent(context, NotificationService.class));

            // Set only after every setup step has returned, so an exception above leaves it false
            // and a later call repeats the whole block.
            activated = true;
        }

        Logger2.info(TAG, String.format("sendSQM=%s", sendSQM));
        Logger2.info(TAG, "SDK version:", CoreUtil.getSDKVersion());

        if (sendSQM) {
            if (ClientSettings.getInstance(context).getPreSuspensionState()
                                                != 2)
                ActivityDetectionUtil.init(context);

            SqmHelper.getInstance(context).initReceiver();
            SqmConnectionHelper.getInstance(context).initialize();

            if (clientRecordSender != null)
                clientRecordSender.sendClientRecord();
        }
    }

    public void onResumeState() {
        SqmConnectionHelper.getInstance(context).initialize();
        SqmHelper.getInstance(context).initReceiver();
    }

    public void onSuspendState() {
        SqmConnectionHelper.getInstance(context).uninitialize();
        SqmHelper.getInstance(context).uninitReceiver();
    }

    /**
     * Static instance method for ClientInitializer
     * @return ClientInitializer instance
     */
    public static ClientInitializer getInstance() throws Exception{
        // Throws until the two-argument overload has created the instance.
        if (instance == null)
            throw new Exception("ClientInitializer is not initialized");
        return instance;
    }

    /**
     * The context and callback are used only when the instance is first created; later calls
     * return the existing instance and ignore both arguments.
     */
    public static ClientInitializer getInstance(Context context, AcaMigrationCallback callback) {
        if (instance == null)
            instance = new ClientInitializer(context, callback);

        return instance;
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent) {
        // Only a completed, successful provisioning triggers activation; startup events skip the
        // event-log entry but still activate.
        if (isProvisionSuccessful(provisionEvent.getOperationState(), provisionEvent.getResult())) {

            if (!provisionEvent.isStartUp()) {
                String profileID       = StringUtils.null2Empty(ConfigManager.getInstance(context).getProfileID());
                String profileVersion  = StringUtils.null2Empty(ConfigManager.getInstance(context).getProfileVersion());

                EventLog.log(TAG, "Provision Completed. ProfileId :  ", profileID, " Profile Version : ", profileVersion);
            }

            activate();
        }

        super.onProvisionCallback(provisionEvent);
    }

}
