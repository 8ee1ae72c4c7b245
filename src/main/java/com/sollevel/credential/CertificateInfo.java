/*
 * Checks whether a certificate in Android's CA keystore has a common name exactly equal to one of
 * the given names. Each certificate's subject is tested against every requested name, and the
 * first exact CN match returns true.
 */
package com.sollevel.credential;

import com.sollevel.device.Logger2;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * This class provides functions to get information of installed certificate.
 */
public class CertificateInfo
{
    private static String TAG = "SMC.CertificateInfo";

    /**
     * To check whether a certificate exists in the list or not.
     * @param caList : the list contains the certificates for 
     *               which the existence is checked or not. 
     * @return the check result.
     */	
    public static boolean isCertExist(String[] caList)
    {
	    String cn = null;
        if (caList == null)
            Logger2.error(TAG, "no ca specified");
        else
        {
            try
            {
                // AndroidCAStore is Android's CA certificate keystore; loading it with null
                // parameters needs no stream or password.
                java.security.KeyStore ks = KeyStore.getInstance("AndroidCAStore");
                if (ks != null)
                {
                    ks.load(null, null);
                    Enumeration e = ks.aliases();
                    while (e.hasMoreElements())
                    {
			            String alias = (String) e.nextElement();
			            java.security.cert.X509Certificate cert = 
				            (java.security.cert.X509Certificate) ks.getCertificate(alias);
                        String certName = cert.getSubjectDN().getName();
                        for (String name: caList)
                        {
                            // The substring test on the whole subject is only a pre-filter; a hit
                            // still needs the exact CN check below.
                            if (certName.contains(name))
                            {
                                String[] contents = certName.split(",");
                                for (String s: contents)
                                {
                                    if (s.contains("CN="))
                                    {
                                        // Example: subject 'CN=Foo CA, O=Foo' with name 'Foo CA'
                                        // splits into 'CN=Foo CA' and ' O=Foo'. The first piece
                                        // splits into 'CN' and 'Foo CA', which equals the name. A
                                        // CN value containing '=' yields more than two parts and
                                        // is skipped.
                                        String[] items = s.split("=");
                                        cn = (items.length == 2) ? items[1] : null;
                                        if (cn != null && cn.equals(name))
                                        { 
                                            Logger2.info(TAG, cn, "is installed");
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            { Logger2.error(TAG, "IOException:", e.getMessage()); }
            catch (KeyStoreException e)
            { Logger2.error(TAG, "KeyStoreException:", e.getMessage()); }
            catch (NoSuchAlgorithmException e)
            { Logger2.error(TAG, "NoSuchAlgorithmException:", e.getMessage()); }
            catch (CertificateException e)
            { Logger2.error(TAG, "CertificateException:", e.getMessage()); }
            catch (Exception e)
            { Logger2.error(TAG, "Exception:", e.getMessage()); }
        }
        // Reached for a null list, when no CN equals a requested name, or after any exception is
        // logged.
        return false;
    }
}
