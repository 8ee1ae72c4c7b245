/*
 * Shows one saved card, read from its fragment arguments, and lets the user make it the default or
 * delete it. newInstance packs the card's fields into a Bundle. onCreateView reads them back,
 * fills the masked card view, loads the logged-in user from UserStore and wires the two buttons.
 * Each button sends a Volley request. On success the parsed default card id goes to the host
 * activity through CardActionListener, and the fragment in the card info container is removed. The
 * host must implement CardActionListener, and a card flagged as default is offered neither action.
 */
package com.norvalix.spotla.card;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.R;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.request.DeleteCardRequest;
import com.norvalix.spotla.request.SetDefaultCardRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardDetailFragment extends Fragment
{
    RelativeLayout cardLayout;
    /**
     * Both buttons are hidden in onCreateView when the card is the default one, but their click
     * handlers are set there in either case.
     */
    Button defaultButton;
    Button deleteButton;
    /**
     * Set in onAttach from the host activity. The success handlers report the new default card id
     * through it.
     */
    private CardActionListener cardActionListener;
    /**
     * The logged-in user, loaded from UserStore in onCreateView. Only the set-default request
     * reads it, for getStripeId().
     */
    private User user;
    /**
     * This fragment's own arguments, read when its view is created.
     */
    private Bundle cardArguments;

    public CreditCardDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Stores every card field under a fixed key that onCreateView and the click handlers read
     * back. Because they are passed with setArguments, they survive the fragment being recreated.
     * position is never displayed; it is only handed back to the host in onFragmentDeleteFinish.
     */
    public static CreditCardDetailFragment newInstance(String id, String last4, String exp_month, String exp_year, String name, String brand, String customer, boolean isDefault, int position) {
        Bundle cardArguments = new Bundle();
        cardArguments.putString("id", id);
        cardArguments.putString("last4", last4);
        cardArguments.putString("exp_month", exp_month);
        cardArguments.putString("exp_year", exp_year);
        cardArguments.putString("name", name);
        cardArguments.putString("brand", brand);
        cardArguments.putString("customer", customer);
        cardArguments.putBoolean("is_default", isDefault);
        cardArguments.putInt("position", position);

        CreditCardDetailFragment fragment = new CreditCardDetailFragment();
        fragment.setArguments(cardArguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with AssertionError when the host activity does not implement
        // CardActionListener, so cardActionListener is non-null once attached.
        if(context instanceof CardActionListener){
            cardActionListener = (CardActionListener) context;
        }else{
            throw new AssertionError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_credit_card, container, false);
        // Read into the field on each view creation so that the click handlers below can reach the
        // card id, customer and position.
        cardArguments = getArguments();
        // The user is read again from the local store each time the view is built.
        UserStore userStore = new UserStore(getContext());
        userStore.open();
        user = userStore.getUser();
        cardLayout = view.findViewById(R.id.rl_credit_card);
        TextView last4 = view.findViewById(R.id.tv_edit_card_number);
        TextView holderName = view.findViewById(R.id.tv_credit_card_name);
        TextView month = view.findViewById(R.id.tv_edit_month);
        TextView year = view.findViewById(R.id.tv_edit_year);
        TextView cvc = view.findViewById(R.id.tv_edit_cvc);
        ImageView brand = view.findViewById(R.id.iv_credit_card_brand);
        defaultButton = view.findViewById(R.id.btn_default_card);
        deleteButton = view.findViewById(R.id.btn_delete_card);
        // This is null only when the fragment was made without newInstance; the views then keep
        // their layout defaults.
        if(cardArguments != null){
            // Only the last four digits are in the arguments. For example, last4 "1234" displays
            // as "XXXX XXXX XXXX 1234".
            last4.setText("XXXX XXXX XXXX " + cardArguments.getString("last4"));
            month.setText(cardArguments.getString("exp_month"));
            year.setText(cardArguments.getString("exp_year"));
            // The CVC is not among the arguments, so a fixed mask is shown.
            cvc.setText("XXX");
            // name must be non-null here, and brand must be non-null below, because both are
            // dereferenced without a check.
            holderName.setText(cardArguments.getString("name").toUpperCase());
            // A default card gets neither action: both buttons are removed from the layout, so
            // their listeners cannot be reached by a click.
            if(cardArguments.getBoolean("is_default")){
                defaultButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
            InputStream cardBrandDrawableStream = null;
            try{
                // Brand logos are PNG assets named after the lowercased brand with every space
                // turned into an underscore. For example, brand "Some Brand" opens
                // "some_brand.png" from the assets folder.
                String fileNamePrefix = cardArguments.getString("brand").toLowerCase().replace(" ", "_");
                String fileName = fileNamePrefix + ".png";
                cardBrandDrawableStream = getContext().getAssets().open(fileName);
                Drawable cardBrandDrawable = Drawable.createFromStream(cardBrandDrawableStream, null);
                brand.setImageDrawable(cardBrandDrawable);
            } catch (IOException e){
                e.printStackTrace();
            } finally {
                if (cardBrandDrawableStream != null) {
                    try {
                        cardBrandDrawableStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Volley calls this on the main thread with the server's body. That body is
                // expected to be a JSON object whose "default" field holds the customer's default
                // card id after the change.
                Response.Listener<String> successListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Once this detail is closed (another card opened, or the screen closed) the answer is
                        // dropped: the list shows the server's default when next loaded.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            String defaultCardId = object.getString("default");
                            // Hands the new default card id to the host. A body without "default"
                            // throws JSONException before this line, so neither the host nor the
                            // view changes in that case.
                            cardActionListener.onFragmentDefaultFinish(defaultCardId);
                            Toast.makeText(getContext(), "Credit Card successfully set as default", Toast.LENGTH_LONG).show();
                            // Removes whatever fragment is in the card info container, which
                            // closes this detail view after success, also when the screen was left
                            // and its state already saved.
                            Fragment cardFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_card_info);
                            if(cardFragment != null){
                                getActivity().getSupportFragmentManager().beginTransaction().remove(cardFragment).commitAllowingStateLoss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Failures are only logged: there is no toast, and the detail view stays open.
                // Errors with no network response, such as a timeout or a lost connection, return
                // without logging anything.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null || error.networkResponse == null) {
                            return;
                        }
                        String body;
                        //get status code here
                        final String statusCode = String.valueOf(error.networkResponse.statusCode);
                        //get response body and parse with appropriate encoding
                        try {
                            // The error body is decoded as UTF-8 and logged after the HTTP status,
                            // e.g. "404 ==== " followed by the body.
                            body = new String(error.networkResponse.data, "UTF-8");
                            Log.d("Error", statusCode + " ==== " + body);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Set-default identifies the customer by the stored user's Stripe id, whereas
                // delete below uses the card's "customer" argument.
                String stripeId = user.getStripeId();
                SetDefaultCardRequest setDefaultCardRequest = new SetDefaultCardRequest(stripeId, cardArguments.getString("id"), successListener, errorListener);
                RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                requestQueue.add(setDefaultCardRequest);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion starts only from the dialog's positive button.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Delete card");
                builder.setMessage("Are you sure you want to delete this card?");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Response.Listener<String> successListener = new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Same early exit as in the set-default handler. When it is taken,
                                // the host learns of neither the deletion nor the new default.
                                if (getActivity() == null) {
                                    return;
                                }
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // Passes the position given to newInstance together with the
                                    // "default" card id from the delete response.
                                    cardActionListener.onFragmentDeleteFinish(cardArguments.getInt("position"), object.getString("default"));
                                    Toast.makeText(getContext(), "Credit Card successfully deleted", Toast.LENGTH_LONG).show();
                                    Fragment cardFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_card_info);
                                    if(cardFragment != null){
                                        getActivity().getSupportFragmentManager().beginTransaction().remove(cardFragment).commitAllowingStateLoss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // As with set-default, failures are only logged and the detail view stays
                        // open.
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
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
                        Log.d("stripeId ", cardArguments.getString("customer"));
                        Log.d("cardId ", cardArguments.getString("id"));
                        // The customer id comes from this card's own arguments, not from the
                        // stored user.
                        DeleteCardRequest deleteCardRequest = new DeleteCardRequest(cardArguments.getString("customer"), cardArguments.getString("id"), successListener, errorListener);
                        // DefaultRetryPolicy takes the initial timeout in milliseconds, the retry
                        // count and the backoff multiplier. Only the timeout departs from Volley's
                        // defaults here, being set to 0.
                        deleteCardRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                        requestQueue.add(deleteCardRequest);
                    }
                });
                // The negative button has no listener, so it only dismisses the dialog and nothing
                // is sent.
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }
        });
        return view;
    }

    /**
     * Implemented by the host activity, which onAttach enforces. Both callbacks run on the main
     * thread from the Volley success handlers.
     */
    public interface CardActionListener{
        /**
         * position is the value given to newInstance; defaultCardId is the "default" field of the
         * delete response.
         */
        void onFragmentDeleteFinish(int position, String defaultCardId);
        /**
         * defaultCardId is the "default" field of the set-default response.
         */
        void onFragmentDefaultFinish(String defaultCardId);
    }

}
