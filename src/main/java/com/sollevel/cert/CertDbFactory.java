/*
 * Builds CertDb records for a requested version. getDb maps VERSION_1 to a CertDbVersion1 built
 * from the given fields. It returns null for VERSION_INVALID or any other value, so callers must
 * check the result before use.
 */
package com.sollevel.cert;

import android.util.Log;

public class CertDbFactory 
{
    public static enum CertDbVersion {
       VERSION_INVALID,                // Invalid version
       VERSION_1;                      // First (current) version
    }
	
	// Instantiate a DB
	public static CertDb getDb(CertDbVersion version, long rowId, String issuedBy, String issuedTo, String uname, byte [] cert)
	{
	    CertDb db = null;

	    switch(version)
	    {
	      case VERSION_1:
	        Log.d(TAG, "getDb(): Instantiating version: " + version);
	        db = new CertDbVersion1(version, rowId, issuedBy, issuedTo, uname, cert);
	        break;

	      // VERSION_INVALID falls through to default, so both cases leave db null and only log.
	      case VERSION_INVALID:
	      default:
	    	Log.d(TAG, "getDb(): Unable to instantiate version: " + version);
	        break;	
	    }

	    return(db);
	}

	final private static String TAG = "CertDbFactory";
}
