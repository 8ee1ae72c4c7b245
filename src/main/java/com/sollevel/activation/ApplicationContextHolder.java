/*
 * Holds one Android context, set by its package-private constructor.
 */
package com.sollevel.activation;

import android.content.Context;

public class ApplicationContextHolder {
    private final Context context;

    ApplicationContextHolder(Context context) {
        this.context = context;
    }
}
