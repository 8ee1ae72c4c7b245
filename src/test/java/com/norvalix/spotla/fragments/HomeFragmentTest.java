/*
 * Drives the Home tab through MainActivity against StandIns' backend and activation server. The
 * first test builds a backend user with a card and a bought plan, then registers an activation
 * account with the order's ipass_pwd and signs in a local user that is still inactive. It then
 * checks that startup activates the engine, updates the preference and the local user row,
 * registers the device and restarts the screen two seconds later showing the plan. The second test
 * holds the backend's monitor while the screen lives and dies, and checks that the late device
 * registration is still stored. The third broadcasts connection progress events through
 * EventCenter and reads the status views.
 */
package com.norvalix.spotla.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.MainActivity;
import com.norvalix.spotla.R;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.ui.EditDialog;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import standin.StandIns;
import testing.Activation;
import testing.AppAccount;
import testing.Wait;

/**
 * The Home tab registers the device, follows the plan on the backend, activates the SDK with
 * the plan's credentials, and shows the live connection status.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void boughtPlanActivatesTheSdkAndShowsThePlan() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            int userId = AppAccount.addBackendUser(standIns);
            // Creates the plan the purchase below refers to; the id "plan_1m" must match the one
            // passed to AppAccount.buy.
            standIns.backend.addPlan("plan_1m", "Month", 999, "month", 1);
            String[] card = AppAccount.saveCard(standIns, userId, "ada@example.com", "tok_visa");
            // The null last argument buys without a coupon, unlike the "lapsed" purchases in
            // HomePlanStatusTest.
            AppAccount.buy(userId, "plan_1m", card, null);
            // The order row is found by user_id, and its ipass_pwd is the plan's engine password
            // used for activation below.
            JSONObject order = AppAccount.get("orders", "user_id", String.valueOf(userId));
            String ipassPwd = order.getString("ipass_pwd");
            // The SDK account the plan comes with, on the activation server.
            Activation.install(standIns);
            // The activation account is given the order's password, so activation succeeds only if
            // the app passes that password through from the backend.
            standIns.activation.addAccount("", "ada", Activation.DOMAIN, ipassPwd, Activation.PROFILE_ID);
            // Signed in before the purchase: the local row is not active and has no SDK password yet.
            AppAccount.signIn(app, new User(userId, "Ada", "Lovelace", "ada@example.com", "ada@example.com", 0,
                    "password1", "null", "GB", card[0], card[1], "2024-05-01 10:00:00"));
            // This file is where the app keeps its flags, such as PREF_PLAN_ACTIVATED,
            // PREF_DEVICE_SAVED and PREF_UNIQUE_ID.
            final SharedPreferences prefs = app.getSharedPreferences("global_prefs", Context.MODE_PRIVATE);

            // The controller is kept to check later that this screen finished and what it started.
            ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();

            // The 20000 ms limit covers the whole chain up to the toast: plan lookup on the
            // backend, then activation.
            assertTrue(Wait.until(20000, () -> "Your trial plan is activated".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(SolleVel.isActivated());
            assertTrue(prefs.getBoolean("PREF_PLAN_ACTIVATED", false));
            UserStore store = new UserStore(app);
            store.open();
            // The local row, which was signed in inactive and without a password, must now be
            // active and hold the order's password.
            assertEquals(1, store.getUser().getActive());
            assertEquals(ipassPwd, store.getUser().getIpassPwd());
            store.close();
            // Device registration is awaited separately because it finishes independently of the
            // toast.
            assertTrue(Wait.until(5000, () -> prefs.getBoolean("PREF_DEVICE_SAVED", false)));
            // Element 0 of the device record is the owning user's id, here the signed-in user;
            // compare the "-1" stored when nobody is signed in.
            assertEquals(String.valueOf(userId), standIns.backend.getDevice(prefs.getString("PREF_UNIQUE_ID", null))[0]);

            // Two seconds later the screen starts again, now with the plan.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // idleFor has advanced the main looper by two seconds, which runs the delayed restart
            // that is read here.
            Intent restart = shadowOf(start.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(start.get().isFinishing());
            // The recorded intent is replayed so the new screen gets exactly what the old one
            // sent.
            MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            final TextView plan = again.findViewById(R.id.tv_your_plan);
            assertTrue(Wait.until(5000, () -> "Month".equals(plan.getText().toString())));
            // current_period_end is in seconds, so it is multiplied by 1000 for Date and then
            // formatted in the default locale, as the screen does.
            String renewal = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
                    .format(new Date(order.getJSONObject("subscription").getLong("current_period_end") * 1000));
            assertEquals(renewal, ((TextView) again.findViewById(R.id.tv_renewal_date)).getText().toString());
            // Activation with a plan also turns the engine's autoconnect preference on.
            assertTrue(UserPreferences.getInstance(SolleVel.getApplicationContext()).isAutoconnect());
        }
    }

    /**
     * Checks that device registration still completes, and is stored, when the backend answers
     * only after the screen has been destroyed.
     */
    @Test
    public void deviceRegistrationAnsweredAfterTheScreenClosedIsKept() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            final SharedPreferences prefs = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            // Holding the backend's monitor covers the screen's whole lifecycle; it is released
            // only after destroy().
            synchronized (standIns.backend) {
                // The backend answers only once the user has left the screen.
                Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            }
            assertTrue(Wait.until(5000, () -> prefs.getBoolean("PREF_DEVICE_SAVED", false)));
            // With no user signed in in this test, the device record stores "-1" as its user.
            assertEquals("-1", standIns.backend.getDevice(prefs.getString("PREF_UNIQUE_ID", null))[0]);
        }
    }

    /**
     * Wraps a WifiNetwork with fixed BSSID, capabilities, level and frequency in a user-triggered
     * progress event and broadcasts it. Only the status and the SSID vary between callers, and
     * listeners may update the views later, so callers poll.
     */
    private static void progress(ConnectionEvent status, String ssid) {
        WifiNetwork network = new WifiNetwork(ssid, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412, "WPA2");
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(status, network, ConnectionTrigger.USER_CONN,
                0, null, null, null));
    }

    @Test
    public void statusLineFollowsTheConnectionAndAsksForAMissingKey() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // Committed before the screen is built, so the Home tab starts with this flag already
            // set.
            RuntimeEnvironment.getApplication().getSharedPreferences("global_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("PREF_PLAN_ACTIVATED", true).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final TextView status = activity.findViewById(R.id.tv_connected);
            final TextView network = activity.findViewById(R.id.tv_wifi_name);
            ImageView icon = activity.findViewById(R.id.iv_connected);

            progress(ConnectionEvent.CONNECTED, "CafeNet");
            assertTrue(Wait.until(5000, () -> "Connected".equals(status.getText().toString())));
            assertEquals("CafeNet", network.getText().toString());
            // A successful connect shows the green check drawable.
            assertEquals(R.drawable.ic_check_circle_green_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

            progress(ConnectionEvent.DISCONNECTED, "CafeNet");
            assertTrue(Wait.until(5000, () -> "Disconnected".equals(status.getText().toString())));
            // On disconnect the network name falls back to "Offline" rather than keeping the last
            // SSID.
            assertEquals("Offline", network.getText().toString());

            TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM operator name set here is what the status shows next to the cellular
            // generation.
            shadowOf(telephony).setSimOperatorName("Orange");
            // A cellular connect, auto-triggered, with type "LTE", is shown as "4G" followed by
            // the operator name in parentheses.
            EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionEvent.CONNECTED,
                    new CellNetworkInfo(RuntimeEnvironment.getApplication(), "LTE"), ConnectionTrigger.AUTO_CONN, 0, null, null, null));
            assertTrue(Wait.until(5000, () -> "4G (Orange)".equals(network.getText().toString())));
            assertEquals("Connected", status.getText().toString());

            progress(ConnectionEvent.WIFI_KEY_REQUIRED, "LockedNet");
            assertTrue(Wait.until(5000, () -> "WiFi Key Required".equals(status.getText().toString())));
            // A missing key switches to the orange warning drawable and also opens the key dialog.
            assertEquals(R.drawable.ic_warning_orange_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
            // The dialog arrives through a fragment transaction, so pending transactions are
            // flushed before the lookup by tag.
            activity.getSupportFragmentManager().executePendingTransactions();
            EditDialog dialog = (EditDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag("WiFiPasswordInputDialogFragment");
            assertEquals("LockedNet", ((TextView) dialog.getView().findViewById(R.id.tv_edit_key_ssid)).getText().toString());
        }
    }
}
