/*
 * Checks credentials and an auto-connect setting supplied for provisioning, then writes them to
 * user preferences. Each field left null falls back to the stored preference value.
 * applyCredentials checks user name length, then password length and whether caching is allowed.
 * It then checks the resolved domain and prefix against what the accounts configuration permits,
 * returning the first failing ProvisionResult before anything is saved. On success the password
 * and credentials are stored, and the auto-connect value is stored only when one was supplied and
 * the configuration shows the option.
 */
package com.sollevel.activation;

import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.config.AccountsXmlParser;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.device.Logger2;

public class Configuration {
    /**
     * Null means not supplied, so the stored preference value is used instead; an empty string
     * counts as supplied.
     */
    String prefix   = null;
    String username = null;
    String domain   = null;
    String password = null;

    private final int MAX_USERNAME_LENGTH = 100;
    private final int MAX_PASSWORD_LENGTH = 64;

    /**
     * autoConnect records whether an auto-connect value was given at all; autoConnectValue holds
     * that value.
     */
    boolean autoConnect;
    boolean autoConnectValue;

    public Configuration(String prefix, String username, String domain,
                         String password, boolean hasAutoConnect,
                         boolean autoConnect) {
        this.prefix = prefix;
        this.username = username;
        this.domain = domain;
        this.password = password;

        this.autoConnect = hasAutoConnect;
        this.autoConnectValue = autoConnect;
    }

    private boolean hasUsername() {
        return username != null;
    }

    private boolean hasPassword() {
        return password != null;
    }

    private boolean hasDomain() {
        return domain != null;
    }

    private boolean hasPrefix() {
        return prefix != null;
    }

    private boolean isUsernameCompatible() {
        if (hasUsername()) {
            // Up to 100 characters pass, 101 fail; a null user name always passes.
            if (username.length() > MAX_USERNAME_LENGTH) {
                Logger2.error("OM.Configuration", String.format("INCOMPATIBLE_USERNAME - username is >= %d characters", MAX_USERNAME_LENGTH));
                return false;
            }
        }

        return true;
    }

    /**
     * A null or empty password always passes. A non-empty one must be at most 64 characters, and
     * the accounts configuration must allow editing the cache.
     */
    private boolean isPasswordCompatible(ConfigManager configManager) {
        if (hasPassword()) {
            if (password.length() > 0) {
                if (password.length() > MAX_PASSWORD_LENGTH) {
                    Logger2.error("OM.Configuration", String.format("INCOMPATIBLE_PASSWORD - specified password is >= %d characters", MAX_PASSWORD_LENGTH));
                    return false;
                }

                if (!configManager.getAccounts().allowEditCache()) {
                    Logger2.error("OM.Configuration", String.format("INCOMPATIBLE_PASSWORD - not allowed to save"));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Applies only when the configuration forbids changing the domain and the resolved domain is
     * non-empty. With several allowed domains it must match one of them, ignoring case; with one
     * it must equal that entry. A domain that came from preferences instead of being supplied is
     * not rejected.
     */
    private boolean isDomainCompatible(ConfigManager configManager, String newDomain) {
        AccountsXmlParser parser = configManager.getAccounts();

        if (!parser.allowModifyDomain()) {
            if (newDomain.length() > 0) {
                if (parser.getDomainList().size() > 1) {
                    boolean matchFound = false;

                    for (String domain : parser.getDomainList()) {
                        if (domain.compareToIgnoreCase(newDomain) == 0) {
                            matchFound = true;
                        }
                    }

                    if (hasDomain() && matchFound == false) {
                        Logger2.error("OM.Configuration", "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
                        return false;
                    }
                } else {
                    if (hasDomain()) {
                        if (parser.getDomainList().get(0).compareToIgnoreCase(newDomain) != 0) {
                            Logger2.error("OM.Configuration", "INCOMPATIBLE_PREFIX - domain specified is not allowed");
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Applies only when the prefix may not be changed, the resolved prefix is non-empty and a
     * prefix was supplied; it must then equal the configured prefix, ignoring case.
     */
    private boolean isPrefixCompatible(ConfigManager configManager, String newPrefix) {
        AccountsXmlParser parser = configManager.getAccounts();

        if (!parser.allowModifyPrefix()) {
            if (newPrefix.length() > 0) {
                if (hasPrefix()) {
                    if (parser.getPrefix().compareToIgnoreCase(newPrefix) != 0) {
                        Logger2.error("OM.Configuration", "INCOMPATIBLE_PREFIX - prefix specified is not allowed");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * User name and password are checked on the supplied values, domain and prefix on the resolved
     * ones; any failure returns before preferences are written.
     */
    ProvisionResult applyCredentials(ConfigManager configManager, UserPreferences userPreferences) {
        if (!isUsernameCompatible())
            return ProvisionResult.INCOMPATIBLE_USERNAME;

        if (!isPasswordCompatible(configManager))
            return ProvisionResult.INCOMPATIBLE_PASSWORD;

        AccountsXmlParser parser = configManager.getAccounts();

        // use user preference value if not provided
        String usernameValue = (!hasUsername() ? userPreferences.getUserName() : username);
        // Without a supplied password the stored one is kept only if cache editing is allowed;
        // otherwise an empty password is written.
        String passwordValue = (!hasPassword() ? (parser.allowEditCache() ? userPreferences.getPassword() : "") : password);
        String prefixValue = (!hasPrefix() ? userPreferences.getPrefix() : prefix);
        String domainValue = (!hasDomain() ? userPreferences.getDomain() : domain);

        if (!isDomainCompatible(configManager, domainValue))
            return ProvisionResult.INCOMPATIBLE_DOMAIN;

        if (!isPrefixCompatible(configManager, prefixValue))
            return ProvisionResult.INCOMPATIBLE_PREFIX;

        userPreferences.setPassword(passwordValue);

        userPreferences.setCredentials(prefixValue, usernameValue, domainValue, parser.allowEditCache());

        // With hasAutoConnect true and value false, auto-connect is turned off if the option is
        // shown; with hasAutoConnect false the setting is left as is.
        if (autoConnect && configManager.showAutoConnect())
            userPreferences.setAutoconnect(autoConnectValue);

        return ProvisionResult.SUCCESS;
    }

    /**
     * True when any field was supplied; a supplied auto-connect value counts even when it is
     * false.
     */
    boolean hasAnyValue() {
        return (prefix != null || username != null ||
                domain != null || password != null || autoConnect);
    }

    /**
     * The password prints as "*" when present, and auto-connect is blank when no value was
     * supplied.
     */
    @Override
    public String toString() {
        return String.format("username=%s domain=%s password=%s autoconnect=%s",
                             username, domain, (password == null ? "null" : "*"),
                             (autoConnect ? autoConnectValue : ""));
    }
}
