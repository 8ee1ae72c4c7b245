/*
 * Wraps one AES key, either generated fresh at 128 bits or supplied as raw bytes, and encrypts and
 * decrypts with it. The byte-array methods do the work, and the String overloads hex-encode or
 * hex-decode the ciphertext through HexCodec. keyBytes also acts as a failure flag: when
 * construction fails it is set to null, and every encrypt or decrypt then returns null. The one
 * Cipher field is re-initialised before each operation. Cipher.getInstance("AES") uses the
 * provider's default mode and padding, so both sides must resolve to the same default.
 */
package com.sollevel.device;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SharedKeyCrypto {

    private byte[] keyBytes;

    private SecretKeySpec keySpec;

    private Cipher cipher;

    public SharedKeyCrypto() {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(128);
            SecretKey secretKey = kgen.generateKey();
            keyBytes = secretKey.getEncoded();
            keySpec = new SecretKeySpec(keyBytes, "AES");
            cipher = Cipher.getInstance("AES");
        } catch (Exception e) {
            Logger2.e("OM.SharedKeyCrypto", "SharedKeyCryto() failed " + e.getMessage());
            // Null marks the instance as unusable for later calls.
            keyBytes = null;
        }
    }

    public SharedKeyCrypto(byte[] keyBytes) {
        this.keyBytes = keyBytes;
        // The spec is built before the try, so a null key array throws IllegalArgumentException
        // out of the constructor instead of being logged.
        keySpec = new SecretKeySpec(this.keyBytes, "AES");
        try {
            cipher = Cipher.getInstance("AES");
        } catch (Exception e) {
            Logger2.e("OM.SharedKeyCrypto", "SharedKeyCryto(byte []) failed " + e.getMessage());
            this.keyBytes = null;
        }
    }

    public String decrypt(String encrypted) {
        // The input must be the hex form that encrypt(String) produces.
        byte[] decrypted = decrypt(HexCodec.decode(encrypted));
        if (decrypted != null) {
            return new String(decrypted);
        }
        return null;
    }

    public byte[] decrypt(byte[] encryptedBytes) {
        if (keyBytes == null) {
            return null;
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            Logger2.e("OM.SharedKeyCrypto", e.getMessage());
        }
        return null;
    }

    public String encrypt(String decrypted) {
        // Uses the default charset, which matches new String in decrypt(String).
        byte[] encrypted = encrypt(decrypted.getBytes());
        if (encrypted != null) {
            return HexCodec.encode(encrypted);
        }
        return null;
    }

    public byte[] encrypt(byte[] decryptedBytes) {
        if (keyBytes == null) {
            return null;
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(decryptedBytes);
        } catch (Exception e) {
            Logger2.e("OM.SharedKeyCrypto", e.getMessage());
        }
        return null;
    }

    /**
     * Returns the internal array itself, or null if construction failed.
     */
    public byte[] getSecretKey() {
        return keyBytes;
    }
}
