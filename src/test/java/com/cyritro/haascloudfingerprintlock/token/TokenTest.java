/*
 * Checks that Token.vSetGroup, given an eight-byte seed, length 8 and the value 0x31, swaps the
 * seed's first two bytes in place and leaves the rest unchanged.
 */
package com.cyritro.haascloudfingerprintlock.token;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TokenTest {

    @Test
    public void theBacdGroupingExchangesTheFirstTwoBytesOfTheSeed() {
        Token token = new Token(new int[]{1, 2, 3, 4, 5, 6}, (byte) 0x30, "123");
        byte[] seed = {10, 11, 12, 13, 14, 15, 16, 17};
        token.vSetGroup(seed, 8, 0x31);
        assertArrayEquals(new byte[]{11, 10, 12, 13, 14, 15, 16, 17}, seed);
    }
}
