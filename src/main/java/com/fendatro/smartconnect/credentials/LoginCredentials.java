/*
 * Holds a user name, password and domain fixed at construction; the prefix is always the empty
 * string and cannot be changed.
 */
package com.fendatro.smartconnect.credentials;

public class LoginCredentials
{
	private final String userName;
	private final String password;
	private final String domain;
	private final String prefix = "";

	public LoginCredentials(String userName, String password, String domain)
	{
		this.userName = userName;
		this.password = password;
		this.domain = domain;

	}

	public String getDomain()
	{
		return domain;
	}

	public String getPassword()
	{
		return password;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getUserName()
	{
		return userName;
	}
}
