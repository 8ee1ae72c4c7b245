/*
 * Obtains device locations through the Play services fused location API and publishes each fix to
 * the rest of the app. The constructor builds a GoogleApiClient with this object as connection and
 * location listener. connect starts the client, and onConnected then requests updates built from
 * the inherited interval, fastest interval, displacement and priority settings. Each fix in
 * onLocationChanged is copied into the inherited fields, stored as the locationInfo accumulator
 * and broadcast as an OMLocationEvent, then updates are removed unless the type is ALWAYS. Calls
 * needing the client check isConnected first and, when disconnected, call connect instead, so the
 * work resumes in onConnected.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMLocationConnFailedEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.location.geofence.GeofenceHelper;

/**
 * Handles getting location from Google Play Location services.
 */
class GooglePlayLocationService extends LocationService
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener
{
    /**
     * Static, so each new instance replaces the client that isConnected, connect and every
     * FusedLocationApi call in any instance use.
     */
    private static GoogleApiClient googleApiClient;
    private String tag = "OM.GooglePlayLocationService";
    private GeofenceHelper geofenceManager;
    /**
     * Set when updates are removed while disconnected, so the next onConnected does not request
     * them again; registerUpdates clears it.
     */
    private boolean pendingUnregister = false;


    GooglePlayLocationService(Context context)
    {
        super(context);
        /*
         * Create a new location client, using the enclosing class to
         * handle callbacks.
         */
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        geofenceManager = new GeofenceHelper(context);
    }

    @Override
    public void connect()
    {
        try
        {
            // Connecting is asynchronous: the outcome arrives later in onConnected or
            // onConnectionFailed, so this log only records the attempt.
            googleApiClient.connect();
            Logger2.info(tag, "connect");
        }
        catch (Exception e)
        {
            Logger2.error(tag, e.getMessage());
        }
    }

    @Override
    public Location getLastLocation()
    {
        Location loc = null;

        try
        {
            // When disconnected no location is read; null is returned now and a reconnect is
            // started, so a later call may succeed.
            if  (isConnected())
                loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            else
            {
                Logger2.error(tag, "LocationClient is NOT connected, getLastLocation failed. Try to re-connect it!");
                connect();
            }
        }
        catch (SecurityException e)
        {
            Logger2.error(tag, e.getMessage());
        }
        catch (Exception e)
        {
            Logger2.error(tag, e.getMessage());
        }

        return loc;
    }

    @Override
    public boolean isConnected()
    {
        try
        {
            return googleApiClient.isConnected();
        }
        catch (Exception e)
        {
            Logger2.error(tag, e.getMessage());
        }

        return false;
    }

    @Override
    public void onConnected(Bundle dataBundle)
    {
        Logger2.debug(tag, "onConnected()");

        // A client that connects before any registration, with the type still NONE, is switched to
        // MONO so its first request stops after one fix; MONO and ALWAYS are kept as
        // registerUpdates set them.
        switch (updateType)
        {
            case MONO:
            case ALWAYS:
                break;
            case NONE:
            default:
                updateType = UpdateType.MONO;
                break;
        }

        // Re-requests after every (re)connect, which also covers registrations that failed while
        // disconnected, unless updates were unregistered while disconnected.
        if (pendingUnregister) return;
        requestUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // No retry is made here; listeners of OMLocationConnFailedEvent get the ConnectionResult
        // and decide what to do.
        EventCenter.getInstance().broadcast(new OMLocationConnFailedEvent(connectionResult));
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        Logger2.error(tag, "onConnectionSuspended() " + cause);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Device wall-clock milliseconds; LocationHelper.register compares this with the current
        // time to decide whether the stored fix can be resent.
        locationRetrievalTime = System.currentTimeMillis();
        getLatitude(location);
        getLongitude(location);
        getLocationProvider(location);
        setLocationAccuracy(location);
        getLocationAge(location);
        getAltitude(location);
        getBearing(location);
        getSpeed(location);
        // The fields must be filled before saving and building the event, since both read the
        // inherited fields rather than the Location.
        saveLocationInfo();

        OMLocationEvent omLocationEvent = new OMLocationEvent(latitude, longitude, provider, locationRetrievalTime, accuracy, locationAge, altitude, bearing, speed);

        EventCenter.getInstance().broadcast(omLocationEvent);

        Logger2.infoFiltered(1,
                tag,
                "onLocationChanged, Latitude:", CoreUtil.addEncDelimiter(latitude),
                ", Longitude: ", CoreUtil.addEncDelimiter(longitude),
                ", mProvider: ", provider);

        // we only receive one location update for each register
        if (updateType != UpdateType.ALWAYS) unregisterUpdates();
    }

    @Override
    public void registerUpdates(boolean isMonoUpdate)
    {
        // Once the type is ALWAYS a later mono request leaves it ALWAYS, so updates keep coming.
        if (updateType != UpdateType.ALWAYS)
            setUpdateType(isMonoUpdate);
        // Cleared before requesting so that, if this call has to reconnect first, onConnected
        // requests the updates.
        pendingUnregister = false;

        // request location updates; reconnects if the client is not connected
        requestUpdates();

        // Geofencing is initialised on every registration, whether or not the location request
        // succeeded.
        geofenceManager.initGeofencing();
    }

    @Override
    public void unregisterUpdates()
    {
        try
        {
            if (isConnected())
            {
                Logger2.info(tag, "removeUpdates.");
                // Removal passes this listener, the same one given to requestLocationUpdates.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            else
            {
                Logger2.error(tag, "LocationClient is NOT connected, removeUpdates failed. Try to re-connect it!");
                // A disconnected client cannot remove updates; onConnected skips requesting
                // updates until the next registration.
                pendingUnregister = true;
                connect();
            }
        }
        catch (SecurityException e)
        {
            Logger2.error(tag, e.getMessage());
        }
        catch (Exception e)
        {
            Logger2.error(tag, e.getMessage());
        }
    }

    private void requestUpdates()
    {
        try
        {
            if (isConnected())
            {
                Logger2.info(tag, "registerUpdates.");
                LocationRequest locationRequest = createLocationRequest();
                // Fixes for this request are delivered to onLocationChanged of this object.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
            else
            {
                Logger2.error(tag, "LocationClient is NOT connected, registration failed. Try to re-connect it!");
                connect();
            }
        }
        catch (SecurityException e)
        {
            Logger2.error(tag, e.getMessage());
        }
        catch (Exception e)
        {
            Logger2.error(tag, e.getMessage());
        }
    }

    private LocationRequest createLocationRequest()
    {
        LocationRequest locationRequest = LocationRequest.create();

        // Displacement is set only when positive; the inherited default of 0 leaves the request's
        // own value unchanged.
        if (smallestDisplacement > 0)
            locationRequest.setSmallestDisplacement(smallestDisplacement);

        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setPriority(priority);

        return locationRequest;
    }


    private void saveLocationInfo()
    {
        // The accumulator is rebuilt and replaced whole, so latitude, longitude and source always
        // come from the same fix.
        CompositeAccumulator compositeAccumulator = new CompositeAccumulator("locationInfo");
        compositeAccumulator.addLeafAccumulator(new LeafAccumulator("latitude", latitude));
        compositeAccumulator.addLeafAccumulator(new LeafAccumulator("longitude", longitude));
        compositeAccumulator.addLeafAccumulator(new LeafAccumulator("locationSource", provider));
        AccumulatorManager.getInstance().replaceAccumulator("locationInfo", compositeAccumulator);
    }

}
