/*
 * Opens app screens under Robolectric. start sets up the launcher activity, and openFromSettings
 * finds the Settings fragment and clicks a button in its view. startedBy then takes the intent
 * that was started from the shadow activity and sets up the matching activity with it.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.norvalix.spotla.MainActivity;
import com.norvalix.spotla.fragments.SettingsFragment;

import org.robolectric.Robolectric;

/** Reaches the app's screens the way a user does: from the launcher's Settings tab. */
public final class AppScreens {

    private AppScreens() {
    }

    /** The program's start: the launcher activity, created, started and resumed. */
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a button on the Settings tab and brings up the screen it starts. */
    public static <T extends Activity> T openFromSettings(MainActivity main, int buttonId, Class<T> screen) {
        // Only fragments attached to main's fragment manager are searched, and the first
        // SettingsFragment found is used.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                fragment.getView().findViewById(buttonId).performClick();
                return startedBy(main, screen);
            }
        }
        throw new AssertionError("no Settings tab");
    }

    /** Brings up the screen the activity just started, which must be of the given class. */
    public static <T extends Activity> T startedBy(Activity activity, Class<T> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The target is compared by class name. A wrong or missing start fails with the actual
        // intent in the message.
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getName() + " to be started, got " + intent);
        }
        // Built from the captured intent, so the new screen sees the extras the caller put there.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
