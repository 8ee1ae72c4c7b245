/*
 * Exercises the sign-in, personal info, plan, promotion and contact screens, each opened through
 * AppScreens.openFromSettings on a freshly started MainActivity. Backend state is built first with
 * AppAccount helpers on the StandIns backend, or a local user is signed in directly. Each test
 * types invalid input and checks the field errors, then valid input, then reads the result from
 * the UserStore database, the global_prefs preferences or the backend's recorded messages.
 */
package com.norvalix.spotla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testing.AppAccount;
import testing.AppScreens;
import testing.Wait;

/** The account screens the Settings tab starts, with their input rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Opens a store, reads the user and closes it, so each check sees the current row and leaves
     * no store open. getUser's result is returned without a null check.
     */
    private static User storedUser(Context context) {
        UserStore store = new UserStore(context);
        store.open();
        User user = store.getUser();
        store.close();
        return user;
    }

    /**
     * Sets the text directly; the cast fails if the id does not name an EditText.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signInStoresTheAccountAndTheStartShowsThePlan() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            // The backend side comes first: a user, a one-month plan priced 999, a saved card
            // whose customer and card ids come back as card[0] and card[1], and a purchase of that
            // plan.
            int userId = AppAccount.addBackendUser(standIns);
            standIns.backend.addPlan("plan_1m", "Month", 999, "month", 1);
            String[] card = AppAccount.saveCard(standIns, userId, "ada@example.com", "tok_1");
            AppAccount.buy(userId, "plan_1m", card, null);
            final LoginActivity login = AppScreens.openFromSettings(AppScreens.start(), R.id.btn_settings_signin, LoginActivity.class);

            // Both fields are invalid at once. The email only needs some error, while the password
            // error text is pinned exactly.
            type(login, R.id.et_login_email, "not-an-email");
            type(login, R.id.et_login_password, "short");
            login.findViewById(R.id.btn_login).performClick();
            assertNotNull(((EditText) login.findViewById(R.id.et_login_email)).getError());
            assertEquals("The password has at least 8 characters",
                    ((EditText) login.findViewById(R.id.et_login_password)).getError().toString());

            // A valid email with the wrong password reaches the backend and is refused with a
            // toast. Wait.until covers the asynchronous reply.
            type(login, R.id.et_login_email, "ada@example.com");
            type(login, R.id.et_login_password, "password2");
            login.findViewById(R.id.btn_login).performClick();
            assertTrue(Wait.until(5000, () -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast())));

            // The right password finishes the screen. The stored user must then carry the backend
            // id, the email and both card ids from saveCard, and global_prefs holds the logged-in
            // flag.
            type(login, R.id.et_login_password, "password1");
            login.findViewById(R.id.btn_login).performClick();
            assertTrue(Wait.until(5000, login::isFinishing));
            User user = storedUser(app);
            assertEquals(userId, user.getId());
            assertEquals("ada@example.com", user.getEmail());
            assertEquals(card[0], user.getStripeId());
            assertEquals(card[1], user.getDefaultCard());
            assertTrue(app.getSharedPreferences("global_prefs", Context.MODE_PRIVATE).getBoolean("PREF_USER_LOGGED_IN", false));

            // Back at the start, the Home tab shows the subscriber's plan.
            MainActivity main = AppScreens.startedBy(login, MainActivity.class);
            // The plan name arrives asynchronously, so the TextView is polled instead of read
            // once.
            final TextView plan = main.findViewById(R.id.tv_your_plan);
            assertTrue(Wait.until(5000, () -> "Month".equals(plan.getText().toString())));
            // No SDK account for this plan on the activation server: the attempt ends in a refusal.
            assertTrue(Wait.until(20000, () -> "Your trial plan is not activated".equals(ShadowToast.getTextOfLatestToast())));
        }
    }

    @Test
    public void personalInfoSavesValidNamesAndATwoLetterCountry() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            AppAccount.signIn(app, AppAccount.user(9, "ada@example.com", 0, "null", "null"));
            PersonalInfoActivity screen = AppScreens.openFromSettings(AppScreens.start(), R.id.btn_personal_info,
                    PersonalInfoActivity.class);
            assertEquals("GB", ((EditText) screen.findViewById(R.id.et_home_country)).getText().toString());

            // An empty first name and a one-letter country each get their own error and the screen
            // stays open, so save checks every field.
            type(screen, R.id.et_first_name, "");
            type(screen, R.id.et_home_country, "G");
            screen.findViewById(R.id.btn_save_personal_info).performClick();
            assertNotNull(((EditText) screen.findViewById(R.id.et_first_name)).getError());
            assertNotNull(((EditText) screen.findViewById(R.id.et_home_country)).getError());
            assertFalse(screen.isFinishing());

            // Lower-case "fr" is accepted and stored as FR. Save finishes the screen at once, so
            // no wait is needed.
            type(screen, R.id.et_first_name, "Augusta");
            type(screen, R.id.et_home_country, "fr");
            screen.findViewById(R.id.btn_save_personal_info).performClick();
            assertTrue(screen.isFinishing());
            User user = storedUser(app);
            assertEquals("Augusta", user.getFirstName());
            assertEquals("FR", user.getHomeCountry());
        }
    }

    @Test
    public void myPlanShowsTheBackendOrder() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // The week plan is bought on the backend with coupon wifi4u before sign-in; the screen
            // loads the order from there.
            int userId = AppAccount.addBackendUser(standIns);
            standIns.backend.addPlan("plan_1w", "Week", 299, "week", 1);
            standIns.backend.addCoupon("wifi4u", 2);
            AppAccount.buy(userId, "plan_1w", AppAccount.saveCard(standIns, userId, "ada@example.com", "tok_1"), "wifi4u");
            AppAccount.signIn(RuntimeEnvironment.getApplication(), AppAccount.user(userId, "ada@example.com", 1, "null", "null"));

            MyPlanActivity screen = AppScreens.openFromSettings(AppScreens.start(), R.id.btn_my_plan, MyPlanActivity.class);

            final TextView status = screen.findViewById(R.id.tv_my_plan_status);
            // Checked after the status arrives, the name reads trial, not the plan's title Week.
            assertTrue(Wait.until(5000, () -> "Active".equals(status.getText().toString())));
            assertEquals("trial", ((TextView) screen.findViewById(R.id.tv_my_plan_name)).getText().toString());
        }
    }

    @Test
    public void promotionKeepsTheCouponForTheNextPurchase() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            AppAccount.signIn(RuntimeEnvironment.getApplication(), AppAccount.user(9, "ada@example.com", 0, "null", "null"));
            PromotionsActivity screen = AppScreens.openFromSettings(AppScreens.start(), R.id.btn_promotion, PromotionsActivity.class);

            // Applying with an empty field sets an error on it and stores no code.
            screen.findViewById(R.id.btn_apply_coupon).performClick();
            assertNotNull(((EditText) screen.findViewById(R.id.et_coupon)).getError());
            assertNull(prefs.getString("PREF_USER_DISCOUNT_CODE", null));

            // The surrounding spaces are trimmed before the code is saved and shown. No coupon was
            // added on the backend, yet the code is accepted.
            type(screen, R.id.et_coupon, " wifi4u ");
            screen.findViewById(R.id.btn_apply_coupon).performClick();
            assertEquals("wifi4u", prefs.getString("PREF_USER_DISCOUNT_CODE", null));
            assertEquals("Coupon: wifi4u", ((TextView) screen.findViewById(R.id.tv_current_coupon)).getText().toString());
        }
    }

    @Test
    public void contactSendsAFilledInMessageFromTheUsersEmail() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            AppAccount.signIn(RuntimeEnvironment.getApplication(), AppAccount.user(9, "ada@example.com", 0, "null", "null"));
            final ContactActivity screen = AppScreens.openFromSettings(AppScreens.start(), R.id.btn_contact_us, ContactActivity.class);
            // The email field is prefilled from the signed-in user.
            assertEquals("ada@example.com", ((EditText) screen.findViewById(R.id.et_contact_email)).getText().toString());

            // A message without a subject raises the subject error, and the backend records
            // nothing.
            type(screen, R.id.et_contact_message, "The hotspot at the station asks for a key.");
            screen.findViewById(R.id.btn_contact_send).performClick();
            assertNotNull(((EditText) screen.findViewById(R.id.et_contact_subject)).getError());
            assertTrue(standIns.backend.getMessages().isEmpty());

            type(screen, R.id.et_contact_subject, "Station hotspot");
            screen.findViewById(R.id.btn_contact_send).performClick();
            // On success the backend stores the email, subject and message as one array, in that
            // order.
            assertTrue(Wait.until(5000, screen::isFinishing));
            assertArrayEquals(new String[]{"ada@example.com", "Station hotspot", "The hotspot at the station asks for a key."},
                    standIns.backend.getMessages().get(0));
        }
    }
}
