/*
 * Converts between byte arrays and uppercase hexadecimal strings, two characters per byte with the
 * high nibble first.
 */
package com.sollevel.device;

public class HexCodec {
    public static byte[] decode(String binascii) {
        int i, j;
        int len = binascii.length();
        byte[] bin;
        // Odd-length input returns null instead of throwing.
        if (len % 2 != 0) {
            // error, length of a hex string *must* be even
            return null;
        }
        bin = new byte[len / 2];
        for (i = 0; i < len; i += 2) {
            // Example: "4F" gives index 4 shifted to 64, then OR 15 gives 79.
            j = "0123456789ABCDEF".indexOf(binascii.charAt(i)) << 4;
            j |= "0123456789ABCDEF".indexOf(binascii.charAt(i + 1));
            bin[i / 2] = (byte) j;
        }
        return bin;
    }

    public static String encode(byte[] bin) {
        int l = bin.length;
        StringBuffer binascii = new StringBuffer(l * 2);
        int i, j;
        for (i = 0; i < l; i++) {
            // Masking with 0xFF before the shift stops negative bytes from sign-extending.
            // Example: byte -1 becomes 255, 255 >> 4 = 15, which gives 'F', and the low nibble
            // gives a second 'F'.
            j = (bin[i] & 0xFF) >> 4;
            binascii.append("0123456789ABCDEF".charAt(j));
            j = bin[i] & 0x0F;
            binascii.append("0123456789ABCDEF".charAt(j));
        }
        return binascii.toString();
    }
}
