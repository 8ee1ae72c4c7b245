/*
 * Pairs a normalized NAI format with a CredentialType and turns it into a final NAI string through
 * NaiStringBuilder.
 */
package com.sollevel.credential;

import com.sollevel.config.ConfigManager;
import com.sollevel.device.NaiStringBuilder;

public class TypedNaiTemplate extends NaiTemplate
{
    private CredentialType credentialType;
    public TypedNaiTemplate(CredentialType type, String format)
    {
        value = normalizeToNaiFormat(format);
        credentialType = type;
    }

    public CredentialType getCredentialType()
    {
        return credentialType;
    }

    /**
     * Only non-null prefix, user name and domain are passed to the builder's setters, and the
     * builder produces the string using the given ConfigManager.
     */
    public String getNaiString(ConfigManager configManager, String customerPrefix,
                               String userName, String domain)
    {
        NaiStringBuilder naiStringBuilder = new NaiStringBuilder();
        naiStringBuilder.setAuthFormat(value);
        if (customerPrefix != null)
            naiStringBuilder.setCustomerPrefix(customerPrefix);
        if (userName != null)
            naiStringBuilder.setUserName(userName);
        if (domain != null)
            naiStringBuilder.setDomain(domain);
        return naiStringBuilder.naiString(configManager);
    }
}
