/*
 * Converts between unsigned 0-255 ints and signed Java bytes, computes a CRC-8, and applies a
 * reversible scramble to int arrays of byte values. encode rotates the whole array left by one bit
 * and then XORs all but the last value with a key. decode undoes the two steps in reverse order.
 */
package com.cyritro.haascloudfingerprintlock.utils;

public class Utils {
    public static byte getByte(int i) {
        // Values with bit 7 set take their negative byte form: 0xC8 (200) becomes -56. Bits above
        // 7 are dropped on either branch.
        return (i & 0x80) == 0 ? (byte) i : (byte) ((i & 0xff) - 0x100);
    }

    public static int getUnsignedByte(byte b) {
        // Inverse of getByte: -56 becomes 200.
        return b & 0xff;
    }

    public static byte[] getBytes(int[] ints) {
        byte[] bytes = new byte[ints.length];
        if (ints.length > 0) {
            for (int i = 0; i < ints.length; i++) {
                bytes[i] = getByte(ints[i]);
            }
        }
        return bytes;
    }

    public static int[] getUnsignedBytes(byte[] bytes) {
        int[] ints = new int[bytes.length];
        if (bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                ints[i] = getUnsignedByte(bytes[i]);
            }
        }
        return ints;
    }

    /**
     * CRC-8 with polynomial 0x07, initial value 0, most significant bit first and no final XOR,
     * over the first size entries; size must not exceed data.length, and only each entry's low
     * eight bits are read. XORing the polynomial after the shift when the data bit is set works
     * the same as feeding that bit into the top of crc first.
     */
    public static int crc8(int[] data, int size) {
        int crc = 0;
        int current = 0;
        while (size-- != 0) {
            for (int i = 0x80; i != 0; i >>= 1) {
                if ((crc & 0x80) != 0) {
                    crc <<= 1;
                    crc ^= 0x07;
                } else {
                    crc <<= 1;
                }
                if ((data[current] & i) != 0) {
                    crc ^= 0x07;
                }
            }
            // Bits pushed above bit 7 never reach the 0x80 test, so one mask per byte is enough.
            crc &= 0xff;
            current++;
        }
        return crc;
    }

    public static int[] encode(int[] data, int key) {
        int i;
        int MSB;
        int[] code = new int[data.length];

        /*leftcycleshift*/
        MSB = (data[0] & 0x80);
        // Each value takes the top bit of the next, and the last takes data[0]'s top bit, so the
        // array rotates left by one bit as one big-endian bit string: {0x81, 0x02} becomes {0x02,
        // 0x05}. data must be non-empty and hold values 0 to 255.
        for (i = 0; i < (data.length - 1); i++) {
            code[i] = (data[i] << 1) & 0xff;
            if ((data[i + 1] & 0x80) != 0)
                code[i] |= 0x01;
        }
        code[i] = (data[i] << 1) & 0xff;
        if (MSB != 0)
            code[i] |= 0x01;
        /*Xor*/
        for (i = 0; i < code.length - 1; i++) {
            // The last value is not XORed, and the mask keeps only the low byte of the result.
            code[i] ^= key;
            code[i] &= 0xff;
        }
        return code;
    }

    public static int[] decode(int[] code, int key) {
        int i;
        int LSB;
        int[] data = new int[code.length];
        /*Xor*/
        for (i = 0; i < code.length - 1; i++) {
            // The XOR is undone directly in the caller's code array, which no longer holds its
            // original values after decode returns.
            code[i] ^= key;
            code[i] &= 0xff;
        }
        /*rightcycleshift*/
        LSB = code[code.length - 1] & 0x01;
        // Each value's top bit comes from the low bit of the value before it, and data[0]'s from
        // the last value's low bit; with key 0, {0x02, 0x05} gives back {0x81, 0x02}.
        data[0] = (code[0] >> 1) & 0xff;
        if (LSB != 0)
            data[0] |= 0x80;
        for (i = 1; i < code.length; i++) {
            data[i] = (code[i] >> 1) & 0xff;
            if ((code[i - 1] & 0x01) != 0)
                data[i] |= 0x80;
        }
        return data;
    }
}
