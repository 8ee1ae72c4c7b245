/*
 * Reads the local user from UserStore, asks the backend for that user's order in an OrderRequest,
 * and fills four text views from the JSON reply. The status follows the reply's success flag, the
 * name comes from subscription.plan.name, and the date is current_period_end formatted in the
 * device locale. A failed request only hides the spinner and sets the unavailable text; the other
 * views keep their layout defaults.
 */
package com.norvalix.spotla;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.network.OrderRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the stored user's plan as the backend reports it: name, whether it is active, and its
 * renewal or end date (current_period_end is in seconds).
 */
public class MyPlanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_plan);

        final TextView planName = findViewById(R.id.tv_my_plan_name);
        final TextView planStatus = findViewById(R.id.tv_my_plan_status);
        final TextView planDateTitle = findViewById(R.id.tv_my_plan_date_title);
        final TextView planDate = findViewById(R.id.tv_my_plan_date);
        final ProgressBar progressBar = findViewById(R.id.pb_my_plan);

        // The store is opened only long enough to read the user whose id the request needs.
        UserStore userStore = new UserStore(this);
        userStore.open();
        User user = userStore.getUser();
        userStore.close();

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject account = new JSONObject(response);
                    // The status is set before the subscription check, so a reply with no
                    // subscription still shows active or inactive.
                    planStatus.setText(account.getBoolean("success") ? R.string.my_plan_active : R.string.my_plan_inactive);
                    if (!account.has("subscription")) {
                        planName.setText(R.string.my_plan_none);
                        return;
                    }
                    JSONObject subscription = account.getJSONObject("subscription");
                    planName.setText(subscription.getJSONObject("plan").getString("name"));
                    // A canceled_at holding the string null leaves the renewal title in place; any
                    // other value switches the title to the end-date text.
                    if (!account.getJSONObject("order").getString("canceled_at").equals("null")) {
                        planDateTitle.setText(R.string.my_plan_end_date);
                    }
                    // Date takes milliseconds, so the seconds are multiplied by 1000: 1700000000
                    // becomes 1700000000000. getLong makes this a long multiplication, so it does
                    // not overflow.
                    Date end = new Date(subscription.getLong("current_period_end") * 1000);
                    planDate.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(end));
                } catch (JSONException e) {
                    // A parse error keeps whatever was already set, with the spinner already
                    // hidden.
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                planStatus.setText(R.string.my_plan_unavailable);
                if (error != null && error.networkResponse != null) {
                    Log.d("Error", error.networkResponse.statusCode + " ==== " + new String(error.networkResponse.data));
                }
            }
        };

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(new OrderRequest(user.getId(), successListener, errorListener));
    }
}
