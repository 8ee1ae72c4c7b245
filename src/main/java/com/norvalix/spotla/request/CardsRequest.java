/*
 * Sends a GET to cards with customer in the query string. With a null customer the map is empty,
 * so the request goes to the bare cards URL.
 */
package com.norvalix.spotla.request;

import com.android.volley.Response;
import com.norvalix.spotla.network.BackendRequest;

/**
 * Lists the customer's saved cards. Reply: {"success", "cards": [{"id", "last4", "brand",
 * "exp_month", "exp_year", "name", "customer"}], "default"}.
 */
public class CardsRequest extends BackendRequest {

    public CardsRequest(String customer, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "cards", params("customer", customer), listener, errorListener);
    }
}
