package com.norvalix.spotla.map;

import com.a.a.a.i;
import com.a.a.m;

public class NearbyHotspotsRequest extends i {

    public NearbyHotspotsRequest(double latitude, double longitude, m.b<String> listener, m.a_2 errorListener) {

        super(0, "https://uldb-hs.fendatro.com/v4/getnearbyhotspots?lat=" + latitude + "&lng=" + longitude + "&miles=5.0&limit=200&api_key=YOUR_API_KEY", listener, errorListener);

    }

}
