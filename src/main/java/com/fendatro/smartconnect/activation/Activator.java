/*
 * The looper behind the handler decides which thread receives the outcome messages.
 */
package com.fendatro.smartconnect.activation;

import android.os.Handler;

/**
 * One way of activating the SDK. The outcome is posted to the handler as messages; the return
 * value only tells whether the activation was started.
 */
interface Activator {

    boolean activate(Handler handler);
}
