/*
 * Sends a GET to plans with no parameters. The empty map makes BackendRequest use the bare URL and
 * send no parameters.
 */
package com.norvalix.spotla.requests;

import com.android.volley.Response;
import com.norvalix.spotla.network.BackendRequest;

import java.util.HashMap;

/**
 * Lists the plans for sale, longest first. Reply: {"success", "plans": [{"id", "name", "amount"
 * (cents), "interval", "interval_count"}]}.
 */
public class PlansRequest extends BackendRequest {

    public PlansRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "plans", new HashMap<String, String>(), listener, errorListener);
    }
}
