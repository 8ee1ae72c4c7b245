/*
 * Sends a GET to hotspots/find with the two corners as nelat, nelng, swlat and swlng in the query.
 * Each double is written by String.valueOf, so 34.05 becomes "34.05" and 0.0001 becomes "1.0E-4".
 */
package com.norvalix.spotla.requests;

import com.android.volley.Response;
import com.norvalix.spotla.network.BackendRequest;

/**
 * Counts the hotspots inside the box given by its north-east and south-west corners. Reply:
 * {"success", "message"}, the message following the city name.
 */
public class FindHotspotsRequest extends BackendRequest {

    public FindHotspotsRequest(double neLat, double neLng, double swLat, double swLng,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "hotspots/find", params("nelat", String.valueOf(neLat), "nelng", String.valueOf(neLng),
                "swlat", String.valueOf(swLat), "swlng", String.valueOf(swLng)), listener, errorListener);
    }
}
