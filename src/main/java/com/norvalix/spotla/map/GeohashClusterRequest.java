package com.norvalix.spotla.map;

import com.a.a.a.i;
import com.a.a.m;

public class GeohashClusterRequest extends i {

    public GeohashClusterRequest(double neLatitude, double neLongitude, double swLatitude, double swLongitude, m.b<String> listener, m.a_2 errorListener) {

        super(0, "https://uldb-hs.fendatro.com/getwithingeohashcluster?nelat=" + neLatitude + "&nelng=" + neLongitude + "&swlat=" + swLatitude + "&swlng=" + swLongitude + "&api_key=YOUR_API_KEY", listener, errorListener);

    }

}
