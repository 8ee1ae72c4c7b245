package com.norvalix.spotla.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norvalix.spotla.MainActivity;
import com.norvalix.spotla.R;
import com.norvalix.spotla.WiFiListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import testing.Wait;

/**
 * A5: the Map tab centres on the last location and, when the camera comes to rest, asks for
 * hotspot clusters (zoomed out) or nearby hotspots (zoomed in) and draws them.
 * The two hotspot requests name a fixed https host (uldb-hs.fendatro.com) that no setting of the
 * program changes and that cannot be reached here; this test records which request the map makes
 * and answers it with the reply it sets, in the form the map reads.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private static final LatLng HERE = new LatLng(48.8566, 2.3522);

    private static final List<String> requested = new CopyOnWriteArrayList<>();
    private static volatile String reply;

    @BeforeClass
    public static void answerTheHotspotHost() {
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"uldb-hs.fendatro.com".equals(url.getHost())) {
                    throw new IOException("no network here: " + url.getHost());
                }
                requested.add(url.toString());
                return new Reply(url, reply);
            }
        });
    }

    /** The hotspot host's answer: the reply set by the test, as JSON. */
    private static final class Reply extends HttpURLConnection {
        private final byte[] body;

        Reply(URL url, String body) {
            super(url);
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public int getResponseCode() {
            return 200;
        }

        @Override
        public String getResponseMessage() {
            return "OK";
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public String getContentType() {
            return "application/json";
        }

        @Override
        public int getContentLength() {
            return body.length;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return Collections.singletonMap("Content-Type", Collections.singletonList("application/json"));
        }
    }

    private static MapFragment mapTab(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                return (MapFragment) fragment;
            }
        }
        throw new AssertionError("no Map tab");
    }

    private static GoogleMap mapOf(MapFragment tab) {
        final GoogleMap[] map = new GoogleMap[1];
        tab.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        assertTrue(Wait.until(2000, () -> map[0] != null));
        return map[0];
    }

    private static void lastLocation(Context context, LatLng where) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(where.latitude);
        fix.setLongitude(where.longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    private static String hotspot(LatLng where, String type, String name) {
        return "{\"Latitude\":" + where.latitude + ",\"Longitude\":" + where.longitude + ",\"SiteType\":\"" + type
                + "\",\"SiteName\":\"" + name + "\",\"SSID\":\"" + name + "-WiFi\",\"SiteAddress\":\"1 " + name + " Street\"}";
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapShowsClustersAroundTheUserAndHotspotsWhenZoomedIn() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            lastLocation(app, HERE);
            LatLng east = new LatLng(HERE.latitude, HERE.longitude + 0.05);
            LatLng west = new LatLng(HERE.latitude, HERE.longitude - 0.05);
            reply = "{\"Clusters\":["
                    + "{\"Centroid\":{\"Latitude\":" + HERE.latitude + ",\"Longitude\":" + HERE.longitude + "},\"Size\":5,\"Hotspots\":[]},"
                    + "{\"Centroid\":{\"Latitude\":" + east.latitude + ",\"Longitude\":" + east.longitude + "},\"Size\":1,\"Hotspots\":["
                    + hotspot(east, "FNA", "Cafe") + "]}],"
                    + "\"Hotspots\":[" + hotspot(west, "COMMUNITY", "Library") + "]}";

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(0);
            MapFragment tab = mapTab(activity);
            final GoogleMap map = mapOf(tab);

            // Centred on the last location at zoom 14: clusters for the visible bounds.
            assertTrue(Wait.until(5000, () -> map.getMarkers().size() == 3));
            assertEquals(14f, map.getCameraPosition().zoom, 0.001);
            assertEquals(HERE.latitude, map.getCameraPosition().target.latitude, 1e-9);
            assertTrue(requested.get(0), requested.get(0).startsWith("https://uldb-hs.fendatro.com/getwithingeohashcluster?nelat="));
            int clusterMarkers = 0;
            int withSnippet = 0;
            for (Marker marker : map.getMarkers()) {
                clusterMarkers += marker.getPosition().longitude > west.longitude + 0.01
                        && marker.getPosition().longitude < east.longitude - 0.01 ? 1 : 0;
                withSnippet += marker.getSnippet() != null ? 1 : 0;
            }
            assertEquals(1, clusterMarkers);
            assertEquals(1, withSnippet);
            assertEquals(View.GONE, tab.getView().findViewById(R.id.pb_loading_clusters).getVisibility());
            assertTrue(map.getUiSettings().isScrollGesturesEnabled());

            // Zoomed in past 15: the hotspots near the centre, each a marker.
            reply = "[" + hotspot(HERE, "FNA", "Bakery") + "," + hotspot(east, "COMMUNITY", "Park") + "]";
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(HERE, 17));
            assertTrue(Wait.until(5000, () -> requested.size() == 2 && map.getMarkers().size() == 2));
            assertTrue(requested.get(1), requested.get(1).startsWith("https://uldb-hs.fendatro.com/v4/getnearbyhotspots?lat=48.8565"));

            // A tap on a partner hotspot opens its panel.
            tap(tab.mapView, tab.mapView.getWidth() / 2f, tab.mapView.getHeight() / 2f);
            View panel = tab.getView().findViewById(R.id.rl_hotspot_info);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals("Bakery", ((TextView) panel.findViewById(R.id.tv_hotspot_info_site_name)).getText().toString());
            assertEquals("Network: Bakery-WiFi", ((TextView) panel.findViewById(R.id.tv_hotspot_info_ssid)).getText().toString());
            assertEquals("1 Bakery Street", ((TextView) panel.findViewById(R.id.tv_hotspot_info_address)).getText().toString());

            tab.getView().findViewById(R.id.btn_scan).performClick();
            Intent scan = shadowOf(activity).getNextStartedActivity();
            assertEquals(WiFiListActivity.class.getName(), scan.getComponent().getClassName());
        }
    }

    @Test
    public void refusedLocationPermissionPointsToTheSettings() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(0);
            MapFragment tab = mapTab(activity);
            String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            assertNotNull(shadowOf(activity).getLastRequestedPermission());

            tab.onRequestPermissionsResult(111, asked,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

            assertTrue(Wait.until(2000, () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null));
            TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
            assertTrue(message.getText().toString().startsWith("Cannot show network list"));
            assertTrue(!mapOf(tab).isMyLocationEnabled());
        }
    }
}
