/*
 * Immutable holder for a prefix, username, password and domain, plus a flag recording whether they
 * came from caller-supplied credentials rather than stored preferences.
 */
package com.sollevel.conn;

/**
 * A collection of user credentials
 *
 */
public class Credentials {
	private final String customerPrefix;
	private final String domain;
	private final String username;
	private final String password;
	private final boolean credentialsFromApi;
	
	/**
	 * The parameter order is prefix, username, password, domain, which differs from the field
	 * order, so callers must match it.
	 */
	public Credentials(String prefix, String username, String password, String domain, boolean isCredentialsFromAPI){
		this.username = username;
		this.customerPrefix = prefix;
		this.password = password;
		this.domain = domain;
		this.credentialsFromApi = isCredentialsFromAPI;
	}
	
	public String getCustomerPrefix() {
		return customerPrefix;
	}

	public String getDomain() {
		return domain;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}
	
	public boolean isCredentialsFromAPI() {
		return credentialsFromApi;
	}
}
