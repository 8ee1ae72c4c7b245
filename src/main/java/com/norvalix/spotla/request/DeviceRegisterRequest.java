/*
 * Passes every argument unchanged to DeviceRegistrationRequest, so it sends the same POST to
 * devices with the same fields. It adds no fields or behaviour of its own.
 */
package com.norvalix.spotla.request;

import com.android.volley.Response;
import com.norvalix.spotla.network.DeviceRegistrationRequest;

/**
 * The device registration request under the name the FCM service uses.
 */
public class DeviceRegisterRequest extends DeviceRegistrationRequest {

    public DeviceRegisterRequest(int userId, String uniqueId, String fcmToken,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(userId, uniqueId, fcmToken, listener, errorListener);
    }
}
