/*
 * Simulates Firebase issuing a push token and checks that FCMInstanceIDService registers the
 * device with the backend under the stored PREF_UNIQUE_ID. deliverToken makes FirebaseInstanceId
 * start the manifest's service, then builds and runs that service from the recorded intent. Each
 * test waits for PREF_DEVICE_SAVED and reads back the backend's record of user id and token.
 */
package com.norvalix.spotla.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import testing.AppAccount;
import testing.Wait;

/** A new push token re-registers the device, anonymously or for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class FCMInstanceIDServiceTest {

    /** Firebase issues a token: the manifest's service is started and registers the device with it. */
    private void deliverToken(Application app, String token) {
        assertEquals(1, FirebaseInstanceId.getInstance().deliverToken(app, token));
        // Robolectric records service starts instead of running them, so the intent is taken from
        // the shadow and the service is created and started by hand.
        Intent started = shadowOf(app).getNextStartedService();
        // Start command with flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(FCMInstanceIDService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void newTokenRegistersTheDeviceWithoutAUser() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Application app = RuntimeEnvironment.getApplication();
            final SharedPreferences prefs = app.getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            // The device id is written before the token arrives, because the service registers the
            // device under this stored id.
            prefs.edit().putString("PREF_UNIQUE_ID", "device-1").commit();

            deliverToken(app, "token-1");

            assertTrue(Wait.until(5000, () -> prefs.getBoolean("PREF_DEVICE_SAVED", false)));
            // With no signed-in user the backend record carries "-1" as the user id, next to the
            // delivered token.
            assertArrayEquals(new String[]{"-1", "token-1"}, standIns.backend.getDevice("device-1"));
        }
    }

    @Test
    public void newTokenRegistersTheDeviceForTheSignedInUser() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Application app = RuntimeEnvironment.getApplication();
            final SharedPreferences prefs = app.getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            prefs.edit().putString("PREF_UNIQUE_ID", "device-2").commit();
            // Signing in user 7 locally is enough; the record then carries "7" instead of "-1".
            AppAccount.signIn(app, AppAccount.user(7, "ada@example.com", 0, "null", "null"));

            deliverToken(app, "token-2");

            assertTrue(Wait.until(5000, () -> prefs.getBoolean("PREF_DEVICE_SAVED", false)));
            assertArrayEquals(new String[]{"7", "token-2"}, standIns.backend.getDevice("device-2"));
        }
    }
}
