/*
 * Wraps JCA ciphers for AES and RSA, with Android Base64 for text encoding. The two WithPasswordIV
 * methods share one AES-CBC routine with the class's fixed key and IV, so equal inputs always give
 * equal ciphertext. encryptDataUsingAES and decryptDataUsingAES take a caller-supplied key, such
 * as one from getAESKey. init generates an RSA key pair whose Base64 public key getPublicKey
 * returns. Nearly every method logs or prints failures and returns null instead of throwing.
 * getAESKey, getPrivateKey and encryptDataUsingAESWithPasswordIV declare checked exceptions.
 */
package com.sollevel.device;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides utility methods for encryption and decryption.
 */

public class EncryptionUtil
{
    /**
     * Set only by generateRsaKeyPair, so both stay null until init succeeds.
     */
    private static String privateKey;
    private static String publicKey;

    /*
     * AES 128 key and IV (placeholders)
     */
    static final byte[] keyBytes = new byte[16];
    /**
     * These 16-byte arrays are the AES-128 key and the CBC IV used by the two WithPasswordIV
     * methods.
     */
    static final byte[] ivKeyBytes = new byte[16];

    
    /**
     * PKCS5 padding rounds up to the next 16-byte block. A 5-byte message gives 16 cipher bytes,
     * or 24 Base64 characters; a 16-byte message gains a full pad block, giving 32 bytes or 44
     * characters. Any failure returns null.
     */
    private static String encryptAesCbc(byte[] key, byte[] iv, String message) {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES"); 
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        Cipher cipher;

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
            byte[] encoded = cipher.doFinal(message.getBytes());
        
            return Base64.encodeToString(encoded, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (NoSuchPaddingException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (InvalidKeyException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (BadPaddingException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (Exception e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        }
        return null; 
    }
    
    /**
     * Both keys use the JCA default encodings, PKCS#8 for the private key and X.509 for the public
     * key. Base64.DEFAULT wraps lines at 76 characters and ends with a newline.
     */
    private static void generateRsaKeyPair()
        throws NoSuchAlgorithmException
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        PrivateKey privToken = kp.getPrivate();
        PublicKey pubToken = kp.getPublic();

        byte[] priKeyEncodedBytes = privToken.getEncoded();
        byte[] pubKeyEncodedBytes = pubToken.getEncoded();

        privateKey = Base64.encodeToString(priKeyEncodedBytes, Base64.DEFAULT);

        publicKey = Base64.encodeToString(pubKeyEncodedBytes, Base64.DEFAULT);

    }

    /**
     * Expects Base64 ECB ciphertext and a 16, 24 or 32-byte key. Bad Base64, a wrong key or bad
     * padding all end in the catch and return null.
     */
    public static String decryptDataUsingAES(byte[] key, String inputData)
    {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            byte[] encodedString = Base64.decode(inputData, Base64.DEFAULT);

            byte[] plainText = cipher.doFinal(encodedString);

            return new String(plainText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The key arrives Base64-encoded, for example from getAESKey. Plain "AES" uses the provider's
     * default mode and padding, so decryptDataUsingAES reverses it only when that default is ECB
     * with PKCS5 padding.
     */
    public static String encryptDataUsingAES(String key, String inputData)
    {
        byte[] keyData;

        keyData = Base64.decode(key, Base64.DEFAULT);
        SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byte[] encryptedData = cipher.doFinal(inputData.getBytes());
            String encodedInputString =
                Base64.encodeToString(encryptedData, Base64.DEFAULT);
            return encodedInputString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String encryptDataUsingAESWithPasswordIV(String inputData)
        throws NoSuchAlgorithmException
    {
        // Same key and IV as the log variant, so both methods give identical output for the same
        // input.
        return encryptAesCbc(keyBytes, ivKeyBytes, inputData);        
    }
    
    public static String encryptLogUsingAESWithPasswordIV(String inputData)
    {
        return encryptAesCbc(keyBytes, ivKeyBytes, inputData);        
    }

    /**
     * A 128-bit key is 16 bytes. In Base64.DEFAULT form that is 24 characters plus a trailing
     * newline, and encryptDataUsingAES decodes it back.
     */
    public static String getAESKey()
        throws NoSuchAlgorithmException
    {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);

        SecretKey encKey = kgen.generateKey();
        byte[] enCodedKey = encKey.getEncoded();
        return Base64.encodeToString(enCodedKey, Base64.DEFAULT);
    }

    /**
     * Expects Base64 of a PKCS#8-encoded RSA private key, the form generateRsaKeyPair produces.
     * Malformed key bytes raise InvalidKeySpecException to the caller.
     */
    public static PrivateKey getPrivateKey(String strPrivateKey)
        throws NoSuchAlgorithmException,
        InvalidKeySpecException
    {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] decodeBytes = Base64.decode(strPrivateKey.getBytes(), Base64.DEFAULT);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decodeBytes);

        RSAPrivateKey re = (RSAPrivateKey) keyFactory.generatePrivate(spec);
        return re;
    }

    public static String getPublicKey()
    {
        return publicKey;
    }

    /**
     * Each call generates a new pair and replaces the previous keys. If RSA is unavailable the
     * failure is only logged, and getPublicKey keeps returning the old value or null.
     */
    public static void init()
    {
        try {
            generateRsaKeyPair();
        } catch (NoSuchAlgorithmException ne) {
        	Logger2.error("", "NoSuchAlgorithmException: " +
        			ne.getMessage());
        }
    }
}
