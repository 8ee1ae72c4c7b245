package com.sollevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.norvalix.spotla.MainActivity;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/** Provisioning by profile id + PIN through the ClientProvisioning service (the URL path). */
@RunWith(RobolectricTestRunner.class)
public class ClientProvisioningTest {

    private final List<Integer> results = new ArrayList<>();

    private int provision(String query) {
        Context context = Activation.context();
        results.clear();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getIntExtra(ClientProvisioning.extraResultKey, -1));
            }
        }, new IntentFilter(ClientProvisioning.resultAction), Context.RECEIVER_NOT_EXPORTED);
        ServiceController<ClientProvisioning> service = Robolectric.buildService(ClientProvisioning.class).create();
        // As JobIntentService runs the work: on a thread of its own, then the service is destroyed.
        Thread work = new Thread(() -> service.get().onHandleWork(
                new Intent().setData(Uri.parse("clientx://provision?" + query))));
        work.start();
        Wait.until(20000, () -> !work.isAlive());
        service.destroy();
        Wait.until(1000, () -> !results.isEmpty());
        return results.isEmpty() ? -1 : results.get(0);
    }

    @Test
    public void provisionsByProfileIdAndPin() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.install(standIns);

            assertEquals(33, provision("pid=" + Activation.PROFILE_ID + "&pin=0000"));
            assertEquals(0, provision("pid=" + Activation.PROFILE_ID + "&pin=" + Activation.PIN
                    + "&username=" + Activation.USER + "&password=" + Activation.PASSWORD));

            Context context = Activation.context();
            assertTrue(Wait.until(10000, () -> ClientSettings.getInstance(context).getAppActivatedState() == 2));
            assertEquals(Activation.PROFILE_ID, ConfigManager.getInstance(context).getProfileID());
            assertEquals(Activation.USER, UserPreferences.getInstance(context).getUserName());
            assertEquals(Activation.PIN, UserPreferences.getInstance(context).getPin());
        }
    }
}
