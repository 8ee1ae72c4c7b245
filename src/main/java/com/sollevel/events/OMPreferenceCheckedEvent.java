/*
 * Pairs one of five preference kinds with a boolean enabled flag. The class exposes both through
 * getters and declares no setters.
 */
package com.sollevel.events;

public class OMPreferenceCheckedEvent extends OMEvent
{
    public enum PreferenceType
    {
        NOTIFICATIONS,
        AUTO_CONNECT,
        FHIS_DEBUG_MODE,
        DS_DEBUG_MODE,
        BATTERY_OPTIMIZATION_WHITELIST
    }

    private PreferenceType preferenceType;
    private boolean enabled;

    public PreferenceType getPreferenceType()
    {
        return preferenceType;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
