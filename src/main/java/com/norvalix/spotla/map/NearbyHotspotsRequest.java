/*
 * Builds a Volley GET request for hotspots around a single point, with a fixed 5.0-mile radius and
 * a limit of 200 results; the listener receives the raw response string.
 */
package com.norvalix.spotla.map;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class NearbyHotspotsRequest extends StringRequest {

    public NearbyHotspotsRequest(double latitude, double longitude, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        super(0, "https://uldb-hs.fendatro.com/v4/getnearbyhotspots?lat=" + latitude + "&lng=" + longitude + "&miles=5.0&limit=200&api_key=YOUR_API_KEY", listener, errorListener);

    }

}
