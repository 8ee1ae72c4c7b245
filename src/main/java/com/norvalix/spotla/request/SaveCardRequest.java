/*
 * Posts user_id, customer, email and token to cards, the same path CardsRequest reads with GET.
 * When the user has no Stripe id yet, the null stripeId drops the customer field from the body
 * entirely.
 */
package com.norvalix.spotla.request;

import com.android.volley.Response;
import com.norvalix.spotla.network.BackendRequest;

/**
 * Saves the card behind a Stripe token for the user, creating the Stripe customer when the user
 * has none yet. Reply: {"success", "cards": [...], "customer", "default"}.
 */
public class SaveCardRequest extends BackendRequest {

    public SaveCardRequest(int userId, String stripeId, String email, String tokenId,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "cards", params("user_id", String.valueOf(userId), "customer", stripeId,
                "email", email, "token", tokenId), listener, errorListener);
    }
}
