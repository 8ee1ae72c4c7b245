/*
 * Shared by the portal login tests. The first start() starts StandIns and the app and keeps the
 * app context in static fields for the rest of the JVM. Every call routes the internet check
 * through the portal gateway. probe() repeats the pre-login check without following redirects.
 * authenticator() and gisLogin() then build and start a login the way LoggingInState does.
 * Notifications collects OMAuthenticatorEvent notifications for the test to await. finish() must
 * be called after a test's logins so that the next test starts without collection, authenticators
 * or gateway sessions left over.
 */
package com.sollevel.auth;

import android.content.Context;

import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.MainActivity;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.AppConstants;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.receivers.EventReceiver;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.StandIns;
import testing.Wait;

/**
 * Test helper: starts the program once per test JVM, puts the stand-in gateway in front of the
 * internet check, and drives an authenticator the way conn.states.LoggingInState does
 * (AuthenticatorFactory, the set* calls, login), collecting the notifications the authenticators
 * broadcast as conn.states.AuthState receives them.
 */
public final class PortalDriver {

    /**
     * These statics live for the whole JVM. Once set, standIns is reused by every later test, not
     * started again.
     */
    private static StandIns standIns;
    private static Context context;

    private PortalDriver() {
    }

    /** Starts the stand-in servers and the program (once per JVM); the gateway intercepts. */
    public static StandIns start() throws IOException {
        // Only the first call starts the servers and the app. Later calls only point the gateway
        // at the portal again.
        if (standIns == null) {
            standIns = StandIns.start();
            Robolectric.buildActivity(MainActivity.class).setup();
            try {
                context = SolleVel.getApplicationContext();
            } catch (SmcException e) {
                throw new IllegalStateException("the program did not hand the SDK its context", e);
            }
        }
        // The gateway is set on every call, because a test may have changed it since the last one.
        standIns.amIOn.setGateway(standIns.portal);
        return standIns;
    }

    /** As {@link #start()}, for a program the test started itself (e.g. through testing.WifiHost). */
    public static StandIns start(StandIns started, Context program) throws IOException {
        // Setting both fields first makes the null check in start() skip its own startup, so only
        // the gateway step runs.
        standIns = started;
        context = program;
        return start();
    }

    /** The application context the program handed the engine. */
    public static Context context() {
        return context;
    }

    /** The engine's own list of internet-check entries (profile entries or the built-in one). */
    public static ArrayList<AmIOnEntry> amIOnList() {
        return ConfigManager.getInstance(context).getAmIOnList();
    }

    /**
     * The internet check as TestAmIOnState makes it before a login: a GET of the first AmIOn URL
     * that does not follow redirects, kept as the HttpResponse2 the authenticators start from.
     */
    public static HttpResponse2 probe() throws IOException {
        // Uses only the first AmIOn entry, so an empty list throws here.
        String url = amIOnList().get(0).getUrl();
        // Redirects are not followed, so a portal's redirect comes back as its own status and
        // Location header, which is what the authenticators read.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        Request request = new Request.Builder().url(url).addHeader("User-Agent", AppConstants.appName).get().build();
        try (Response response = client.newCall(request).execute()) {
            HttpResponse2 result = new HttpResponse2(response.request().url().toString());
            result.setResponseCode(response.code());
            // A missing body is stored as null rather than an empty string.
            result.setResponseBody(response.body() != null ? response.body().string() : null);
            result.setHeaderFields(response.headers().toMultimap());
            return result;
        }
    }

    /** The authenticator LoggingInState would use, with a fresh authentication accumulator. */
    public static AuthController authenticator(AuthMethod method) {
        AuthController auth = AuthenticatorFactory.getAuthenticator(method, context);
        // Each authenticator gets a new "Authentication" accumulator, so one login's recorded data
        // does not carry into the next.
        auth.setAccumulator(new CompositeAccumulator("Authentication"));
        return auth;
    }

    /** GIS, CG and GC login as LoggingInState.login starts it. */
    public static AuthController gisLogin(AuthMethod method, String nai, String password,
                                          boolean allowedInSecureLogin) throws IOException {
        AuthController auth = authenticator(method);
        // The probe result and the first entry's expected response let the authenticator tell
        // whether the gateway intercepted the check.
        ConfigAuthResult configAuth = new ConfigAuthResult(probe(), amIOnList().get(0).getResponse(), nai,
                password, amIOnList());
        auth.setUserCreds(nai, password, false);
        // Retry is switched off, so a failed login shows up as a single outcome. Null TLS
        // protocols leave the authenticator with its defaults.
        auth.setAuthRetryEnabled(false);
        auth.setTLSProtocols(null);
        auth.setAllowedInSecureLogin(allowedInSecureLogin);
        auth.login(configAuth);
        return auth;
    }

    /** Ends a test's logins: stops collecting, closes the authenticators, ends the gateway's sessions. */
    public static void finish(Notifications notifications) {
        // Collection stops before the authenticators close, and the portal sessions end last, so
        // the next test's gateway intercepts from a fresh state.
        notifications.stop();
        AuthenticatorFactory.closeAuthenticators();
        standIns.portal.endSessions();
    }

    /** Starts collecting the authenticators' notifications. */
    public static Notifications listen() {
        Notifications notifications = new Notifications();
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, notifications);
        return notifications;
    }

    /** The authenticators' notifications, in the order they were broadcast. */
    public static class Notifications extends EventReceiver<OMAuthenticatorEvent> {
        /**
         * Events arrive on other threads while the test reads the list, so a copy-on-write list is
         * used.
         */
        public final List<AuthNotification> received = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(OMAuthenticatorEvent event) {
            received.add(event.getAuthNotification());
        }

        /** Waits for the first notification of the given type and returns it (null on timeout). */
        public <T extends AuthNotification> T await(final Class<T> type, long timeoutMillis) {
            // The wait's result is ignored. A second lookup returns the match, or null after the
            // timeout.
            Wait.until(timeoutMillis, () -> first(type) != null);
            return first(type);
        }

        public <T extends AuthNotification> T first(Class<T> type) {
            // Returns the earliest matching notification, so a type broadcast more than once gives
            // its first instance.
            for (AuthNotification n : received) {
                if (type.isInstance(n)) {
                    return type.cast(n);
                }
            }
            return null;
        }

        public void clear() {
            received.clear();
        }

        public void stop() {
            EventCenter.getInstance().unsubscribe(this);
        }
    }

    /**
     * Plays the user on a gateway's captcha page: reads the sum the page asks for and submits the
     * page's form with the right (or a wrong) answer.
     */
    public static void answerCaptcha(String pageUrl, boolean correctly) throws IOException {
        OkHttpClient client = new OkHttpClient();
        String page;
        try (Response response = client.newCall(new Request.Builder().url(pageUrl).build()).execute()) {
            page = response.body().string();
        }
        // For a page asking "What is 3 + 4?", the groups give 3 and 4, so a correct answer is 7
        // and a wrong one is 8.
        Matcher sum = Pattern.compile("What is (\\d+) \\+ (\\d+)\\?").matcher(page);
        Matcher action = Pattern.compile("<form action=\"([^\"]+)\"").matcher(page);
        Matcher session = Pattern.compile("name=\"session\" value=\"([^\"]+)\"").matcher(page);
        // The page must contain the question, a form action and a session field, or it is rejected
        // with its text in the message.
        if (!sum.find() || !action.find() || !session.find()) {
            throw new IOException("not a captcha page: " + page);
        }
        int answer = Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)) + (correctly ? 0 : 1);
        // The form action may be relative, so it is resolved against the page's own URL.
        String target = okhttp3.HttpUrl.get(pageUrl).resolve(action.group(1)).toString();
        FormBody form = new FormBody.Builder().add("session", session.group(1))
                .add("answer", String.valueOf(answer)).build();
        // The response is closed at once and not examined. Whether the answer was accepted is left
        // to the caller to check.
        client.newCall(new Request.Builder().url(target).post(form).build()).execute().close();
    }
}
