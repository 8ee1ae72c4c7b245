/*
 * Checks the Settings tab of MainActivity in Robolectric runs with StandIns open.
 * AppAccount.signIn stores a user before the activity is built, and settingsView finds the tab's
 * view among the attached fragments. One test signs out, then inspects what is left in UserStore,
 * in the global_prefs file and in MainActivity.currentTab. Another clicks every account button and
 * checks which screen each one starts. The last runs with no user at all.
 */
package com.norvalix.spotla.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.ContactActivity;
import com.norvalix.spotla.HowToActivity;
import com.norvalix.spotla.LoginActivity;
import com.norvalix.spotla.MainActivity;
import com.norvalix.spotla.MyPlanActivity;
import com.norvalix.spotla.PaymentMethodsActivity;
import com.norvalix.spotla.PersonalInfoActivity;
import com.norvalix.spotla.PromotionsActivity;
import com.norvalix.spotla.R;
import com.norvalix.spotla.TermsActivity;
import com.norvalix.spotla.database.UserStore;
import com.sollevel.config.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import testing.AppAccount;
import testing.AppScreens;
import testing.Wait;

/** The Settings tab shows the local profile, links to the account screens and signs out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Returns the root view of the first SettingsFragment held by the activity's support fragment
     * manager, and fails with an AssertionError if none is attached.
     */
    private static View settingsView(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Settings tab");
    }

    @Test
    public void signOutRemovesTheUserAndDeactivatesTheSdk() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            // The user is stored before setup(), so the tab reads a signed-in profile when it
            // builds its view.
            AppAccount.signIn(app, AppAccount.user(3, "ada@example.com", 1, "null", "null"));
            SharedPreferences prefs = app.getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            // Sign-out must remove the plan, discount and device keys written here but keep
            // PREF_UNIQUE_ID. commit() writes synchronously, so the values are in place before the
            // activity starts.
            prefs.edit().putBoolean("PREF_PLAN_ACTIVATED", true).putString("PREF_USER_DISCOUNT_CODE", "wifi4u")
                    .putBoolean("PREF_DEVICE_SAVED", true).putString("PREF_UNIQUE_ID", "device-3").commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The activated state is set after setup(), so the final wait on isActivated() can
            // only pass if sign-out itself changes it.
            ClientSettings.getInstance(SolleVel.getApplicationContext()).setActivatedState(2);

            View settings = settingsView(activity);
            // When signed in, the profile scroll view is shown and the not-signed-in block is
            // hidden.
            assertEquals(View.VISIBLE, settings.findViewById(R.id.sv_settings).getVisibility());
            assertEquals(View.GONE, settings.findViewById(R.id.rl_not_logged_in).getVisibility());
            assertEquals("Ada Lovelace", ((TextView) settings.findViewById(R.id.tv_full_name)).getText().toString());
            assertEquals("ada@example.com", ((TextView) settings.findViewById(R.id.tv_user_email)).getText().toString());
            assertEquals("Joined on: 2024-05-01", ((TextView) settings.findViewById(R.id.tv_joined_on)).getText().toString());

            // currentTab is set to 2 first, so the later check for 1 shows that sign-out reset it
            // rather than leaving an earlier value in place.
            MainActivity.currentTab = 2;
            settings.findViewById(R.id.btn_sign_out).performClick();
            // Signing out starts MainActivity again.
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // A new UserStore on the same context counts the stored users; zero means the
            // signed-in row was deleted.
            UserStore store = new UserStore(app);
            store.open();
            assertEquals(0, store.getUsersCount());
            store.close();
            assertFalse(prefs.contains("PREF_USER_LOGGED_IN"));
            assertFalse(prefs.contains("PREF_PLAN_ACTIVATED"));
            assertFalse(prefs.contains("PREF_USER_DISCOUNT_CODE"));
            assertFalse(prefs.contains("PREF_DEVICE_SAVED"));
            assertEquals("device-3", prefs.getString("PREF_UNIQUE_ID", null));
            assertEquals(1, MainActivity.currentTab);
            // The SDK's state changes asynchronously, so it is polled for up to 5000 ms.
            assertTrue(Wait.until(5000, () -> !SolleVel.isActivated()));
        }
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            AppAccount.signIn(RuntimeEnvironment.getApplication(), AppAccount.user(4, "ada@example.com", 0, "null", "null"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View settings = settingsView(activity);

            // buttons and screens are parallel arrays: the button at index i must start the screen
            // at index i. The loop runs over buttons.length, so a button added without a matching
            // screen throws ArrayIndexOutOfBoundsException. HowToActivity and TermsActivity are
            // each reached from two buttons.
            int[] buttons = {R.id.btn_settings_signin, R.id.btn_how_it_works, R.id.btn_terms_conds,
                    R.id.btn_personal_info, R.id.btn_my_plan, R.id.btn_payment_methods, R.id.btn_promotion,
                    R.id.btn_howto, R.id.btn_contact_us, R.id.btn_terms};
            Class<?>[] screens = {LoginActivity.class, HowToActivity.class, TermsActivity.class,
                    PersonalInfoActivity.class, MyPlanActivity.class, PaymentMethodsActivity.class,
                    PromotionsActivity.class, HowToActivity.class, ContactActivity.class, TermsActivity.class};
            for (int i = 0; i < buttons.length; i++) {
                settings.findViewById(buttons[i]).performClick();
                // asSubclass turns the Class<?> into a Class of Activity for AppScreens.startedBy;
                // it throws ClassCastException if an entry is not an Activity.
                assertTrue(AppScreens.startedBy(activity, screens[i].asSubclass(Activity.class)) != null);
            }
        }
    }

    @Test
    public void signedOutShowsOnlyTheSignInPrompt() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // No user is signed in, so only the sign-in prompt should be visible.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View settings = settingsView(activity);

            assertEquals(View.GONE, settings.findViewById(R.id.sv_settings).getVisibility());
            assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_not_logged_in).getVisibility());
        }
    }
}
