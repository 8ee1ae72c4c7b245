package com.sollevel.device;

import java.util.Locale;

public final class MacAddressFormatter
{
	/**
	 * Converts XX-XX-XX-XX-XX-XX format MAC address to xx:xx:xx:xx:xx:xx
	 * 
	 * @param macAddress
	 * @return the converted address, or an empty string for null or empty input
	 */
	public static String convertToOMFormat(String macAddress)
	{
		if (macAddress == null || macAddress.length() == 0)
			return "";

		String s = macAddress.replace('-', ':');
		s = s.toLowerCase(Locale.ENGLISH);
		return s;
	}
}
