package com.sollevel.osplugin.location.geofence;

import android.graphics.PointF;

import com.sollevel.device.StringUtils;
import com.sollevel.ticket.activation.ActivationLogger;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 */
class PoiUtils {
    private static final String LOG_TAG = "PoiUtils";

    /**
     * Returns the sample count: 5 for a detailed set, otherwise 2.
     * @param detailedPoiSet true selects the larger count
     * @return the sample count
     */
    static int selectSampleCount(boolean detailedPoiSet) {
        return detailedPoiSet ? 5 : 2;
    }

    /**
     * Returns an offset location approximately 'radiusInMeters' from the provided point
     *
     * CAVEAT: not exact at poles.
     *
     * @param dd0 input point
     * @param radiusInMeters aproximate radius from inut
     * @param bearingInDegrees in range [0, 90, 180, 270]
     * @return the offset point (latitude in x, longitude in y)
     */
    private static PointF offsetPoint(PointF dd0, double radiusInMeters, double bearingInDegrees) {
        double lat0 = dd0.x;
        double lng0 = dd0.y;

        lat0 = Math.toRadians(lat0);
        lng0 = Math.toRadians(lng0);

        // Angular distance in radians: 1000 m gives 1000 / 6378137 ≈ 0.000157 rad, about 0.009
        // degrees.
        double dange = radiusInMeters / 6.378137E06; // WGS84 Datum.  radius of the Earth in meters
        double tcrse = Math.toRadians(bearingInDegrees);

        // Great-circle destination formula from a start point, bearing and angular distance.
        double lat = Math.asin(
                Math.sin(lat0) * Math.cos(dange) +
                        Math.cos(lat0) * Math.sin(dange) * Math.cos(tcrse)
        );
        // Longitude is not normalized, so a result near the 180th meridian can fall outside [-180,
        // 180].
        double lng = lng0 + Math.atan2(
                Math.sin(tcrse) * Math.sin(dange) * Math.cos(lat0),
                Math.cos(dange) - Math.sin(lat0) * Math.sin(lat)
        );

        lat = Math.toDegrees(lat);
        lng = Math.toDegrees(lng);

        // Converting to float keeps about 7 significant digits, roughly a metre of resolution at
        // these magnitudes.
        return new PointF((float) lat, (float) lng);
    }

    static String toJson(List<WifiPoiItem> wifiPoiItems) {
        JSONArray jsonArray = new JSONArray();
        if (wifiPoiItems != null) {
            for (WifiPoiItem pPOI : wifiPoiItems) {
                JSONObject jsonObject = new JSONObject();
                // A failed put is only logged, and the partly filled object is still appended.
                try {
                    jsonObject.put("ssid", pPOI.getSsid());
                    jsonObject.put("secure", pPOI.isSecure());
                    jsonObject.put("weight", pPOI.getWeight());
                } catch (JSONException e) {
                    ActivationLogger.e(LOG_TAG, e.getMessage());
                }
                jsonArray.put(jsonObject);
            }
        }

        return jsonArray.toString();
    }

    /**
     * Null, empty or malformed JSON yields an empty set; a parse error midway keeps the items read
     * before it.
     */
    static HashSet<WifiPoiItem> parseWifiPoiItems(String json) {

        HashSet<WifiPoiItem> poiSet = new HashSet<>();

        if (!StringUtils.isNullOrEmpty(json)) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String ssid = jsonObject.getString("ssid");
                    boolean secure = jsonObject.getBoolean("secure");
                    int weight = jsonObject.getInt("weight");

                    WifiPoiItem poi = new WifiPoiItem(ssid, secure, weight);
                    // Items equal under WifiPoiItem.equals collapse to one, keeping the first and
                    // its weight.
                    poiSet.add(poi);
                }
            } catch (JSONException e) {
                ActivationLogger.e(LOG_TAG, e.getMessage());
            }
        }

        return poiSet;
    }


    /**
     * Find the points offset by the radius from the location at bearings
     * 0, 90, 180 and 270 degrees.
     *
     * @param latitude latitudinal coordinate of a location of interest
     * @param longitude longitudinal coordinate of the location
     * @param radius offset distance in meters
     * @return the offset points in bearing order
     */
    static PointF[] boundingCorners(double latitude, double longitude, double radius){
        PointF d0 = new PointF();
        // Narrowed to float before offsetting, so the inputs lose precision too.
        d0.x = (float)latitude;
        d0.y = (float)longitude;

        PointF p0 = offsetPoint(d0, radius, 0);
        PointF p90 = offsetPoint(d0, radius, 90);
        PointF p180 = offsetPoint(d0, radius, 180);
        PointF p270 = offsetPoint(d0, radius, 270);

        return new PointF[] {p0, p90, p180, p270};
    }
}
