/*
 * Posts user_id, unique_id and fcm_token as form fields to devices. userId is always sent, for
 * example as "-1", while a null id or token is dropped from the body by params.
 */
package com.norvalix.spotla.network;

import com.android.volley.Response;

/**
 * Registers this device (its stored unique id and Firebase token) with the backend, for the
 * given user or -1 when no one is logged in. Reply: {"success": true}.
 */
public class DeviceRegistrationRequest extends BackendRequest {

    public DeviceRegistrationRequest(int userId, String uniqueId, String fcmToken,
                                     Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "devices", params("user_id", String.valueOf(userId), "unique_id", uniqueId,
                "fcm_token", fcmToken), listener, errorListener);
    }
}
