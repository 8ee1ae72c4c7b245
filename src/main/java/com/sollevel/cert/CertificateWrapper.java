/*
 * Wraps one X.509 certificate, loaded either from a .cer/.crt file or from bytes already in
 * memory, and keeps both the parsed X509Certificate and the bytes it came from. Each constructor
 * parses through CertificateFactory and then runs derivePrefix, which scans the issuer name for
 * CN, OU or O to build a short prefix. equals identifies a certificate by serial number plus
 * issuer, while getCertKey and match use issuer plus subject as a CertKey. The uname can be
 * attached once after construction, and isValid rechecks the dates on each call. Load failures are
 * logged and rethrown as RuntimeException.
 */
package com.sollevel.cert;

import com.sollevel.device.Logger2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Scanner;

/**
 * Certificate Wrapper
 */
public class CertificateWrapper 
{
	private X509Certificate certificate = null;
	private String uname = null;
	private String prefix = null;

	/**
	 * Attribute names sought in the issuer name; attributeEquals compares them with keys whose
	 * spaces were already removed.
	 */
	private final String cnKey = "CN";
	private final String oKey = "O";
	private final String ouKey = "OU";
	private final int maxPrefixLength = 64;
	/**
	 * The exact bytes the certificate was parsed from, returned unchanged by getBytes.
	 */
	private byte byteArray[] = null;
	/**
	 * Set only by the File constructor; stays null when the wrapper is built from bytes.
	 */
	private File file = null;
	
	/**
	 * Outcomes of checkValidity2; only CERT_VALID counts as valid in isValid.
	 */
	private enum CertValidity 
	{
		CERT_EXPIRED,
		CERT_VALID,
		CERT_NOT_YET_VALID
	}
	
	/**
	 * Rejects the file through check first, so a missing, unreadable or wrongly named file fails
	 * before any stream is opened.
	 */
	CertificateWrapper(File f)
	{
		logEntry("Certificate(): ");
		
		if (!check(f))
		{
			logError("Certificate(): ", "File is invalid");
			throw new RuntimeException("TAG: " + "File is invalid");
		}

		file = f;

		// Read the file and create the X509 certificate
		FileInputStream x509File = null;
		// Two separate streams on the same file: generateCertificate reads from the first and
		// moves its position, so the second supplies the raw bytes starting from offset 0.
		FileInputStream inputFile = null;

		try
		{
			// For creating certificate from the file
			x509File = new FileInputStream(f);

			// For reading the raw bytes from the file
			inputFile = new FileInputStream(f);

			// The file length sizes the buffer, e.g. a 1,200-byte .cer gives a 1,200-byte array.
			int fileSize = (int)(f.length());

			// Generate the certificate and store the byte stream
			certificate = (X509Certificate)(CertificateFactory.getInstance("X.509").generateCertificate(x509File));
			byteArray = new byte[fileSize];

			// Read the file into the byte buffer - read API might not read
			// all bytes at the same time
			int totalRead = inputFile.read(byteArray);
			
			logDebug("Certificate(): ", "Read: " + totalRead + " bytes");
			
			// Set the prefix
			derivePrefix();
		}
		catch (FileNotFoundException fnf)
		{
			// Each catch logs, prints the trace and rethrows as RuntimeException, so callers see
			// one unchecked type whichever step failed.
			String message = "File not found: " + f.getName();
			
			logError("Certificate(): ", message);
			logError("Certificate(): ", fnf.getMessage());
			fnf.printStackTrace();

			throw new RuntimeException("TAG: " + message);
		}
		catch (CertificateException ce)
		{
			String message = "getInstance()/generateCertificate() failed: " + f.getName();

			logError("Certificate(): ", message);
			logError("Certificate(): ", ce.getMessage());
			ce.printStackTrace();

			throw new RuntimeException("TAG: " + message);
		}
		catch (IOException ioEx)
		{
			String message = "File read failed: " + f.getName();

			logError("Certificate(): ", message);
			logError("Certificate(): ", ioEx.getMessage());
			ioEx.printStackTrace();

			throw new RuntimeException("TAG: " + message);
		}
		finally
		{
			// Runs on success and failure alike; closeStream accepts null, which covers a failure
			// before a stream was opened.
			closeStream(x509File);
			closeStream(inputFile);
			logExit("Certificate(): ");
		}
	}
	
    /**
     * Keeps the caller's array reference as byteArray, not a copy, so later changes to that array
     * show through getBytes.
     */
    CertificateWrapper(byte [] arrayOfBytes)
	{
		logEntry("Certificate(byte []): ");

		InputStream ipStream = null;
		
    	try
    	{	
    		// Generate the certificate from the byte stream.
			ipStream = new ByteArrayInputStream(arrayOfBytes);
			certificate = (X509Certificate)(CertificateFactory.getInstance("X.509").generateCertificate(ipStream));		

			// Save the byte stream
			byteArray = arrayOfBytes;
    	}
    	catch (CertificateException ce)
    	{
    		logError("Certificate(byte []): ", "getInstance()/generateCertificate() failed");
    		logError("Certificate(byte []): ", ce.getMessage());
    		ce.printStackTrace();
    		
            throw new RuntimeException("TAG: " + "getInstance()/generateCertificate() failed");
    	}
    	finally
    	{
    		closeStream(ipStream);
    		derivePrefix();
    		logExit("Certificate(byte []): ");
    	}
    }
	
	/**
	 * Issuer name string, used by derivePrefix, equals, getCertKey and match.
	 */
	private String getIssuerName()
	{
    	return(certificate.getIssuerDN().getName());	
    }
    
    private String getSubjectName()
    {
    	return(certificate.getSubjectDN().getName());
    }

    private BigInteger getSerialNumber()
    {
    	return(certificate.getSerialNumber());
    }
    
    private static void logEntry(String method)
    {
		Logger2.i("OM.Certificate", method + "Entry");
    }
    
    private static void logExit(String method)
    {
		Logger2.i("OM.Certificate", method + "Exit");
    }

    private static void logError(String method, String message)
    {
		Logger2.e("OM.Certificate", method + message);
    }

    private static void logDebug(String method, String message)
    {
		Logger2.d("OM.Certificate", method + message);
    }

    private static void logExitMessage(String method, String message)
    {
      Logger2.i("OM.Certificate", method + "Exit: " + message);
    }

    /**
     * Logs instead of throwing when close fails, so it can run inside finally without replacing an
     * exception already in flight.
     */
    private void closeStream(InputStream stream)
    {
        if (null == stream)
        {
	        logExitMessage("close(): ", "Input stream is null");
	        return;
        }
	
        try
        {
	        stream.close();
        }
        catch (IOException ioEx)
        {
	        logError("close(): ", "Unable to close InputStream");
	        logError("close(): ", ioEx.getMessage());
	        ioEx.printStackTrace();
        }
    }

	/**
	 * Tests in order: null, existence, regular file, readability, then a .cer or .crt name suffix;
	 * the first failure becomes the logged reason. E.g. a readable directory named certs.crt fails
	 * as "Not a file". The suffix test is case-sensitive, so CERT.CER is rejected.
	 */
	public static boolean check(File f)
	{
		logEntry("check(): ");

		String status = null;

		if (f == null) 
		{
			status = "File is null";
		}
		else if (!f.exists())
		{
			status = "File doesn't exist";
		}
		else if (!f.isFile())
		{
			status = "Not a file";
		}
		else if (!f.canRead())
		{
			status = "File is not readable";
		}
		else if (!f.getName().endsWith(".cer") && !f.getName().endsWith(".crt"))
		{
			status = "File doesn't contain .cer/.crt extensions";
		}
		
		if (status != null)
		{
			logExitMessage("check(): ", status);
			
			return(false);
		}
		else
		{
			logExitMessage("check(): ", "File is OK");
			
			return(true);
		}
	}
	
    /**
     * X509Certificate.checkValidity tests the current time against the certificate's
     * notBefore/notAfter dates; its two exceptions are mapped to enum values here instead of being
     * thrown.
     */
    private CertValidity checkValidity2()
    {
	  logEntry("checkValidity(): ");
	
	  try
	  {
		  certificate.checkValidity();
	  }
	  catch (CertificateExpiredException expired)
	  {
		  logExitMessage("checkValidity(): ", "Cert expired");
		  return(CertValidity.CERT_EXPIRED);
	  }
	  catch (CertificateNotYetValidException notYet)
	  {
		  logExitMessage("checkValidity(): ", "Cert not valid yet");		  
		  return(CertValidity.CERT_NOT_YET_VALID);
	  }
	  
	  logExitMessage("checkValidity(): ", "Cert valid");
	  return(CertValidity.CERT_VALID);
    }
    
    /**
     * Exact, case-sensitive equality: the length check comes first, so "O" never matches "OU",
     * then regionMatches compares every character.
     */
    private boolean attributeEquals(String first, String second)
    {
    	// Are the lengths equal?
    	if (first.length() != second.length())
    		return(false);
    	
    	return(first.regionMatches(0, second, 0, first.length()));
    }
	
	/**
	 * Priority is CN, then OU, then O, then the whole issuer string. E.g. issuer "OU=Ops,
	 * O=Example" splits into "OU=Ops" and " O=Example"; no CN is found, so the prefix is "Ops".
	 * Values are not trimmed, so "CN=Root CA" yields "Root CA" with its inner space.
	 */
	private void derivePrefix()
	{
		logEntry("setPrefix(): ");
		
		// If the prefix is set, then there's nothing to do.
		if ((prefix != null) && (prefix.length() == 0))
		{
			logExitMessage("setPrefix(): ", "Prefix: " + prefix);
	        return;
	    }
	    
		// Get a cstring version of the issued by
	    String issued = new String(getIssuerName());
	    	        
        String commonName = null;
        String org = null;
        String orgUnit = null;  
        // The outer loop walks comma-separated pieces of the issuer name, and each piece is then
        // split on "=" into key and value.
        Scanner s = new Scanner(issued);
        
        // Split the string into tokens using a ","
        s.useDelimiter(",");
       
        while (s.hasNext())
        {
        	String token = s.next();
        		
        	logDebug("setPrefix(): ", "Element: " + token);
        	
        	// Set the scanner with the current token
        	Scanner s2 = new Scanner(token);
        	
        	// Split the token into key value pairs.
        	s2.useDelimiter("=");
        	
        	while(s2.hasNext())
        	{
        		// Spaces are stripped from the key only, so " O" after a comma still matches "O".
        		String key = s2.next().replaceAll(" ", "");
        		
        		logDebug("setPrefix(): ", "Attribute: " + key);
        		
        		String value = null;
        		
        		// Common name?
        		if (attributeEquals(cnKey, key))
        		{
        			// Get the value. 
        			value = s2.next();
        			commonName = value;
        		
        			// Save the commonName & exit the loop if we get common name.
        			logDebug("setPrefix(): ", "Found CN= " + commonName);
        			// break leaves only the inner loop; the outer loop keeps reading later pieces,
        			// and a later CN, OU or O overwrites an earlier one of the same kind.
        			break;
        		}
        		else if (attributeEquals(ouKey, key))
        		{
            		// Get the value.
            		value = s2.next();
            		orgUnit = value;
            	
            		logDebug("setPrefix(): ", "Found OU= " + orgUnit);
            	}
            	else if (attributeEquals(oKey, key))
            	{
            		// Get the value.
            		value = s2.next();
            		org = value;
            	
            		logDebug("setPrefix(): ", "Found O= " + org);
            	}
            	else
            	{
            		// The value of an unrecognised key such as C is consumed, so the next read is
            		// again a key.
            		logDebug("setPrefix(): ", "Skipping " + s2.next());
            	}
        	}
        		
        	// Close this scanner
        	s2.close();
        }
        	 	
        	// Close this scanner
        	s.close();
        	
        	// Now figure out the prefix
        	String prefix = null;
        	
        	// This local prefix shadows the field, so the field is written only once the final
        	// value is chosen below.
        	if (commonName != null)
        	{
        		prefix = commonName;
        	}
        	else if (orgUnit != null)
        	{
        		prefix = orgUnit;
        	}
        	else if (org != null)
        	{
        		prefix = org;
        	}
        	else
        	{
        		prefix = getIssuerName();
        	}
        
        // See if we have to trim up the prefix.
        if (prefix.length() > maxPrefixLength)
        {
        	logDebug("setPrefix(): ", "Abbreviating prefix to " + maxPrefixLength + " characters");
        	prefix = prefix.substring(0, maxPrefixLength-1);
        }
        
        this.prefix = prefix;
        logDebug("setPrefix(): ", "Prefix: " + this.prefix);
        logExit("setPrefix(): ");
	}
	
	/**
	 * Two wrappers are equal when the serial numbers compare equal and the issuer strings match
	 * exactly; subject and bytes are ignored. This overloads equals rather than overriding
	 * equals(Object), so collections still use identity.
	 */
	public boolean equals(CertificateWrapper wrapper)
	{
		if (wrapper == null)
			return(false);
		
		// Check the issued by, serial number
		boolean result1 = (getSerialNumber().compareTo(wrapper.getSerialNumber()) == 0) ? true : false;
		boolean result2 = (getIssuerName().equals(wrapper.getIssuerName())) ? true : false;
		
		// Serials are logged in hex, e.g. 255 appears as ff.
		Logger2.i("OM.Certificate", "Comparing certificate serial nums, certificate#1 serial num: " + this.getSerialNumber().toString(16)
				+ ", certificate#2 serial num: " + wrapper.getSerialNumber().toString(16) + " res = "+result1);
		
		return(result1 && result2);
	}

	public byte [] getBytes()
    {
        logDebug("getBytes(): ", "Getting " + byteArray.length + " bytes");
    	return(byteArray);
    }
    
    // Get the issued by, subject
    public CertKey getCertKey() 
    {
    	// CertKey's constructor throws RuntimeException if either name is null.
    	return(new CertKey(getIssuerName(), getSubjectName()));
    }

	public String getPrefix() 
	{
    	return(prefix);
    }
    
    /**
     * Null until setUname succeeds.
     */
    public String getUname() 
    {
	  return(uname);
    }

    /**
     * notBefore date as milliseconds since the epoch.
     */
    public long getValidFromLong()
    {
        return certificate.getNotBefore().getTime();
    }

    public X509Certificate getX509Certificate()
    {
        return(certificate);
    }
    
    // Check to see whether the certificate is valid or not
    public boolean isValid()
    {
    	// Evaluated afresh on every call, so the same wrapper can turn from valid to expired over
    	// time.
    	return(CertValidity.CERT_VALID == checkValidity2());
    }
    
    // Compare my issued by/subject to that provided by the caller.
    public boolean match(CertKey key)
    {
    	// A null key gives false rather than throwing.
    	if (key == null)
    		return(false);
    	
    	// Issuer and subject are compared as plain strings through CertKey.equals, so names
    	// written in a different format do not match.
    	CertKey myKey = new CertKey(getIssuerName(), getSubjectName());
    	
    	return(myKey.equals(key));
    }

    // Set the uname.
    public boolean setUname(String uname)
    {
	  // The uname can only be set once.
	  if (this.uname != null)
	  {
	    // A later call returns false and keeps the first value, even when the new value differs.
	    return(false);
	  }

	  // Periods become spaces, e.g. "a.b.c" is stored as "a b c".
	  this.uname = uname.replace(".", " ");
	  
      logDebug("setUname(): ", "Setting Uname: " + this.uname);	
	  return(true);
    }
    
    // Get certificate details as a string
    public String toString()
    {
    	// The uname line is appended only once setUname has set a value.
    	return (certificate.toString() + ((uname != null) ? 
    									  ("\n" + "Uname: " + uname + "\n") :
    									  "")
    			);
    }
}
