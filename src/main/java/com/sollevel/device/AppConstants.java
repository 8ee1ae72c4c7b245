/*
 * Holds the application name string and the two DisplayMode choices, Time and Volume.
 */
package com.sollevel.device;

public class AppConstants {

    // application name
    public static String appName = "iPassConnect";

    public static enum DisplayMode {
        Time, Volume
    }
}
