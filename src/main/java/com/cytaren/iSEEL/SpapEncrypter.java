/*
 * Builds an ECC user name and password from an input list by calling native SPAP encryption
 * through SpapJniHelper, retrying up to 50 times until the result is usable. The two-argument
 * SPAPEncrypt wraps the three-argument one and turns any exception into false. Each attempt clears
 * both output builders, runs encryptOnce, and rejects a user name containing '/' or a password
 * with leading or trailing whitespace. encryptOnce splits the returned ECC string at the raw
 * password length, never less than 15. The part before the split becomes the password, and the
 * rest, prefixed with key version and algorithm, becomes the user name.
 */
package com.cytaren.iSEEL;

import com.sollevel.device.Logger2;

import java.util.ArrayList;

public class SpapEncrypter
{
    /*************************************************************************************************************************
        input[1] =  raw password
        input[2] =  point; appended to the ECC user name for the "S" algorithm
        input[3] =  dialer counter; appended after the point for the "S" algorithm
        input[4] =  SPAP public key, may contain "&amp;"
        input[5] =  SPAP key version
        input[6] =  iSEEL algorithm

        output [0] = ECC user name
        output [1] = ECC password
    ***************************************************************************************************************************/



    public static boolean SPAPEncrypt(ArrayList<String> input, ArrayList<StringBuilder> output)
    {
        boolean returnCode;
        try
        {
        	// If output holds fewer than two builders, the get calls inside throw and this catch
        	// reports false.
        	returnCode = SPAPEncrypt(input, output, true);
        } 
        catch(Exception ex)
        {
            Logger2.e("OM.ISEELHelper", ex);
            returnCode = false;
        }
		return returnCode;
	}

	public static boolean SPAPEncrypt(ArrayList<String> input, ArrayList<StringBuilder> output, boolean useNewECC)
	{
        boolean returnCode = false;
        // After a successful break, SPAPCounter holds the index of the attempt that worked. If
        // every retry is rejected, it ends at 50 with returnCode still false.
        int SPAPCounter = 0, maxSPAPCounter = 50;
        String ECCUserName = new String();
        for (SPAPCounter = 0; SPAPCounter < maxSPAPCounter; SPAPCounter++)
		{
			output.get(0).setLength(0);
			output.get(1).setLength(0);
			// A hard failure from encryptOnce ends the loop at once, unlike the '/' and whitespace
			// cases, which try again.
			if (!encryptOnce(input, output, useNewECC))
			{
				Logger2.e("OM.ISEELHelper", "Core spap encryption failed");
				returnCode = false;
				break;
			}

			// The output builders are cleared before each attempt, so a retry starts from empty text.
			ECCUserName = output.get(0).toString();
			if (ECCUserName.contains("/"))
			{
				Logger2.i("OM.ISEELHelper", new Object[] { String.format(
						"Generating one more ECCString as ECCUserName contains /. ECCUserName=%s, SPAPCounter=%d",
						ECCUserName, SPAPCounter) });
				continue;
			}

			String encryptedPassword = output.get(1).toString();
			// trim strips every character up to U+0020 from both ends, so tabs or control
			// characters also force a retry. The log only says "start" for a leading space or
			// "End" for a trailing one, and stays blank otherwise.
			if (!encryptedPassword.equals(encryptedPassword.trim()))
			{
				String fix = "";
				if (encryptedPassword.startsWith(" "))
					fix = "start";
				else if (encryptedPassword.endsWith(" "))
					fix = "End";
				Logger2.i("OM.ISEELHelper", new Object[] { String.format(
						"Generating one more ECCString as Encrypted password has space at %s, SPAPCounter=%d", fix,
						SPAPCounter) });
				continue;
			}

			returnCode = true;
			break;
		}

		Logger2.i("OM.ISEELHelper",
				new Object[] { String.format("SPAPEncrypt returncode=%s, SPAPCounter=%d", Boolean.toString(returnCode),
                   SPAPCounter) });

		return returnCode;
	}

	/**
	 * One encryption attempt: appends the user name to output[0] and the password to output[1],
	 * and returns false on a null ECC string or any exception. Builders may be left partly filled
	 * on failure.
	 */
	private static boolean encryptOnce(ArrayList<String> input,
			ArrayList<StringBuilder> output, boolean useNewECC)
	{
		try
		{
			String rsaPublicKey = input.get(4);
			String ECCKeyVersion = input.get(5);
			String iseelAlgorithm = input.get(6);
			// The key may arrive with the ampersand escaped; it is restored before being passed to
			// the native call.
			String rsaPublicKeyDecoded = rsaPublicKey.replace("&amp;", "&");

			int hashPinLen = input.get(1).length();
			Logger2.v("OM.ISEELHelper", String.format("Raw Password Length = %s", Integer.valueOf(hashPinLen)));
			// Split point is the raw password length, with a minimum of 15. A 10-character
			// password gives 15 and a 20-character one gives 20.
			if (hashPinLen < 15)
				hashPinLen = 15;

			Logger2.i("OM.ISEELHelper",
					new Object[] { String.format(
							"iSEEL: Algorithm=%s,PublicKey=%s,KeyVersion=%s,DialerCounter=%s",
							new Object[] { iseelAlgorithm, rsaPublicKeyDecoded, ECCKeyVersion, input.get(3) }) });

			IpSpapReturnInfo spapReturnInfo = new IpSpapReturnInfo();

			SpapJniHelper spap = SpapJniHelper.getInstance();

			// The point goes in as pointIn and the dialer counter as pointDirIn; eccFormatIn and
			// pkDirectionIn are passed as null.
			spapReturnInfo = spap.spapEncrypt(iseelAlgorithm, rsaPublicKeyDecoded, input.get(1), input.get(2),
					input.get(3), null, null);

			String ECCString = spapReturnInfo.getEccString();

			// A null ECC string also covers the unloaded-library case, where spapEncrypt returns a
			// fresh object whose code still reads 0.
			if (ECCString == null)
			{
				Logger2.i(
						"OM.ISEELHelper",
						new Object[] { String.format(
								"Core spap encryption failed with code = %d",
								Integer.valueOf(spapReturnInfo.getRetCode())) });
				return false;
			}

			StringBuilder ECCUsernameBuilder = output.get(0);

			// Example: version "2", algorithm "S", a 40-character ECC string and split 15 give
			// "2S", the last 25 ECC characters, then the point and counter.
			ECCUsernameBuilder.append(ECCKeyVersion);
			ECCUsernameBuilder.append(iseelAlgorithm);
			// When the ECC string is no longer than the split point, nothing from it is added to
			// the user name.
			if (ECCString.length() > hashPinLen)
			{
				ECCUsernameBuilder.append(ECCString.substring(hashPinLen));
			}
			// Point and counter are appended only when the point is non-empty and the algorithm is
			// exactly "S".
			if ((!isNullOrEmpty(input.get(2)))
					&& (true == iseelAlgorithm.equals("S")))
			{
				ECCUsernameBuilder.append(input.get(2))
						.append(input.get(3));
			}
			StringBuilder stmEnbcryptedPasswordLenBytesBuilder = output.get(1);

			// substring throws if the ECC string is shorter than hashPinLen; the catch below logs
			// it and returns false.
			stmEnbcryptedPasswordLenBytesBuilder.append(ECCString.substring(
                    0, hashPinLen));
		}
        catch(Exception ex)
        {
        	// Only the exception message is logged, not the stack trace.
        	Logger2.e("OM.ISEELHelper", String.format("Exception in SPAPEncrpyt : %s", new Object[] { ex.getMessage() }));
        	return false;
		}
		return true;
	}

	/**
	 * True for null or a zero-length string; a string of spaces counts as non-empty.
	 */
	public static boolean isNullOrEmpty(String text)
	{
		return (text == null) || (text.length() == 0);
	}

}
