/*
 * Mutable holder for the last known battery state. The setters for health and charge type take raw
 * BatteryManager integer codes and map them to this class's enums, sending unrecognized codes to
 * an UNKNOWN value; the other setters store their values as given. Only the percentage and the
 * charging flag have getters.
 */
package com.sollevel.device;

import android.os.BatteryManager;

public class BatteryStatus {
    public enum PlugType {
        BATTERY_PLUGGED_AC,
        BATTERY_PLUGGED_USB,
        BATTERY_PLUGGED_WIRELESS,
        BATTERY_PLUGGED_STATUS_UNKNOWN
    }

    public enum BatteryHealth {
        BATTERY_HEALTH_UNKNOWN,
        BATTERY_HEALTH_GOOD,
        BATTERY_HEALTH_OVERHEAT,
        BATTERY_HEALTH_DEAD,
        BATTERY_HEALTH_OVER_VOLTAGE,
        BATTERY_HEALTH_UNSPECIFIED_FAILURE,
        BATTERY_HEALTH_COLD,
    }

    /**
     * Stored as received; no range is enforced.
     */
    private float batteryPercent;
    private boolean isCharging = false;
    private boolean powerSaveMode = false;

    /**
     * Maps each BatteryManager health code to the enum value of the same meaning. Any other code,
     * such as one this switch does not list, becomes BATTERY_HEALTH_UNKNOWN instead of throwing.
     */
    private BatteryHealth toBatteryHealth(int batteryHealth) {
        switch (batteryHealth) {
        case BatteryManager.BATTERY_HEALTH_COLD:
            return BatteryHealth.BATTERY_HEALTH_COLD;
        case BatteryManager.BATTERY_HEALTH_DEAD:
            return BatteryHealth.BATTERY_HEALTH_DEAD;
        case BatteryManager.BATTERY_HEALTH_GOOD:
            return BatteryHealth.BATTERY_HEALTH_GOOD;
        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
            return BatteryHealth.BATTERY_HEALTH_OVERHEAT;
        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
            return BatteryHealth.BATTERY_HEALTH_OVER_VOLTAGE;
        case BatteryManager.BATTERY_HEALTH_UNKNOWN:
            return BatteryHealth.BATTERY_HEALTH_UNKNOWN;
        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
            return BatteryHealth.BATTERY_HEALTH_UNSPECIFIED_FAILURE;
        default:
            return BatteryHealth.BATTERY_HEALTH_UNKNOWN;
        }
    }

    /**
     * Any value other than the three plug constants, including 0, maps to
     * BATTERY_PLUGGED_STATUS_UNKNOWN.
     */
    private PlugType toPlugType(int pluggedState) {
        switch (pluggedState) {
        case BatteryManager.BATTERY_PLUGGED_AC:
            return PlugType.BATTERY_PLUGGED_AC;
        case BatteryManager.BATTERY_PLUGGED_USB:
            return PlugType.BATTERY_PLUGGED_USB;
        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
            return PlugType.BATTERY_PLUGGED_WIRELESS;
        default:
            return PlugType.BATTERY_PLUGGED_STATUS_UNKNOWN;
        }
    }

    public float getBatteryPercent() {
        return batteryPercent;
    }
    
    public boolean isCharging() {
        return isCharging;
    }

    public void setBatteryHealth(int value) {
        this.batteryHealth = toBatteryHealth(value);
    }

    public void setBatteryPercent(float value) {
        this.batteryPercent = value;
    }
    
    public void setChargeType(int value) {
        this.chargeType = toPlugType(value);
    }
    
    public void setIsCharging(boolean value) {
        this.isCharging = value;
    }
    
    public void setPowerSaveMode(boolean value) {
        this.powerSaveMode = value;
    }

    public void setTemperature(int value) {
        this.temperature = value;
    }

    public void setVoltageLevel(int value) {
        this.voltageLevel = value;
    }

    /**
     * Temperature and voltage are stored exactly as passed in, with no unit conversion.
     */
    private int temperature;
    private int voltageLevel;
    /**
     * Health and charge type stay null until their setters are first called.
     */
    private BatteryHealth batteryHealth;
    private PlugType chargeType;
}
