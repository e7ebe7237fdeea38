/*
 * Checks ByteUtils packing of short, int and long in big-endian order at an offset, the
 * little-endian int writer, and hex conversion in both directions.
 */
package com.brivotia.fliplus.utils.Glog.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;

public class ByteUtilsTest {

    @Test
    public void packsNumbersAndHexBothWays() {
        byte[] bytes = new byte[8];
        ByteUtils.shortToByte(bytes, 0, (short) 0x1234);
        assertArrayEquals(new byte[]{0x12, 0x34}, Arrays.copyOf(bytes, 2));
        // FF FE reads back as the signed short -2.
        assertEquals((short) -2, ByteUtils.byteToShort(new byte[]{(byte) 0xFF, (byte) 0xFE}, 0));

        ByteUtils.intToByte(bytes, 4, 0x80A1B2C3);
        assertEquals(0x80A1B2C3, ByteUtils.byteToInt(bytes, 4));

        ByteUtils.longToByte(bytes, 0, 0x0102030405060708L);
        assertEquals("0102030405060708", new String(ByteUtils.byteToHex(bytes)));
        assertEquals(0x0102030405060708L, ByteUtils.byteToLong(bytes, 0));

        // Only the low 32 bits of the long are written, lowest byte first: 0x501020304 becomes 04
        // 03 02 01, and the 5 above them is dropped.
        ByteUtils.littleIndianIntToByte(bytes, 0, 0x501020304L);
        assertEquals("04030201", new String(ByteUtils.byteToHex(bytes, 0, 4)));

        assertEquals("008DFF", new String(ByteUtils.byteToHex(new byte[]{0, (byte) 0x8D, -1})));
        // Hex output is upper case, while parsing accepts either case; a blank string gives an
        // empty array instead of failing the odd-length check.
        assertArrayEquals(new byte[]{0, (byte) 0x8D, -1}, ByteUtils.hexToByte("008dFF"));
        assertEquals(0, ByteUtils.hexToByte(" ").length);
    }

    @Test
    public void hexToByteRejectsOddLengthAndIllegalChars() {
        // An odd length and a bad character in either position of a pair are both rejected.
        assertThrows(IllegalArgumentException.class, () -> ByteUtils.hexToByte("ABC"));
        assertThrows(IllegalArgumentException.class, () -> ByteUtils.hexToByte("0G"));
        assertThrows(IllegalArgumentException.class, () -> ByteUtils.hexToByte("G0"));
    }
}
