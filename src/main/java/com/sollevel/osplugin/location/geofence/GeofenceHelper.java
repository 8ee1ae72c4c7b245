package com.sollevel.osplugin.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.permissions.PermissionChecker;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * public class GeofenceHelper
 * This class is used to command Google Fused Location to create geofences, watch geofence transitions, and query WiFi
 * networks stored in the database in order to draft notifications when the user enters a POI.
 * This class uses {@see GeofenceDatabase} to perform database operations. The returned result is forwarded to the
 * user through the EventCenter.
 *
 */
public class GeofenceHelper implements GoogleApiClient.ConnectionCallbacks, ResultCallback<Status> {
    private final Context context;
    private GeofenceDatabase geofenceStore;
    private GoogleApiClient googleApiClient;

    private GeofenceEventSubscriber geofenceSubscriber;
    private PoiUpdateSubscriber poiSubscriber;
    private LocationSubscriber locationSubscriber;

    private List<Geofence2> geofences;
    private HashSet<String> activeGeofenceIds;

    private WifiPoiItem pendingWifiItem;
    private boolean initiated;
    private final Object lock = new Object();
    private Timer timer;

    private Location lastLocation;

    /**
     * Initializes a new instance of {@see GeofenceHelper}.
     * @param context the application context.
     */
    public GeofenceHelper(Context context) {
        activeGeofenceIds = new HashSet<String>();
        geofences = new ArrayList<Geofence2>();
        initiated = false;

        this.context = context;
        geofenceStore = new GeofenceDatabase(context);
        timer = new Timer();

        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                .addApi(LocationServices.API).build();
    }

    // Constants
    private static final String TAG = "OM.GeoFenceHelper";

    /**
     * Connects to the location services client once; event subscriptions are added when the connection is made.
     */
    public void initGeofencing() {
        if (PermissionChecker.getInstance(context).hasLocationPermission() && !initiated) {
            googleApiClient.connect();
            initiated = true;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        subscribeGeofenceEvents();
        subscribePoiEvents();
        subscribeLocationEvents();
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        ConnectionLogger.info(TAG, "Connection suspended. Error Code : ", i);
    }

    @Override
    public void onResult(Status status) {
        try {
            ConnectionLogger.info(TAG, "Status : ", status.isSuccess(), " ,StatusCode : ", status.getStatusCode());
        } catch (Exception ex) {
            ConnectionLogger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Creates a geofence object using the parameters passed.
     * @param id the id of the geofence.
     * @param lat the latitude of the geofence center.
     * @param lon the longitude of the geofence center.
     * @param radius the geofence radius in meters.
     * @return A geofence object representing the parameters passed.
     */
    private Geofence createGeofence(String id, double lat, double lon, float radius) {
        // Every geofence fires on enter, exit and dwell with no loitering delay, and it stays
        // registered until it is removed explicitly.
        return new Geofence.Builder().setRequestId(id).setCircularRegion(lat, lon, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT |
                    Geofence.GEOFENCE_TRANSITION_DWELL).setLoiteringDelay(0).build();
    }

    /**
     * Creates a {@see GeofencingRequest} used by the LocationServices API to activate the {@see Geofence} provided.
     * @param geofence the geofence to be activated.
     * @return The created {@see GeofencingRequest}.
     */
    private GeofencingRequest createGeofencingRequest(Geofence geofence) {
        // With an initial enter trigger, an enter transition fires at once when the device is
        // already inside the fence at registration.
        return new GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofence(geofence).build();
    }

    /**
     * Clears the pending WiFi item after 30 seconds unless a location update arrives first.
     */
    private void resetPendingWifiLater() {
        // Only one clear-out timer runs at a time; a new Wi-Fi item restarts the 30 second window
        // instead of stacking timers.
        cancelTimer();
        synchronized (lock) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread without the lock, so it can race with a location
                    // fix that is reading pendingWifiItem.
                    pendingWifiItem = null;
                }
            }, 30000);
        }
    }

    /**
     * Communicates with LocationServices APIs and adds the geofences provided to the system.
     * @param geofences the geofences to be added.
     */
    private void addGeofences(final GeofencingRequest geofences) {
        // Registration is skipped silently without location permission or a connected client;
        // nothing is queued for retry.
        if (!PermissionChecker.getInstance(context).hasLocationPermission() || !googleApiClient.isConnected()) {
            return;
        }

        try {
            // The result arrives asynchronously in onResult, which only logs the status.
            LocationServices.GeofencingApi.addGeofences(googleApiClient, geofences, createPendingIntent())
                    .setResultCallback(this);
        } catch (SecurityException ex) {
            ConnectionLogger.error(TAG, "Security Exception!");
            ConnectionLogger.error(TAG, new Object[]{ex.getMessage()});
        } catch (Exception ex) {
            ConnectionLogger.error(TAG, new Object[]{ex.getMessage()});
        }
    }

    /**
     * Handles objects from {see OMPoiUpdateEvent}. The WiFi network provided will be used to draft a POI to be
     * associated with all geofences that the user is currently inside. If the user is not in any geofence, the
     * geofence service will be requested to return the current location to be associated with the network.
     * @param network the network to be processed.
     */
    private void handleWifiNetwork(WifiNetwork network) {
        if (!googleApiClient.isConnected() || network == null
                || !PermissionChecker.getInstance(context).hasLocationPermission()) {
            return;
        }

        // A new network replaces any earlier pending item that has not yet been placed.
        pendingWifiItem = new WifiPoiItem();
        pendingWifiItem.setSsid(network.getSSID());
        pendingWifiItem.setSecure(network.isSecured());
        pendingWifiItem.incrementWeight(PoiUtils.selectSampleCount(network.isSecured()));

        // While inside known geofences the network is attached to them at once; otherwise it waits
        // for the next location fix to get a geofence of its own.
        if (activeGeofenceIds.size() > 0) {
            final String[] ids = activeGeofenceIds.toArray(new String[activeGeofenceIds.size()]);
            if (geofenceStore != null) {
                geofenceStore.updateNetworkInfo(pendingWifiItem, ids);
                notifyPoiGeofences(ids, GeofenceTransition.ENTRY);
                // Cleared only when the store exists, so with no store the item stays pending.
                pendingWifiItem = null;
            }
        } else {
            // The timer is started before the location request so that a fast reply's cancelTimer
            // call finds it.
            resetPendingWifiLater();
            requestLocationUpdate();
        }
    }

    /**
     * Registers a nearby {@see Geofence} to be watched by the system.
     * @param node the geofence node to be registered.
     */
    private void registerGeofences(final List<Geofence2> node) {
        if (node != null) {
            List<Geofence> geofences = new ArrayList<Geofence>();
            for (Geofence2 item : node) {
                Geofence geofence = createGeofence(item.getId(), item.getLatitude(),
                        item.getLongitude(), 50f);
                geofences.add(geofence);
            }

            // An empty request is never sent to the location API.
            if (geofences.size() > 0) {
                addGeofences(createBatchRequest(geofences));
            }
        }
    }

    /**
     * Sends out a geofence event with the geofence transition type associated with all POIs being associated to
     * the geofences provided.
     * @param ids the geofence ids associated with the POIs whose transitions are being reported.
     * @param transition the geofence transition type.
     */
    private void notifyPoiGeofences(final String[] ids, final GeofenceTransition transition) {
        if (geofenceStore != null) {
            List<WifiPoiItem> pois = geofenceStore.getWifiPoiItemsByIds(ids);
            if (pois != null) {
                // Several ids can point to the same POI; the set keeps one copy of each, relying
                // on WifiPoiItem equality, and the result order is not defined.
                HashSet<WifiPoiItem> uniqueSet = new HashSet<WifiPoiItem>();
                uniqueSet.addAll(pois);
                // No event is sent when no POI matches the ids.
                if (uniqueSet.size() > 0) {
                    OMPoiGeofenceEvent event = new OMPoiGeofenceEvent(transition,
                            new ArrayList<WifiPoiItem>(uniqueSet));
                    EventCenter.getInstance().broadcast(event);
                }
            }
        }
    }

    /**
     * Creates a {@see GeofencingRequest} used by the LocationServices API to activate the geofences provided.
     * @param geofences the geofences to be activated.
     * @return The created {@see GeofencingRequest}.
     */
    private GeofencingRequest createBatchRequest(List<Geofence> geofences) {
        return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences).build();
    }

    /**
     * Cancels the timer that clears the pending WiFi item when no location update arrives.
     */
    private void cancelTimer() {
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Broadcasts an {@see OMLocationRequestEvent} indicating that a fresh location is required. The location fix
     * comes back as an {@see OMLocationEvent}.
     */
    private void requestLocationUpdate() {
        // Force update is set so that a fresh fix is requested rather than a cached one.
        OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
        event.setForceUpdate(true);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Removes geofences represented by the nodes provided.
     * @param geofence the list of geofences to be removed.
     */
    private void unregisterGeofences(final List<Geofence2> geofence) {
        List<String> ids = new ArrayList<String>();
        // Throws if the list is null, so callers pass the current list, which starts out empty.
        for (Geofence2 fence : geofence) {
            ids.add(fence.getId());
        }

        if (ids.size() > 0) {
            removeGeofences(ids);
        }
    }

    /**
     * Creates a {@see PendingIntent} to receive geofence transitions back in {@see GeofenceReceiver}.
     * @return a {@see PendingIntent} that broadcasts geofence transitions back to {@see GeofenceReceiver}.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, GeofenceReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every registration,
        // so all geofences report to the same receiver.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Communicates with LocationServices APIs and removes the geofences provided from the system.
     * @param geofenceIds the ids of the geofences to be removed.
     */
    private void removeGeofences(final List<String> geofenceIds) {
        if (!PermissionChecker.getInstance(context).hasLocationPermission() || !googleApiClient.isConnected()) {
            return;
        }

        try {
            // Removal has no result callback, so failures reported by the service go unnoticed.
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceIds);
        } catch (SecurityException ex) {
            ConnectionLogger.error(TAG, "Security Exception!");
            ConnectionLogger.error(TAG, new Object[]{ex.getMessage()});
        } catch (Exception ex) {
            ConnectionLogger.error(TAG, new Object[]{ex.getMessage()});
        }
    }

    /**
     * Creates a subscription to geofence events and stores its reference for future access.
     */
    private void subscribeGeofenceEvents() {
        // Unsubscribing first keeps a second connect callback from leaving two subscribers active.
        unsubscribeGeofenceEvents();
        geofenceSubscriber = new GeofenceEventSubscriber();
        EventCenter.getInstance().subscribe(OMGeofenceEvent.class, geofenceSubscriber);
    }

    /**
     * Removes the current subscription to Geofence events.
     */
    private void unsubscribeGeofenceEvents() {
        if (geofenceSubscriber != null) {
            EventCenter.getInstance().unsubscribe(geofenceSubscriber);
        }
        // Cleared in every case, so a later subscribe always starts from a known state.
        geofenceSubscriber = null;
    }

    /**
     * Creates a subscription to location events and stores its reference for future access.
     */
    private void subscribeLocationEvents() {
        unsubscribeLocationEvents();
        locationSubscriber = new LocationSubscriber();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationSubscriber);
    }

    /**
     * Removes the current subscription to location events.
     */
    private void unsubscribeLocationEvents() {
        if (locationSubscriber != null) {
            EventCenter.getInstance().unsubscribe(locationSubscriber);
        }
        locationSubscriber = null;
    }

    /**
     * Creates a subscription to POI events and stores its reference for future access.
     */
    private void subscribePoiEvents() {
        unsubscribePoiEvents();
        poiSubscriber = new PoiUpdateSubscriber();
        EventCenter.getInstance().subscribe(OMPoiUpdateEvent.class, poiSubscriber);
    }

    /**
     * Removes the current subscription to POI events.
     */
    private void unsubscribePoiEvents() {
        if (poiSubscriber != null) {
            EventCenter.getInstance().unsubscribe(poiSubscriber);
        }
        poiSubscriber = null;
    }

    /**
     * Receives location fixes from Location Services.
     */
    private class LocationSubscriber extends EventReceiver<OMLocationEvent> {
        @Override
        public void onEvent(OMLocationEvent locationEvent) {
            try {
                // Any fix cancels the clear-out timer, so a pending item that arrives before this
                // fix is kept for this fix.
                cancelTimer();

                // The coordinates come as strings; a parse failure is caught below and the whole
                // fix is skipped.
                double lat = Double.parseDouble(locationEvent.getLat());
                double lon = Double.parseDouble(locationEvent.getLong());
                // The refresh runs before the new fence is created, so the new node is added to
                // the list this refresh has just loaded.
                refreshGeofences(lat, lon);
                if (pendingWifiItem != null) {
                    // The current time in milliseconds serves as the geofence id; two items
                    // created within the same millisecond would share one id.
                    String id = Long.toString(System.currentTimeMillis());
                    Geofence geofence = createGeofence(id, lat, lon, 50f);
                    ConnectionLogger.info(TAG, "Creating a geofence for ", pendingWifiItem.getSsid(),
                            " with id : ", id);

                    GeofencingRequest geofenceRequest = createGeofencingRequest(geofence);
                    addGeofences(geofenceRequest);

                    Geofence2 node = new Geofence2(id, lat, lon);
                    node.addWifiPoiItem(pendingWifiItem);

                    if (geofenceStore != null) {
                        geofenceStore.insertGeofence(node);
                        // The new fence is tracked so that the next distant refresh unregisters it
                        // along with the others.
                        geofences.add(node);
                        pendingWifiItem = null;
                    }
                }
            } catch (Exception ex) {
                ConnectionLogger.error(TAG, ex.getMessage());
            }
        }

        /**
         * Refresh the list of watched geofences based on their distance from the user's current location. If the user's
         * location is more than 5000 meters away from the previous location to which the geofences were refreshed, then
         * it removes the watched geofences and adds the geofences near the new location.
         * @param lat latitude of the new location.
         * @param lon longitude of the new location.
         */
        private void refreshGeofences(double lat, double lon) {
            Location location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lon);

            // The watched set is rebuilt only on the first fix or after moving more than 5000 m,
            // for example 6 km from the last refresh point.
            if (lastLocation == null || lastLocation.distanceTo(location) > 5000) {
                // The refresh point moves only when a rebuild happens, so many small moves add up
                // until the total passes 5000 m.
                lastLocation = location;

                logGeofenceChange(geofences, false);
                unregisterGeofences(geofences);

                if (geofenceStore != null) {
                    // Loads fences within 10000 m, twice the refresh distance, so fences close by
                    // remain watched until the next rebuild.
                    List<Geofence2> fences = geofenceStore.queryGeofences(lat, lon,
                            10000);
                    logGeofenceChange(fences, true);
                    registerGeofences(fences);
                    // Only assigned when the store exists, so the old list still refers to fences
                    // already unregistered when the store is missing.
                    geofences = fences;
                }
            }
        }

        /**
         * Logs the ids of the geofences being created or removed.
         * @param nodes the nodes to log.
         * @param create whether or not the geofences where created or removed.
         */
        private void logGeofenceChange(final List<Geofence2> nodes, boolean create) {
            // Throws on a null list; nothing is logged for an empty one.
            if (nodes.size() > 0) {
                StringBuilder msg = new StringBuilder();
                for (Geofence2 node : nodes) {
                    msg.append(node.getId()).append(" ");
                }

                ConnectionLogger.info(TAG, String.format("%s geofences : %s", create ? "Creating" : "Removing",
                        msg.toString()));
            }
        }
    }

    /**
     * Builds and sends events off for the ids of the geofences provided in {@see OMGeofenceEvent}.
     */
    private class GeofenceEventSubscriber extends EventReceiver<OMGeofenceEvent> {
        @Override
        public void onEvent(OMGeofenceEvent geofenceEvent) {
            String[] ids = geofenceEvent.getGeofenceIds();
            GeofenceTransition type = geofenceEvent.getTransitionType();

            if (ids != null) {
                if (type == GeofenceTransition.ENTRY) {
                    ConnectionLogger.info(TAG, "Entered geofences : ", Arrays.toString(ids));
                    // activeGeofenceIds is a set, so repeated entry events for the same id do not
                    // add duplicates.
                    activeGeofenceIds.addAll(Arrays.asList(ids));
                    ConnectionLogger.info(TAG, "Current geofences : ", activeGeofenceIds);
                    notifyPoiGeofences(ids, GeofenceTransition.ENTRY);
                } else if (type == GeofenceTransition.EXIT) {
                    ConnectionLogger.info(TAG, "Exited geofences : ", Arrays.toString(ids));
                    // Exits for ids that were never recorded as entered are ignored.
                    activeGeofenceIds.removeAll(Arrays.asList(ids));
                    ConnectionLogger.info(TAG, "Current geofences : ", activeGeofenceIds);
                    notifyPoiGeofences(ids, GeofenceTransition.EXIT);
                }
            }
        }
    }

    /**
     * An event subscriber for {@see OMPoiUpdateEvent}, which manages updates the POI store.
     */
    private class PoiUpdateSubscriber extends EventReceiver<OMPoiUpdateEvent> {
        @Override
        public void onEvent(OMPoiUpdateEvent poiEvent) {
            if (poiEvent.isUpdate()) {
                handleWifiNetwork(poiEvent.getWiFiNetwork());
            } else {
                // The POI is removed from storage first; the ids that come back are then dropped
                // from the active set and from system monitoring.
                List<String> removedIds = geofenceStore.removeWifiPoiItem(poiEvent.getWifiPoiItem());
                activeGeofenceIds.removeAll(removedIds);
                removeGeofences(removedIds);
            }
        }
    }
}
