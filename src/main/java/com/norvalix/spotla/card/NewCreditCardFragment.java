/*
 * Collects a new card's number, expiry and CVC, checks them locally, turns them into a Stripe
 * token and stores that token on the backend for the logged-in user. A save click builds a Stripe
 * Card. If it validates, the form is locked (cancel disabled, save hidden, progress shown) while
 * createToken runs, after which a Volley SaveCardRequest is sent with the token id. Each failure
 * path unlocks the form. On success, the returned cards, customer id and default card id go to the
 * host through NewCardListener, and the fragment in the card info container is removed. Cancel
 * removes that fragment and notifies the host.
 */
package com.norvalix.spotla.card;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.R;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.request.SaveCardRequest;
import com.norvalix.spotla.ui.CardNumberFormatter;
import com.norvalix.spotla.ui.CreditCardEditText;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCreditCardFragment extends Fragment
{
    RelativeLayout cardLayout;
    Button cancelButton;
    Button saveButton;
    /**
     * The host activity, cast in onAttach. It receives either the created-card result or the
     * cancellation.
     */
    private NewCardListener newCardListener;
    /**
     * Rebuilt from the form on every save click, replacing the previous card. The else branch
     * reads its per-field validators.
     */
    private Card pendingCard;
    /**
     * Created in onCreateView with the publishable key resource; an exception from the constructor
     * is only printed.
     */
    private Stripe stripe;
    private User user;
    /**
     * Field wrappers whose error state marks which inputs failed validation.
     */
    private TextInputLayout cardNumberLayout;
    private TextInputLayout monthLayout;
    private TextInputLayout yearLayout;
    private TextInputLayout cvcLayout;

    public NewCreditCardFragment() {
    }

    /**
     * Takes no card data, so the form starts empty.
     */
    public static NewCreditCardFragment newInstance() {
        NewCreditCardFragment fragment = new NewCreditCardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws AssertionError when the host does not implement NewCardListener, so the callbacks
        // below call newCardListener without a null check.
        if(context instanceof NewCardListener){
            newCardListener = (NewCardListener) context;
        }else{
            throw new AssertionError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_credit_card, container, false);
        // Loads the logged-in user. Its names, id, Stripe id and email are used when saving.
        UserStore userStore = new UserStore(getContext());
        userStore.open();
        user = userStore.getUser();
        cardLayout = view.findViewById(R.id.rl_new_card);
        final CreditCardEditText cardNumber = view.findViewById(R.id.et_new_card_number);
        // Reformats the number text as it is typed.
        cardNumber.addTextChangedListener(new CardNumberFormatter(12));
        final EditText month = view.findViewById(R.id.et_new_card_month);
        final EditText year = view.findViewById(R.id.et_new_card_year);
        final EditText cvc = view.findViewById(R.id.et_new_card_cvc);
        final ProgressBar progressBar = view.findViewById(R.id.pb_save_new_card);
        // Progress stays hidden until a token request starts.
        progressBar.setVisibility(View.GONE);
        cancelButton = view.findViewById(R.id.btn_cancel_new_card);
        saveButton = view.findViewById(R.id.btn_save_new_card);
        cardNumberLayout = view.findViewById(R.id.til_new_card_number);
        monthLayout = view.findViewById(R.id.til_new_card_month);
        yearLayout = view.findViewById(R.id.til_new_card_year);
        cvcLayout = view.findViewById(R.id.til_new_card_cvc);
        try {
            stripe = new Stripe(getContext(), getResources().getString(R.string.stripe_pk_key));
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four fields are read at click time, so edits made after a failed attempt are
                // picked up by the next click.
                String cardNum = cardNumber.getText().toString();
                String cardCVC = cvc.getText().toString();
                int cardMonth = 0;
                int cardYear = 0;
                try{
                    cardMonth = Integer.parseInt(month.getText().toString());
                    cardYear = Integer.parseInt(year.getText().toString());
                } catch (NumberFormatException e){
                    // any unparsable field leaves the month at zero
                    cardMonth = 0;
                }
                // Card takes the number, expiry month, expiry year and CVC. For example, month
                // text "ab" throws before the year is parsed, so both month and year stay 0.
                pendingCard = new Card(cardNum, cardMonth, cardYear, cardCVC);
                // This is the combined check. The form is locked only after it passes, so an
                // invalid form never reaches createToken.
                if(pendingCard.validateCard()){
                    cancelButton.setEnabled(false);
                    saveButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Currency and holder name are set only after validation. The name puts the
                    // last name first: last "Last" and first "First" give "Last First".
                    pendingCard.setCurrency("usd");
                    pendingCard.setName(user.getLastName() +  " " + user.getFirstName());
                    // createToken sends the card to Stripe and answers through TokenCallback. The
                    // backend call below starts only from onSuccess.
                    stripe.createToken(pendingCard, new TokenCallback() {
                        @Override
                        public void onError(Exception error) {
                            // Stripe rejected the card or could not be reached; the form is
                            // restored so the user can try again. A form already closed takes no answer.
                            if (getActivity() == null) {
                                return;
                            }
                            Log.d("Stripe === ", error.getLocalizedMessage());
                            Toast.makeText(getContext(), "Invalid card!", Toast.LENGTH_LONG).show();
                            cancelButton.setEnabled(true);
                            saveButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(Token token) {
                            // Skips the backend call when the fragment has left its activity, so a
                            // token that arrives late is not saved.
                            if (getActivity() == null) {
                                return;
                            }
                            Response.ErrorListener errorListener = new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A form that is no longer attached ignores the error.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // The form is unlocked and the toast shown before the
                                    // network-response check, so timeouts and lost connections
                                    // also restore the buttons.
                                    cancelButton.setEnabled(true);
                                    saveButton.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                                    if (error == null || error.networkResponse == null) {
                                        return;
                                    }
                                    String body;
                                    //get status code here
                                    final String statusCode = String.valueOf(error.networkResponse.statusCode);
                                    //get response body and parse with appropriate encoding
                                    try {
                                        body = new String(error.networkResponse.data, "UTF-8");
                                        Log.d("Error", statusCode + " ==== " + body);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };

                            Response.Listener<String> successListener = new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The raw body is logged before the attachment check, so it
                                    // appears even when the answer is dropped.
                                    Log.e("Response", response);
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // The form is unlocked before parsing, so the buttons come
                                    // back even when the body is not the expected JSON.
                                    cancelButton.setEnabled(true);
                                    saveButton.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), "Card Created", Toast.LENGTH_LONG).show();
                                    try {
                                        // Expects an object with a "cards" array plus "customer"
                                        // and "default" fields. The array is copied into a list in
                                        // the order received, so two elements give a list of size
                                        // two.
                                        JSONObject jsonObject = new JSONObject(response);
                                        JSONArray jsonArray = jsonObject.getJSONArray("cards");
                                        List<JSONObject> cards = new ArrayList<>();
                                        for(int i = 0; i < jsonArray.length(); i++){
                                            cards.add(jsonArray.getJSONObject(i));
                                        }
                                        // The host receives the whole "cards" array, not just the
                                        // new card, together with the customer id and the default
                                        // card id.
                                        newCardListener.onNewCardCreated(cards, jsonObject.getString("customer"), jsonObject.getString("default"));
                                        Fragment cardFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_card_info);
                                        if(cardFragment != null){
                                            getActivity().getSupportFragmentManager().beginTransaction().remove(cardFragment).commitAllowingStateLoss();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // Only the token id is sent to the backend; the number and CVC went to
                            // Stripe inside createToken.
                            SaveCardRequest saveCardRequest = new SaveCardRequest(user.getId(), user.getStripeId(), user.getEmail(), token.getId(), successListener, errorListener);
                            // As in the delete request, the initial timeout is 0 ms, with Volley's
                            // default retry count and backoff multiplier.
                            saveCardRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                            requestQueue.add(saveCardRequest);
                        }
                    });
                } else {
                    // For an invalid form nothing is locked or sent; instead, each field that
                    // fails its own check is flagged.
                    Toast.makeText(getContext(), "Invalid card!", Toast.LENGTH_LONG).show();
                    if (!pendingCard.validateCard()) {
                        // A one-space error puts the layout into its error state without readable
                        // text, leaving the toast to carry the message.
                        cardNumberLayout.setError(" ");
                    }else{
                        cardNumberLayout.setErrorEnabled(true);
                    }
                    if (!pendingCard.validateCVC()) {
                        cvcLayout.setError(" ");
                    }else{
                        cvcLayout.setErrorEnabled(true);
                    }
                    if (!pendingCard.validateExpMonth()) {
                        monthLayout.setError(" ");
                    }else{
                        monthLayout.setErrorEnabled(true);
                    }
                    // The year field is flagged by the combined month-and-year expiry check, so a
                    // past expiry marks it even when the year on its own parses.
                    if (!pendingCard.validateExpiryDate()) {
                        yearLayout.setError(" ");
                    }else{
                        yearLayout.setErrorEnabled(true);
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the fragment in the card info container with a plain commit and then
                // tells the host. commit only queues the removal, so it has not yet run when
                // onNewCardCancelled is called.
                Fragment cardFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_card_info);
                if(cardFragment != null){
                    getActivity().getSupportFragmentManager().beginTransaction().remove(cardFragment).commit();
                }
                newCardListener.onNewCardCancelled();
            }
        });

        return view;
    }

    /**
     * Implemented by the host activity, which onAttach enforces.
     */
    public interface NewCardListener{
        /**
         * cards holds every element of the response's "cards" array; customerId and defaultCardId
         * come from its "customer" and "default" fields.
         */
        void onNewCardCreated(List<JSONObject> cards, String customerId, String defaultCardId);
        void onNewCardCancelled();
    }

}
