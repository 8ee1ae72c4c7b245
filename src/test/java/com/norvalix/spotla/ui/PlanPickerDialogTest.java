/*
 * Tests the plan picker that the Home tab's Buy button opens. addPlans seeds four plans into
 * standIns.backend. openPicker clicks Buy and flushes the fragment transaction, so the dialog can
 * be found by its tag, and the assertions wait for the buttons to appear once the plans arrive. A
 * picked plan's id, name, price and per-interval price travel as intent extras to LoginActivity,
 * or to PlanDetailsActivity for a signed-in user. Two tests start with StandIns already closed:
 * one checks that a failed plans request closes the picker, the other that a picker closed
 * beforehand stays closed.
 */
package com.norvalix.spotla.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.norvalix.spotla.LoginActivity;
import com.norvalix.spotla.MainActivity;
import com.norvalix.spotla.PlanDetailsActivity;
import com.norvalix.spotla.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testing.AppAccount;
import testing.Wait;

/** Buy on the Home tab lists the backend's plans; a plan goes on to sign-in or to its details. */
@RunWith(RobolectricTestRunner.class)
public class PlanPickerDialogTest {

    /**
     * The plans are added out of order (week, six months, month, three months), so the label
     * checks show that each button gets its plan regardless of the order the backend lists them.
     * Prices are in cents: 1799 for three months becomes 17.99.
     */
    private static void addPlans(StandIns standIns) {
        standIns.backend.addPlan("plan_1w", "Week", 299, "week", 1);
        standIns.backend.addPlan("plan_6m", "Half year", 2999, "month", 6);
        standIns.backend.addPlan("plan_1m", "Month", 999, "month", 1);
        standIns.backend.addPlan("plan_3m", "Quarter", 1799, "month", 3);
    }

    /** Starts the program, then stops the stand-ins, so the plans request finds no backend. */
    private static MainActivity startWithoutBackend() throws Exception {
        // The activity is built while the backend is up, and the try block closes it on return, so
        // requests made afterwards find nothing to answer them.
        try (StandIns standIns = StandIns.start()) {
            return Robolectric.buildActivity(MainActivity.class).setup().get();
        }
    }

    /**
     * executePendingTransactions makes the dialog's transaction take effect now, so
     * findFragmentByTag can see it. A null from the lookup would show up as a NullPointerException
     * in the caller.
     */
    private static PlanPickerDialog openPicker(MainActivity activity) {
        activity.findViewById(R.id.btn_buy).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        return (PlanPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("PaymentChoiceDialog");
    }

    @Test
    public void pickedPlanGoesToSignInWithItsDetails() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            addPlans(standIns);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final View picker = openPicker(activity).getView();

            // The buttons appear only after the plans have arrived, so the test polls for them
            // before reading any label.
            assertTrue(Wait.until(5000, () -> picker.findViewById(R.id.btns_buy).getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, picker.findViewById(R.id.ll_loading_plans).getVisibility());
            assertEquals("1 week for $2.99/week", ((Button) picker.findViewById(R.id.btn_one_week)).getText().toString());
            assertEquals("1 month for $9.99/month", ((Button) picker.findViewById(R.id.btn_one_month)).getText().toString());
            // The per-month figure is the total divided by the count: 17.99 / 3 = 5.9967, shown as
            // 6.00, and 29.99 / 6 = 4.998, shown as 5.00. One-interval plans show their own price.
            assertEquals("3 months for $6.00/month", ((Button) picker.findViewById(R.id.btn_three_months)).getText().toString());
            assertEquals("6 months for $5.00/month", ((Button) picker.findViewById(R.id.btn_six_months)).getText().toString());

            picker.findViewById(R.id.btn_three_months).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // When signed out, the pick goes to LoginActivity with the whole plan in the extras
            // and the prices as two-decimal strings.
            assertEquals("plan_3m", next.getStringExtra("plan_id"));
            assertEquals("Quarter", next.getStringExtra("plan_name"));
            assertEquals("17.99", next.getStringExtra("plan_price"));
            assertEquals("month", next.getStringExtra("plan_interval"));
            assertEquals("6.00", next.getStringExtra("plan_interval_price"));
        }
    }

    @Test
    public void signedInUserGoesStraightToThePlanDetails() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            addPlans(standIns);
            // With a user stored before setup(), the same pick skips sign-in.
            AppAccount.signIn(RuntimeEnvironment.getApplication(), AppAccount.user(5, "ada@example.com", 0, "null", "null"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final View picker = openPicker(activity).getView();
            assertTrue(Wait.until(5000, () -> picker.findViewById(R.id.btns_buy).getVisibility() == View.VISIBLE));

            picker.findViewById(R.id.btn_one_week).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlanDetailsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("plan_1w", next.getStringExtra("plan_id"));
            assertEquals("2.99", next.getStringExtra("plan_price"));
        }
    }

    @Test
    public void unreachableBackendClosesThePicker() throws Exception {
        MainActivity activity = startWithoutBackend();
        final PlanPickerDialog picker = openPicker(activity);

        // The picker counts as closed whether its dialog was never created or is no longer
        // showing.
        assertTrue(Wait.until(5000, () -> picker.getDialog() == null || !picker.getDialog().isShowing()));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerClosedBeforeTheBackendFailsStaysClosed() throws Exception {
        MainActivity activity = startWithoutBackend();
        final PlanPickerDialog picker = openPicker(activity);
        picker.dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();

        // The condition is never true, so this only lets two seconds pass for the failed request
        // to come back; the result is ignored on purpose. The dismissed picker must not have been
        // added again.
        Wait.until(2000, () -> false);
        assertTrue(!picker.isAdded());
    }
}
