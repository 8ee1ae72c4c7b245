/*
 * Helpers for filter rules that resolve a backslash-separated path to an attribute name, after
 * checking its leading segments against the record type's root element and subtype. The root and
 * subtype come from the two mapping methods here, hashData produces hashed values, and
 * FilterAction names a rule's two actions.
 */
package com.sollevel.sqmfilter;

import android.util.Base64;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SqmFilterUtil {
	
	public static String getElementNameFromXPath(String xPath, String recType, String recSubType)
	{
		String elementName = null;
		try
		{
			// A single backslash separates segments, so "connection\wifi\ssid" gives
			// ["connection", "wifi", "ssid"].
			String eachEle[] = xPath.split("\\\\");
			boolean performMatch = false;
			
			String rootName = getRecordTypeRootElement(recType);
			String subRecType = getRecordSubType(recType, recSubType);
			
			if(!StringUtils.isNullOrEmpty(eachEle[0]))
			{
				// A non-matching root returns null. A null root from an unknown type throws the
				// caught NullPointerException, which also yields null. An empty first segment
				// skips this check.
				if(rootName.equalsIgnoreCase(eachEle[0]))
				{
					if("connection".contains(recType) || "device".contains(recType)
							|| "application".contains(recType))
						performMatch = true;
				}
				else 
				{
					return null;
				}
			}
			
			// Subtype is checked only for connection, device and application records that have a
			// known subtype; "geoLocation" matches any subtype.
			if(performMatch && subRecType != null && !StringUtils.isNullOrEmpty(eachEle[1])) 
			{
				// A second segment that is neither the subtype nor "geoLocation" rejects the path,
				// so "connection\mobile\x" fails for a wifi record.
				if((subRecType.equalsIgnoreCase(eachEle[1])) || 
						(eachEle[1].equalsIgnoreCase("geoLocation")) ){
				}
				else
					return null;
			}

			if (!StringUtils.isNullOrEmpty(xPath))
			{
				// The name is the text after the last backslash. With no backslash, lastIndexOf
				// gives -1 and the whole path is returned.
				int last = xPath.lastIndexOf('\\');
				elementName = xPath.substring(last+1);
			}
		}
		catch(NullPointerException ex)
		{
			Logger2.error("SqmFilterUtil", ex.getMessage());
		}
		return elementName;
	}
	
	/** 
	 * Get the SubType of the Sqm Record
	 * 
	 * @param recType
	 * @param recSubType
	 * @return
	 */
	public static String getRecordSubType(String recType, String recSubType)
	{
		if (StringUtils.isNullOrEmpty(recType) || StringUtils.isNullOrEmpty(recSubType))
			return null;
		
		// Only connection records with a wifi or mobile subtype yield a value. Every other
		// combination returns null, which turns off the subtype check.
		if (recType.equalsIgnoreCase("connection"))
		{
			if (recSubType.equalsIgnoreCase("wifi"))
				return "wifi";
			else if (recSubType.equalsIgnoreCase("mobile"))
				return "mobile";
		} else if (recType.equalsIgnoreCase("application"))
		{
		} else if (recType.equalsIgnoreCase("useracceptance"))
		{
		}
		return null;
	}
	
	/**
	 * Get the RecordTypeRootElement
	 * @param recType
	 * @return
	 */
	public static String getRecordTypeRootElement(String recType)
	{
		
		if (StringUtils.isNullOrEmpty(recType))
			return null;
		
		if (recType.equalsIgnoreCase("client"))
		{
			return "client";
			
		}else if (recType.equalsIgnoreCase("connection"))
		{
			return "connection";
		}else if (recType.equalsIgnoreCase("application"))
		{
			return "sqmlist";
		}else if (recType.equalsIgnoreCase("useracceptance"))
		{
			return "useracceptance";
		}
		else if (recType.equalsIgnoreCase("connectionQuality"))
		{
			return "connectionQuality";
		}
		else if (recType.equalsIgnoreCase("diag"))
		{
			return "diag";
		}
		
		return null;	
	}
	
	public enum FilterAction{
		replace,
		discard
	}

	public static String hashData(String data) {
		MessageDigest msgDigest = null;
		String hash = null;
		try
		{
			// MD5 over the default-charset bytes, Base64-encoded without line breaks. The result
			// is null if MD5 is unavailable.
			msgDigest = MessageDigest.getInstance("MD5");
			byte[] _bytes = data.getBytes();
			msgDigest.update(_bytes, 0, _bytes.length);
			byte[] hash1 = msgDigest.digest();
			   hash = Base64.encodeToString(hash1, Base64.NO_WRAP);

		} catch (NoSuchAlgorithmException e) {
			Logger2.error("SqmFilterUtil", e.getMessage());
		}
		return hash;
	}//End hashData()
}
