package com.sollevel.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides an easy way to check to see if application is in the foreground,
 *  and add a AppForegroundListener
 */
public class AppForeground {

    private static List<AppForegroundListener> listeners = new ArrayList<AppForegroundListener>();

    private static boolean inBackground = true;

    /**
     * Adds a AppForegroundListener to a list of listeners
     * @param listener AppForegroundListener listener
     */
    public static void addAppInForegroundListener(AppForegroundListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Checks to see if application is in Foreground
     * @return boolean inForeground
     */
    public static boolean isAppInForeground() {
        return (!inBackground);
    }

    /**
     * Records whether the application's screens are in the foreground; the SDK calls this as they
     * come and go.
     * @param inForeground true when they are in the foreground
     */
    public static void setAppInForeground(boolean inForeground) {
        inBackground = !inForeground;
    }

    /**
     * Remove an instance of a AppForegroundListener from list of listeners
     * @param listener AppForegroundListener listener
     */
    public static void removeAppInForegroundListener(AppForegroundListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
