package com.sollevel.device;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureProvisionUtil {

    /**
     * Checked exceptions are passed on to the caller. The decrypted bytes become a String in the
     * platform default charset.
     */
    private static String rsaDecrypt(String key, String encryptedString)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey privateKey = EncryptionUtil.getPrivateKey(key);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decryptedBytes = cipher.doFinal(Base64.decode(encryptedString,
                Base64.DEFAULT));
        String decrypted = new String(decryptedBytes);
        return decrypted;
    }

    /**
     * Each pair of hex digits becomes one byte. For example, "0aff" gives {0x0a, -1}, because
     * valueOf parses 255 and byteValue narrows it. An odd-length string loses its last digit since
     * len rounds down, and a non-hex character throws NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        return result;
    }

    public static String unObfuscateData(String encryptedData) {
        byte[] bytes = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E',
                'R', '_', 'K', 'E', 'Y', '!' };

        // The 16-byte array gives AES-128.
        SecretKeySpec sk = new SecretKeySpec(bytes, "AES");
        byte[] ivb = { 't', 'h', 'e', ' ', 'f', 'u', 'z', 'z', 'y', ' ', 'b',
                'u', 'n', 'n', 'y', '!' };

        // CBC needs a 16-byte IV, and decryption succeeds only with the IV that was used to
        // encrypt.
        IvParameterSpec iv = new IvParameterSpec(ivb);
        byte[] first;
        try {
            Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ci.init(Cipher.DECRYPT_MODE, sk, iv);
            // A NumberFormatException from toByte on non-hex input is caught by the final
            // Exception clause.
            first = ci.doFinal(toByte(encryptedData));
            return new String(first);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after one of the catches above.
        return null;
    }

    public static String unObfuscateDatav2(String encryptedData) {
        String priIKey = "YOUR_RSA_PRIVATE_KEY_BASE64";

        String decryptedStr = null;
        try {
            return rsaDecrypt(priIKey, encryptedData);
        } catch (InvalidKeyException e) {
            Logger2.e("OM.SecureProvisionUtil", e.getMessage());
        } catch (InvalidKeySpecException e) {
            Logger2.e("OM.SecureProvisionUtil", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger2.e("OM.SecureProvisionUtil", e.getMessage());
        } catch (NoSuchPaddingException e) {
            Logger2.e("OM.SecureProvisionUtil", e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Logger2.e("OM.SecureProvisionUtil", e.getMessage());
        } catch (BadPaddingException e) {
            Logger2.e("OM.SecureProvisionUtil", e.getMessage());
        } catch (Exception e) {
            Logger2.e("OM.SecureProvisionUtil", e.getMessage());
        }
        // decryptedStr is never reassigned, so a failure returns null.
        return decryptedStr;
    }

}
