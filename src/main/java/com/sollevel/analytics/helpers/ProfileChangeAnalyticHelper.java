/*
 * Reports profile and activation events to analytics. handleEvent routes network-update,
 * replace-profile, activation and client-ID events to their senders, and ignores other events. The
 * update and replace senders map a state to a label for one tracker event. Activation reads the
 * profile, install and client IDs plus a secured device ID from the settings singletons, and sends
 * both an activation event and a set of custom dimensions. getInstance keeps one shared instance
 * in a static field.
 */
package com.sollevel.analytics.helpers;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.TrackerConstants;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.credentials.ActivationMethod;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMUpdateNetworkEvent;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileChangeAnalyticHelper
{
    /**
     * Used to reach ConfigManager, UserPreferences, ClientSettings and DeviceIdentity when an
     * activation is reported.
     */
    private Context context;
    private ClientTracker tracker;
    private static final String profileCategory = TrackerConstants.EventCategory.PROFILE.toString().toLowerCase();

    private static ProfileChangeAnalyticHelper instance;

    /**
     * Public, so an instance built directly is separate from the one cached by getInstance.
     */
    public ProfileChangeAnalyticHelper(Context context, ClientTracker clientTracker) {
        this.context = context;
        this.tracker = clientTracker;
    }

    /**
     * Unpacks the result, method and bundle flag and defers all reporting to sendActivationResult.
     */
    private void sendActivationEventAnalytics(OMActivationEvent event) {
        boolean activated = event.getResult();
        ActivationMethod mode = event.getType();
        boolean isBundle = event.isBundle();
        sendActivationResult(isBundle, mode, activated);
    }

    private void sendClientIdAnalytics(OMClientIDReceivedEvent event) {
        // handleEvent never passes null, because a null event fails its instanceof checks.
        if (event != null) {
            String clientID = event.getClientID();
            Logger2.debug("OM.ProfileChangeAnalyticHelper", "OMClientIDReceivedEvent Sending ClientID:", clientID);
            tracker.sendCustomDimension(TrackerConstants.TrackerParam.Client_ID.index(), clientID);
        }
    }

    private void sendReplaceProfileAnalytics(OMReplaceProfileEvent event) {
        OMReplaceProfileEvent.ReplaceProfileState result = event.getReplaceProfileState();

        String label = "";
        // States other than ABORTED and COMPLETE send the event with an empty label.
        switch (result) {
            case ABORTED:
                label = "abort";
                break;

            case COMPLETE:
                label = "success";
                break;
        }
        Logger2.debug("OM.ProfileChangeAnalyticHelper", "sending Analytics Replace profile attempted  Result = ", label);
        tracker.sendEvent(profileCategory, "replace_profile", label, 1L);
    }

    private void sendUpdateNetworkAnalytics(OMUpdateNetworkEvent event) {

        OMUpdateNetworkEvent.UpdateState result = event.getUpdateState();

        String label = "";
        // Any other update state leaves the label empty but the event is still sent.
        switch (result) {
            case AVAILABLE:
                label = "available";
                break;

            case FAILED:
                label = "failed";
                break;

            case NOT_AVAILABLE:
                label = "not_available";
                break;

            case SUCCESS:
                label = "success";
                break;
        }
        Logger2.debug("OM.ProfileChangeAnalyticHelper", "sending analytics  UpdateNetworks result = ", label);
        tracker.sendEvent(profileCategory, "network_update", label, 1L);
    }

    /**
     * Sends two things in order: an activation event carrying an "act"/"src" parameter string,
     * then one batch of custom dimensions. The batch holds the client ID (success only), the
     * secured install ID, and the profile ID when it is not null.
     */
    private void sendActivationResult(boolean isBundle, ActivationMethod mode, boolean activated) {

        ConfigManager cm = ConfigManager.getInstance(context);
        String profileId;
        String installId;
        String clientId;
        String label = "";
        Map<Integer, String> customDim = new LinkedHashMap<Integer, String>();
        UserPreferences prefs = UserPreferences.getInstance(context);
        profileId = cm.getProfileID();
        installId = prefs.getProfileID();
        clientId = ClientSettings.getInstance(context).getClientID();
        String secureInstall = DeviceIdentity.getSecuredDeviceId(context);
        Logger2.debug("OM.ProfileChangeAnalyticHelper", "Category = ", TrackerConstants.EventCategory.ACTIVATION.toString(), " mode = ", mode.toString());

        String category = "";
        String action = "";
        String desc = "";
        // Category and action are the same on both paths; only the label differs, and only a
        // successful activation records the client ID dimension.
        if (activated) {
            category = TrackerConstants.EventCategory.ACTIVATION.toString().toLowerCase();
            action = "activation_result";
            label = "activated";
            customDim.put(TrackerConstants.TrackerParam.Client_ID.index(), clientId);
        }
        else {
            category = TrackerConstants.EventCategory.ACTIVATION.toString().toLowerCase();
            action = "activation_result";
            label = "failed";
        }

        Map<String, String> activationAttributes = new LinkedHashMap<String,String>();
        activationAttributes.put("act", activated ? "1" : "0");
        String mode_str = "";

        // An activation method not listed leaves src empty in the parameter string.
        switch (mode) {
            case EMAIL:
                mode_str = "email";
                break;

            case URL_DRIVEN:
                mode_str = "url";
                break;

            case PIN_PROFILEID:
                mode_str = "pin";
                break;

            case DEFAULT_ACTIVATE:
                mode_str = "default";
                break;

            case WEB_WIZARD:
                mode_str = "web";
                break;

            case NONE:
            {
                // With no explicit method, a bundle is "bundle". Otherwise the config profile ID
                // is compared with the one in user preferences: equal gives "regular", different
                // gives "finder". This assumes profileId is not null at this point.
                mode_str = isBundle ? "bundle" : (profileId.equals(installId) ? "regular" : "finder");
                break;
            }
        }

        activationAttributes.put("src", mode_str);
        // For example a successful EMAIL activation yields the parameters act=1 and src=email.
        desc = AnalyticsUtil.getCustomParam(activationAttributes);
        Logger2.debug("OM.ProfileChangeAnalyticHelper", "sending activation analytics : label:", label, " CD:", desc);
        tracker.sendCustomDimensionWithEvent(TrackerConstants.TrackerParam.Activation_Params.index(), desc, category, action, label, 1L);

        // LinkedHashMap keeps the dimensions in the order added: client ID (if any), install ID,
        // then profile ID.
        customDim.put(TrackerConstants.TrackerParam.Install_ID.index(), secureInstall);
        if (profileId != null) {
            customDim.put(TrackerConstants.TrackerParam.Profile_ID.index(), profileId);
        }
        tracker.sendCustomDimension(customDim);
    }

    // This helper function is a singleton
    public static ProfileChangeAnalyticHelper getInstance(Context context, ClientTracker clientTracker) {
        // Lazily creates the shared helper; later calls keep the first context and tracker and
        // ignore their arguments.
        if (instance == null) {
            instance = new ProfileChangeAnalyticHelper(context, clientTracker);
        }
        return instance;
    }

    /**
     * Each event goes to at most one sender; other types, and null, are ignored.
     */
    public void handleEvent(OMEvent event) {
        if (event instanceof OMUpdateNetworkEvent) {
            sendUpdateNetworkAnalytics((OMUpdateNetworkEvent) event);
        }
        else if (event instanceof OMReplaceProfileEvent) {
            sendReplaceProfileAnalytics((OMReplaceProfileEvent) event);
        }
        else if (event instanceof OMActivationEvent) {
            sendActivationEventAnalytics((OMActivationEvent) event);
        }
        else if (event instanceof OMClientIDReceivedEvent) {
            sendClientIdAnalytics((OMClientIDReceivedEvent) event);
        }
    }

}
