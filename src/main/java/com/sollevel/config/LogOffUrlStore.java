/*
 * Saves and looks up a log-off URL for each home value in the app's default shared preferences,
 * under the key home + ".logoff". The preferences handle is static and is set only by load, so
 * load must run before add, getLogOffUrl or toString.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LogOffUrlStore {

    private static SharedPreferences prefs;

    public void add(String home, String logoff) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(home + ".logoff", logoff);
        editor.commit();
    }

    /**
     * Returns the empty string when no URL was stored for this home.
     */
    public String getLogOffUrl(String home) {
        return prefs.getString(home + ".logoff", "");
    }

    public void load(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public String toString() {
        return prefs.getAll().toString();
    }
}
