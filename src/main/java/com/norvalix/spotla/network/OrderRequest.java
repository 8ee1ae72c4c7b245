/*
 * Sends a GET to orders with user_id in the query string, so user 42 gives orders?user_id=42 after
 * the base URL.
 */
package com.norvalix.spotla.network;

import com.android.volley.Response;

/**
 * Fetches the user's order and subscription. Reply: {"success": plan active, "username",
 * "ipass_pwd", "order": {"canceled_at", "status"}, "subscription": {"plan": {"name"},
 * "current_period_end"}}.
 */
public class OrderRequest extends BackendRequest {

    public OrderRequest(int userId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "orders", params("user_id", String.valueOf(userId)), listener, errorListener);
    }
}
