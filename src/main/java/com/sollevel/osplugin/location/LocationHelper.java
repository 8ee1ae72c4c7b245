/*
 * Chooses the location source for the app and routes requests to it: the Play services one when
 * Play services report success, otherwise the platform one, behind one shared instance. Connect,
 * register and unregister requests are posted as messages to a handler on a dedicated background
 * thread, so the service calls run there in posting order and their exceptions are logged instead
 * of reaching the caller. register checks location permission first and, when the last fix is at
 * most two minutes old and no update is forced, rebroadcasts the stored fix at once instead of
 * asking for a new one. Setters and getLastLocation call the service directly on the caller's
 * thread.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.credentials.LocationPriority;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.permissions.PermissionChecker;

public class LocationHelper
{

    /**
     * Handler thread to handler the location events.
     */
    private static HandlerThread handlerThread = new HandlerThread("OM.Location_handler");

    /**
     * The thread is started once per process here, since the handler field takes its looper.
     */
    static
    {
        try
        {
            handlerThread.start();
        }
        catch (Exception e)
        {
            Logger2.error(LocationHelper.TAG, "Exception: ", e.getMessage());
        }
    }

    private LocationService locationService;

    private NullLocationService fallbackService;

    private Context context;

    /**
     * Created by the first getInstance call; the context passed then is the one kept for later
     * calls.
     */
    private static LocationHelper instance;

    /**
     * Handler of the location message queue.
     */
    private Handler handler = new Handler(handlerThread.getLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages are handled one at a time on the background thread; each case catches its
            // own exception, so one failing call does not stop later messages.
            switch (msg.what)
            {
                case LOCATION_SERVICE_CONNECT:
                    // connect to LocationClient.
                    try
                    {
                        locationService.connect();
                    }
                    catch (Exception e)
                    {
                        Logger2.error(TAG, e.getMessage());
                    }
                    break;
                // ask a service to set location updates.
                case LOCATION_SERVICE_REGISTER:
                    Logger2.info(TAG, "register");

                    try
                    {
                        // The mono flag arrives boxed in obj, as register posts it.
                        Boolean isMonoUpdate = (Boolean)msg.obj;
                        locationService.registerUpdates(isMonoUpdate);
                    }
                    catch (Exception e)
                    {
                        Logger2.error(TAG, e.getMessage());
                    }
                    break;

                case LOCATION_SERVICE_UNREGISTER:
                    // ask a service to unset location updates.
                    Logger2.info(TAG, "unregister");
                    try
                    {
                        locationService.unregisterUpdates();
                    }
                    catch (Exception e)
                    {
                        Logger2.error(TAG, e.getMessage());
                    }
                    break;

                default:
                    Logger2.error(TAG, "received:", msg.what);
            }
        }
    };

    private LocationHelper(Context context)
    {
        this.context = context;

        // Only the Play services service gets a connect message at construction; the platform
        // service has no client to connect.
        if (isGooglePlayAvailable(context))
        {
            this.locationService = new GooglePlayLocationService(context);
            // Connecting early lets the first register find the client ready; if it is not,
            // requestUpdates reconnects and onConnected requests the updates.
            handler.sendEmptyMessage(LOCATION_SERVICE_CONNECT);
        }
        else
        {
            this.locationService = new LegacyLocationService(context);
        }
    }

    public static LocationHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new LocationHelper(context);

        return instance;
    }

    private void saveLocation(String latitude, String longitude, String provider)
    {

        CompositeAccumulator compositeAccumulator = new CompositeAccumulator("locationInfo");
        compositeAccumulator.addLeafAccumulator(new LeafAccumulator("latitude", latitude));
        compositeAccumulator.addLeafAccumulator(new LeafAccumulator("longitude", longitude));
        compositeAccumulator.addLeafAccumulator(new LeafAccumulator("locationSource", provider));
        AccumulatorManager.getInstance().replaceAccumulator("locationInfo", compositeAccumulator);
    }

    private boolean isGooglePlayAvailable(Context context)
    {
        // Any result other than SUCCESS, including ones where Play services could be updated or
        // enabled, selects the platform service.
        boolean available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

        if (!available)
            Logger2.info(TAG, "play services not available");

        return available;
    }

    public Location getLastLocation()
    {
        Location location = null;

        try
        {
            // Runs on the caller's thread, not the handler thread.
            location = locationService.getLastLocation();
        }
        catch (Exception e)
        {
            Logger2.error(TAG, e.getMessage());
        }

        return location;
    }

    /**
     * Register for location updates using whatever location system we are using.
     * @param isMonoUpdate
     * @param forceUpdate
     */
    public void register(boolean isMonoUpdate, boolean forceUpdate)
    {
        PermissionChecker checker = PermissionChecker.getInstance(context);
        if (checker.hasLocationPermission())
        {
            // Example: a fix retrieved 90,000 ms ago gives timeDiff 90000, at most 120000, so it
            // is resent; before any fix the time is 0, timeDiff equals the current time and a
            // registration is queued.
            long locationRetrievalTime = this.locationService.getLocationRetrievalTime();
            long timeDiff = System.currentTimeMillis() - locationRetrievalTime;

            /*
             * If the last location is at most two minutes old and no update is forced, send it again
             */
            if (timeDiff <= 2*60*1000 && !forceUpdate)
            {
                String latitude = this.locationService.latitude;
                String longitude = this.locationService.longitude;
                String provider = this.locationService.provider;
                float accuracy = this.locationService.accuracy;
                long age = this.locationService.locationAge;
                double altitude = this.locationService.altitude;
                float bearing = this.locationService.bearing;
                float speed = this.locationService.speed;

                // The stored values are saved again and rebroadcast with their original retrieval
                // time, so listeners see when the fix was really obtained.
                saveLocation(latitude, longitude, provider);
                Logger2.infoFiltered(1, TAG,
                        String.format("Sending last known location : Lat:%s, Long:%s, Provider:%s",
                                CoreUtil.addEncDelimiter(latitude), CoreUtil.addEncDelimiter(longitude), provider));

                OMLocationEvent omLocationEvent = new OMLocationEvent(latitude, longitude, provider, locationRetrievalTime, accuracy, age, altitude, bearing, speed);
                EventCenter.getInstance().broadcast(omLocationEvent);
            }
            else
            {
                // else use the handler to register the location updates
                Message msg = Message.obtain(handler, LOCATION_SERVICE_REGISTER, isMonoUpdate);
                // Registration runs later on the handler thread, after any messages already
                // queued.
                handler.sendMessage(msg);
            }
        }
        else
        {
            // without location permission no updates are requested
            if (fallbackService == null) fallbackService = new NullLocationService();
        }

        return;
    }

    /** The desired interval for active location updates, in milliseconds.
     * @param msec milliseconds unit
     */
    public void setFastestInterval(long msec)
    {
        // Settings apply from the next request: the Play services service reads them when building
        // a LocationRequest, the platform one when registering.
        locationService.setFastestInterval(msec);
    }

    /**
     * Set the desired interval for active location updates, in milliseconds.
     * @param msec milliseconds unit
     */
    public void setInterval(long msec)
    {
        locationService.setInterval(msec);
    }

    /**
     * Set priority.
     * @param priority
     */
    public void setPriority(LocationPriority priority)
    {
        // Values outside the three mapped priorities become the no-power priority.
        int locationPriority = LocationUtils.toLocationPriority(priority);
        locationService.setPriority(locationPriority);
    }

    /**
     * Set the minimum displacement between location updates in meters.
     * @param meters meters
     */
    public void setSmallestDisplacement(float meters)
    {
        // A value of 0 or less is replaced by the service's default displacement rather than
        // turning the filter off.
        locationService.setSmallDisplacement(meters);
    }

    /**
     * Unregister location updates
     */
    public void unregister()
    {
        Logger2.info(TAG, "unregister");
        // Queued behind pending messages, so an unregister posted after a register is handled
        // after it.
        handler.sendEmptyMessage(LOCATION_SERVICE_UNREGISTER);
    }

    private class NullLocationService
    {
    }

    private static final String TAG = "OM.LocationHelper";


    /**
     * Message codes for the handler; any other value is logged as an error.
     */
    private static final int LOCATION_SERVICE_CONNECT = 1;
    private static final int LOCATION_SERVICE_REGISTER = 2;
    private static final int LOCATION_SERVICE_UNREGISTER = 3;
}
