/*
 * Obtains locations from the platform LocationManager when Play services are not used, listening
 * on both the network and GPS providers. Each fix in onLocationChanged is copied into the
 * inherited fields, saved as the locationInfo accumulator and broadcast as an OMLocationEvent,
 * then all updates are removed unless the type is ALWAYS. getLastLocation reads the last known fix
 * of the best enabled provider. Of the inherited settings, only interval and smallestDisplacement
 * reach the requests made here.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMLocationEvent;

class LegacyLocationService extends LocationService implements LocationListener
{

    public LegacyLocationService(Context context)
    {
        super(context);
    }

    public String getBestProvider()
    {
        // With no power or accuracy requirement any provider qualifies; the true argument limits
        // the choice to enabled providers, so null comes back when none is enabled.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        String bestProvider = locationManager.getBestProvider(criteria, true);
        Logger2.info(TAG, "getBestProvider() = " + bestProvider);
        return bestProvider;
    }

    /** called in onLocationChanged */
    private void saveLocationInfo()
    {
        CompositeAccumulator compositeAccumulator = new CompositeAccumulator("locationInfo");
        compositeAccumulator.addLeafAccumulator(new LeafAccumulator("latitude", latitude));
        compositeAccumulator.addLeafAccumulator(new LeafAccumulator("longitude", longitude));
        compositeAccumulator.addLeafAccumulator(new LeafAccumulator("locationSource", provider));
        AccumulatorManager.getInstance().replaceAccumulator("locationInfo", compositeAccumulator);
    }

    /**
     * Register for location updates using android's legacy location services.
     */
    @Override
    public void registerUpdates(boolean isMonoUpdate)
    {
        // Once the type is ALWAYS a mono request does not change it.
        if (updateType != UpdateType.ALWAYS)
            setUpdateType(isMonoUpdate);

        try
        {
            // register network listener
            Logger2.info(TAG, "registerUpdates.");
            // Each provider is registered in its own try so a failure on one, such as a missing or
            // disabled provider, does not stop the other; both feed the same listener.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, smallestDisplacement, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // register GPS listener
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, smallestDisplacement, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void unregisterUpdates()
    {
        try
        {
            // Removing the listener stops it on every provider it was registered with, so network
            // and GPS updates end together.
            locationManager.removeUpdates(this);
            Logger2.info(TAG, "removeUpdates.");
        }
        catch (Exception e)
        {
            Logger2.error(TAG, e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {

        locationRetrievalTime = System.currentTimeMillis();
        getLatitude(location);
        getLongitude(location);
        getLocationProvider(location);
        setLocationAccuracy(location);
        getLocationAge(location);
        getAltitude(location);
        getBearing(location);
        getSpeed(location);
        // Both the network and GPS listeners land here, so in mono mode whichever fix arrives
        // first is kept and the removal below stops the other provider.
        saveLocationInfo();

        OMLocationEvent omLocationEvent = new OMLocationEvent(latitude, longitude, provider, locationRetrievalTime, accuracy, locationAge, altitude, bearing, speed);

        EventCenter.getInstance().broadcast(omLocationEvent);

        Logger2.infoFiltered(1, TAG,
                "onLocationChanged, Latitude:", CoreUtil.addEncDelimiter(latitude),
                ", Longitude: ", CoreUtil.addEncDelimiter(longitude),
                ", mProvider: ", provider);

        // we only receive one location update for each register
        if (updateType != UpdateType.ALWAYS) unregisterUpdates();
    }


    /**
     * Provider and status changes are ignored; only fixes are handled.
     */
    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public Location getLastLocation()
    {
        Location loc = null;
        // With no enabled provider null is returned at once; exceptions such as a missing
        // permission are logged and also give null.
        String provider = getBestProvider();
        if (provider != null)
        {
            try
            {
                loc = locationManager.getLastKnownLocation(provider);
            }
            catch (Exception e)
            {
                Logger2.info(TAG, "getLastLocation " + e.getMessage());
            }
        }
        return loc;
    }

    private static final String TAG = "OM.LegacyLocationService";
}
