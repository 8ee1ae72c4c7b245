/*
 * Holds the result of one native SPAP call: an int return code plus four strings. setReturnInfo
 * fills all five fields together, and the getters read them back. spapRetCodeToString turns a
 * return code into a readable message, and displayInfo prints every field to standard output.
 */
package com.cytaren.iSEEL;

import com.cytaren.proguard.NonObfuscateable;

public class IpSpapReturnInfo  implements NonObfuscateable
{


    /**
     * Return codes 0 to 4; spapRetCodeToString gives each one its own message, and any other value
     * falls to the default branch.
     */
    public static final int SPAP_SUCCESS             = 0;
    public static final int SPAP_INVALID_ALGORITHM   = 1;
    public static final int SPAP_SYSTEM_ERROR        = 2;
    public static final int SPAP_INVALID_INPUT       = 3;
    public static final int SPAP_INVALID_CHECKSUM    = 4;


    public static String spapRetCodeToString(int code)
    {
        switch(code)
        {
	        case SPAP_SUCCESS:
                return new String("Success");
            case SPAP_INVALID_ALGORITHM:
                return new String("Invalid Algorithm");
            case SPAP_SYSTEM_ERROR:
                return new String("General System Error");
            case SPAP_INVALID_INPUT:
                return new String("Invalid Input Parameter");
            case SPAP_INVALID_CHECKSUM:
                return new String("Checksums Do Not Match");

            default:
                // Codes outside 0 to 4 get the number attached, e.g. 7 gives "Unknown return code
                // 7".
                return new String("Unknown return code " + code);
        }
    }


    public void displayInfo ()
    {
        System.out.println("IpSpapReturnInfo contents:");
        System.out.println("\t retCode = " + retCode);
        System.out.println("\t eccString = " + eccString);
        System.out.println("\t decodedPassword = " + decodedPassword);
        System.out.println("\t point = " + point);
        System.out.println("\t encryptedPoint = " + encryptedPoint);
    }


    public String getDecodedPassword()  { return decodedPassword; }
    public String getEccString()        { return eccString; }
    public String getEncryptedPoint()   { return encryptedPoint; }
    public String getPoint()            { return point; }
    public int    getRetCode()          { return retCode; }

    /**
     * Overwrites all five fields in one call without validating them, so null strings are stored
     * as given.
     */
    public void setReturnInfo (int retCodeIn, String eccStringIn, String decodedPasswordIn,
            String pointIn, String encryptedPointIn)
    {
        retCode          = retCodeIn;
        eccString        = eccStringIn;
        decodedPassword  = decodedPasswordIn;
        point            = pointIn;
        encryptedPoint   = encryptedPointIn;
    }



    /**
     * Until setReturnInfo runs, the fields keep their defaults: code 0, which reads as
     * SPAP_SUCCESS, and null strings. So a new instance can only be told apart from a real success
     * by its null ECC string.
     */
    private int    retCode;
    private String eccString;
    private String decodedPassword;
    private String point;
    private String encryptedPoint;
}
