/*
 * Configures CertificateDb for registration certificates: table om_registration_table in the file
 * cert_reg.db, with one statement set for create, insert, column list, delete prefix and drop. The
 * insert's four placeholders follow issued_by, issued_to, uname, cert, the parameter order
 * CertDbVersion1.bind fills. The id column autoincrements.
 */
package com.sollevel.cert;

import android.content.Context;

import com.sollevel.cert.CertDbFactory.CertDbVersion;

/**
 * DB for registration certificates.
 */

public class RegistrationCertDb extends CertificateDb 
{
	private static RegistrationCertDb instance2;

    // Registration cert table statements: create, insert, column names, delete pattern, drop
    private static String sqlStatements[][] = { { "create table om_registration_table (id integer primary key autoincrement, issued_by text, issued_to text, uname text, cert blob)",
                                                  "insert into om_registration_table (issued_by, issued_to, uname, cert) values (?,?,?,?)",
                                                  "id,issued_by,issued_to,uname,cert",
                                                  "id=",
                                                  "drop table om_registration_table"
                                                }
                                              };

	/**
	 * Passes only the table name, file name, statement set and version upward; all storage
	 * behaviour lives in CertificateDb.
	 */
	public RegistrationCertDb(Context context, CertDbVersion currentVersion)
    {
        super(context, "om_registration_table", "cert_reg.db", sqlStatements, currentVersion);
    }
}
