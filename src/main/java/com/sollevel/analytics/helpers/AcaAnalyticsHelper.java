/*
 * Turns ACA state-change events into one analytics event each. handleEvent is the entry point. It
 * passes only OMAcaStateChangeEvent instances to sendAcaMigrationAnalytics. That method maps the
 * ACA state to an event label and an activation flag, flattens the migration request and response
 * into one custom-parameter string, and builds a second activation-dimension string. It sends both
 * through the ClientTracker held by the single static instance, which the first getInstance call
 * creates.
 */
package com.sollevel.analytics.helpers;

import com.sollevel.aca.AcaMigration;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.TrackerConstants;
import com.sollevel.credentials.ProfileAssignment;
import com.sollevel.device.Logger2;
import com.sollevel.events.OMEvent;

import java.util.HashMap;

public class AcaAnalyticsHelper
{
    /**
     * Set once by the private constructor, so every event goes to the tracker passed on the first
     * getInstance call.
     */
    private ClientTracker tracker;
    private static final String category = TrackerConstants.EventCategory.ACA.toString().toLowerCase();
    private static AcaAnalyticsHelper instance;

    private AcaAnalyticsHelper(ClientTracker clientTracker) {
        tracker = clientTracker;
    }

    /**
     * Builds the label, the request/response parameters and the activation dimension in that
     * order, then sends one tracker event; any exception along the way stops the send and is only
     * logged.
     */
    private void sendAcaMigrationAnalytics(OMAcaStateChangeEvent event) {
        try {
            String eventLabel = "";

            AcaMigration.MigrationRequest migrationRequest = event.getPayload().request;
            AcaMigration.MigrationResponse migrationResponse = event.getPayload().response;

            OMAcaStateChangeEvent.AcaState state = event.getAcaState();
            boolean actFlag = false;

            // A state not listed here, such as any other AcaState value, keeps the empty label and
            // actFlag false, so it is still sent, as a non-activation; a null state makes the
            // switch throw, which the catch below handles.
            switch (state) {
                case aca_success:
                    eventLabel = "success";
                    actFlag = true;
                    break;

                case aca_deactivated:
                    eventLabel = "deactivated";
                    break;

                case reverted_to_manual_assigned:
                    eventLabel = "nonaca";
                    actFlag = true;
                    break;

                case aca_reissue_success:
                    eventLabel = "aca_reissue_success";
                    actFlag = true;
                    break;

                case aca_user_suspended_deactivated:
                    eventLabel = "aca_user_suspended_deativated";
                    break;
            }
            Logger2.info("OM.AcaAnalyticsHelper", "sendACAMigrationAnalytics action:", eventLabel);

            // Each value is lowercased before it is stored, so a null from any getter throws
            // NullPointerException here and no event is sent for that state change.
            HashMap<String, String> migrationParams = new HashMap<String, String>();
            migrationParams.put("acareq",
                    migrationRequest.getRequestType().toString().toLowerCase());

            migrationParams.put("acaresp",
                    migrationResponse.getAcaMigarationResponseCode().toLowerCase());

            migrationParams.put("guid",
                    migrationRequest.getGuid().toLowerCase());

            migrationParams.put("emailid",
                    migrationRequest.getEmailaddress().toLowerCase());

            migrationParams.put("compid",
                    migrationRequest.getCustomerid().toLowerCase());

            migrationParams.put("dialerid",
                    migrationRequest.getDialerId().toLowerCase());

            migrationParams.put("profileId",
                    migrationRequest.getProfileid().toLowerCase());

            migrationParams.put("httperror",
                    migrationResponse.getError().toLowerCase());

            migrationParams.put("httprespcode",
                    migrationResponse.getHttpResponseCode().toLowerCase());

            String acaParams = AnalyticsUtil.getCustomParam(migrationParams);

            HashMap<String, String> activationDimParam = new HashMap<String, String>();
            String key = "";
            String val = "";
            // The activation map always gets two entries: "act", plus either "credtype"
            // (activating states) or "src" (others). The second entry is only staged in key/val
            // here and stored by the shared put after the branch.
            if (actFlag) {
                key = "act"; val = "1";
                activationDimParam.put(key, val);

                ProfileAssignment profileAssignmentCho = event.getCredType();
                key = "credtype";
                // Reset so a credential type other than the three checked below is recorded as an
                // empty credtype.
                val = "";
                if (profileAssignmentCho == ProfileAssignment.AUTO_ASSIGNED) {
                    val = "auto_assigned";
                } else if (profileAssignmentCho == ProfileAssignment.ACA_MIGRATED) {
                    val = "aca_migrated";
                } else if (profileAssignmentCho == ProfileAssignment.MANUAL_ASSIGNED) {
                    val = "manual_assigned";
                }
            } else {
                key = "act"; val = "0";
                activationDimParam.put(key, val);
                // Not put here; the put after the if/else stores this pair, just as it stores
                // credtype in the other branch.
                key = "src"; val = "aca";
            }
            // For example aca_success with ACA_MIGRATED ends with act=1 and credtype=aca_migrated,
            // while aca_deactivated ends with act=0 and src=aca.
            activationDimParam.put(key, val);
            String activationDimParams = AnalyticsUtil.getCustomParam(activationDimParam);

            // Uses the fixed event value 1 and passes the state label and the flattened migration
            // parameters alongside the activation dimension.
            tracker.sendCustomDimensionWithEvent(TrackerConstants.TrackerParam.Activation_Params.index(),
                    activationDimParams, category.toLowerCase(), eventLabel, acaParams, 1L);
        }
        catch (Exception e) {
            if (e == null)
                return;
            Logger2.error("OM.AcaAnalyticsHelper", e.getMessage());
        }
    }

    /**
     * Lazily creates the shared helper; later calls return it unchanged and ignore their
     * clientTracker argument.
     */
    public static AcaAnalyticsHelper getInstance(ClientTracker clientTracker) {
        if (instance == null) {
            instance = new AcaAnalyticsHelper(clientTracker);
        }
        return instance;
    }

    /**
     * Events of any other type are ignored; a null event fails the instanceof check and is ignored
     * as well.
     */
    public void handleEvent(OMEvent event) {
        if (event instanceof OMAcaStateChangeEvent) {
            sendAcaMigrationAnalytics((OMAcaStateChangeEvent) event);
        }
    }
}
