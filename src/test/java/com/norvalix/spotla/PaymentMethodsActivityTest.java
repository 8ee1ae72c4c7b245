/*
 * Robolectric tests of the payment methods screen, run against services started through StandIns.
 * Each test opens StandIns in try-with-resources so it is closed at the end, signs a user in
 * through AppAccount, and opens the screen. It drives the screen by clicks on the card list and on
 * the card fragment in R.id.fl_card_info. Server answers are asynchronous, so checks poll with
 * Wait.until. Holding the backend object's monitor in a synchronized block delays its answers, so
 * user actions can come before them. The backend's card lists, read through AppAccount.get,
 * confirm what the screen shows.
 */
package com.norvalix.spotla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testing.AppAccount;
import testing.AppScreens;
import testing.Wait;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Payment methods lists the saved cards (default first), adds a card through the billing
 * stand-in's token, and sets a card as default or deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsActivityTest {

    /**
     * Opens and closes the store on each read, so each poll reads the user record as it is now on
     * the device.
     */
    private static User storedUser(Context context) {
        UserStore store = new UserStore(context);
        store.open();
        User user = store.getUser();
        store.close();
        return user;
    }

    /**
     * Each adapter item is a card's JSON object, and its "id" is the card id that the user record
     * and the backend use.
     */
    private static String cardIdAt(ListView list, int position) throws Exception {
        return ((JSONObject) list.getAdapter().getItem(position)).getString("id");
    }

    private static int savedCards(String customer) {
        try {
            return AppAccount.get("cards", "customer", customer).getJSONArray("cards").length();
        } catch (Exception e) {
            // Any failure reads as -1, so a Wait.until poll keeps waiting instead of failing on an
            // exception.
            return -1;
        }
    }

    private static Fragment cardInfo(PaymentMethodsActivity activity) {
        // Runs queued fragment transactions first, so a card form or detail a click just opened or
        // closed is seen. Null means none is shown.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_card_info);
    }

    private static void enterCard(View form, String number, String month, String year, String cvc) {
        ((EditText) form.findViewById(R.id.et_new_card_number)).setText(number);
        ((EditText) form.findViewById(R.id.et_new_card_month)).setText(month);
        ((EditText) form.findViewById(R.id.et_new_card_year)).setText(year);
        ((EditText) form.findViewById(R.id.et_new_card_cvc)).setText(cvc);
        // The save button starts the card check and, when the check passes, the token request.
        form.findViewById(R.id.btn_save_new_card).performClick();
    }

    /** A signed-in user with two saved cards, the first the default: {customer, first card id}. */
    private static String[] signInWithTwoCards(StandIns standIns, Context app) throws Exception {
        int userId = AppAccount.addBackendUser(standIns);
        String[] first = AppAccount.saveCard(standIns, userId, "ada@example.com", "tok_1");
        // The second card's token is given to the backend and posted under the first card's
        // customer. Both cards then belong to one customer, with the first as default.
        standIns.backend.addCardToken("tok_2", "1111", "MasterCard", 1, 2041, "Ada Lovelace");
        AppAccount.post("cards", "user_id", String.valueOf(userId), "customer", first[0], "email", "ada@example.com",
                "token", "tok_2");
        // The device user is signed in with the customer and first card id that saveCard returned.
        AppAccount.signIn(app, AppAccount.user(userId, "ada@example.com", 1, first[0], first[1]));
        return first;
    }

    @Test
    public void newCardIsSavedOnlyWithATokenFromTheBillingService() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            int userId = AppAccount.addBackendUser(standIns);
            // This user is signed in without a saved customer or card, so the list starts empty.
            AppAccount.signIn(app, AppAccount.user(userId, "ada@example.com", 0, "null", "null"));
            PaymentMethodsActivity activity = AppScreens.openFromSettings(AppScreens.start(), R.id.btn_payment_methods,
                    PaymentMethodsActivity.class);
            final ListView list = activity.findViewById(R.id.lv_cards);
            assertEquals(0, list.getAdapter().getCount());

            activity.findViewById(R.id.btn_add_card).performClick();
            // Clicking add shows the new-card form in the card fragment.
            View form = cardInfo(activity).getView();
            // A number failing its checksum is not sent anywhere.
            enterCard(form, "4242 4242 4242 4241", "12", "2040", "123");
            assertEquals("Invalid card!", ShadowToast.getTextOfLatestToast());
            // The number field gets an error of a single space, which marks it without a message.
            assertEquals(" ", ((android.support.design.widget.TextInputLayout) form.findViewById(R.id.til_new_card_number))
                    .getError().toString());

            // The billing service issues no token: nothing is saved.
            ShadowToast.reset();
            enterCard(form, "4242 4242 4242 4242", "12", "2040", "123");
            assertTrue(Wait.until(2000, () -> "Invalid card!".equals(ShadowToast.getTextOfLatestToast())));
            // The save button still showing means the form stayed open for another try.
            assertEquals(View.VISIBLE, form.findViewById(R.id.btn_save_new_card).getVisibility());

            // With a token for the card: saved under a new customer, which becomes the user's.
            standIns.backend.addCardToken("tok_new", "4242", "Visa", 12, 2040, "Lovelace Ada");
            // The billing client hands out this token for the next card, and the backend knows it
            // through addCardToken, so this save can go through.
            Stripe.setNextToken(new Token("tok_new"));
            enterCard(form, "4242 4242 4242 4242", "12", "2040", "123");
            assertTrue(Wait.until(5000, () -> list.getAdapter().getCount() == 1));
            User user = storedUser(app);
            // A customer id starting "cus_" was created and stored for the user, and the new card
            // became the default.
            assertTrue(user.getStripeId(), user.getStripeId().startsWith("cus_"));
            assertEquals(cardIdAt(list, 0), user.getDefaultCard());
            // The form closes after a successful save.
            assertEquals(null, cardInfo(activity));
        }
    }

    @Test
    public void cardDetailSetsTheDefaultAndDeletes() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            String[] first = signInWithTwoCards(standIns, app);
            MainActivity main = AppScreens.start();
            final PaymentMethodsActivity activity = AppScreens.openFromSettings(main, R.id.btn_payment_methods,
                    PaymentMethodsActivity.class);
            final ListView list = activity.findViewById(R.id.lv_cards);
            assertTrue(Wait.until(5000, () -> list.getAdapter().getCount() == 2));
            // The default card is listed first.
            assertEquals(first[1], cardIdAt(list, 0));
            final String second = cardIdAt(list, 1);

            // The default card offers no actions.
            shadowOf(list).performItemClick(0);
            View detail = cardInfo(activity).getView();
            // The default card's detail hides the set-default button.
            assertEquals(View.GONE, detail.findViewById(R.id.btn_default_card).getVisibility());

            shadowOf(list).performItemClick(1);
            detail = cardInfo(activity).getView();
            // The detail masks all but the last four digits and shows the cardholder name in
            // capitals.
            assertEquals("XXXX XXXX XXXX 1111", ((TextView) detail.findViewById(R.id.tv_edit_card_number)).getText().toString());
            assertEquals("ADA LOVELACE", ((TextView) detail.findViewById(R.id.tv_credit_card_name)).getText().toString());
            // A second payment screen showing the other card leaves this detail on its own card.
            PaymentMethodsActivity other = AppScreens.openFromSettings(main, R.id.btn_payment_methods,
                    PaymentMethodsActivity.class);
            final ListView otherList = other.findViewById(R.id.lv_cards);
            assertTrue(Wait.until(5000, () -> otherList.getAdapter().getCount() == 2));
            shadowOf(otherList).performItemClick(0);
            // Commits the second screen's detail for card 0, so it exists before the first
            // screen's button is pressed.
            cardInfo(other);
            // The button on the first screen's detail, still showing card 1, must make that card
            // the default even though another screen opened a different card.
            detail.findViewById(R.id.btn_default_card).performClick();
            assertTrue(Wait.until(5000, () -> second.equals(storedUser(app).getDefaultCard())));
            // The new default moves to the top, and the open detail closes.
            assertEquals(second, cardIdAt(list, 0));
            assertTrue(cardInfo(activity) == null);

            // Position 1 now holds the former default.
            shadowOf(list).performItemClick(1);
            cardInfo(activity).getView().findViewById(R.id.btn_delete_card).performClick();
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The card is deleted only after the positive button of the confirmation dialog.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Wait.until(5000, () -> list.getAdapter().getCount() == 1));
            assertEquals(second, cardIdAt(list, 0));
            // The backend keeps one card for the customer.
            assertEquals(1, AppAccount.get("cards", "customer", first[0]).getJSONArray("cards").length());
        }
    }

    @Test
    public void defaultAnsweredAfterAnotherCardWasOpenedLeavesThatCardShown() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            String[] first = signInWithTwoCards(standIns, app);
            PaymentMethodsActivity activity = AppScreens.openFromSettings(AppScreens.start(), R.id.btn_payment_methods,
                    PaymentMethodsActivity.class);
            final ListView list = activity.findViewById(R.id.lv_cards);
            assertTrue(Wait.until(5000, () -> list.getAdapter().getCount() == 2));
            final String second = cardIdAt(list, 1);
            // Opens the second card's detail.
            shadowOf(list).performItemClick(1);
            synchronized (standIns.backend) {
                // The backend answers only once the user has opened the other card.
                cardInfo(activity).getView().findViewById(R.id.btn_default_card).performClick();
                // While the default request is held back, the user opens the first card instead.
                shadowOf(list).performItemClick(0);
                cardInfo(activity);
            }
            // Gives the delayed answer time to be handled once the block has released the backend.
            Wait.until(1000, () -> false);
            // The backend took the second card as default, and the detail still open shows no
            // set-default button.
            assertEquals(second, AppAccount.get("cards", "customer", first[0]).getString("default"));
            assertEquals(View.GONE, cardInfo(activity).getView().findViewById(R.id.btn_default_card).getVisibility());
        }
    }

    @Test
    public void answersArrivingAfterTheUserLeftTheScreenDoNotCrashIt() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            String[] first = signInWithTwoCards(standIns, app);
            AppScreens.start();
            // Built directly through Robolectric, so the test controls each lifecycle step.
            ActivityController<PaymentMethodsActivity> screen = Robolectric.buildActivity(PaymentMethodsActivity.class).setup();
            PaymentMethodsActivity activity = screen.get();
            final ListView list = activity.findViewById(R.id.lv_cards);
            assertTrue(Wait.until(5000, () -> list.getAdapter().getCount() == 2));
            final String second = cardIdAt(list, 1);
            shadowOf(list).performItemClick(1);
            synchronized (standIns.backend) {
                // The user goes home (the screen stops, its state saved) before the default is answered.
                cardInfo(activity).getView().findViewById(R.id.btn_default_card).performClick();
                screen.pause().stop().saveInstanceState(new Bundle());
            }
            // The new default is stored on the device even though the screen was stopped when the
            // answer came.
            assertTrue(Wait.until(5000, () -> second.equals(storedUser(app).getDefaultCard())));
            // Back in the foreground, the list shows the new default first and leaves no detail
            // open.
            screen.restart().start().resume();
            assertEquals(second, cardIdAt(list, 0));
            assertTrue(cardInfo(activity) == null);

            // The user closes the screen while a new card is being saved.
            standIns.backend.addCardToken("tok_3", "5555", "Visa", 3, 2042, "Ada Lovelace");
            Stripe.setNextToken(new Token("tok_3"));
            activity.findViewById(R.id.btn_add_card).performClick();
            synchronized (standIns.backend) {
                enterCard(cardInfo(activity).getView(), "4242 4242 4242 4242", "3", "2042", "123");
                // Runs the main thread's queued work, so the save is under way before the screen
                // is destroyed.
                shadowOf(Looper.getMainLooper()).idle();
                screen.pause().stop().destroy();
            }
            // Three cards for the customer show the save reached the backend after the screen was
            // destroyed.
            assertTrue(Wait.until(5000, () -> savedCards(first[0]) == 3));
            // Gives late callbacks time to run against the destroyed screen, so any crash they
            // cause happens inside the test.
            Wait.until(1000, () -> false);
        }
    }
}
