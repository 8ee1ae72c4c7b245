package com.sollevel.cert;

import android.util.Log;

import java.util.Scanner;

/**
 * Certificate Key (Issued by & Issued to)
 */
public class CertKey 
{
    /**
     * Both parts are required non-null by each constructor, and equals and hashCode rely on that.
     */
    public String issuedBy = null;
    public String issuedTo = null;
	
    /**
     * Parses the form produced by toCanonicalString: exactly two tokens around SENTINEL. Null, a
     * missing token or an extra token throws RuntimeException.
     */
    public CertKey(String canonicalString)
    {
    	if (null == canonicalString)
    	{
    		Log.d(TAG, "CertKey(canonical): String is null");
    		throw new RuntimeException("CertKey(): Invalid args");
    	}
    	
    	Log.d(TAG, "CertKey(canonical): Input: " + canonicalString);
    	
    	// Split the string into tokens using the sentinel.
    	Scanner s = new Scanner(canonicalString).useDelimiter(SENTINEL);
    	
    	// Must contain issued by
    	if (!s.hasNext())
    	{
    		Log.d(TAG, "CertKey(canonical): No Issued by");
    		throw new RuntimeException("CertKey(): Invalid args");
    	}
    	
    	// There should be an issuedBy token
    	issuedBy = s.next();
    	
    	// There should be an issue to token
    	if (!s.hasNext())
    	{
    		Log.d(TAG, "CertKey(canonical): No Issued to");
    		throw new RuntimeException("CertKey(): Invalid args");
    	}
    	
    	issuedTo = s.next();
    	
    	// Should *NOT* have another token
    	if (s.hasNext())
    	{
    		Log.d(TAG, "CertKey(canonical): Extra arguments");
    		throw new RuntimeException("CertKey(): Invalid args");
    	}
    }
	
	CertKey(String issuedBy, String issuedTo)
	{
		if ((null == issuedBy) || (null == issuedTo))
		{
			Log.d(TAG, "CertKey(by, to): Issued by/Issued to is null");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		
		this.issuedBy = issuedBy;
		this.issuedTo = issuedTo;
	}
	
	/**
	 * Overload taking CertKey directly; both parts must match exactly and case-sensitively.
	 */
	public boolean equals(CertKey key)
	{
		if (key == null)
			return(false);		
		
		if (issuedBy.equals(key.issuedBy) && issuedTo.equals(key.issuedTo))
			return(true);
		else
			return(false);
	}
	
	/**
	 * Checks the exact class, so a subclass instance never equals a CertKey.
	 */
	public boolean equals(Object o)
	{
		if (o == null)
			return(false);
		
		// Most efficient way of checking for equality
		if (this == o)
			return(true);
		
		// If different types, then, not equal
		if (o.getClass() != this.getClass())
			return(false);
		
		CertKey key = (CertKey)(o);
		return(this.equals(key));
	}
	
	public int hashCode()
	{
		// Plain concatenation, so "ab"+"c" and "a"+"bc" hash alike; equals still tells them apart.
		String hashString = issuedBy + issuedTo;
		return(hashString.hashCode());
	}
	
	public String toString()
	{
		return("Issued By: " + issuedBy + "Issued To: " + issuedTo);
	}
    
    public String toCanonicalString()
    {
        // A part that itself contains SENTINEL splits into extra tokens and cannot be parsed back.
        return(issuedBy + SENTINEL + issuedTo);
    }

    // Unique sequence used to separate the tokens.
    final private String SENTINEL = "<__Acme_Cert_Key_Delimiter__>";
	final private static String TAG = "OM.CertKey";
}
