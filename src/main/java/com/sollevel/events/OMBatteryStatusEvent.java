/*
 * Holds one of two kinds of battery report, told apart by updateType, which each constructor
 * fixes: the six-argument constructor fills the status fields, and the one-argument constructor
 * fills only the power save flag. Whatever the kind, writeToParcel always writes all eight fields
 * and the Parcel constructor reads all eight back in the same order, so the unused fields cross as
 * their defaults (false, 0 or 0.0).
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Battery event from BatteryReceiver: either a battery status update (charging, percent, health,
 * plug type, voltage, temperature as BatteryManager gives them) or a power save mode change.
 */
public class OMBatteryStatusEvent extends OMEvent
{
    /**
     * updateType crosses a Parcel as its ordinal, with STATUS_UPDATE as 0 and POWER_SAVE_MODE as
     * 1, so both sides must declare the constants in the same order.
     */
    public enum UpdateType
    {
        STATUS_UPDATE, POWER_SAVE_MODE
    }

    private UpdateType updateType;
    private boolean isCharging;
    /**
     * batteryPercent is the only float, so it is written with writeFloat and must be read with
     * readFloat at the same position.
     */
    private float batteryPercent;
    private int batteryHealth;
    private int chargeType;
    private int voltageLevel;
    private int temperature;
    private boolean powerSaveModeEnabled;

    /**
     * A power save mode change; the status fields keep their defaults.
     */
    public OMBatteryStatusEvent( boolean powerSaveModeEnabled )
    {
        this.updateType = UpdateType.POWER_SAVE_MODE;
        this.powerSaveModeEnabled = powerSaveModeEnabled;
    }

    /**
     * A battery status update; the power save flag keeps its default.
     */
    public OMBatteryStatusEvent( boolean isCharging, float batteryPercent, int batteryHealth, int chargeType,
                                 int voltageLevel, int temperature )
    {
        this.updateType = UpdateType.STATUS_UPDATE;
        this.isCharging = isCharging;
        this.batteryPercent = batteryPercent;
        this.batteryHealth = batteryHealth;
        this.chargeType = chargeType;
        this.voltageLevel = voltageLevel;
        this.temperature = temperature;
    }

    public UpdateType getUpdateType()
    {
        return updateType;
    }

    public boolean isCharging()
    {
        return isCharging;
    }

    public float getBatteryPercent()
    {
        return batteryPercent;
    }

    public int getBatteryHealth()
    {
        return batteryHealth;
    }

    public int getChargeType()
    {
        return chargeType;
    }

    public int getVoltageLevel()
    {
        return voltageLevel;
    }

    public int getTemperature()
    {
        return temperature;
    }

    public boolean isPowerSaveModeEnabled()
    {
        return powerSaveModeEnabled;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMBatteryStatusEvent( Parcel in )
    {
        // Maps the int back through values(): a power save event written as 1 reads back as
        // POWER_SAVE_MODE, while a value outside 0 to 1 throws ArrayIndexOutOfBoundsException.
        this.updateType = UpdateType.values()[ in.readInt() ];
        // Booleans cross as ints, and only 1 reads as true.
        this.isCharging = in.readInt() == 1;
        this.batteryPercent = in.readFloat();
        this.batteryHealth = in.readInt();
        this.chargeType = in.readInt();
        this.voltageLevel = in.readInt();
        this.temperature = in.readInt();
        this.powerSaveModeEnabled = in.readInt() == 1;
    }

    public static final Parcelable.Creator<OMBatteryStatusEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMBatteryStatusEvent>()
        {
            public OMBatteryStatusEvent createFromParcel( Parcel in )
            {
                return new OMBatteryStatusEvent( in );
            }

            public OMBatteryStatusEvent[] newArray( int size )
            {
                return new OMBatteryStatusEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Never null here, since both constructors set updateType.
        dest.writeInt( updateType.ordinal() );
        dest.writeInt( isCharging ? 1 : 0 );
        dest.writeFloat( batteryPercent );
        dest.writeInt( batteryHealth );
        dest.writeInt( chargeType );
        dest.writeInt( voltageLevel );
        dest.writeInt( temperature );
        dest.writeInt( powerSaveModeEnabled ? 1 : 0 );
    }
}
