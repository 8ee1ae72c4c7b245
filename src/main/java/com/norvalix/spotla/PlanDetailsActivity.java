/*
 * Fills the plan views from the five extras and the stored coupon. On tap it reads the local user
 * fresh, then either sends a SubscribeRequest or redirects to Payment methods. Because the user is
 * read at tap time and not in onCreate, a card added in PaymentMethodsActivity is seen when the
 * user comes back and taps again. A successful purchase clears the coupon, starts MainActivity and
 * closes this screen; failures keep the screen open and re-enable the button.
 */
package com.norvalix.spotla;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.request.SubscribeRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the plan picked in the plan picker (extras plan_id, plan_price, plan_name, plan_interval,
 * plan_interval_price) and buys it for the logged-in user with the default card saved in Payment
 * methods, applying the stored coupon PREF_USER_DISCOUNT_CODE. Without a saved card it opens
 * PaymentMethodsActivity, where a card is added through Stripe.
 */
public class PlanDetailsActivity extends AppCompatActivity {

    private Button buyButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_details);

        Intent intent = getIntent();
        // planId is kept for the click listener; of the five extras, only this one is sent with
        // the purchase.
        final String planId = intent.getStringExtra("plan_id");
        ((TextView) findViewById(R.id.tv_plan_name)).setText(intent.getStringExtra("plan_name"));
        ((TextView) findViewById(R.id.tv_plan_price)).setText(getString(R.string.plan_price,
                intent.getStringExtra("plan_price")));
        ((TextView) findViewById(R.id.tv_plan_interval_price)).setText(getString(R.string.plan_interval_price,
                intent.getStringExtra("plan_interval_price"), intent.getStringExtra("plan_interval")));

        // The coupon is read once and used for both the label and the request, so a coupon changed
        // after this screen opened is not picked up.
        final String coupon = getSharedPreferences("global_prefs", Context.MODE_PRIVATE)
                .getString("PREF_USER_DISCOUNT_CODE", null);
        TextView couponText = findViewById(R.id.tv_plan_coupon);
        // A null coupon hides the label. PromotionsActivity refuses empty codes, so it never saves
        // one.
        if (coupon != null) {
            couponText.setText(getString(R.string.plan_coupon, coupon));
        } else {
            couponText.setVisibility(View.GONE);
        }

        progressBar = findViewById(R.id.pb_plan_buy);
        progressBar.setVisibility(View.GONE);
        buyButton = findViewById(R.id.btn_plan_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buy(planId, coupon);
            }
        });
    }

    private void buy(String planId, String coupon) {
        // Opened and closed around a single read, since this screen writes nothing to the store.
        UserStore userStore = new UserStore(this);
        userStore.open();
        User user = userStore.getUser();
        userStore.close();

        // Unset Stripe values are stored as the string "null" (see LoginActivity).
        if (isUnset(user.getStripeId()) || isUnset(user.getDefaultCard())) {
            Toast.makeText(this, R.string.plan_needs_card, Toast.LENGTH_LONG).show();
            // This screen stays open under Payment methods, so Back returns here for another try.
            startActivity(new Intent(this, PaymentMethodsActivity.class));
            return;
        }

        // The button stays disabled until a reply arrives, so repeated taps do not send more
        // SubscribeRequests while one is pending.
        buyButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                buyButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getBoolean("success")) {
                        SharedPreferences.Editor editor = getSharedPreferences("global_prefs", Context.MODE_PRIVATE).edit();
                        // The coupon is removed only after a confirmed purchase, so a declined or
                        // failed attempt keeps it for the next try.
                        editor.remove("PREF_USER_DISCOUNT_CODE");
                        editor.apply();
                        Toast.makeText(PlanDetailsActivity.this, R.string.plan_bought, Toast.LENGTH_LONG).show();
                        // MainActivity reopens on the tab that was last selected there.
                        startActivity(new Intent(PlanDetailsActivity.this, MainActivity.class));
                        finish();
                    } else {
                        Toast.makeText(PlanDetailsActivity.this, res.optString("message", getString(R.string.plan_not_bought)),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                buyButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PlanDetailsActivity.this, R.string.plan_not_bought, Toast.LENGTH_LONG).show();
                if (error != null && error.networkResponse != null) {
                    Log.d("Error", error.networkResponse.statusCode + " ==== " + new String(error.networkResponse.data));
                }
            }
        };

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(new SubscribeRequest(user.getId(), planId, user.getStripeId(), user.getDefaultCard(), coupon,
                successListener, errorListener));
    }

    /**
     * True for null, for an empty string, or for the literal string null; a default card saved
     * from a JSON null, for example, counts as unset.
     */
    private static boolean isUnset(String value) {
        return value == null || value.isEmpty() || value.equals("null");
    }
}
