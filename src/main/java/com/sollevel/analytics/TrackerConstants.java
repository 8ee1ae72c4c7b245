/*
 * Holds the custom-dimension indices and event category names used when building analytics hits.
 */
package com.sollevel.analytics;

public class TrackerConstants {

    /**
     * index() gives the number passed as a custom-dimension index. For example, Client_ID.index()
     * returns 7, ready for sendCustomDimension(7, value). The numbers run 1 and then 7 to 19.
     */
    public enum TrackerParam {
        IGNORE_BATTERY_OPTIMIZATIONS(1),
        Client_ID(7),
        Install_ID(8),
        Profile_ID(9),
        Credential_State(10),
        Activation_Params(11),
        Account_Params(12),
        User_Preferences(13),
        Usage_Limit(14),
        Speed_Test_Params(15),
        Connection_Params(16),
        LocationInfo_Params(17),
        Hotspot_Param(18),
        Extra_Params(19);
        private final int value;
        TrackerParam(int value) {
            this.value = value;
        }

        public int index() {
            return value;
        }
    }

    /**
     * Carries no value of its own; each constant offers only its name and ordinal.
     */
    public enum EventCategory {
        APP_LAUNCH,
        CONNECTION,
        UI_ACTION,
        PROFILE,
        ACCOUNT,
        HOTSPOT_FINDER,
        ACTIVATION,
        SPEED_TEST,
        USER_CREDENTIALS,
        USAGE_LIMIT,
        MANUAL_NETWORK,
        TRAVEL_PREFERENCE,
        WEARABLE,
        FAVORITE_NETWORKS,
        ACA,
        DEMETER,
        DEMETER_PERCEPTRON,
        THEMIS
    }
}
