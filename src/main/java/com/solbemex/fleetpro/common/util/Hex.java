package com.solbemex.fleetpro.common.util;

/**
 * Hex text of a byte array.
 */
public class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    // Two lower-case digits per byte: {0x0f, (byte) 0xa0} gives "0fa0".
    public static char[] encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return out;
    }
}
