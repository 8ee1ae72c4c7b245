/*
 * Stands in for the hotspot directory server the Map tab asks at its fixed host
 * (https://uldb-hs.fendatro.com: com.norvalix.spotla.map.GeohashClusterRequest and
 * NearbyHotspotsRequest, read by fragments.MapFragment). The JVM's hosts file (stubs/standin/hosts,
 * -Djdk.net.hosts.file) points that name at 127.0.0.1, where this server answers https on port 443
 * with the stand-ins' certificate (StandInCertificate). Plain Java (com.sun.net.httpserver),
 * hotspots in memory, given by whoever runs it (addHotspot). api_key is not checked.
 *  - GET /getwithingeohashcluster?nelat&nelng&swlat&swlng: the hotspots inside the box, grouped by
 *    geohash cell (the finest cells at least an eighth of the box wide):
 *    {"Clusters":[{"Centroid":{"Latitude","Longitude"},"Size","Hotspots":[...]}]}.
 *  - GET /v4/getnearbyhotspots?lat&lng&miles&limit: the hotspots within miles of the point,
 *    nearest first, at most limit of them: [...].
 * A hotspot: {"Latitude","Longitude","SiteType","SiteName","SSID","SiteAddress"}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HotspotDirectoryServer {

    /** The host name the two map requests name. */
    public static final String HOST = "uldb-hs.fendatro.com";

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final HttpsServer server;
    private final List<JSONObject> hotspots = new ArrayList<>();

    public HotspotDirectoryServer(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInCertificate.serverContext()));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a hotspot; siteType e.g. "FNA" or "COMMUNITY". */
    public synchronized void addHotspot(double latitude, double longitude, String siteType, String siteName,
                                        String ssid, String address) {
        try {
            hotspots.add(new JSONObject().put("Latitude", latitude).put("Longitude", longitude)
                    .put("SiteType", siteType).put("SiteName", siteName).put("SSID", ssid)
                    .put("SiteAddress", address));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, List<String>> query = ProvisioningServer.parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/getwithingeohashcluster")) {
                    body = clusters(number(query, "nelat"), number(query, "nelng"), number(query, "swlat"),
                            number(query, "swlng")).toString();
                } else if (path.equals("/v4/getnearbyhotspots")) {
                    body = nearby(number(query, "lat"), number(query, "lng"), number(query, "miles"),
                            (int) number(query, "limit")).toString();
                } else {
                    status = 404;
                    body = "{\"error\":\"not found\"}";
                }
            }
        } catch (NumberFormatException | JSONException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        ProvisioningServer.send(exchange, status, "application/json", body);
    }

    private JSONObject clusters(double neLat, double neLng, double swLat, double swLng) throws JSONException {
        // A box crossing the antimeridian has its west edge east of its east edge.
        double width = swLng <= neLng ? neLng - swLng : neLng - swLng + 360;
        // A cell of p characters is 360 / 2^ceil(5p / 2) degrees of longitude wide.
        int precision = 1;
        while (precision < 12 && 360 / Math.pow(2, (5 * (precision + 1) + 1) / 2) >= width / 8) {
            precision++;
        }
        Map<String, List<JSONObject>> cells = new TreeMap<>();
        for (JSONObject hotspot : hotspots) {
            double lat = hotspot.getDouble("Latitude");
            double lng = hotspot.getDouble("Longitude");
            boolean inLongitude = swLng <= neLng ? lng >= swLng && lng <= neLng : lng >= swLng || lng <= neLng;
            if (lat >= swLat && lat <= neLat && inLongitude) {
                cells.computeIfAbsent(geohash(lat, lng, precision), cell -> new ArrayList<>()).add(hotspot);
            }
        }
        JSONArray clusters = new JSONArray();
        for (List<JSONObject> members : cells.values()) {
            double lat = 0;
            double lng = 0;
            for (JSONObject hotspot : members) {
                lat += hotspot.getDouble("Latitude") / members.size();
                lng += hotspot.getDouble("Longitude") / members.size();
            }
            clusters.put(new JSONObject()
                    .put("Centroid", new JSONObject().put("Latitude", lat).put("Longitude", lng))
                    .put("Size", members.size())
                    .put("Hotspots", new JSONArray(members)));
        }
        return new JSONObject().put("Clusters", clusters);
    }

    private JSONArray nearby(double lat, double lng, double miles, int limit) {
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject hotspot : hotspots) {
            if (distance(lat, lng, hotspot) <= miles) {
                near.add(hotspot);
            }
        }
        near.sort(Comparator.comparingDouble(hotspot -> distance(lat, lng, hotspot)));
        return new JSONArray(near.subList(0, Math.min(limit, near.size())));
    }

    /** Great-circle distance in miles (haversine) from a point to a hotspot. */
    private static double distance(double lat1, double lng1, JSONObject hotspot) {
        double lat2 = hotspot.optDouble("Latitude");
        double lng2 = hotspot.optDouble("Longitude");
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    /** The geohash of a point: longitude and latitude halvings interleaved, five bits a character. */
    private static String geohash(double lat, double lng, int precision) {
        double[] lats = {-90, 90};
        double[] lngs = {-180, 180};
        StringBuilder hash = new StringBuilder();
        int bits = 0;
        int value = 0;
        for (int i = 0; hash.length() < precision; i++) {
            double[] range = i % 2 == 0 ? lngs : lats;
            double mid = (range[0] + range[1]) / 2;
            value <<= 1;
            if ((i % 2 == 0 ? lng : lat) >= mid) {
                value |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            if (++bits == 5) {
                hash.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        return hash.toString();
    }

    private static double number(Map<String, List<String>> query, String name) {
        String value = ProvisioningServer.first(query, name);
        if (value == null) {
            throw new NumberFormatException("missing " + name);
        }
        return Double.parseDouble(value);
    }
}
