/*
 * Declares a messaging service that overrides nothing, so it keeps FirebaseMessagingService's
 * inherited handling.
 */
package com.norvalix.spotla.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FCMSpotlaMsgService extends FirebaseMessagingService
{
}
