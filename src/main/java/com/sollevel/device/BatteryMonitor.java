/*
 * Keeps one shared BatteryStatus in step with battery events from the event bus. init subscribes a
 * listener. A status update copies every reported field into the shared object, while a power-save
 * update changes only the power-save flag. getCurrentBatteryStatus returns that same object, so
 * callers holding it see later changes made in place.
 */
package com.sollevel.device;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.receivers.EventReceiver;

public class BatteryMonitor {
    private static BatteryStatusListener listener;
    /**
     * Created when the class loads, so the getter never returns null; until an event arrives it
     * holds the field defaults.
     */
    private static BatteryStatus        currentBatteryStatus = new BatteryStatus();

    private static class BatteryStatusListener extends EventReceiver<OMBatteryStatusEvent> {
        
        private void updateBatteryStatus(OMBatteryStatusEvent event) {
            currentBatteryStatus.setBatteryHealth(event.getBatteryHealth());
            currentBatteryStatus.setBatteryPercent(event.getBatteryPercent());
            currentBatteryStatus.setChargeType(event.getChargeType());
            currentBatteryStatus.setIsCharging(event.isCharging());
            currentBatteryStatus.setTemperature(event.getTemperature());
            currentBatteryStatus.setVoltageLevel(event.getVoltageLevel());
        }

        @Override
        public void onEvent(OMBatteryStatusEvent event) {
            // Update types other than these two are ignored and leave the stored status unchanged.
            if (event.getUpdateType() == OMBatteryStatusEvent.UpdateType.STATUS_UPDATE) {
                updateBatteryStatus(event);
            } else if (event.getUpdateType() == OMBatteryStatusEvent.UpdateType.POWER_SAVE_MODE) {
                currentBatteryStatus.setPowerSaveMode(event.isPowerSaveModeEnabled());
            }
        }
    }
    
    /**
     * Return the last know battey statatus.
     * 
     * @return BatteryStatus - the last know info about the
     * status of the device battey.
     */
    public static BatteryStatus getCurrentBatteryStatus() {
        // Returns the live instance, not a snapshot.
        return currentBatteryStatus;
    }
    
    /**
     * Initializing, registering battery status monitor
     */
    public static void init() {
        listener = new BatteryStatusListener();

        EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, listener);
    }
}
