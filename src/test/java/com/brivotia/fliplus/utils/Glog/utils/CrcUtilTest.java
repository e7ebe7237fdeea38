/*
 * Checks CrcUtil's 64-bit CRC of a string, both as a long and as 16 lower-case hex digits.
 */
package com.brivotia.fliplus.utils.Glog.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrcUtilTest {

    @Test
    public void crc64OfStringTakesLowByteOfEachChar() {
        // Worked out apart from CrcUtil.
        assertEquals(1412916919152340294L, CrcUtil.crc64Long("fliplus"));
        assertEquals("139bb073b736ed46", CrcUtil.crc64String("fliplus"));
        // U+0166 has the same low byte as 'f', so only the low byte of each char counts.
        assertEquals(CrcUtil.crc64Long("fliplus"), CrcUtil.crc64Long("\u0166liplus"));
        // Null and empty input both give 0.
        assertEquals(0, CrcUtil.crc64Long(null));
        assertEquals(0, CrcUtil.crc64Long(""));
    }
}
