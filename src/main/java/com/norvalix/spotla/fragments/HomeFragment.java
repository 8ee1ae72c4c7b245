/*
 * Shows the home screen in one of two layouts, chosen by a stored plan-activated flag, and
 * connects it to the backend and the hotspot connection SDK. On view creation it opens the local
 * user store and refreshes the plan status for a logged-in user. It registers the device once
 * under a generated id and Firebase token, then sets up either the connection-status views or the
 * buy and top-cities buttons, plus a city search box. fetchPlanStatus writes the plan flag and
 * user fields from the server answer and activates or suspends the SDK. It then either restarts
 * the activity so the other layout is inflated or fills in plan details through showActivePlan.
 */
package com.norvalix.spotla.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.R;
import com.norvalix.spotla.WiFiListActivity;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.network.DeviceRegistrationRequest;
import com.norvalix.spotla.network.OrderRequest;
import com.norvalix.spotla.map.WifiStatusListener;
import com.norvalix.spotla.ui.PlanPickerDialog;
import com.norvalix.spotla.ui.SearchResultsDialog;
import com.norvalix.spotla.ui.TopCitiesDialog;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.fendatro.smartconnect.connection.ConnectionStatus;
import com.fendatro.smartconnect.connection.Network2;
import com.fendatro.smartconnect.connection.WiFiController;
import com.fendatro.smartconnect.activation.SmcActivation;
import com.fendatro.smartconnect.credentials.LoginCredentials;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SmcException;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Last server answer that reported success; it is set by fetchPlanStatus and read by
     * showActivePlan, and stays null until then.
     */
    private JSONObject account;
    /**
     * Local user row, loaded only when the logged-in flag is set; fetchPlanStatus reads its id,
     * stored password and active value.
     */
    private User user;
    /**
     * Opened in onViewCreated and written to later from the request listeners, after the answer
     * arrives.
     */
    private UserStore database;
    /**
     * These views exist only in the activated layout, so they stay null when the buy layout is
     * shown.
     */
    private TextView yourPlanText;
    private TextView renewalDateText;
    private RelativeLayout activatedActionsLayout;
    private TextView renewalDateTitle;

    /**
     * Public no-argument constructor so the framework can recreate the fragment.
     */
    public HomeFragment() {}

    /**
     * Picks the layout from the stored flag at inflation time, so a flag changed later by
     * fetchPlanStatus only shows after the restart it schedules. With no activity attached,
     * isPlanActivated answers false and the buy layout is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        if(isPlanActivated()){
            view = inflater.inflate(R.layout.fragment_activated, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_buy, container, false);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The token is only sent with the device registration below.
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        database = new UserStore(getContext());
        // The store must be open before getUser and before the update calls made from the request
        // listeners.
        database.open();

        // The plan refresh runs only for a logged-in user, since it needs the stored user id.
        if(isUserLoggedIn()){
            user = database.getUser();
            fetchPlanStatus();
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("global_prefs", Context.MODE_PRIVATE);

        // Registration is tried on each view creation until a successful answer sets
        // PREF_DEVICE_SAVED; a failed request leaves the flag false, so the next visit tries
        // again.
        if(!prefs.getBoolean("PREF_DEVICE_SAVED", false)){

            // The id is generated once and reused, so repeated attempts send the same id.
            String uniqueId = prefs.getString("PREF_UNIQUE_ID", null);

            if(uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();

                // Storing the key in shared preferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                editor.apply();
            }

            // Logs the status code and body of an HTTP error answer; an error with no network
            // response returns without logging.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        if (error.networkResponse == null) {
                            return;
                        }
                        try {
                            String responseBody = new String( error.networkResponse.data, "UTF-8" );
                            Log.d("Error", error.networkResponse.statusCode + " ==== " + responseBody);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            Response.Listener<String> oListener= new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("afas", response);

                    // This runs asynchronously, possibly after the fragment was detached, so the
                    // preferences read when the view was created are used.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("PREF_DEVICE_SAVED", true);
                    editor.apply();
                }
            };

            // -1 is sent as the user id when nobody is logged in.
            int userId = -1;
            if(isUserLoggedIn()){
                userId = user.getId();
            }


            DeviceRegistrationRequest deviceRegistrationRequest = new DeviceRegistrationRequest(userId, uniqueId, firebaseToken, oListener, errorListener);
            // A new request queue is created for this single request.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.add(deviceRegistrationRequest);
        } else {
            Log.d("HomeFragment", prefs.getString("PREF_UNIQUE_ID", null));
        }

        // Reads the same preference as onCreateView, so the view lookups below match the layout
        // that was inflated.
        if(isPlanActivated()) {
            yourPlanText = view.findViewById(R.id.tv_your_plan);
            renewalDateText = view.findViewById(R.id.tv_renewal_date);

            Button btnFindHotspot = view.findViewById(R.id.btn_find_hotspot);
            ImageView ivConnected = view.findViewById(R.id.iv_connected);
            activatedActionsLayout = view.findViewById(R.id.rl_activated_actions);
            TextView tvConnectionStatus = view.findViewById(R.id.tv_connected);
            TextView tvWifiName = view.findViewById(R.id.tv_wifi_name);
            renewalDateTitle = view.findViewById(R.id.tv_renewal_date_title);

            try {

                // Auto-connect is switched on and the listener registered each time the activated
                // layout is set up.
                WiFiController manager = SolleVel.getConnectionManager();
                manager.enableAutoConnect(true);

                WifiStatusListener listener = new WifiStatusListener(tvWifiName, tvConnectionStatus, ivConnected, getFragmentManager());

                manager.registerConnectionStatusListener(listener);

                // The current state is pushed through the listener once, with 0 and null as the
                // last two arguments, so the views show it at once instead of waiting for the next
                // change.
                ConnectionStatus status = manager.getConnectionState();

                if (status != null) {

                    Network2 network = status.getActiveNetwork();

                    listener.onConnectionStatusChanged(status.getConnectionStatusCode(),
                            status.getConnectionErrorCode(), network,
                            status.getConnectionMode(), 0, null);
                }

            } catch (SmcException e) {
                // An SDK failure here is only logged; the status views keep their layout text, and
                // the hotspot button is still wired below.
                e.printStackTrace();
            }

            btnFindHotspot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(HomeFragment.this.getContext(), WiFiListActivity.class);
                    startActivity(i);
                }
            });
        } else {
            // Each dialog is shown only while a fragment manager is available, so a tap after
            // detaching does nothing.
            Button btnTopCities = view.findViewById(R.id.btn_top_cities);
            btnTopCities.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getFragmentManager() != null){
                        FragmentManager fm = getFragmentManager();
                        TopCitiesDialog dialog = new TopCitiesDialog();
                        dialog.show(fm, "TopCitiesDialog");
                    }
                }
            });

            Button buyBtn = view.findViewById(R.id.btn_buy);
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getFragmentManager() != null){
                        FragmentManager fm = getFragmentManager();
                        PlanPickerDialog dialog = PlanPickerDialog.newInstance();
                        dialog.show(fm, "PaymentChoiceDialog");
                    }
                }
            });
        }

        // The place search widget sits in the activity's framework fragment manager, not this
        // fragment's support manager, so it is looked up there by id.
        if(getActivity() != null){
            PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment)
                    getActivity().getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);

            EditText etPlace = (EditText) autocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_input);
            // The value is in scaled pixels, the unit setTextSize(float) uses.
            etPlace.setTextSize(15);


            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(5)
                    .build();
            autocompleteFragment.setFilter(typeFilter);

            autocompleteFragment.setHint("City");

            autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(Place place) {
                    if(getFragmentManager() != null){
                        FragmentManager fm = getFragmentManager();
                        // The chosen place's name and its viewport corners, northeast then
                        // southwest as latitude and longitude pairs, are passed to the results
                        // dialog.
                        SearchResultsDialog dialog = SearchResultsDialog.newInstance(place.getName().toString(),
                                place.getViewport().northeast.latitude, place.getViewport().northeast.longitude,
                                place.getViewport().southwest.latitude, place.getViewport().southwest.longitude);
                        dialog.show(fm, "SearchResultsDialog");

                    }
                }

                @Override
                public void onError(Status status) {
                    // Failures are logged and shown to the user only as a generic toast.
                    Log.i("TAG", "An error occurred: " + status.getStatusMessage());
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Asks the backend for the user's order and plan status and brings local state in line with
     * it. It needs user to be set, which holds because it is only called after getUser.
     */
    private void fetchPlanStatus() {

        Response.Listener<String> oListener= new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Response", response);

                try {
                    JSONObject account = new JSONObject(response);
                    // Only the success field decides the status: true maps to 1 and false to 0. A
                    // missing field throws JSONException, which skips every update below.
                    boolean active = account.getBoolean("success");

                    int status = active ? 1 : 0;

                    if(status == 1){

                        // The answer may arrive after the fragment is detached, so the preference
                        // write is skipped when there is no context.
                        if(getContext() != null) {
                            SharedPreferences prefs = getContext().getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("PREF_PLAN_ACTIVATED", true);
                            editor.apply();
                        }

                        // Kept for showActivePlan, which reads its order and subscription objects.
                        HomeFragment.this.account = account;
                        database.updateUsername(account.getString("username"));
                        // The stored password is filled in only when it holds the string "null";
                        // any other stored value is never overwritten.
                        if (user.getIpassPwd().equals("null")) {
                            database.updateUserIpassPwd(account.getString("ipass_pwd"));
                        }

                        if (!SolleVel.isActivated()) {
                            Log.d("Activation", "SDK is not activated");

                            String username = account.getString("username").split("@")[0];

                            Log.d("Activation", username);

                            LoginCredentials lc = new LoginCredentials(username, account.getString("ipass_pwd"), "hotspot.example");

                            SmcActivation activation = new SmcActivation(lc);
                            // Activation finishes asynchronously, and ActivationCallback reports
                            // the result with a toast.
                            activation.activate(new ActivationCallback());
                        } else {
                            Log.d("Activation", "SDK is activated");
                        }

                        // For an active plan a suspended SDK is resumed, while the inactive branch
                        // below suspends it, so the SDK follows the server status.
                        if (SolleVel.isSuspended()) {
                            Log.d("Activation", "SDK is suspended");
                            SolleVel.resume();
                        } else {
                            Log.d("Activation", "SDK is not suspended");
                        }


                    } else {

                        // Clearing the flag makes onCreateView inflate the buy layout next time.
                        if(getActivity() != null) {
                            SharedPreferences prefs = getActivity().getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("PREF_PLAN_ACTIVATED", false);
                            editor.apply();
                        }

                        // Suspension runs even when no activity is attached.
                        SolleVel.suspend();
                    }


                    // When the stored status differs, the activity's own intent is restarted after
                    // 2000 ms so onCreateView can pick the other layout, and the old activity is
                    // finished. Nothing is restarted once the user has left the screen.
                    if (user.getActive() != status) {
                        // The stored value is updated before the restart, so the next fetch sees
                        // them equal and does not restart again. For example, stored 0 with
                        // success true gives status 1, stores 1 and restarts; the next fetch
                        // compares 1 with 1 and shows the plan.
                        database.updateActive(status);

                        // A Handler made with no arguments uses the calling thread's looper, which
                        // for Volley's delivered responses is the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    startActivity(activity.getIntent());
                                    activity.finish();
                                }
                            }
                        }, 2000);

                    } else if(status == 1){
                        // With no change, plan details are filled in only for an active plan; the
                        // buy layout needs nothing more.
                        showActivePlan();
                    }

                } catch (JSONException | SmcException e) {
                    // A JSON or SDK error stops processing at that point, so later steps such as
                    // the restart check are skipped.
                    e.printStackTrace();

                    Log.d("SMCException", e.getMessage());
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse == null) {
                        return;
                    }
                    try {
                        String responseBody = new String(error.networkResponse.data, "UTF-8");
                        Log.d("Error", error.networkResponse.statusCode + " ==== " + responseBody);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Without a context no request is sent, and local state stays as it was.
        if(getContext() != null) {
            OrderRequest getOrderPlan = new OrderRequest(user.getId(), oListener, errorListener);
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.add(getOrderPlan);
        }
    }

    /**
     * Fills the activated layout from account, relying on the views looked up in onViewCreated for
     * that layout.
     */
    private void showActivePlan() {

        if (account != null) {
            try {
                activatedActionsLayout.setVisibility(View.VISIBLE);

                JSONObject order = account.getJSONObject("order");

                // A canceled order is one whose canceled_at is not the string "null". Then only an
                // order with status 1 changes the title to End date, and the plan name and date
                // keep their layout text.
                if (!order.getString("canceled_at").equals("null")) {

                    if (order.getInt("status") == 1) {
                        if(getActivity() != null) {
                            renewalDateTitle.setText("End date");
                        }
                    }
                } else {
                    JSONObject subscription = account.getJSONObject("subscription");

                    String planName = subscription.getJSONObject("plan").getString("name");
                    yourPlanText.setText(planName);

                    // A plan named trial shows a dash instead of a date.
                    if (planName.equals("trial")) {
                        renewalDateText.setText("-");
                    } else {
                        String TERMDATE_FORMAT = "dd MMMM yyyy";
                        // current_period_end is in seconds and Date wants milliseconds, so
                        // 1700000000 becomes 1700000000000. The product is computed as a long and
                        // does not overflow.
                        Date date = new Date(subscription.getLong("current_period_end") * 1000);
                        // The device locale is used, so the full month name follows the device
                        // language.
                        SimpleDateFormat sdf = new SimpleDateFormat(TERMDATE_FORMAT, Locale.getDefault());
                        String termDate = sdf.format(date);
                        renewalDateText.setText(termDate);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("Activeplan", "activePlan is null");
        }


    }


    /**
     * Reports the outcome of the SDK activation started in fetchPlanStatus; each toast is skipped
     * if the fragment has no context by then.
     */
    private class ActivationCallback implements SmcActivation.ActivationListener {

        @Override
        public void onSuccess() {
            if(getContext() != null){
                Toast.makeText(getContext(), "Your trial plan is activated", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPostProgress() {
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            Log.d("errorCode", String.valueOf(errorCode));
            // Appending an empty string turns a null message into the text null.
            Log.d("errorMsg", errorMsg + "");
            if(getContext() != null){
                Toast.makeText(getContext(), "Your trial plan is not activated", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both checks read global_prefs through the activity and answer false when the fragment is not
     * attached, so callers treat a detached fragment as logged out and without a plan.
     */
    private boolean isUserLoggedIn() {
        if(getActivity() != null){
            SharedPreferences prefs = getActivity().getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            return prefs.getBoolean("PREF_USER_LOGGED_IN", false);
        } else {
            return false;
        }
    }

    private boolean isPlanActivated() {
        if(getActivity() != null){
            SharedPreferences prefs = getActivity().getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            return prefs.getBoolean("PREF_PLAN_ACTIVATED", false);
        } else {
            return false;
        }

    }
}
