/*
 * Keeps one pending stop-record string under the key "stop_record" in the private preferences
 * "sqm_prefs". Saving overwrites it, clearing removes it, and both commit synchronously. Each
 * method does nothing, or returns null, if the preferences object is null.
 */
package com.sollevel.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

class StopRecordStore {

    /**
     * Returns null when no stop record has been saved, or when it has been cleared.
     */
    static String getStopRecord(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
        if (preferences != null) {
            return preferences.getString("stop_record", null);
        }
        return null;
    }

    static void saveStopRecord(String value, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("stop_record", value);
            editor.commit();
        }
    }

    static void clearStopRecord(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("stop_record");
            editor.commit();
        }
    }
}
