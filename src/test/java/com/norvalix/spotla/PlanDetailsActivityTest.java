/*
 * Drives the purchase flow end to end against the backend that StandIns.start brings up. The Home
 * tab's Buy button opens the plan picker dialog, and a plan button leads either to LoginActivity
 * or straight to PlanDetailsActivity. The Buy button there either completes the order or sends the
 * buyer to PaymentMethodsActivity. Each test seeds the backend and the global_prefs store before
 * starting MainActivity, then waits for activities to finish and checks toasts, prefs and the
 * stored order.
 */
package com.norvalix.spotla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvalix.spotla.ui.PlanPickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testing.AppAccount;
import testing.AppScreens;
import testing.Wait;

/**
 * A plan picked on the Home tab is bought after sign-in, with the saved default card and the
 * stored coupon; without a saved card the buyer is sent to Payment methods.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanDetailsActivityTest {

    /** Home tab: Buy, then the plan button once the plans arrived; returns the activity it started. */
    private static void pickPlan(MainActivity main, final int button) {
        main.findViewById(R.id.btn_buy).performClick();
        // Runs the pending fragment transaction so the dialog shown by the click is attached;
        // without it findFragmentByTag would not yet find the picker.
        main.getSupportFragmentManager().executePendingTransactions();
        final View picker = ((PlanPickerDialog) main.getSupportFragmentManager().findFragmentByTag("PaymentChoiceDialog")).getView();
        // The plan buttons only become visible once the plans arrive from the backend, so clicking
        // before this wait could hit a hidden button.
        assertTrue(Wait.until(5000, () -> picker.findViewById(R.id.btns_buy).getVisibility() == View.VISIBLE));
        picker.findViewById(button).performClick();
    }

    @Test
    public void pickedPlanIsBoughtAfterSignInWithTheSavedCardAndCoupon() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            int userId = AppAccount.addBackendUser(standIns);
            AppAccount.saveCard(standIns, userId, "ada@example.com", "tok_1");
            // All four plans are seeded although only the one-month plan is picked; the texts
            // expected later come from its price 999 and interval month.
            standIns.backend.addPlan("plan_6m", "Half year", 2999, "month", 6);
            standIns.backend.addPlan("plan_3m", "Quarter", 1799, "month", 3);
            standIns.backend.addPlan("plan_1m", "Month", 999, "month", 1);
            standIns.backend.addPlan("plan_1w", "Week", 299, "week", 1);
            standIns.backend.addCoupon("wifi4u", 2);
            // The coupon code is stored before the app starts so the details screen can show it; a
            // finished purchase is expected to remove it again.
            prefs.edit().putString("PREF_USER_DISCOUNT_CODE", "wifi4u").commit();
            MainActivity main = AppScreens.start();

            pickPlan(main, R.id.btn_one_month);
            // No user is signed in yet, so picking a plan opens LoginActivity first, and the
            // details screen is started by the login screen.
            LoginActivity login = AppScreens.startedBy(main, LoginActivity.class);
            ((EditText) login.findViewById(R.id.et_login_email)).setText("ada@example.com");
            ((EditText) login.findViewById(R.id.et_login_password)).setText("password1");
            login.findViewById(R.id.btn_login).performClick();
            // The login screen must finish before its started activity is looked up; a failed
            // sign-in keeps it open and fails this wait.
            assertTrue(Wait.until(5000, login::isFinishing));

            PlanDetailsActivity details = AppScreens.startedBy(login, PlanDetailsActivity.class);
            assertEquals("Month", ((TextView) details.findViewById(R.id.tv_plan_name)).getText().toString());
            // The backend price 999 is shown as "Total $9.99" and, for a one-month interval, as
            // "$9.99/month".
            assertEquals("Total $9.99", ((TextView) details.findViewById(R.id.tv_plan_price)).getText().toString());
            assertEquals("$9.99/month", ((TextView) details.findViewById(R.id.tv_plan_interval_price)).getText().toString());
            assertEquals("Coupon: wifi4u", ((TextView) details.findViewById(R.id.tv_plan_coupon)).getText().toString());

            details.findViewById(R.id.btn_plan_buy).performClick();
            assertTrue(Wait.until(5000, details::isFinishing));
            assertEquals("Your plan is bought", ShadowToast.getTextOfLatestToast());
            AppScreens.startedBy(details, MainActivity.class);
            // After a successful purchase the coupon key is gone from prefs, not just emptied.
            assertFalse(prefs.contains("PREF_USER_DISCOUNT_CODE"));
            // Reads the order back from the backend by user id to check that the charge succeeded.
            JSONObject order = AppAccount.get("orders", "user_id", String.valueOf(userId));
            assertTrue(order.getBoolean("success"));
            assertEquals("trial", order.getJSONObject("subscription").getJSONObject("plan").getString("name"));
        }
    }

    @Test
    public void planWithoutASavedCardAsksForAPaymentMethod() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            standIns.backend.addPlan("plan_6m", "Half year", 2999, "month", 6);
            standIns.backend.addPlan("plan_3m", "Quarter", 1799, "month", 3);
            standIns.backend.addPlan("plan_1m", "Month", 999, "month", 1);
            standIns.backend.addPlan("plan_1w", "Week", 299, "week", 1);
            // Signs the user in directly with "null" card fields, so the plan click skips login
            // and the user has no saved card.
            AppAccount.signIn(RuntimeEnvironment.getApplication(), AppAccount.user(AppAccount.addBackendUser(standIns),
                    "ada@example.com", 0, "null", "null"));
            MainActivity main = AppScreens.start();

            pickPlan(main, R.id.btn_six_months);
            PlanDetailsActivity details = AppScreens.startedBy(main, PlanDetailsActivity.class);
            // No coupon is stored in this test, so the coupon line stays hidden rather than
            // showing an empty code.
            assertEquals(View.GONE, details.findViewById(R.id.tv_plan_coupon).getVisibility());
            details.findViewById(R.id.btn_plan_buy).performClick();

            assertEquals("Add a payment method first", ShadowToast.getTextOfLatestToast());
            AppScreens.startedBy(details, PaymentMethodsActivity.class);
            // The details screen stays open behind Payment methods, so the buyer can come back to
            // it after adding a card.
            assertFalse(details.isFinishing());
        }
    }
}
