package com.sollevel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import testing.Activation;
import testing.Wait;

/** The provisioning URL as the OS hands it to the ClientProvisioning job service. */
final class ProvisioningUrl {

    private ProvisioningUrl() {
    }

    /**
     * Runs the ClientProvisioning service on a provisioning URL's query as JobIntentService does:
     * the work on a thread of its own, then the service is destroyed. Returns the first result the
     * service broadcast, -1 for none.
     */
    static int provision(String query) {
        final List<Integer> results = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getIntExtra(ClientProvisioning.extraResultKey, -1));
            }
        };
        Activation.context().registerReceiver(receiver, new IntentFilter(ClientProvisioning.resultAction),
                Context.RECEIVER_NOT_EXPORTED);
        ServiceController<ClientProvisioning> service = Robolectric.buildService(ClientProvisioning.class).create();
        Thread work = new Thread(() -> service.get().onHandleWork(
                new Intent().setData(Uri.parse("clientx://provision?" + query))));
        work.start();
        Wait.until(20000, () -> !work.isAlive());
        service.destroy();
        Wait.until(1000, () -> !results.isEmpty());
        Activation.context().unregisterReceiver(receiver);
        return results.isEmpty() ? -1 : results.get(0);
    }
}
