/*
 * Prefills the email from the local user store when a shared-preference flag says a user is logged
 * in. On each button press it validates the three trimmed fields and only then sends one
 * ContactRequest through a new Volley queue. The send button stays disabled while the request is
 * in flight. Success shows a toast and closes the screen; failure turns the button back on so the
 * user can retry.
 */
package com.norvalix.spotla;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.request.ContactRequest;
import com.norvalix.spotla.util.Validator;

/**
 * Contact form: email (the stored user's when logged in), subject and message, sent to the
 * backend.
 */
public class ContactActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        final EditText email = findViewById(R.id.et_contact_email);
        final EditText subject = findViewById(R.id.et_contact_subject);
        final EditText message = findViewById(R.id.et_contact_message);
        final Button sendButton = findViewById(R.id.btn_contact_send);

        // The login flag is read from the "global_prefs" file; when it is false or absent, the
        // email field starts empty.
        if (getSharedPreferences("global_prefs", Context.MODE_PRIVATE).getBoolean("PREF_USER_LOGGED_IN", false)) {
            UserStore userStore = new UserStore(this);
            // The store is opened just for this single read and closed right after it.
            userStore.open();
            email.setText(userStore.getUser().getEmail());
            userStore.close();
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emailText = email.getText().toString().trim();
                String subjectText = subject.getText().toString().trim();
                String messageText = message.getText().toString().trim();
                // All three validators run even after one fails, so every invalid field shows its
                // error at once, not just the first.
                boolean valid = true;
                if (!Validator.validateEmail(emailText)) {
                    email.setError(getString(R.string.error_email));
                    valid = false;
                }
                if (!Validator.validateSubject(subjectText)) {
                    subject.setError(getString(R.string.error_subject));
                    valid = false;
                }
                if (!Validator.validateMessage(messageText)) {
                    message.setError(getString(R.string.error_message));
                    valid = false;
                }
                if (!valid) {
                    return;
                }

                // Disabled before the request is queued so a second tap cannot send a duplicate.
                // Only the error path enables it again, because success finishes the activity.
                sendButton.setEnabled(false);
                Response.Listener<String> successListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(ContactActivity.this, R.string.contact_sent, Toast.LENGTH_LONG).show();
                        finish();
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sendButton.setEnabled(true);
                        Toast.makeText(ContactActivity.this, R.string.contact_not_sent, Toast.LENGTH_LONG).show();
                        // The status code and body are logged only for errors that carry a network
                        // response; other errors just show the toast.
                        if (error != null && error.networkResponse != null) {
                            Log.d("Error", error.networkResponse.statusCode + " ==== " + new String(error.networkResponse.data));
                        }
                    }
                };
                // Each valid tap creates its own queue, and Volley.newRequestQueue starts it right
                // away.
                RequestQueue queue = Volley.newRequestQueue(ContactActivity.this);
                queue.add(new ContactRequest(emailText, subjectText, messageText, successListener, errorListener));
            }
        });
    }
}
