/*
 * Registers this device with the backend whenever Firebase issues a new messaging token. The token
 * is sent with the logged-in user's id, or -1 when no one is logged in, and with the device's
 * unique id from the "global_prefs" preferences. A successful answer sets PREF_DEVICE_SAVED in
 * those same preferences, and failures are only logged.
 */
package com.norvalix.spotla.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.network.BackendRequest;
import com.norvalix.spotla.request.DeviceRegisterRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.UnsupportedEncodingException;

public class FCMInstanceIDService extends FirebaseInstanceIdService
{
	/**
	 * Reads the login flag kept in "global_prefs"; a flag that was never written counts as logged
	 * out.
	 */
	private boolean isUserLoggedIn()
	{
		return getSharedPreferences("global_prefs", Context.MODE_PRIVATE)
				.getBoolean("PREF_USER_LOGGED_IN", false);
	}

	@Override
	public void onTokenRefresh()
	{
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("FCMInstanceIDService", "onTokenRefresh: " + refreshedToken);
		UserStore userStore = new UserStore(getApplicationContext());
		userStore.open();
		// The store is read only when someone is logged in. Otherwise user stays a new User, and
		// its id is not read.
		User user = new User();
		if (isUserLoggedIn())
			user = userStore.getUser();
		// -1 is sent as the user id when no one is logged in.
		int userId = -1;
		if (isUserLoggedIn())
			userId = user.getId();
		// This is null when no unique id has been stored yet, and it is passed on unchanged.
		String uniqueId = getSharedPreferences("global_prefs", Context.MODE_PRIVATE)
				.getString("PREF_UNIQUE_ID", null);

		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (error == null || error.networkResponse == null)
				{
					return;
				}
				String body;
				//get status code here
				final String statusCode = String.valueOf(error.networkResponse.statusCode);
				//get response body and parse with appropriate encoding
				try
				{
					body = new String(error.networkResponse.data, "UTF-8");
					Log.d("Error", statusCode + " ==== " + body);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		};

		Response.Listener<String> successListener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Log.d("FCMInstanceIDService", response);
				SharedPreferences prefs = getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// apply() writes the flag in the background instead of blocking the main thread.
				editor.putBoolean("PREF_DEVICE_SAVED", true);
				editor.apply();
			}
		};

		// Firebase may start this service without the app's screens, so the backend URL is read here too.
		BackendRequest.init(getApplicationContext());
		// Sent whether or not a user is logged in.
		DeviceRegisterRequest deviceRegisterRequest = new DeviceRegisterRequest(userId, uniqueId, refreshedToken,
				successListener, errorListener);
		RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
		requestQueue.add(deviceRegisterRequest);
	}
}
