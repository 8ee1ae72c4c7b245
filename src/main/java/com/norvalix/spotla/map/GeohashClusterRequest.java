/*
 * Builds a Volley GET request for geohash clusters inside the map bounds given by the north-east
 * and south-west corners; the raw response string goes to the listener.
 */
package com.norvalix.spotla.map;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class GeohashClusterRequest extends StringRequest {

    public GeohashClusterRequest(double neLatitude, double neLongitude, double swLatitude, double swLongitude, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        // Method 0 is Volley's GET. The four doubles are appended using Java's default string
        // form.
        super(0, "https://uldb-hs.fendatro.com/getwithingeohashcluster?nelat=" + neLatitude + "&nelng=" + neLongitude + "&swlat=" + swLatitude + "&swlng=" + swLongitude + "&api_key=YOUR_API_KEY", listener, errorListener);

    }

}
