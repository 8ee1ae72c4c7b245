/*
 * Checks the typed email and password, sends them to the backend in a Volley LoginRequest, and on
 * a successful JSON reply saves the returned account, with the typed password, through UserStore.
 * While the request is pending the button is disabled and the progress bar shown, and each
 * listener undoes both before doing anything else. A successful login also marks the user as
 * logged in and sets the plan flag in global_prefs, then picks the next screen from the incoming
 * intent.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.request.LoginRequest;
import com.norvalix.spotla.util.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in against the backend and stores the account as the local user. Started from Settings
 * (no extras) or from the plan picker with the five plan extras, in which case it goes on to
 * PlanDetailsActivity with them; otherwise it returns to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * These views are looked up once in onCreate and then read by login() and its listeners.
     */
    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.et_login_email);
        passwordInput = findViewById(R.id.et_login_password);
        loginButton = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.pb_login);
        // Stays hidden until a request is pending; login() shows it.
        progressBar.setVisibility(View.GONE);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    private void login() {
        final String email = emailInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();

        // Both checks run before the early return, so every invalid field gets its error in a
        // single tap, not only the first one.
        boolean valid = true;
        if (!Validator.validateEmail(email)) {
            emailInput.setError(getString(R.string.error_email));
            valid = false;
        }
        // validatePassword returns a code. Code 1 gives the empty-password error, code 2 gives the
        // too-short error, and any other value is accepted.
        int passwordCheck = Validator.validatePassword(password);
        if (passwordCheck == 1) {
            passwordInput.setError(getString(R.string.error_password_empty));
            valid = false;
        } else if (passwordCheck == 2) {
            passwordInput.setError(getString(R.string.error_password_short));
            valid = false;
        }
        if (!valid) {
            return;
        }

        // Disabling the button stops further taps from queuing more LoginRequests while one is
        // pending.
        loginButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loginButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject res = new JSONObject(response);
                    // A reply with success false shows the server's message, or the generic
                    // failure text when the reply has none. If the key is missing, getBoolean
                    // throws and the catch below handles it.
                    if (!res.getBoolean("success")) {
                        Toast.makeText(LoginActivity.this, res.optString("message", getString(R.string.login_failed)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The user is stored with the password typed here, not one from the reply.
                    onLoggedIn(res.getJSONObject("user"), password);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loginButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                // Errors that carry no HTTP response have no networkResponse, so only errors that
                // do have one are logged, with their status and body.
                if (error != null && error.networkResponse != null) {
                    Log.d("Error", error.networkResponse.statusCode + " ==== " + new String(error.networkResponse.data));
                }
            }
        };

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(new LoginRequest(email, password, successListener, errorListener));
    }

    /**
     * JSON nulls are stored as the string "null", which is how the rest of the app reads an unset
     * ipass_pwd, stripe_id or default_card.
     */
    private void onLoggedIn(JSONObject account, String password) throws JSONException {
        User user = new User(account.getInt("id"), account.getString("first_name"), account.getString("last_name"),
                account.getString("email"), account.getString("username"), account.getInt("active"), password,
                account.getString("ipass_pwd"), account.getString("home_country"), account.getString("stripe_id"),
                account.getString("default_card"), account.getString("created_at"));
        // The store is opened just for this write and closed straight after it.
        UserStore userStore = new UserStore(this);
        userStore.open();
        userStore.createUser(user);
        userStore.close();

        // The Home tab picks its layout from PREF_PLAN_ACTIVATED and only rebuilds it when the stored
        // active flag changes, so the two start out alike.
        SharedPreferences.Editor editor = getSharedPreferences("global_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("PREF_USER_LOGGED_IN", true);
        editor.putBoolean("PREF_PLAN_ACTIVATED", user.getActive() == 1);
        editor.apply();

        Intent next;
        // A plan_id extra means the plan picker started this screen. putExtras copies every extra
        // across, so PlanDetailsActivity shows the same plan.
        if (getIntent().getStringExtra("plan_id") != null) {
            next = new Intent(this, PlanDetailsActivity.class);
            next.putExtras(getIntent());
        } else {
            next = new Intent(this, MainActivity.class);
        }
        startActivity(next);
        // Finishing removes the login screen, so Back from the next screen does not return here.
        finish();
    }
}
