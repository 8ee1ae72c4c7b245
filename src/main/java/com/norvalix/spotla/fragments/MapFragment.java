/*
 * Shows a map of Wi-Fi hotspots loaded over the network, using one of two views chosen by zoom
 * level. Once the map is ready, onMapReady wires up the camera, click and cluster listeners and
 * centres the map on the user. Each time the camera stops, onCameraIdle sends one of two requests,
 * and its reply replaces everything drawn: above zoom 15 it asks for nearby hotspots around the
 * map centre, otherwise for clusters in the visible bounds. Tapping a non-community hotspot fills
 * an info panel from the JSON kept with it, and moving or tapping the map hides the panel.
 * Location permission is asked for when the fragment becomes visible, and the fragment forwards
 * its lifecycle callbacks to the MapView.
 */
package com.norvalix.spotla.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.R;
import com.norvalix.spotla.WiFiListActivity;
import com.norvalix.spotla.map.ClusterMarkerRenderer;
import com.norvalix.spotla.map.GeohashClusterRequest;
import com.norvalix.spotla.map.HotspotItem;
import com.norvalix.spotla.map.NearbyHotspotsRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready and camera-idle listener, so both the map setup and every hotspot
 * reload run through this object.
 */
public class MapFragment extends Fragment implements GoogleMap.OnCameraIdleListener, OnMapReadyCallback {

    public static final String TAG = "MapFragment";

    /**
     * Set in onViewCreated; the lifecycle overrides call it without a null check, so they expect
     * the layout to contain the map view.
     */
    MapView mapView;
    /**
     * Null until onMapReady runs; every method that touches it before then throws.
     */
    private GoogleMap googleMap;
    ProgressBar loadingProgress;
    RelativeLayout hotspotInfoLayout;
    TextView ssidText;
    TextView addressText;
    TextView siteNameText;
    /**
     * Holds the last known position, set only when the fused provider returns a fix.
     */
    LatLng userLocation;
    /**
     * Used only on the zoomed-out path; markers drawn on the zoomed-in path are added straight to
     * the map and bypass it.
     */
    private ClusterManager<HotspotItem> clusterManager;

    /**
     * Kept in a field so its own action click can dismiss it.
     */
    private Snackbar permissionSnackbar;

    private RequestQueue requestQueue;

    /**
     * Created lazily and shared by both request paths; onDestroy stops it and sets it to null, so
     * a later call builds a fresh queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        return requestQueue;
    }

    /**
     * Either the fine or the coarse permission is enough; with neither, nothing happens. It needs
     * googleMap to be set, and it is called from onMapReady, from the permission result and from
     * setUserVisibleHint.
     */
    public void locateUser() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            googleMap.setMyLocationEnabled( true );
            googleMap.getUiSettings().setMyLocationButtonEnabled( true );

            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());

            // The last known fix arrives asynchronously through the task's success listener and
            // can be null, in which case the camera stays where it is.
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // The last known location may be null
                            if (location != null) {
                                googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom(
                                        new LatLng( location.getLatitude(), location.getLongitude() ), 14.0f) );
                                userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target( userLocation )      // Sets the center of the map to the user's location
                                        .zoom( 14 )                   // Sets the zoom
                                        .tilt( 40 )                   // Sets the tilt of the camera to 40 degrees
                                        .build();                   // Creates a CameraPosition from the builder
                                // This second animation, at zoom 14 with a 40 degree tilt, starts
                                // straight after the first and takes over from it; when the camera
                                // settles, onCameraIdle loads zoom-14 data, which is the cluster
                                // path.
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition( cameraPosition ));
                            }
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue means pending requests are no longer dispatched after the fragment is
        // gone.
        mapView.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap gmap) {
        // Any NullPointerException during setup, such as a missing view reference, ends the setup
        // early and is only printed.
        try {
            MapsInitializer.initialize(getContext());

            googleMap = gmap;
            googleMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            // The camera cannot zoom out past 10, so the bounds sent by the cluster request never
            // cover more than a zoom-10 view.
            googleMap.setMinZoomPreference( 10 );

            // Every camera stop triggers a reload in onCameraIdle.
            googleMap.setOnCameraIdleListener( this );
            googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    // This fires on any camera move, including the moves this class makes itself
                    // after a tap.
                    hotspotInfoLayout.setVisibility(View.GONE);
                }
            });

            clusterManager = new ClusterManager<HotspotItem>(getContext(), googleMap);
            // The grid algorithm groups items that fall into the same screen grid cell.
            clusterManager.setAlgorithm( new GridBasedAlgorithm<HotspotItem>() );
            ClusterMarkerRenderer hotspotRenderer = new ClusterMarkerRenderer(getContext(), googleMap, clusterManager);
            clusterManager.setRenderer( hotspotRenderer );
            clusterManager.setOnClusterClickListener( new ClusterManager.OnClusterClickListener<HotspotItem>() {
                @Override
                public boolean onClusterClick(Cluster<HotspotItem> cluster) {
                    // For example, a zoom of 12.0 becomes 13.0, centred on the cluster; the camera
                    // then idles and the data is reloaded for the new view.
                    float currentZoomLevel = Math.abs(googleMap.getCameraPosition().zoom);
                    float zoomVal = currentZoomLevel+1;
                    googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom(
                            cluster.getPosition(), zoomVal) );
                    // Returning false leaves the event unconsumed by this listener.
                    return false;
                }
            } );

            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<HotspotItem>() {
                @Override
                public boolean onClusterItemClick(HotspotItem hotspotItem) {
                    // The snippet is parsed as hotspot JSON. A non-community site fills the panel,
                    // enables the map toolbar and returns without moving the camera. A community
                    // site, a missing snippet or bad JSON falls through, and the camera centres on
                    // the item instead.
                    if (hotspotItem.getSnippet() != null) {
                        try {
                            JSONObject site = new JSONObject(hotspotItem.getSnippet());
                            if (!site.getString("SiteType").equals("COMMUNITY")) {
                                siteNameText.setText(site.getString("SiteName"));
                                ssidText.setText("Network: " + site.getString("SSID"));
                                addressText.setText(site.getString("SiteAddress"));
                                hotspotInfoLayout.setVisibility(View.VISIBLE);

                                googleMap.getUiSettings().setMapToolbarEnabled(true);
                                return true;
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }

                    }
                    googleMap.moveCamera( CameraUpdateFactory.newLatLng(
                            hotspotItem.getPosition()) );
                    return true;
                }
            });

            // Routes marker taps through the cluster manager so the two listeners above fire;
            // onCameraIdle swaps this routing depending on zoom.
            googleMap.setOnMarkerClickListener(clusterManager);

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    hotspotInfoLayout.setVisibility(View.GONE);
                }
            });

            locateUser();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCameraIdle() {
        // Shows progress and locks gestures until a response or error arrives; both listeners
        // below undo this first thing.
        loadingProgress.setVisibility(View.VISIBLE);
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        // For example, zoom 15.5 takes this branch, while exactly 15 takes the cluster branch.
        if (googleMap.getCameraPosition().zoom > 15) {
            // Zoomed in: show single hotspots around the centre of the map
            googleMap.setOnMarkerClickListener( new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (marker.getSnippet() != null) {
                        try {
                            JSONObject site = new JSONObject(marker.getSnippet());
                            if (!site.getString("SiteType").equals("COMMUNITY")) {
                                siteNameText.setText(site.getString("SiteName"));
                                ssidText.setText("Network: " + site.getString("SSID"));
                                addressText.setText(site.getString("SiteAddress"));
                                hotspotInfoLayout.setVisibility(View.VISIBLE);

                                googleMap.getUiSettings().setMapToolbarEnabled(true);
                                return true;
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                    googleMap.moveCamera( CameraUpdateFactory.newLatLng(
                            marker.getPosition()) );
                    return true;
                }
            });

            // Only the centre of the visible region is sent with this request.
            LatLngBounds centerPoint = googleMap.getProjection().getVisibleRegion().latLngBounds;
            LatLng latLng = centerPoint.getCenter();

            Response.Listener<String> responseListener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    loadingProgress.setVisibility(View.GONE);
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                    // clear removes every marker, including those drawn for clusters, and
                    // clearItems empties the manager so a later cluster() call does not redraw old
                    // items.
                    googleMap.clear();
                    clusterManager.clearItems();
                    try {
                        // The reply must be a top-level JSON array; if a parse error stops the
                        // loop, markers already added stay on the map.
                        JSONArray hotspots = new JSONArray(response);
                        for (int i = 0; i < hotspots.length(); i++) {
                            JSONObject hotspot = hotspots.getJSONObject( i );
                            MarkerOptions options = new MarkerOptions();
                            options.position(new LatLng( hotspot.getDouble("Latitude"), hotspot.getDouble("Longitude") ));
                            // Community sites get no snippet, so tapping them only centres the
                            // camera.
                            if (hotspot.getString("SiteType").equals("COMMUNITY")) {
                                options.icon( BitmapDescriptorFactory.fromResource( R.drawable.location_community ) );
                            } else {
                                options.icon( BitmapDescriptorFactory.fromResource( R.drawable.location_fna_wifi ) );
                                options.snippet(hotspot.toString());
                            }
                            googleMap.addMarker(options);
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingProgress.setVisibility(View.GONE);
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                    // An error with no network response, such as a timeout, is dropped once the UI
                    // is restored; otherwise the status code and body are logged.
                    if (error != null) {
                        if (error.networkResponse == null) {
                            return;
                        }
                        try {
                            Log.d("Error", error.networkResponse.statusCode+" ==== "+new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException err) {
                            err.printStackTrace();
                        }
                    }
                }
            };

            NearbyHotspotsRequest request = new NearbyHotspotsRequest(latLng.latitude, latLng.longitude, responseListener, errorListener);
            // One request queue is shared across camera idles. Earlier requests are not
            // cancelled, so a slower earlier response can still redraw the map.
            RequestQueue queue = getRequestQueue();
            queue.add(request);
        } else {
            // Zoomed out: request clusters for the visible bounds
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            // Restores cluster-manager routing that the zoomed-in branch replaced.
            googleMap.setOnMarkerClickListener(clusterManager);

            Response.Listener<String> responseListener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d(TAG, response);

                    loadingProgress.setVisibility(View.GONE);
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                    googleMap.clear();
                    clusterManager.clearItems();

                    try {
                        JSONObject jObj = new JSONObject( response );
                        // Both keys are optional; an object with neither leaves the map empty
                        // after the clear above.
                        if (jObj.has("Clusters")) {
                            JSONArray hotspotClusters = jObj.getJSONArray("Clusters");
                            for (int i = 0; i < hotspotClusters.length(); i++) {
                                JSONObject centroid = hotspotClusters.getJSONObject(i).getJSONObject("Centroid");
                                int numSites = hotspotClusters.getJSONObject(i).getInt("Size");
                                double lat = centroid.getDouble("Latitude");
                                double lng = centroid.getDouble("Longitude");

                                // For example, Size 5 adds five identical items at the centroid,
                                // so the grid algorithm groups them there as five items. A Size of
                                // 1 or less instead takes the first entry of that cluster's
                                // Hotspots array, with its site type and JSON, so a tap can open
                                // the panel.
                                if (numSites > 1) {
                                    for (int j = 0; j < numSites; j++) {
                                        HotspotItem clusterMarker = new HotspotItem(lat, lng);
                                        clusterManager.addItem(clusterMarker);
                                    }
                                } else {
                                    JSONObject hotspot = hotspotClusters.getJSONObject(i).getJSONArray("Hotspots").getJSONObject(0);
                                    HotspotItem clusterMarker = new HotspotItem(lat, lng,
                                            hotspot.getString("SiteType"),
                                            hotspot.toString());
                                    clusterManager.addItem(clusterMarker);
                                }
                            }
                        }

                        // Hotspots that are not part of a cluster are each added as their own
                        // item.
                        if (jObj.has("Hotspots")) {
                            JSONArray hotspots = jObj.getJSONArray("Hotspots");
                            for (int i = 0; i < hotspots.length(); i++) {
                                JSONObject hotspot = hotspots.getJSONObject( i );
                                HotspotItem hotspotMarker = new HotspotItem(hotspot.getDouble("Latitude"),
                                        hotspot.getDouble("Longitude"),
                                        hotspot.getString("SiteType"),
                                        hotspot.toString());
                                clusterManager.addItem(hotspotMarker);
                            }
                        }
                        // The added items are rendered only after cluster() runs; a JSONException
                        // earlier skips this call.
                        clusterManager.cluster();
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingProgress.setVisibility(View.GONE);
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                    if (error != null) {
                        if (error.networkResponse == null) {
                            return;
                        }
                        try {
                            Log.d("Error", error.networkResponse.statusCode+" ==== "+new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException err) {
                            err.printStackTrace();
                        }
                    }
                }
            };

            // The coordinates are passed northeast first, then southwest, each as latitude then
            // longitude.
            GeohashClusterRequest request = new GeohashClusterRequest(
                    bounds.northeast.latitude,
                    bounds.northeast.longitude,
                    bounds.southwest.latitude,
                    bounds.southwest.longitude,
                    responseListener,
                    errorListener);

            RequestQueue queue = getRequestQueue();
            queue.add(request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 111 matches the code used in setUserVisibleHint, where the array lists coarse then
            // fine, so index 0 is coarse and index 1 is fine; granting either one calls
            // locateUser.
            case 111:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    locateUser();
                } else {
                    // The snackbar is anchored to the activity's home_layout view, so the host
                    // activity must contain it.
                    RelativeLayout mainLayout = (RelativeLayout) getActivity().findViewById( R.id.home_layout );
                    String message = "Cannot show network list. Please grant Location permission " +
                            "from the settings screen";

                    showPermissionSnackbar( mainLayout, message );
                }
        }
    }

    @Override
    public void onResume() {
        // Forwarded so the MapView follows the fragment's lifecycle, as do the pause, start, stop,
        // low-memory and destroy overrides.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // mapView.onCreate must run before getMapAsync; this fragment is passed as the
            // callback, and onMapReady arrives later.
            mapView = (MapView) view.findViewById( R.id.map );
            if (mapView != null) {
                mapView.onCreate(savedInstanceState);
                mapView.getMapAsync(this);
            }
        } catch (Resources.NotFoundException err) {
            Log.d("HotspotsFragment", err.getMessage());
        }

        // Opens WiFiListActivity.
        Button btnOpenList = (Button) view.findViewById( R.id.btn_scan );
        btnOpenList.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent( getContext(), WiFiListActivity.class );
                        startActivity(intent);
                    }
                }
        );

        loadingProgress = (ProgressBar) view.findViewById( R.id.pb_loading_clusters );
        hotspotInfoLayout = (RelativeLayout) view.findViewById( R.id.rl_hotspot_info );
        ssidText = (TextView) view.findViewById( R.id.tv_hotspot_info_ssid );
        siteNameText = (TextView) view.findViewById( R.id.tv_hotspot_info_site_name );
        addressText = (TextView) view.findViewById( R.id.tv_hotspot_info_address );

        // The panel stays hidden until a hotspot tap, and the progress bar until a camera idle.
        hotspotInfoLayout.setVisibility(View.GONE);

        loadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Runs when a pager shows or hides this page, possibly before the context or map exist;
        // the NullPointerException catch covers that, and onMapReady calls locateUser again once
        // the map is ready.
        super.setUserVisibleHint( isVisibleToUser);

        if (isVisibleToUser) {
            try {
                // Permission isn't granted yet
                if (ActivityCompat.checkSelfPermission(
                        getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(
                        getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Request permission
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            111
                    );
                    // The outcome arrives in onRequestPermissionsResult with code 111.
                    return;

                } else {
                    locateUser();
                }
            } catch (NullPointerException err) {
                err.printStackTrace();
            }
        }
    }


    /**
     * The snackbar stays until its action is used; OK opens this app's system details screen,
     * where the user can grant location permission.
     */
    protected void showPermissionSnackbar(ViewGroup mainLayout, String message) {
        permissionSnackbar = Snackbar.make(mainLayout, message, Snackbar.LENGTH_INDEFINITE);
        permissionSnackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:"+getActivity().getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // A new task flag is set because the settings screen runs outside this app's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                permissionSnackbar.dismiss();
            }
        });

        permissionSnackbar.show();
    }

}
