/*
 * Builds probe session ids from a stored counter and the client id, decides whether an API call
 * may go out after a server-given wait, checks this device against the policy's manufacturer,
 * model and OS exclusion list, and recognizes three fixed directory ids. The counter lives in
 * UserPreferences, so each getIncrementedSessionId call changes stored state and no two
 * consecutive calls return the same counter part. The exclusion check reads only Build fields and
 * the policy manager and stores nothing.
 */
package com.sollevel.themis;

import android.content.Context;
import android.os.Build;

import com.sollevel.config.ClientSettings;
import com.sollevel.config.UserPreferences;
import com.sollevel.device.CounterEncoder;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.ProbePolicy;
import com.sollevel.ticket.activation.ActivationLogger;

import java.util.List;

public class ThemisUtil {

    /**
     * Reads the stored counter, resets it to 0 once it has reached 64^5 (1073741824), adds one,
     * saves the new value and returns it encoded as 5 characters by CounterEncoder. For example, a
     * stored 41 yields 42, and a stored 1073741824 yields 1.
     */
    private static String nextEncodedCounter(Context context) {
        long prevCounter = UserPreferences.getInstance(context).getProbeDialerCounter();

        // Math.pow returns a double, so the long is widened and compared against 1073741824.0.
        if (prevCounter >= Math.pow(64.0, 5.0)) {
            prevCounter = 0L;
        }

        long counter = prevCounter + 1L;
        // The value is saved before encoding, so the next call starts from this counter.
        UserPreferences.getInstance(context).setProbeDialerCounter(counter);
        return CounterEncoder.getEncodedCounter(counter, 5);
    }

    /**
     * The reason code is the server's do-not-call time in seconds, added to the previous
     * timestamp (ms) as a wait interval. With previous 1000 and code 5, a call is allowed only
     * once current exceeds 6000.
     */
    public static boolean canInitiateAPICall(long currentTimeStamp,
                                             long previousApiCallTimeStamp,
                                             int apiOutReasonCode) {
        // a reason code of -666 never allows the call
        return (apiOutReasonCode != -666) &&
                (currentTimeStamp > previousApiCallTimeStamp + apiOutReasonCode * 1000L);
    }

    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The result is "0P", then the client id, then the 5-character counter, and every call uses up
     * one counter value.
     */
    public static String getIncrementedSessionId(Context context) {
        String counterEncoded = nextEncodedCounter(context);
        String clientId = ClientSettings.getInstance(context).getClientID();

        return "0P" + clientId + counterEncoded;
    }

    /**
     * Returns true if the device manufacturer matches, ignoring case, an entry marked exclude-all,
     * or if the model matches an excluded model whose OS bounds contain the current SDK level. For
     * a matching model, 0/0 means any OS, two nonzero bounds form an inclusive range, and a single
     * nonzero bound is a minimum or a maximum. For example, min 21, max 0 and SDK 19 gives false.
     */
    public static boolean isProbeDisabledInPolicy() {
        String targetManufacturer = Build.MANUFACTURER;
        String targetModel = Build.MODEL;
        int androidOs = DeviceIdentity.getAndroidSdkVersion();
        List<ProbePolicy.ManufacturerExclusion> manufacturerExclusions =
                CMPolicyManager.getInstance().getProbeExcludedManufacturers();
        boolean isDisabled = false;
        // A null exclusion list from the policy manager leaves the result false.
        if (manufacturerExclusions != null) {
            ActivationLogger.i(ThemisUtil.class.getSimpleName(),
                    "Probe policy : ", manufacturerExclusions.toString());
            // The label lets a model match deep in the inner loop end both loops at once.
            exclusion_loop:
            for (ProbePolicy.ManufacturerExclusion manufacturerExclusion : manufacturerExclusions) {
                String manufactureName = manufacturerExclusion.getName();
                if (manufactureName.equalsIgnoreCase(targetManufacturer)) {
                // Exclude-all returns at once, before the models of this entry are looked at.
                if (manufacturerExclusion.isExcludeAll()) {
                    return true;
                }

                List<ProbePolicy.ManufacturerExclusion.ExcludedModel> excludedModels =
                        manufacturerExclusion.getModels();
                // A matching manufacturer with a null model list falls through to the next
                // exclusion entry.
                if (excludedModels != null) {
                    for (ProbePolicy.ManufacturerExclusion.ExcludedModel excludedModel : excludedModels) {
                        if (excludedModel.getName().equalsIgnoreCase(targetModel)) {
                                int minOsVersion = excludedModel.getMinOsVersion();
                                int maxOsVersion = excludedModel.getMaxOsVersion();
                                if (minOsVersion == 0 && maxOsVersion == 0) {
                                return true;
                            }
                            if (minOsVersion != 0 && maxOsVersion != 0) {
                                    if ((androidOs >= minOsVersion) && (androidOs <= maxOsVersion)) {
                                    isDisabled = true;
                                }
                                    // The search stops even when the SDK is out of range, so the
                                    // first matching model decides and later entries are never
                                    // checked.
                                    break exclusion_loop;
                            }
                            if (minOsVersion != 0) {
                                    if (androidOs >= minOsVersion) {
                                    isDisabled = true;
                                }
                                    break exclusion_loop;
                            }
                            // Reached only when min is 0 and max is nonzero, so max acts as an
                            // upper bound.
                            if (androidOs <= maxOsVersion) {
                                    isDisabled = true;
                                }
                                break exclusion_loop;
                            }
                        }
                    }
                    }
                }
            }
        // Stays false unless one of the range checks set it.
        return isDisabled;
    }

    /**
     * check if an directory id is themis directory id
     *
     * @param directoryId the directory id to check
     * @return true if directoryId is "-108", "-109" or "-111"
     */
    public static boolean isThemisAuthDirectoryId(String directoryId) {
        // A switch on a String throws NullPointerException when directoryId is null.
        switch (directoryId) {
            case "-108":
            case "-109":
            case "-111":
                return true;
            default:
                return false;
        }
    }
}
