/*
 * Drives the captcha screen the way the connection engine does. The first setup builds
 * MainActivity with StandIns open, enters a HumanVerifyState for the network CaptchaCafe, and
 * keeps the intent that its onEnter starts. Each test then builds a CaptchaActivity from a copy of
 * that intent and answers it, closes it or waits. The outcomes come back as HumanVerifyEvents
 * through EventCenter into the list. The receiver is subscribed before every test and unsubscribed
 * after it, so each test instance sees only its own outcomes.
 */
package com.renberen.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvalix.spotla.MainActivity;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.AuthInfoEvent;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.states.HumanVerifyState;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.receivers.EventReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import testing.Wait;

/**
 * The engine's human-verify step launches the captcha screen, whose outcome comes back to the
 * engine as a HumanVerifyEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaActivityTest {

    /**
     * A CopyOnWriteArrayList lets the receiver add from whichever thread delivers the event while
     * the test thread polls the list.
     */
    private final List<OnCaptchaResultCallback.CaptchaOutcome> outcomes = new CopyOnWriteArrayList<>();
    private final EventReceiver<HumanVerifyEvent> receiver = new EventReceiver<HumanVerifyEvent>() {
        @Override
        public void onEvent(HumanVerifyEvent event) {
            outcomes.add(event.getResult());
        }
    };
    /** The engine's launch of the captcha screen (made once per JVM: the engine starts once). */
    private static Intent launch;

    @Before
    public void enterHumanVerifyStep() throws Exception {
        // The launch intent is captured only once, and since launch is static, later tests reuse
        // it.
        if (launch == null) {
            try (StandIns standIns = StandIns.start()) {
                // setup() runs inside the try block, so StandIns are open while MainActivity
                // starts.
                Robolectric.buildActivity(MainActivity.class).setup();
            }
            Context app = RuntimeEnvironment.getApplication();
            HumanVerifyState state = new HumanVerifyState(ConnectionManager.getInstance(app));
            WifiNetwork network = new WifiNetwork("CaptchaCafe", "00:11:22:33:44:55", "[ESS]", -50, 2412, "");
            // The payload carries the triggering network, whose name the captcha's description
            // must show.
            state.setPayload(new AuthInfoEvent(ConnectionTrigger.USER_CONN, network, null, null, null));
            state.onEnter();
            // onEnter starts the captcha activity, and the application's shadow records the intent
            // it used.
            launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        EventCenter.getInstance().subscribe(HumanVerifyEvent.class, receiver);
    }

    @After
    public void stopListening() {
        // Unsubscribing stops this instance's receiver from collecting events during later tests.
        EventCenter.getInstance().unsubscribe(receiver);
    }

    private static CaptchaActivity launchCaptcha() {
        assertEquals(CaptchaActivity.class.getName(), launch.getComponent().getClassName());
        // A copy of launch is passed, so the activity cannot alter the intent that later tests
        // share.
        return Robolectric.buildActivity(CaptchaActivity.class, new Intent(launch)).setup().get();
    }

    /**
     * Reads the private captcha field by reflection and returns its answer, so the test can give
     * the right one.
     */
    private static String answerOf(CaptchaActivity activity) throws Exception {
        Field captcha = CaptchaActivity.class.getDeclaredField("captcha");
        captcha.setAccessible(true);
        return ((Captcha) captcha.get(activity)).answer;
    }

    private static void answer(CaptchaActivity activity, String text) {
        ((EditText) activity.findViewById(com.renberen.R.id.inputTextView1)).setText(text);
        activity.findViewById(com.renberen.R.id.buttonDone).performClick();
    }

    @Test
    public void rightAnswerReportsSuccessToTheEngine() throws Exception {
        CaptchaActivity activity = launchCaptcha();
        String description = ((TextView) activity.findViewById(com.renberen.R.id.text_description)).getText().toString();
        assertTrue(description, description.contains("CaptchaCafe"));

        answer(activity, answerOf(activity));

        assertTrue(Wait.until(5000, () -> !outcomes.isEmpty()));
        assertEquals(OnCaptchaResultCallback.CaptchaOutcome.SUCCESS, outcomes.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fourthWrongAnswerFails() throws Exception {
        CaptchaActivity activity = launchCaptcha();
        View error = activity.findViewById(com.renberen.R.id.errorTextView);
        for (int i = 0; i < 3; i++) {
            // The test relies on -1 never being a correct answer. After three tries the screen
            // stays open and shows the error.
            answer(activity, "-1");
        }
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, error.getVisibility());

        // The fourth wrong answer ends the attempt with FAILED.
        answer(activity, "-1");

        assertTrue(Wait.until(5000, () -> !outcomes.isEmpty()));
        assertEquals(OnCaptchaResultCallback.CaptchaOutcome.FAILED, outcomes.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingFailsAndWaitingFiveMinutesTimesOut() throws Exception {
        CaptchaActivity closed = launchCaptcha();
        closed.findViewById(com.renberen.R.id.buttonClose).performClick();
        // The list keeps outcomes for the whole test, so the close is at index 0 and the timeout
        // at index 1.
        assertTrue(Wait.until(5000, () -> outcomes.size() == 1));
        assertEquals(OnCaptchaResultCallback.CaptchaOutcome.FAILED, outcomes.get(0));
        assertTrue(closed.isFinishing());

        CaptchaActivity waited = launchCaptcha();
        // idleFor advances the main looper's clock. After 299 s the screen is still open; 2 s
        // more, 301 s in all, passes the 300 s limit and yields TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertFalse(waited.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Wait.until(5000, () -> outcomes.size() == 2));
        assertEquals(OnCaptchaResultCallback.CaptchaOutcome.TIMEOUT, outcomes.get(1));
        assertTrue(waited.isFinishing());
    }
}
