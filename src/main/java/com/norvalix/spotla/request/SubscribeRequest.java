/*
 * Posts user_id, plan_id, customer, card_id and coupon to orders, the same path OrderRequest reads
 * with GET. A null coupon drops that field from the body, but an empty string is still sent as an
 * empty field.
 */
package com.norvalix.spotla.request;

import com.android.volley.Response;
import com.norvalix.spotla.network.BackendRequest;

/**
 * Buys a plan for the user with the customer's card, applying the coupon when one is given.
 * Reply: {"success", "message"}.
 */
public class SubscribeRequest extends BackendRequest {

    public SubscribeRequest(int userId, String planId, String customer, String cardId, String coupon,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "orders", params("user_id", String.valueOf(userId), "plan_id", planId,
                "customer", customer, "card_id", cardId, "coupon", coupon), listener, errorListener);
    }
}
