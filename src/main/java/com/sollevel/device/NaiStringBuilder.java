/*
 * Holds the parts of a network access identifier and expands them through a template of %-escapes.
 * Callers fill the fields with the setters, then call naiString, which wraps authFormat between %p
 * and %s and replaces each escape. Unset parts default to empty strings, so they simply disappear
 * from the result. The finished string is also logged with the user name masked through CoreUtil.
 */
package com.sollevel.device;

import com.sollevel.config.ConfigManager;

public class NaiStringBuilder
{
	private static String logTag = "OM.NaiString";
	private String authFormat;
	private String providerPrefix;
	private String uniqueSid;
	private String customerPrefix;
	private String userName;
	private String eccUserName;
	private String domain;
	private String providerSuffix;
	private boolean networkUsidEnabled;
	private final String atSign = "@";
	private boolean iSEELEnabled;
	private boolean dynPasswordAuthEnabled;

	public NaiStringBuilder()
	{
		// defaults
		authFormat = "";
		providerPrefix = "";
		uniqueSid = "";
		customerPrefix = "";
		userName = "";
		eccUserName = "";
		domain = "";
		providerSuffix = "";
		authFormat = "";
		networkUsidEnabled = false; // default to false
		// Because this defaults to true, a non-empty eccUserName is used in %p unless dynamic
		// password auth is enabled or this flag is cleared.
		iSEELEnabled = true;// default to true
		dynPasswordAuthEnabled = false; // default to false
	}

	/**
	 * Drops a final '@' so "bob@" becomes "bob" when no domain follows.
	 */
	private void removeTrailingAt(StringBuffer s)
	{
		try
		{
			String tstr = s.toString().trim();
			if (tstr.endsWith(atSign))
				s.deleteCharAt(s.length() - 1);
		}
		catch (StringIndexOutOfBoundsException sioobe)
		{
			// report error
			Logger2
					.e(logTag, "Exception: " + sioobe.getMessage());
		}
	}

	public String naiString(ConfigManager configManager)
	{
		// Handle escaped characters
		StringBuffer naiStr = new StringBuffer();
		final char percent = '%';
		final String fmt = "%p" + authFormat + "%s";
		boolean escChar = false;
		// Decided once per call; when true, %d never adds a domain, whatever the domain field
		// holds.
		boolean noDomainConfigured = (!CredentialUtil.isDomainConfigured(configManager));

		Logger2.d(logTag, "authFormat: " + fmt);
		for (int cIndex = 0; cIndex < fmt.length(); ++cIndex)
		{
			char c = fmt.charAt(cIndex);
			if (c == percent)
			{
				// "%%" appends a single '%'. Example: "%%u" yields the literal text "%u".
				if (escChar)
				{
					// isolated '%'
					naiStr.append(c);
				}
			}
			else if (escChar)
			{
				if (c == 'p')
				{
					naiStr.append(providerPrefix);
					// An ECC user name takes precedence over the USID, and either one is followed
					// by '/'. Example: prefix "x" with ECC name "e1" gives "xe1/".
					if (!dynPasswordAuthEnabled && iSEELEnabled && !StringUtils.isNullOrEmpty(eccUserName))
					{
						naiStr.append(eccUserName);
						naiStr.append('/');
					}
					else if (networkUsidEnabled && !StringUtils.isNullOrEmpty(uniqueSid))
					{
						naiStr.append(uniqueSid);
						naiStr.append('/');
					}
				}
				else if (c == 'a')
				{
					naiStr.append(customerPrefix);
				}
				else if (c == 'u')
				{
					naiStr.append(userName);
				}
				else if (c == 'd')
				{
					// When the accounts configure no domain, or this one is empty, the '@' just
					// before %d is dropped instead.
					if ((noDomainConfigured == true) || StringUtils.isNullOrEmpty(domain))
						removeTrailingAt(naiStr);
					else
						naiStr.append(domain);
				}
				else if (c == 's')
				{
					naiStr.append(providerSuffix);
				}

				else
				{
					// unknown escape, ignored
				}

			}
			else
			{
				naiStr.append(c);
			}
			// True only for the character right after an unescaped '%'. After "%%" the flag
			// clears, so the next character is literal.
			escChar = (c == percent && !escChar);
		}

		// Log the usid unless it is a placeholder
		String sUid = uniqueSid;
		if (!StringUtils.isNullOrEmpty(uniqueSid) && !uniqueSid.contains("##USID##"))
		{
			Logger2.i(logTag, String.format("USID : %s", sUid));
		}

		// Log the nai string obfuscated, unless it still holds the username placeholder
		if (!naiStr.toString().contains("##USERNAME##"))
		{
			// Only the logged copy is masked; the returned string keeps the real user name.
			String obfuscateNaiStr = CoreUtil.obfuscateParam(naiStr.toString(), userName, 2, true);
			Logger2.i(logTag, String.format("NAI output : %s", obfuscateNaiStr));
		}
		
		
		return naiStr.toString();
	}

	public void setAuthFormat(String str)
	{
		this.authFormat = str;
	}

	public void setCustomerPrefix(String str)
	{
		this.customerPrefix = str;
	}

	public void setDomain(String str)
	{
		this.domain = str;
	}

	public void setDynPasswordAuthEnabled(boolean dynPasswordAuthEnabled)
	{
		this.dynPasswordAuthEnabled = dynPasswordAuthEnabled;
	}

	public void setEccUserName(String eccUserName)
	{
		this.eccUserName = eccUserName;
	}

	public void setNetworkUSIDEnabled(boolean networkUsidEnabled)
	{
		this.networkUsidEnabled = networkUsidEnabled;
	}

	public void setProviderPrefix(String str)
	{
		this.providerPrefix = str;
	}

	public void setProviderSuffix(String str)
	{
		this.providerSuffix = str;
	}

	public void setUniqueSID(String str)
	{
		this.uniqueSid = str;
	}

	public void setUserName(String str)
	{
		this.userName = str;
	}

	public void setiSEELEnabled(boolean isEELEnabled)
	{
		this.iSEELEnabled = isEELEnabled;
	}

	@Override
	public String toString()
	{
		return "authFormat= " + authFormat + " provPrefix=" + providerPrefix
				+ " usid=" + uniqueSid + " custPrefix=" + customerPrefix
				+ " user=" + userName + " domain=" + domain + " provSuffix="
				+ providerSuffix;
	}

}
