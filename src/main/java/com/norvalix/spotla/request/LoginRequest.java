/*
 * Posts the email and password as form fields to users/login, so they travel in the request body
 * rather than the URL. The reply string reaches the listener unparsed, and the caller reads
 * success, user or message from it.
 */
package com.norvalix.spotla.request;

import com.android.volley.Response;
import com.norvalix.spotla.network.BackendRequest;

/**
 * Logs in with email and password. Reply: {"success", "user": {"id", "first_name", "last_name",
 * "email", "username", "active", "ipass_pwd", "home_country", "stripe_id", "default_card",
 * "created_at"}}, or {"success": false, "message"}.
 */
public class LoginRequest extends BackendRequest {

    public LoginRequest(String email, String password,
                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "users/login", params("email", email, "password", password), listener, errorListener);
    }
}
