package com.sollevel.themis;

import com.sollevel.device.Logger2;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECFieldElement;
import org.spongycastle.math.ec.ECPoint;

public class EcCryptoHelper
{
    private static EcCryptoHelper instance = null;
    private X9ECParameters curveParams;
    private ECDomainParameters domainParams;
    private static final String logTag = "a";

    static
    {
        // Registered once when the class loads, before any instance exists.
        Security.addProvider(new BouncyCastleProvider());
    }

    private EcCryptoHelper()
    {
    }

    /**
     *        Helper method that appends a hex representation of a byte to a string buffer
     *
     * @param buf - string buffer where hex representation of the byte will be added
     * @param b  - byte to add as hex to the string buffer
     */
    private static void appendHexByte(StringBuffer buf, byte b)
    {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // The mask after the signed shift keeps the index in 0..15 for negative bytes; 0xAF gives
        // 'A' then 'F'.
        buf.append(hexDigits[(b >> 4) & 0x0f]);
        buf.append(hexDigits[b & 0x0f]);
    }


    /**
     * Lazy singleton; the synchronized method keeps two threads from creating separate instances.
     */
    public static synchronized EcCryptoHelper getInstance()
    {
        if (instance == null)
            instance = new EcCryptoHelper();

        return instance;
    }

    /*
     * Pad x or y to a 66 byte array by 0'ing the leading bytes
     */
    public static byte[] padTo66Bytes(byte[] data)
    {
        // A new Java byte array already starts all zero, so the loop below only moves i to the
        // copy offset.
        byte[] nd = new byte[66];
        // Count of leading zero bytes; a 66-byte input gives 0 and the loop does not run, a
        // 64-byte input gives 2.
        int noZeros = 66 - data.length;
        int i = 0;
        // The loop only stops when i equals noZeros, so the input must be at most 66 bytes; a
        // longer one makes noZeros negative and i walks past the array end.
        while(i != noZeros)
        {
            nd[i] = 0;
            i++;
        }
        System.arraycopy(data, 0, nd, i, data.length);
        return nd;
    }

    /**
     *       Generates a hex string representation of a byte array
     *
     * @param byteArray - byte array to represent as hex
     * @return the upper-case hex string, or an empty string if the array is null
     */
    public static String toHex(byte[] byteArray)
    {
        if (byteArray == null)
             return "";

        StringBuffer sb = new StringBuffer(byteArray.length * 2);

        for (int i = 0; i < byteArray.length; i++)
            appendHexByte(sb, byteArray[i]);

        return sb.toString();
    }


    public byte[] doECDH(CipherParameters clientPrivateKey, ECPublicKeyParameters serverPublicKey)
    {
        try
        {
            ECDHBasicAgreement e = new ECDHBasicAgreement();
            e.init(clientPrivateKey);
            BigInteger sharedSecret = e.calculateAgreement(serverPublicKey);
            // BigInteger.toByteArray is minimal two's complement, so the length varies: a leading
            // sign byte is added when the top bit is set, and leading zeros are dropped.
            return sharedSecret.toByteArray();
        }
        catch (Exception e)
        {
            Logger2.error(logTag, e.getMessage());
            // Callers get null rather than an exception when the agreement fails.
            return null;
        }
    }

    public AsymmetricCipherKeyPair generateKeyPair(String curveName)
    {
        // Stores the curve on this shared instance; getServerPublicKey reads it, so it must run
        // first and a later call with another curve changes what that method builds.
        curveParams = NISTNamedCurves.getByName(curveName);
        domainParams = new ECDomainParameters(curveParams.getCurve(),
                curveParams.getG(), curveParams.getN(), curveParams.getH(), curveParams.getSeed());

        SecureRandom secureRandom = new SecureRandom();
        ECKeyGenerationParameters keyGenerationParams = new ECKeyGenerationParameters(domainParams, secureRandom);
        ECKeyPairGenerator keyPair = new ECKeyPairGenerator();
        keyPair.init(keyGenerationParams);
        return keyPair.generateKeyPair();
    }

    /*
     *  Builds the server public key from its hex x and y coordinates on the curve of the last generated key pair
     */
    public ECPublicKeyParameters getServerPublicKey(String xCoordinate, String yCoordinate)
    {
        try
        {
            // Throws on a null domainParams if no key pair was generated yet; the catch turns that
            // into a null return.
            ECCurve.Fp curve = (ECCurve.Fp) domainParams.getCurve();
            // Coordinates are parsed as base-16 text, so a non-hex string also ends in the null
            // return.
            BigInteger xCoord = new BigInteger(xCoordinate, 16);
            BigInteger yCoord = new BigInteger(yCoordinate, 16);
            // The field elements refuse coordinates outside [0, q).
            ECFieldElement.Fp xCoordEl = new ECFieldElement.Fp(curve.getQ(), xCoord);
            ECFieldElement.Fp yCoordEl = new ECFieldElement.Fp(curve.getQ(), yCoord);
            ECPoint.Fp serverKey = new ECPoint.Fp(curveParams.getCurve(), xCoordEl, yCoordEl);
            if (!serverKey.isValid())
                throw new IllegalArgumentException("Server public key is not on the curve");
            return new ECPublicKeyParameters(serverKey, domainParams);
        }
        catch (Exception ex)
        {
            Logger2.error(logTag, ex.getMessage());
            return null;
        }
    }

    public byte[] getSha256Digest(byte[] input)
    {
        SHA256Digest sha256Digest = new SHA256Digest();
        byte[] digest = new byte[sha256Digest.getDigestSize()];
        // A null input throws here, as this method has no catch.
        sha256Digest.update(input, 0, input.length);
        sha256Digest.doFinal(digest, 0);
        return digest;
    }
}
