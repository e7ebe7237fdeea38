/*
 * Compares Md5Utils against MessageDigest for a UTF-8 string, a whole file and a byte range of a
 * file. It also checks file validation against an expected digest.
 */
package com.brivotia.fliplus.utils.Glog.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Md5UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String md5(byte[] data, int offset, int length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(data, offset, length);
        // %032X keeps leading zeros and gives upper-case hex, the form Md5Utils is expected to
        // return.
        return String.format("%032X", new BigInteger(1, digest.digest()));
    }

    @Test
    public void digestsStringsFilesAndRanges() throws Exception {
        byte[] text = "福利PLUS".getBytes("UTF-8");
        assertEquals(md5(text, 0, text.length), Md5Utils.getMd5StrForStr("福利PLUS"));

        byte[] data = new byte[60000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        String whole = md5(data, 0, data.length);
        assertEquals(whole, Md5Utils.getMd5StrForFile(file, Md5Utils.RESULT_LEN_32));
        // RESULT_LEN_16 returns the middle 16 characters, positions 8 to 24, of the 32-digit
        // digest.
        assertEquals(whole.substring(8, 24), Md5Utils.getMd5StrForFile(file, Md5Utils.RESULT_LEN_16));
        assertEquals(md5(data, 100, 55000), Md5Utils.getMd5StrForPartFile(file, 100, 55000, 32));
        // A range of 60000 bytes starting at offset 100 runs past the end of the 60000-byte file,
        // so no digest is returned.
        assertNull(Md5Utils.getMd5StrForPartFile(file, 100, 60000, 32));

        // The expected digest is matched regardless of case, and a missing file gives false
        // instead of throwing.
        assertTrue(Md5Utils.checkFileValidByMd5(file, whole.toLowerCase()));
        assertFalse(Md5Utils.checkFileValidByMd5(file, md5(text, 0, text.length)));
        assertFalse(Md5Utils.checkFileValidByMd5(new File(tmp.getRoot(), "none"), whole));
        // A result length of 20 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Md5Utils.getMd5StrForFile(file, 20));
    }
}
