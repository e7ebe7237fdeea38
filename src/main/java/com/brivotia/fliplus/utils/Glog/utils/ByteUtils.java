/*
 * Static helpers that pack short, int and long values into byte arrays and read them back, and
 * that convert bytes to and from uppercase hex text. Writers and readers take an offset and touch
 * a fixed number of bytes from there; an out-of-range offset fails with an array index exception.
 */
package com.brivotia.fliplus.utils.Glog.utils;

public class ByteUtils {
	
	/**
	 * point byte array ,把数字big endian存储在字节数组
	 * @param bytes
	 * @param offset
	 * @param value
	 */
	public static void shortToByte(byte[] bytes,int offset,short value){
		
		// High byte first: 0x1234 stored at offset 0 gives bytes 0x12, 0x34.
		bytes[offset] = (byte) (value >>>8) ;
		bytes[offset+1] =(byte)  value;
	}
	
	/**
	 * point byte array ,把数字big endian存储在字节数组
	 * @param bytes
	 * @param offset
	 * @param value
	 */
	public static void intToByte(byte[] bytes,int offset,int value){
		
		bytes[offset] =(byte) (value >>>24) ;
		bytes[offset+1] = (byte) (value >>> 16) ;
		bytes[offset+2] = (byte)(value >>> 8);
		bytes[offset+3] = (byte) value;
	}
	
	/**
	 * point byte array ,把数字big endian存储在字节数组
	 * @param bytes
	 * @param offset
	 * @param value
	 */
	public static void longToByte(byte[] bytes,int offset,long value){
		
		bytes[offset] =(byte) (value >>>56) ;
		bytes[offset+1] = (byte) (value >>> 48) ;
		bytes[offset+2] = (byte)(value >>> 40);
		bytes[offset+3] = (byte) (value >>> 32);
		bytes[offset+4] = (byte) (value >>> 24);
		bytes[offset+5] = (byte)(value >>> 16);
		bytes[offset+6] = (byte)(value >>> 8);
		bytes[offset+7] = (byte) value;
	}
	
	/**
	 * point byte array ,把小于8byte以及小端的数字less endien存储在字节数组
	 * @param bytes
	 * @param offset
	 * @param value
	 */
	public static void littleIndianIntToByte(byte[] bytes,int offset,long value){
		
		
		// Only the low four bytes of the long are written, least significant first: 0x01020304
		// becomes 04 03 02 01, and higher bytes are dropped.
		bytes[offset+0] =(byte) (value >>>0) ;
		bytes[offset+1] = (byte) (value >>> 8) ;
		bytes[offset+2] = (byte)(value >>> 16);
		bytes[offset+3] = (byte)(value >>> 24);
	}
	
	/**
	 * read the 字节数组，把字节转成数字 ,在字节数组中存储是big endian的short值
	 * @param bytes
	 * @param offset
	 * @return
	 */
	public static short byteToShort(byte[] bytes,int offset){
		
		// Masking with 0xFF stops sign extension; bytes 0xFF, 0xFE give 65534, which the short
		// cast turns into -2.
		short ret = (short) (  ((bytes[offset]&0xFF) << 8)  + ((bytes[offset+1]&0xFF) << 0))  ;
		return ret;
		
	}
	
	/**
	 * read the 字节数组，把字节转成数字 ,在字节数组中存储是big endian的int值
	 * @param bytes
	 * @param offset
	 * @return
	 */
	public static int byteToInt(byte[] bytes,int offset){
		
		// The shifted parts do not overlap, so adding them equals OR-ing them; a first byte of
		// 0x80 or more yields a negative int.
		int ret = ((bytes[offset] &0xFF) << 24) + ((bytes[offset+1] &0xFF) << 16)+((bytes[offset+2]&0xFF) << 8)+((bytes[offset+3]&0xFF) << 0) ;
		return ret;
		
	}
	
	/**
	 * read the 字节数组，把字节转成数字 ,在字节数组中存储是big endian的long值
	 * @param bytes
	 * @param offset
	 * @return
	 */
	public static long byteToLong(byte[] bytes,int offset){
		
		long ret = ((((long)bytes[offset]&0xFFL) << 56) + (((long)bytes[offset+1]&0xFFL) << 48)+(((long)bytes[offset+2]&0xFFL) << 40)+(((long)bytes[offset+3]&0xFFL) << 32) +((((long)bytes[offset+4]&0xFFL) << 24) + (((long)bytes[offset+5]&0xFFL) << 16)+(((long)bytes[offset+6]&0xFFL) << 8)
				+((long)bytes[offset+7]&0xFFL))) ;
		return ret;
		
	}
	
/**
 *  
 * 将一组byte数组转换成相应的16进制字符数组
 */
	 public static char[] byteToHex(byte[] bytes){
		 
		 // A null array yields an empty char array.
		 return byteToHex(bytes,0,bytes == null ? 0 : bytes.length);
	 }
	 
	 /**
	  * 将一组byte数组的一部分转换成相应的16进制字符数组
	  * @param bytes
	 * @param offset 
	 * @param _len 
	  * @return
	  */
	 public static char[] byteToHex(byte[] bytes,int offset,int _len){
		 
		 if(bytes==null)
			 return new char[0];
		 // Two hex chars per byte; the caller must keep offset plus _len within the array.
		 char[] buf = new char[_len << 1];
			for (int i = offset,len=offset+_len; i < len; i++) {
				int j = ((i-offset) << 1);
				// Byte -1 (0xFF) widens to int -1; >>> 4 followed by & 0x0F gives 15, so the pair
				// is 'F','F'.
				buf[j] = HEX_CHAR_ARRAY[(bytes[i] >>> 4) & 0x0F];
				buf[j + 1] = HEX_CHAR_ARRAY[bytes[i] & 0x0F];
			}
			return buf;
	 }
	 
	 /**
	  * 将16进制字符转成字节数组
	  * @param hexStr ：是16进制字符组成的字符串，比如说: 0037258d
	  * @return
	  */
	  public static byte[] hexToByte(String hexStr) {
		 
		  
		  //判断是否是空
		  if(hexStr==null ||hexStr.trim().length()==0)
		  {
			  return new byte[0];
		  }
		  // Whitespace-only input counts as empty, but the trim is not kept, so surrounding spaces
		  // stay in the string and are rejected as illegal chars.
		  if(hexStr.length()%2 !=0){
			  throw new IllegalArgumentException("hexStr len is odd,hexStr is:"+hexStr);
		  }
		  
		  
		  byte[] ret = null;
		  // Uppercasing lets lowercase digits pass the 'A'..'F' checks: "0a" becomes 0x0A.
		  hexStr = hexStr.toUpperCase();
		  ret = new byte[hexStr.length() >> 1];
		  for (int i = 0, len = hexStr.length(); i < len; i += 2) {
			  int high = hexStr.charAt(i);
			  int low = hexStr.charAt(i+1);
			  //合并
			  byte _high,_low;
			  
			  if(high>='0'&&high<='9'){
				  _high = (byte) (high -'0');
			  }else if(high>='A'&&high<='F'){
				  _high = (byte) (high -'A'+10);
			  }else{
				  throw new IllegalArgumentException("hexStr contains illegal char,hexStr is:"+hexStr);
			  }
			  
			  if(low>='0'&&low<='9'){
				  _low = (byte) (low -'0');
			  }else if(low>='A'&&low<='F'){
				  _low = (byte) (low -'A'+10);
			  }else{
				  throw new IllegalArgumentException("hexStr contains illegal char,hexStr is:"+hexStr);
			  }
			  
			  // Each char pair fills one output byte: "8D" gives high 8 and low 13, so the byte is
			  // 0x8D.
			  ret[i>>1] = (byte) (((_high&0x0F)<<4) | ((byte) (_low&0x0F)));
			  
		  }
		  return ret;
	  }
	 
	 
	/**
	 * 用于建立十六进制字符的输出的大写字符数组
	 */
	private static final char[] HEX_CHAR_ARRAY = { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
}
