/*
 * Computes a 64-bit table-driven CRC of a string, one byte per char, and returns it as a long or
 * as a base-16 string.
 */
package com.brivotia.fliplus.utils.Glog.utils;

/**
 * 计算 crc 方法
 *
 */
public class CrcUtil {
	/**
	 * 生成 CRC 表时，用到的固定常量
	 */
	private static final long POLY64REV = 0x95AC9329AC4BC9B5L;

	/**
	 * 默认的 long 型 crc 校验值
	 */
	private final static long INITIALCRC = -1L;

	/**
	 * crc 计数表，启动时会计算生成
	 */
	private static long[] CRCTable = new long[256];

	static {
		// Each table entry is the byte value shifted right eight times, with POLY64REV XOR-ed in
		// whenever the bit shifted out was 1.
		for (int i = 0; i < 256; i++) { // 256 为字节可表示 char 范围...
			long _crc = i;
			for (int j = 0; j < 8; j++) { // 8bit 即 1 byte
				if ((_crc & 0x01L) != 0L) { // 最低位为 1 时
					_crc = _crc >> 1;
					_crc = _crc ^ POLY64REV;
				}else{
					_crc = _crc >> 1;
				}
			}
			CRCTable[i] = _crc;
		}
	}

	/**
	 * 
	 * @param str
	 *            字符串
	 * @return long 型循环冗余校验值，使用 crc64 算法
	 */
	public static final long crc64Long(String str) {
		// Null or empty input returns 0 instead of starting from INITIALCRC.
		if (null == str||str.length()==0) {
			return 0;
		}
		long crc = INITIALCRC;
		int off=0,len = str.length();
		
		while (off != len) {

			char ch = str.charAt(off++);
			
			int _ch = ch;
			// Only the low 8 bits of each char count, so chars that differ only above 0xFF give
			// the same CRC.
			_ch = calcMask(0xff, _ch);
			int _crc = calcMask(0xff, (int) crc);
			_ch = calcMask(0xff, _ch ^ _crc);
			crc = crc >> 8;
			crc = crc ^ CRCTable[_ch];
		}
		return crc;

	}

	/**
	 * 
	 * @param str
	 * @return 该字符串的 16 进制 crc64 校验值
	 */

	public static final String crc64String(String str) {
		// Long.toString with radix 16 keeps the sign, so a negative CRC comes out with a leading
		// minus.
		return Long.toString(crc64Long(str), 16);
	}

	/**
	 * 
	 * @param num0
	 * @param num1
	 * @return 返回 num0 & num1；
	 */
	private static final int calcMask(int num0, int num1) {
		return num0 & num1;
	}
}
