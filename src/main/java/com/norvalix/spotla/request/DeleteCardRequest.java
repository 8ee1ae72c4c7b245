/*
 * Posts customer and card_id to cards/delete as form fields. They are not in the URL, because
 * BackendRequest builds a query string only for GET.
 */
package com.norvalix.spotla.request;

import com.android.volley.Response;
import com.norvalix.spotla.network.BackendRequest;

/**
 * Deletes one of the customer's cards. Reply: {"success", "default"}, the default card after the
 * deletion.
 */
public class DeleteCardRequest extends BackendRequest {

    public DeleteCardRequest(String customer, String cardId,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "cards/delete", params("customer", customer, "card_id", cardId), listener, errorListener);
    }
}
