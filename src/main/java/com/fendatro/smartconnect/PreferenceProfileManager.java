/*
 * Contract for reading the active SmartConnect profile and switching it by id. Callers should
 * check the boolean that setDefaultPreferenceProfile returns before relying on getActive.
 */
package com.fendatro.smartconnect;

/**
 * Gives access to the SmartConnect preference profiles and to the one that is active.
 */
public interface PreferenceProfileManager {

    /**
     * Returns the active profile, or null when none is loaded or selected.
     */
    SmartConnectConfig getActive();

    void setAllowModifyFlag(boolean allowModifyFlag);

    /**
     * Makes the profile with this id the active one; false when no profile has that id.
     */
    boolean setDefaultPreferenceProfile(String id);
}
