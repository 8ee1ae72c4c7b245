/*
 * Posts customer and card_id to cards/default as form fields. The stripeId argument is sent under
 * the name customer, the field name the other card requests use.
 */
package com.norvalix.spotla.request;

import com.android.volley.Response;
import com.norvalix.spotla.network.BackendRequest;

/**
 * Makes a card the customer's default. Reply: {"success", "default"}.
 */
public class SetDefaultCardRequest extends BackendRequest {

    public SetDefaultCardRequest(String stripeId, String cardId,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "cards/default", params("customer", stripeId, "card_id", cardId), listener, errorListener);
    }
}
