/*
 * Holds the two PolicyUrl values for device activation and activation state as an AmIOnResponse,
 * so they can be passed wherever that response type is expected.
 */
package com.sollevel.auth;

import com.sollevel.config.PolicyUrl;

/**
 * @class com.sollevel.auth.ActivationUrls
 *
 * Data class to hold activation urls.
 */
public class ActivationUrls extends AmIOnResponse
{
    private PolicyUrl activateDeviceUrl;
    private PolicyUrl activationStateUrl;

    public ActivationUrls(PolicyUrl activateDeviceUrl, PolicyUrl activationStateUrl)
    {
        this.activateDeviceUrl = activateDeviceUrl;
        this.activationStateUrl = activationStateUrl;
    }

    public PolicyUrl getActivateDeviceUrl()
    {
        return activateDeviceUrl;
    }

    public PolicyUrl getActivationStateUrl()
    {
        return activationStateUrl;
    }
}
