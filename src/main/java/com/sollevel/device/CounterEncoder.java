/*
 * Writes a counter as a fixed-width base-64 string, one character per 6 bits, working from the
 * right. Higher bits that do not fit the width are dropped, and a width of 0 gives an empty
 * string.
 */
package com.sollevel.device;

/**
 * Encodes a counter in base 64 to a fixed number of characters, most significant first, using the
 * 64 characters allowed in a dialer id (digits, letters, '_' and '^'). Only the low-order
 * characters that fit the width are kept.
 */
public class CounterEncoder
{
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_^";

    public static String getEncodedCounter(long counter, int width)
    {
        char[] encoded = new char[width];
        long value = counter;
        for (int i = width - 1; i >= 0; i--)
        {
            // The low 6 bits pick one character, so counter 65 with width 3 gives '1', then '1',
            // then '0', which reads "011".
            encoded[i] = DIGITS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(encoded);
    }
}
