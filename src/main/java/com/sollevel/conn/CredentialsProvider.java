/*
 * Supplies login values from caller-given credentials when the second constructor was used, and
 * otherwise from stored user preferences, then packs them into a Credentials object.
 */
package com.sollevel.conn;

import android.content.Context;

import com.fendatro.smartconnect.credentials.LoginCredentials;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.device.StringUtils;

/**
 * Supplies uid, pwd, domain and prefix either from an
 * external LoginCredentials object or, when none was
 * given, from the stored UserPreferences.
 *
 */
class CredentialsProvider {
	
	private Context context;
	private UserPreferences settings;
	private LoginCredentials externalCredentials;
	
	CredentialsProvider(Context co) {
		context = co;
		settings = UserPreferences.getInstance(context);
		externalCredentials = null;
	}
	
	CredentialsProvider(Context co, LoginCredentials credentials) {
		context = co;
		// settings stays null here, and every getter checks externalCredentials first, so it is
		// never read on this path.
		settings = null;
		externalCredentials = credentials;
	}

	String getPrefix() {
		if (externalCredentials != null)
			return externalCredentials.getPrefix();
		else {
			String prefix = settings.getPrefix();
			// An empty or missing stored prefix falls back to the configured customer prefix.
			prefix = (StringUtils.isNullOrEmpty(prefix)) ? ConfigManager.getInstance(context).getCustomerAuthPrefix()
			        : prefix;
			return prefix;
		}
	}

	String getPassword(boolean clearIfNotRemembered) {
		if (externalCredentials != null)
			return externalCredentials.getPassword();
		else {
			// The password is read before any clearing, so this call still returns it. If clearing
			// is requested and remember-password is off, only later calls find it gone. External
			// credentials ignore the flag.
			String password = settings.getPassword();
			if (clearIfNotRemembered) {
				if (!settings.getRememberpwd())
					settings.clearPassword();
			}
			return password;
		}
	}

	String getUsername() {
		if (externalCredentials != null)
			return externalCredentials.getUserName();
		else
			return settings.getUserName();
	}

	String getDomain() {
		if (externalCredentials != null) {
			return externalCredentials.getDomain();
		} else {
			return settings.getDomain();
		}
	}
	
	public Credentials getCredentials(boolean clearIfNotRemembered) {
		if (externalCredentials != null) {
			// The last argument marks where the values came from: true for external credentials.
			return new Credentials(getPrefix(), getUsername(), getPassword(clearIfNotRemembered), getDomain(), true);
		} else {
			return new Credentials(getPrefix(), getUsername(), getPassword(clearIfNotRemembered), getDomain(), false);
		}
	}
	
	public boolean isAutoConnectEnabled() {
		return ConfigManager.getInstance(context).isAutoConnect();
	}
	
}
