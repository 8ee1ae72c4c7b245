/*
 * Two independent static helpers: readPublicKey turns DER or PEM input into a PublicKey, and
 * RSAEncrypt encrypts with such a key. A key read with another algorithm is rejected when
 * RSAEncrypt initializes its RSA cipher.
 */
package com.ixvirio.hotspot.core;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Public-key helpers used to encrypt the security token for the server.
 */
public class Crypto {

  private static final String PEM_BEGIN = "-----BEGIN";

  /**
   * Reads an X.509 (SubjectPublicKeyInfo) public key of the given algorithm, either DER or PEM
   * encoded. The stream is read to its end and closed.
   */
  public static PublicKey readPublicKey(String algorithm, InputStream in)
      throws IOException, GeneralSecurityException {
    // The whole stream is buffered, 4096 bytes per read, before any parsing, because PEM detection
    // needs the complete text.
    byte[] encoded;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1)
        out.write(buffer, 0, n);
      encoded = out.toByteArray();
    } finally {
      in.close();
    }

    // Decoded as US-ASCII only to test for the PEM marker. Binary DER input will not start with it
    // and is used exactly as read.
    String text = new String(encoded, StandardCharsets.US_ASCII);
    if (text.trim().startsWith(PEM_BEGIN)) {
      StringBuilder body = new StringBuilder();
      // Every line starting with five dashes is dropped, which removes both the BEGIN and END
      // lines. The remaining lines are trimmed and joined before Base64 decoding.
      for (String line : text.split("\r?\n")) {
        if (!line.startsWith("-----"))
          body.append(line.trim());
      }
      encoded = Base64.decode(body.toString(), Base64.DEFAULT);
    }

    // KeyFactory throws InvalidKeySpecException when the bytes are not a SubjectPublicKeyInfo for
    // that algorithm.
    return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
  }

  /**
   * Encrypts the data with the RSA public key (PKCS#1 v1.5 padding).
   */
  public static byte[] RSAEncrypt(byte[] clearText, PublicKey key) throws GeneralSecurityException {
    // PKCS#1 v1.5 padding limits the clear text to the key size in bytes minus 11, for example 245
    // bytes with a 2048-bit key; longer input makes doFinal throw.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    return cipher.doFinal(clearText);
  }
}
