/*
 * Test helpers for the app's own account layer, separate from engine activation. signIn writes one
 * user row and the login flags the way the login screen leaves them. post and get send
 * form-encoded requests to the backend on StandIns.BACKEND_PORT and parse the JSON reply. The
 * backend helpers chain: addBackendUser gives a user id, saveCard returns a customer and card id
 * pair, and buy sends both with a plan to the orders endpoint.
 */
package testing;

import android.content.Context;

import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.StandIns;

/** The app's account state for tests: a signed-in user as LoginActivity leaves it, and backend calls. */
public final class AppAccount {

    private AppAccount() {
    }

    /** The state a login leaves: the account as the one local user row, the logged-in and plan flags. */
    public static User signIn(Context context, User user) {
        // The store is opened and closed around the single insert, so no handle stays open after
        // return.
        UserStore store = new UserStore(context);
        store.open();
        store.createUser(user);
        store.close();
        // PREF_PLAN_ACTIVATED is true only when active is 1. commit writes both flags before the
        // method returns.
        context.getSharedPreferences("global_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_USER_LOGGED_IN", true).putBoolean("PREF_PLAN_ACTIVATED", user.getActive() == 1).commit();
        return user;
    }

    /** A local user row as LoginActivity stores it (JSON nulls as "null"). */
    public static User user(int id, String email, int active, String stripeId, String defaultCard) {
        // Only id, email, active and the two payment values vary. email is passed in two places,
        // and the other fields are fixed.
        return new User(id, "Ada", "Lovelace", email, email, active, "password1", "null", "GB",
                stripeId, defaultCard, "2024-05-01 10:00:00");
    }

    /** Posts a form to the app backend stand-in, as the app's requests do; returns the JSON reply. */
    public static JSONObject post(String path, String... namesAndValues) throws Exception {
        return request("POST", path, namesAndValues);
    }

    /** A GET to the app backend stand-in with the parameters in the query; returns the JSON reply. */
    public static JSONObject get(String path, String... namesAndValues) throws Exception {
        return request("GET", path, namesAndValues);
    }

    private static JSONObject request(String method, String path, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // Arguments are read in pairs, and a trailing name without a value is dropped. Both halves
        // are URL-encoded as UTF-8, so ("coupon", "A B") becomes coupon=A+B.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        String url = "http://127.0.0.1:" + StandIns.BACKEND_PORT + "/" + path;
        boolean get = "GET".equals(method);
        // For GET the form becomes the query string; with no pairs, a bare "?" is still appended.
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? url + "?" + form : url).openConnection();
        connection.setRequestMethod(method);
        // Only POST sends a body. setDoOutput must come before getOutputStream.
        if (!get) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Statuses of 400 and above are read from the error stream, so the backend's JSON error
        // reply is still returned instead of an exception from getInputStream.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        }
        // The reply body must be a JSON object; anything else makes the JSONObject constructor
        // throw.
        return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    /** A backend account for Ada (email ada@example.com, password password1, username ada@hotspot.example); its id. */
    public static int addBackendUser(StandIns standIns) {
        return standIns.backend.addUser("Ada", "Lovelace", "ada@example.com", "ada@hotspot.example", "password1", "GB");
    }

    /** Buys the plan with the card (and coupon, may be null) on the backend, as PlanDetailsActivity does. */
    public static void buy(int userId, String planId, String[] card, String coupon) throws Exception {
        // The coupon parameter is sent only when coupon is not null. card[0] is the customer and
        // card[1] the card id, in the order saveCard returns them.
        JSONObject reply = coupon == null
                ? post("orders", "user_id", String.valueOf(userId), "plan_id", planId, "customer", card[0], "card_id", card[1])
                : post("orders", "user_id", String.valueOf(userId), "plan_id", planId, "customer", card[0], "card_id", card[1],
                "coupon", coupon);
        if (!reply.getBoolean("success")) {
            throw new AssertionError("purchase refused: " + reply);
        }
    }

    /** A customer with one saved card on the backend for the user, as Payment methods leaves it: {customer, card id}. */
    public static String[] saveCard(StandIns standIns, int userId, String email, String token) throws Exception {
        // The token is registered on the backend before the cards request names it. The reply's
        // customer and default card id are returned in that order.
        standIns.backend.addCardToken(token, "4242", "Visa", 12, 2040, "Ada Lovelace");
        JSONObject reply = post("cards", "user_id", String.valueOf(userId), "email", email, "token", token);
        return new String[]{reply.getString("customer"), reply.getString("default")};
    }
}
