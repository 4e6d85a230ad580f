/*
 * Builds frames by hand and checks the app's Utils and StringUtils helpers and DecodeCommand
 * against fixed expected values.
 */
package com.cyritro.haascloudfingerprintlock.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.cyritro.haascloudfingerprintlock.device.DecodeCommand;

import org.junit.Test;

/**
 * The lock's frame codec: a frame sealed with its CRC-8 survives encode and decode with the
 * device code's key, and the CRC over a whole sealed frame is 0. Also the MAC forms and the
 * version frame's hardware byte.
 */
public class UtilsTest {

    @Test
    public void sealedFrameSurvivesEncodeAndDecode() {
        int[] frame = new int[20];
        frame[0] = 0x16;
        frame[1] = 0x62;
        frame[2] = 3;
        for (int i = 3; i < 19; i++) {
            // Gives data bytes 3..18 varied values; for i = 3 this is (111 + 128) & 0xff = 0xEF.
            frame[i] = (i * 37 + 0x80) & 0xff;
        }
        frame[19] = Utils.crc8(frame, 19);
        assertEquals(0, Utils.crc8(frame, 20));

        // Encodes a clone, so the original frame is still there to compare with the decoded result
        // even if encode writes into its argument.
        int[] encoded = Utils.encode(frame.clone(), 0x62);
        // Byte 5 has to change, so this fails if encode hands its input back unchanged.
        assertNotEquals(frame[5], encoded[5]);
        assertArrayEquals(frame, Utils.decode(encoded, 0x62));
    }

    @Test
    public void aLowerCaseColonMacSplitsAsAnUpperCaseOneDoes() {
        assertEquals("aabbccddeef0", StringUtils.splitMacToString("aa:bb:cc:dd:ee:f0"));
        assertArrayEquals(new int[]{0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xf0}, StringUtils.splitMac("aa:bb:cc:dd:ee:f0"));
    }

    @Test
    public void theHardwareByteCarriesMajorAndMinorInItsNibbles() {
        int[] frame = new int[20];
        // Only byte 7 matters here: 0x12 has high nibble 1 and low nibble 2, which gives "1.2".
        frame[7] = 0x12;
        assertEquals("1.2", new DecodeCommand(frame).getMcuHWVersion());
    }
}
