/*
 * Base for classes that react to provisioning events: each instance gets its own ProvisionReceiver
 * and a callback to override. A helper treats a run as successful only when the state is
 * PROVISION_COMPLETED and the result is SUCCESS.
 */
package com.sollevel.activation;

import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receivers.ProvisionReceiver;

public class BaseProvisionHandler implements ProvisionReceiver.ProvisionCallback {
    protected ProvisionReceiver eventBus = new ProvisionReceiver();

    @Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent) {
        //Override me
    }

    protected boolean isProvisionSuccessful(ProvisionState state,
                                         ProvisionResult result) {
        if (state == ProvisionState.PROVISION_COMPLETED &&
            result == ProvisionResult.SUCCESS)
            return true;

        return false;
    }

}
