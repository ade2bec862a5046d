/*
 * Computes a table-driven 64-bit CRC. The static block fills one table entry per byte value with
 * eight shift-and-xor steps using the reversed polynomial, and crc64Long folds each byte in from
 * the low end.
 */
package com.galdador.muse.common;

public class Utils {
    private static final long POLY64REV = 0x95AC9329AC4BC9B5L;
    private static final long INITIALCRC = 0xFFFFFFFFFFFFFFFFL;
    private static final long[] CRC_TABLE = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long part = i;
            for (int j = 0; j < 8; j++) {
                part = (part >>> 1) ^ (((int) part & 1) != 0 ? POLY64REV : 0);
            }
            CRC_TABLE[i] = part;
        }
    }

    /**
     * The 64-bit CRC of the bytes, used as the key of a BlobCache entry.
     */
    public static long crc64Long(byte[] buffer) {
        long crc = INITIALCRC;
        for (byte b : buffer) {
            crc = CRC_TABLE[((int) crc ^ b) & 0xff] ^ (crc >>> 8);
        }
        // Empty input returns INITIALCRC unchanged.
        return crc;
    }
}
