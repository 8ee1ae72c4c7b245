package com.sollevel.cert;

import android.database.sqlite.SQLiteStatement;

import com.sollevel.cert.CertDbFactory.CertDbVersion;

// Top level class from which all cert db classes must be derived.
// This is the interface to the client code.
public abstract class CertDb 
{
    // The current version in which this DB's classes are defined.
	private static CertDbVersion currentVersion = CertDbVersion.VERSION_INVALID;
	
	// Package level constructor to prevent subclasses in other packages.
	CertDb(CertDbVersion currentVersion)
	{
		// The field is static, so every construction overwrites one shared value; the last
		// instance created decides it for all instances.
		this.currentVersion = currentVersion;
	}
	
	// The SQLite binding operation
	public abstract void bind(SQLiteStatement stmt);

	// Get the actual certificate.
	public abstract byte [] getCert();
	
	// Get the uname associated with the certificate.
	public abstract String getUname();

}
