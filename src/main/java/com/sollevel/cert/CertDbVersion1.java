/*
 * Holds one version-1 certificate record (issuer, subject, uname, certificate bytes and row id)
 * and writes it into an SQLite statement. bind fills parameters 1 to 4 in the order issued_by,
 * issued_to, uname, cert. That is the column order of the registration table's insert statement.
 * The three strings go through StringUtils.null2Empty, while the byte array is bound as a blob as
 * given. The getters and toString only read the fields set once by the package-level constructor.
 */
package com.sollevel.cert;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.sollevel.cert.CertDbFactory.CertDbVersion;
import com.sollevel.device.StringUtils;

public class CertDbVersion1 extends CertDb 
{	
	// DB version
	final private static CertDbVersion version = CertDbVersion.VERSION_1;
	private String issuedBy = null;
    private String issuedTo = null;
    private String uname = null;
    private byte [] cert = null;
	/**
	 * The constructor always replaces this -1 with the caller's value; bind never writes it,
	 * because the insert leaves the id column to autoincrement.
	 */
	private long rowId = -1L;
	
	CertDbVersion1(CertDbVersion version, long rowId, String issuedBy, String issuedTo, String uname, byte [] cert)
    {
        super(version);
        Log.d(TAG, "CertDbVersion_1()");

        this.rowId = rowId;
        this.issuedBy = issuedBy;
        this.issuedTo = issuedTo;
        this.uname = uname;
        this.cert = cert;
    }
    
    @Override
    public void bind(SQLiteStatement stmt)
    {
	    Log.d(TAG, "bind()");

        // Indexes start at 1 and must match the ? placeholders of the insert in order; reordering
        // these calls would store values in the wrong columns.
        stmt.bindString(1, StringUtils.null2Empty(getIssuedBy()));
        stmt.bindString(2, StringUtils.null2Empty(getIssuedTo()));
        stmt.bindString(3, StringUtils.null2Empty(getUname()));
        stmt.bindBlob(4, getCert());
    }

    public byte [] getCert()
    {
	    Log.d(TAG, "getCert()");
	    return(cert);
    }
    
    public String getIssuedBy()
    {
	    Log.d(TAG, "getIssuedBy()");
    	return(issuedBy);
    }
	    
    public String getIssuedTo()
    {
	    Log.d(TAG, "getIssuedTo()");
    	return(issuedTo);
    }
    
    public String getUname()
    {
	    Log.d(TAG, "getUname()");
	    return(uname);
    }
    
    /**
     * Reports the row id and the fixed VERSION_1 constant, but not the certificate bytes.
     */
    public String toString()
    {
	  return(
		         "Row: " + rowId +
		         " Issued By: " + issuedBy +
		         " Issued To: " + issuedTo + 
		         " Uname: " + uname +
		         " Version: " + version
	            );
    }

    final private static String TAG = "OM.CertDbVersion_1";
}
