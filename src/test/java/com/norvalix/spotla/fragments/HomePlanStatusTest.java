/*
 * Checks how the Home tab reacts to the plan's state on the backend, across several starts of
 * MainActivity in one test. The first start comes before activation, so the engine is started in
 * this test. Purchases with and without the "lapsed" coupon then switch the plan between lapsed
 * and renewed, and each start is checked against the preference flag, the engine's suspended state
 * and the local user's active column. restarted advances the main looper by the Home tab's
 * two-second delay and returns the screen that was launched. The last step destroys the screen
 * inside that delay and expects nothing to be launched.
 */
package com.norvalix.spotla.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.MainActivity;
import com.norvalix.spotla.R;
import com.norvalix.spotla.database.UserStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.StandIns;
import testing.Activation;
import testing.AppAccount;
import testing.AppScreens;
import testing.Wait;

/**
 * A lapsed plan suspends the activated SDK and shows the buy layout again; a renewed plan
 * resumes the SDK. (Alone in its class: suspending needs the engine started in the same test.)
 */
@RunWith(RobolectricTestRunner.class)
public class HomePlanStatusTest {

    /**
     * Opens the store, reads the active column of the signed-in user and closes it again; getUser
     * must not return null, so a user must be signed in first.
     */
    private static int storedActive(Context context) {
        UserStore store = new UserStore(context);
        store.open();
        int active = store.getUser().getActive();
        store.close();
        return active;
    }

    /** After the two seconds the Home tab waits, the start screen it launches again. */
    private static MainActivity restarted(MainActivity main) {
        // Two seconds is the delay before the Home tab relaunches; advancing the looper that far
        // runs the pending relaunch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return AppScreens.startedBy(main, MainActivity.class);
    }

    @Test
    public void lapsedPlanSuspendsTheSdkAndARenewedOneResumesIt() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            final SharedPreferences prefs = app.getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            // This first start happens before activation, so the engine that is later suspended
            // was started within this test.
            AppScreens.start();
            if (!SolleVel.isActivated()) {
                Activation.activate(standIns);
            }
            int userId = AppAccount.addBackendUser(standIns);
            standIns.backend.addPlan("plan_1m", "Month", 999, "month", 1);
            standIns.backend.addCoupon("lapsed", 0);
            String[] card = AppAccount.saveCard(standIns, userId, "ada@example.com", "tok_1");
            // A purchase with the "lapsed" coupon leaves a plan that the backend reports as
            // lapsed.
            AppAccount.buy(userId, "plan_1m", card, "lapsed");
            // The local user is signed in as active (1), so the screen has to turn it to 0 itself.
            AppAccount.signIn(app, AppAccount.user(userId, "ada@example.com", 1, card[0], card[1]));

            MainActivity main = AppScreens.start();
            // Waits for the flag to turn false; the default of true makes a missing key count as
            // still active.
            assertTrue(Wait.until(5000, () -> !prefs.getBoolean("PREF_PLAN_ACTIVATED", true)));
            assertTrue(SolleVel.isSuspended());
            assertEquals(0, storedActive(app));
            MainActivity again = restarted(main);
            // After the relaunch the buy layout is shown again, which is recognisable by btn_buy.
            assertTrue(again.findViewById(R.id.btn_buy) != null);

            // A purchase with no coupon renews the plan, and the next start must resume the
            // engine.
            AppAccount.buy(userId, "plan_1m", card, null);
            MainActivity renewed = AppScreens.start();
            assertTrue(Wait.until(5000, () -> prefs.getBoolean("PREF_PLAN_ACTIVATED", false)));
            assertFalse(SolleVel.isSuspended());
            assertTrue(SolleVel.isActivated());
            assertEquals(1, storedActive(app));
            // Runs the pending relaunch now, so it cannot be mistaken for the one checked at the
            // end.
            restarted(renewed);

            // Lapsed again, and the user leaves the screen within the two seconds: nothing starts.
            AppAccount.buy(userId, "plan_1m", card, "lapsed");
            // The controller is kept so the screen can be destroyed while its relaunch is still
            // pending.
            ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(Wait.until(5000, () -> !prefs.getBoolean("PREF_PLAN_ACTIVATED", true)));
            left.pause().stop().destroy();
            // The two seconds pass only after destroy(), so the delayed relaunch must have been
            // cancelled or skipped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
        }
    }
}
