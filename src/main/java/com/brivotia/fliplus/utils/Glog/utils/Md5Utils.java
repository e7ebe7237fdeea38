/*
 * Computes MD5 digests of byte arrays, UTF-8 strings, whole files and byte ranges of files,
 * returned either as raw digest bytes or as hex strings. The string methods build on the byte
 * methods: getMd5StrForStr goes through getMd5BytesForBytes, getMd5StrForFile through
 * getMd5BytesForFile, and getMd5StrForPartFile through getMd5BytesForPartFile. checkFileValidByMd5
 * compares the 32-character output of getMd5StrForFile with an expected signature. Exceptions
 * caught inside are logged through GLog and reported as a null result; an unsupported result
 * length throws IllegalArgumentException.
 */
package com.brivotia.fliplus.utils.Glog.utils;

import com.brivotia.fliplus.utils.Glog.GLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Utils
{
    /**
     * Allowed hex result lengths: 32 is the full digest, 16 is its middle slice.
     */
    public static final int RESULT_LEN_16 = 16;
    public static final int RESULT_LEN_32 = 32;
    private static final String TAG = "Md5Utils";

    /**
     * Hashes length bytes starting at offset. Null data returns null, and an exception inside the
     * try is caught, logged and also gives null.
     */
    public static byte[] getMd5BytesForBytes(byte data[], int offset, int length)
    {
        if(data == null)
            return null;
        byte md5Bytes[] = null;
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data, offset, length);
            md5Bytes = messageDigest.digest();
        }
        catch(Exception exception)
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, exception.getMessage(), exception);
        }
        return md5Bytes;
    }

    /**
     * Reads the file in 51200-byte chunks; a missing file or a read error returns null.
     */
    public static byte[] getMd5BytesForFile(File file)
    {
        if(!file.exists())
            return null;
        FileInputStream fileInputStream = null;
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte tmpData[] = new byte[51200];
            fileInputStream = new FileInputStream(file);
            int len;
            while((len = fileInputStream.read(tmpData)) != -1)
                messageDigest.update(tmpData, 0, len);
            return messageDigest.digest();
        }
        catch(Exception exception)
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, exception.getMessage(), exception);
            return null;
        }
        finally
        {
            if(fileInputStream != null)
                try
                {
                    fileInputStream.close();
                }
                catch(IOException ioexception) { }
        }
    }

    /**
     * The range must lie inside the file. For a 100-byte file, offset 40 with length 60 hashes
     * bytes 40 to 99, while length 61 returns null.
     */
    public static byte[] getMd5BytesForPartFile(File file, long offset, long length)
    {
        if(!file.exists())
            return null;
        if(offset > file.length())
            return null;
        if(offset + length > file.length())
            return null;
        RandomAccessFile randomAccessFile = null;
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte tmpData[] = new byte[51200];
            randomAccessFile = new RandomAccessFile(file, "r");
            randomAccessFile.seek(offset);
            long remain = file.length() - offset;
            if(length > remain)
                length = remain;
            long cur = 0L;
            while(cur < length)
            {
                int len;
                // Reads a full buffer while more than 51200 bytes remain, otherwise only the
                // remainder, so the digest stops at offset+length; cur advances by the count
                // actually read.
                if(length - cur > 51200L)
                    len = randomAccessFile.read(tmpData);
                else
                    len = randomAccessFile.read(tmpData, 0, (int)(length - cur));
                cur += len;
                messageDigest.update(tmpData, 0, len);
            }
            return messageDigest.digest();
        }
        catch(Exception exception)
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, exception.getMessage(), exception);
            return null;
        }
        finally
        {
            if(randomAccessFile != null)
                try
                {
                    randomAccessFile.close();
                }
                catch(IOException ioexception) { }
        }
    }

    /**
     * Encodes as UTF-8, so the digest does not depend on the platform's default charset.
     */
    public static byte[] getMd5BytesForStr(String src)
    {
        if(src == null)
            return null;
        byte md5Bytes[] = null;
        try
        {
            byte tmpData[] = src.getBytes("utf-8");
            md5Bytes = getMd5BytesForBytes(tmpData, 0, tmpData.length);
        }
        catch(UnsupportedEncodingException ex)
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
        }
        return md5Bytes;
    }

    /**
     * Returns the hex form of the UTF-8 digest and logs it in the finally block; a null input logs
     * and returns null.
     */
    public static String getMd5StrForStr(String src)
    {
        if(GLog.isColorLevel())
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "getMd5StrForStr() is called,src=" + src);
        String retValue = null;
        if(src == null)
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "retValue=" + retValue);
            return null;
        }
        try
        {
            byte tmpData[] = src.getBytes("utf-8");
            retValue = new String(ByteUtils.byteToHex(getMd5BytesForBytes(tmpData, 0, tmpData.length)));
        }
        catch(UnsupportedEncodingException ex)
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
        }
        finally
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "retValue=" + retValue);
        }
        return retValue;
    }

    /**
     * The 16-character form is substring(8, 24), the middle 16 of the 32 hex characters (digest
     * bytes 4 to 11). A missing or unreadable file gives null.
     */
    public static String getMd5StrForFile(File file, int resultLen)
    {
        if(GLog.isColorLevel())
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "getMd5StrForFile() is called,path=" + file.getAbsolutePath() + ",resultLen=" + resultLen);
        if(resultLen != RESULT_LEN_16 && resultLen != RESULT_LEN_32)
            throw new IllegalArgumentException("resultLen must be 16 or 32");
        String retValue = null;
        try
        {
            byte tmpData[] = getMd5BytesForFile(file);
            if(tmpData != null)
            {
                retValue = new String(ByteUtils.byteToHex(tmpData));
                if(resultLen == RESULT_LEN_16)
                    retValue = retValue.substring(8, 24);
            }
        }
        finally
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "retValue=" + retValue);
        }
        return retValue;
    }

    /**
     * Same length rule and slicing as getMd5StrForFile, but over the given byte range and without
     * logging.
     */
    public static String getMd5StrForPartFile(File file, long offset, long length, int resultLen)
    {
        if(resultLen != RESULT_LEN_16 && resultLen != RESULT_LEN_32)
            throw new IllegalArgumentException("resultLen must be 16 or 32");
        String retValue = null;
        byte tmpData[] = getMd5BytesForPartFile(file, offset, length);
        if(tmpData != null)
        {
            retValue = new String(ByteUtils.byteToHex(tmpData));
            if(resultLen == RESULT_LEN_16)
                retValue = retValue.substring(8, 24);
        }
        return retValue;
    }

    /**
     * Compares the full 32-character hex digest with sig, ignoring case, so an upper-case
     * signature still matches. A null digest or a null sig gives false.
     */
    public static boolean checkFileValidByMd5(File file, String sig)
    {
        if(GLog.isColorLevel())
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "checkFileAndSig() is called,path=" + file.getAbsolutePath() + ",sig=" + sig);
        boolean retValue = false;
        try
        {
            String md5Sigstr = getMd5StrForFile(file, RESULT_LEN_32);
            if(md5Sigstr != null)
                retValue = md5Sigstr.equalsIgnoreCase(sig);
        }
        finally
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "retValue=" + retValue);
        }
        return retValue;
    }
}
