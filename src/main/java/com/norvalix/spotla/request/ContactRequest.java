/*
 * Posts email, subject and message as form fields to contact. A null one is left out of the body
 * rather than sent empty, so the server sees that field as missing.
 */
package com.norvalix.spotla.request;

import com.android.volley.Response;
import com.norvalix.spotla.network.BackendRequest;

/**
 * Sends a message from the contact form. Reply: {"success"}.
 */
public class ContactRequest extends BackendRequest {

    public ContactRequest(String email, String subject, String message,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "contact", params("email", email, "subject", subject, "message", message),
                listener, errorListener);
    }
}
