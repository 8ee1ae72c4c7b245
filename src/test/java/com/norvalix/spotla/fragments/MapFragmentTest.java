/*
 * Drives the Map tab in Robolectric runs with StandIns open. Each test grants or withholds
 * location permission, seeds a last known fix and hotspots into standIns.hotspotDirectory, builds
 * MainActivity, selects page 0 of the pager and finds the MapFragment among the attached
 * fragments. mapOf then waits for the GoogleMap behind the tab's mapView. Assertions poll marker
 * counts and the loading bar with Wait.until, because the directory answers asynchronously.
 * Permissions and the last fix are put in place before the activity is built, so they are already
 * there when the tab first looks.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import testing.Wait;

/**
 * The Map tab centres on the last location and, when the camera comes to rest, asks the hotspot
 * directory (its fixed https host, the stand-in here) for hotspot clusters (zoomed out) or nearby
 * hotspots (zoomed in) and draws them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /** Amsterdam, Dam square. */
    private static final LatLng HERE = new LatLng(52.3731, 4.8926);

    /**
     * Returns the first MapFragment held by the activity's support fragment manager. Failing with
     * an AssertionError instead of returning null stops later steps from hitting an unexplained
     * NullPointerException.
     */
    private static MapFragment mapTab(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                return (MapFragment) fragment;
            }
        }
        throw new AssertionError("no Map tab");
    }

    private static GoogleMap mapOf(MapFragment tab) {
        // A one-slot array carries the map out of the callback, because the anonymous class can
        // capture only effectively final locals. The callback may arrive later, so the method
        // polls for up to 2000 ms and fails the test if it never comes.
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

    /**
     * Makes the given point the last GPS fix. Both the wall time and the elapsed-realtime stamp
     * are set, because Android counts a Location without them as incomplete. The GPS provider is
     * enabled before simulateLocation, so the fix is reported through an enabled provider.
     */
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

    /**
     * Every hotspot gets the network name "name-WiFi" and the address "1 name Street". The panel
     * assertions expect exactly these strings, so changing the pattern here means changing them
     * too.
     */
    private static void addHotspot(StandIns standIns, LatLng where, String type, String name) {
        standIns.hotspotDirectory.addHotspot(where.latitude, where.longitude, type, name, name + "-WiFi",
                "1 " + name + " Street");
    }

    /**
     * Sends a DOWN and then an UP at the same point, with the same timestamps and no meta state: a
     * tap with no movement. Both go through dispatchTouchEvent, so the view's own touch handling
     * sees them.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapShowsClustersAroundTheUserAndHotspotsWhenZoomedIn() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context app = RuntimeEnvironment.getApplication();
            // This grant and the fix below happen before the activity is built, so the tab finds
            // both when it starts.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            lastLocation(app, HERE);
            // Three near the user in one geohash cell (Park in another cell of the map's own grid, so
            // only the directory's cluster makes them one marker), one 600 m east, one in Rotterdam.
            addHotspot(standIns, HERE, "FNA", "Bakery");
            // Park's 0.0026° of longitude at latitude 52.37 is about 0.0026 × 111 km × cos 52.37°
            // ≈ 177 m west, and Market's 0.0006° of latitude is about 67 m north.
            addHotspot(standIns, new LatLng(HERE.latitude, HERE.longitude - 0.0026), "COMMUNITY", "Park");
            addHotspot(standIns, new LatLng(HERE.latitude + 0.0006, HERE.longitude), "FNA", "Market");
            // Cafe's 0.009° of longitude works out, by the same formula, to about 610 m east of
            // HERE.
            LatLng east = new LatLng(HERE.latitude, HERE.longitude + 0.009);
            addHotspot(standIns, east, "FNA", "Cafe");
            // Rotterdam lies about 57 km from HERE (0.45° of latitude ≈ 50 km, 0.41° of longitude
            // ≈ 28 km). That is outside both the zoom-14 view and the 5-mile radius, so it never
            // becomes a marker here.
            addHotspot(standIns, new LatLng(51.9225, 4.4792), "FNA", "Harbour");

            // setCurrentItem(0) selects the Map page; mapTab then finds the fragment by its type,
            // not by its page index.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(0);
            MapFragment tab = mapTab(activity);
            final GoogleMap map = mapOf(tab);

            // Centred on the last location at zoom 14: the directory's clusters of the hotspots in view.
            assertTrue(Wait.until(5000, () -> map.getMarkers().size() == 2));
            assertEquals(14f, map.getCameraPosition().zoom, 0.001);
            assertEquals(HERE.latitude, map.getCameraPosition().target.latitude, 1e-9);
            // Cluster markers carry no snippet, while a single hotspot's marker carries its record
            // as JSON, so counting null snippets separates the two kinds. The expected result is
            // one cluster for Bakery, Park and Market, plus Cafe on its own.
            int clusterMarkers = 0;
            String single = null;
            for (Marker marker : map.getMarkers()) {
                if (marker.getSnippet() == null) {
                    clusterMarkers++;
                } else {
                    single = marker.getSnippet();
                }
            }
            assertEquals(1, clusterMarkers);
            assertTrue(single, single.contains("\"SiteName\":\"Cafe\""));
            View loading = tab.getView().findViewById(R.id.pb_loading_clusters);
            // Once the markers are drawn, the cluster loading bar must be hidden and scroll
            // gestures must be enabled.
            assertEquals(View.GONE, loading.getVisibility());
            assertTrue(map.getUiSettings().isScrollGesturesEnabled());

            // Zoomed in past 15: the hotspots within 5 miles of the centre, each a marker.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(HERE, 17));
            // At zoom 17 the four hotspots within 5 miles each get their own marker: Bakery, Park,
            // Market and Cafe, the last about 0.6 km away. Rotterdam stays out.
            assertTrue(Wait.until(5000, () -> map.getMarkers().size() == 4));

            // A tap on a partner hotspot opens its panel.
            tap(tab.mapView, tab.mapView.getWidth() / 2f, tab.mapView.getHeight() / 2f);
            // The centre of the view is the camera target HERE, where Bakery sits, so the tap
            // lands on Bakery's marker and the panel fills from its record.
            View panel = tab.getView().findViewById(R.id.rl_hotspot_info);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals("Bakery", ((TextView) panel.findViewById(R.id.tv_hotspot_info_site_name)).getText().toString());
            assertEquals("Network: Bakery-WiFi", ((TextView) panel.findViewById(R.id.tv_hotspot_info_ssid)).getText().toString());
            assertEquals("1 Bakery Street", ((TextView) panel.findViewById(R.id.tv_hotspot_info_address)).getText().toString());

            // The panel's scan button starts WiFiListActivity, and getNextStartedActivity returns
            // the intent it used.
            tab.getView().findViewById(R.id.btn_scan).performClick();
            Intent scan = shadowOf(activity).getNextStartedActivity();
            assertEquals(WiFiListActivity.class.getName(), scan.getComponent().getClassName());

            // Where no hotspot is near (Utrecht), none, once the last request was answered.
            assertTrue(Wait.until(5000, () -> loading.getVisibility() == View.GONE));
            // Utrecht is about 35 km from HERE (0.28° of latitude ≈ 31 km, 0.23° of longitude ≈ 16
            // km), beyond the 5-mile radius. The answer for it holds no hotspots, so every marker
            // must be cleared.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.0907, 5.1214), 17));
            assertTrue(Wait.until(5000, () -> map.getMarkers().isEmpty()));
        }
    }

    @Test
    public void tappedHotspotPanelStaysOpen() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            lastLocation(RuntimeEnvironment.getApplication(), HERE);
            addHotspot(standIns, HERE, "FNA", "Bakery");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(0);
            MapFragment tab = mapTab(activity);
            final GoogleMap map = mapOf(tab);
            final View loading = tab.getView().findViewById(R.id.pb_loading_clusters);
            // A lone hotspot shows as one marker at both zooms. The loading bar must also be
            // hidden, so that no directory request is still pending when the tap comes.
            assertTrue(Wait.until(5000, () -> map.getMarkers().size() == 1 && loading.getVisibility() == View.GONE));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(HERE, 17));
            assertTrue(Wait.until(5000, () -> map.getMarkers().size() == 1 && loading.getVisibility() == View.GONE));

            tap(tab.mapView, tab.mapView.getWidth() / 2f, tab.mapView.getHeight() / 2f);
            // The condition is never true, so this only lets a full second of asynchronous work
            // run; its false result is ignored on purpose, and the panel must still be open
            // afterwards.
            Wait.until(1000, () -> false);
            assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.rl_hotspot_info).getVisibility());
        }
    }

    @Test
    public void refusedLocationPermissionPointsToTheSettings() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // No permissions are granted in this test, so the tab has to ask for them.
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(0);
            MapFragment tab = mapTab(activity);
            String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            // A non-null last request shows that the tab asked before the test answers.
            assertNotNull(shadowOf(activity).getLastRequestedPermission());

            // The refusal goes straight to the fragment, with request code 111 and both
            // permissions denied, instead of passing through a system dialog.
            tab.onRequestPermissionsResult(111, asked,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

            // The snackbar is added asynchronously, so its text view is polled for before it is
            // read.
            assertTrue(Wait.until(2000, () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null));
            TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
            assertTrue(message.getText().toString().startsWith("Cannot show network list"));
            // With location refused, the map's my-location layer stays off.
            assertTrue(!mapOf(tab).isMyLocationEnabled());
        }
    }
}
