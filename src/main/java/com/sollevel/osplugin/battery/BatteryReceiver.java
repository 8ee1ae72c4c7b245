/*
 * Receives battery-changed and power-save-mode broadcasts and publishes each as an
 * OMBatteryStatusEvent through the inherited broadcastEvent. Battery-changed intents are limited
 * to one event per 30 minutes of elapsed realtime. A receiver built to unregister after the first
 * intent skips that limit, unregisters itself and reports the intent. Power-save changes are not
 * throttled, and they report the current mode as read from PowerManager.
 */
package com.sollevel.osplugin.battery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sollevel.device.Logger2;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.osplugin.OSEventReceiver;

/**
 * This class receives battery and power save mode intents
 * and broadcasts them as battery status events
 *
 */
public class BatteryReceiver extends OSEventReceiver
{
    /**
     * Elapsed-realtime timestamp of the last reported battery event; 0 means none has been
     * reported yet, which lets the first intent through.
     */
    private long lastEventTime = 0;
    /**
     * When true, the throttle is skipped and the receiver unregisters itself on the first battery
     * intent it handles.
     */
    private boolean unregisterAfterFirst = false;

    public BatteryReceiver(boolean unregisterAfterFirst)
    {
        this.unregisterAfterFirst = unregisterAfterFirst;
    }

    private void handleBatteryIntent(Intent intent)
    {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        boolean isCharging = false;

        // A full battery counts as charging, so isCharging is true for both CHARGING and FULL.
        if ((status == BatteryManager.BATTERY_STATUS_CHARGING) ||
            (status == BatteryManager.BATTERY_STATUS_FULL))
        {
            isCharging = true;
        }

        /*
         * This is the value for getting the current battery percentage
         */
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The percentage is level over scale times 100, computed in float so fractions survive:
        // level 45 with scale 50 gives 90.0.
        float batteryPct = ((float) level / (float) scale) * (float) 100.0;

        Logger2.v("OM.OSBatteryReceiver",
                "battery percent: " + batteryPct + " isCharging: " + isCharging + " status: " + status);
        /*
         * Additional battery data
         */
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // Voltage, temperature, plug type and health are passed on as raw extras, with -1 when an
        // extra is absent.
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

        Logger2.v("OM.OSBatteryReceiver",
                "voltage Level: " + voltage + " temperature: " + temperature);
        broadcastBatteryStatus(isCharging, batteryPct, health, plugType, voltage, temperature);
    }

    /**
     * Builds the power-save form of the event, which carries only the on/off state.
     */
    private void broadcastPowerSaveMode(boolean state)
    {
        OMBatteryStatusEvent batteryStatusEvent = new OMBatteryStatusEvent(state);

        broadcastEvent(batteryStatusEvent);
    }

    private void broadcastBatteryStatus(boolean isCharging, float batteryPct, int health, int plugType, int voltage, int temperature)
    {
        OMBatteryStatusEvent batteryStatusEvent =
                new OMBatteryStatusEvent(isCharging, batteryPct, health, plugType, voltage, temperature);

        broadcastEvent(batteryStatusEvent);
    }

    /**
     *
     * onReceive
     *
     * @param context the parameter
     * @param intent the parameter
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null)
        {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED))
            {
                // throttle battery events to one per 30 minutes unless unregistering after the first
                long curTime = SystemClock.elapsedRealtime();
                long diff = curTime - lastEventTime;
                // Example: with lastEventTime at 1000000 ms, an intent at 2500000 ms is dropped
                // (diff 1500000), while one at 2800000 ms is reported (diff 1800000).
                if (unregisterAfterFirst || lastEventTime == 0 || diff >= 1800000L)
                {
                    if (unregisterAfterFirst)
                    {
                        try
                        {
                            // An unregister failure, such as the receiver not being registered on
                            // the application context, is logged and the intent is still reported.
                            context.getApplicationContext().unregisterReceiver(this);
                        }
                        catch (Exception e)
                        {
                            Logger2.e("OM.OSBatteryReceiver", e.getMessage());
                        }
                    }

                    handleBatteryIntent(intent);
                    // The timestamp is taken after handling, so the 30-minute window starts when
                    // the event was sent.
                    lastEventTime = SystemClock.elapsedRealtime();
                }
            }
            else if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
            {
                // The mode is read from PowerManager rather than from the intent; isPowerSaveMode
                // needs API 21, which the TargetApi annotation on onReceive covers.
                PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                broadcastPowerSaveMode(pMgr.isPowerSaveMode());
            }
        }
    }
}
