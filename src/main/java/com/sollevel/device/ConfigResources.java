/*
 * Static accessors that read two configuration strings and one integer from the app's resources
 * through a context stored by setcontext. setcontext must be called before any getter, because
 * each getter dereferences the stored context.
 */
package com.sollevel.device;

import android.content.Context;

import com.sollevel.ResourceIds.DimenIds;
import com.sollevel.ResourceIds.StringIds;

public class ConfigResources {

    private static Context appContext;

    public static String getAmIOnResponse() {
        return appContext.getResources().getString(StringIds.response_sub_string);
    }

    public static String getAmIOnUrl() {
        return appContext.getResources().getString(StringIds.am_i_on_url);
    }

    public static void setcontext(Context appContext) {
        ConfigResources.appContext = appContext;
    }

    public static int getMinAcSignalLevel() {
        return appContext.getResources().getInteger(DimenIds.min_ac_signal_level);
    }
}
