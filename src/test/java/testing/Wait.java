/*
 * Polls a condition on the test thread. It runs the main looper's queued work before each check
 * and sleeps 20 ms between checks. A condition that never holds, as WifiHost passes, simply runs
 * the looper for the whole timeout.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper (Robolectric's paused looper) while the engine's own threads work. */
public final class Wait {

    private Wait() {
    }

    /** Idles the main looper until the condition holds; false when the time ran out first. */
    public static boolean until(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is tested only after a check, so a timeout of 0 still idles and checks
            // once.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again for the caller and returns as if the time had run
                // out.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
