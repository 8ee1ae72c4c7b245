/*
 * Only toString is replaced on the shadowed WifiLock. Acquire, release and the held count stay
 * with Robolectric's ShadowWifiLock, and its isHeld() supplies the one piece of state the text
 * shows.
 */
package testing;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's Wi-Fi lock (Robolectric's ShadowWifiLock) builds WifiLock without the binder the
 * platform's toString locks on, so logging a lock throws. This keeps the host's lock behaviour
 * and gives toString the platform's text, made from the same held state.
 */
@Implements(WifiManager.WifiLock.class)
public class ShadowWifiLockText extends ShadowWifiManager.ShadowWifiLock {

    @RealObject
    private WifiManager.WifiLock realLock;

    @Implementation
    @Override
    public String toString() {
        // A held lock whose identity hash is 0x1b6d3586 gives "WifiLock{ 1b6d3586; held;
        // refcounted }". The word refcounted is written in every case.
        return "WifiLock{ " + Integer.toHexString(System.identityHashCode(realLock))
                + "; " + (isHeld() ? "held; " : "") + "refcounted }";
    }
}
