/*
 * Checks FileUtils on real files in a temporary folder. It covers zip extraction into a folder and
 * that method's argument checks, file copy with missing parent folders or a missing source, and
 * recursive delete.
 */
package com.brivotia.fliplus.utils.Glog.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and UTF-8 text, one entry per pair; the zip's path is
     * returned.
     */
    private String zip(String... namesAndTexts) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return zip.getPath();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void uncompressZipExtractsNestedEntriesUnderDestDir() throws Exception {
        File dest = new File(tmp.getRoot(), "out");
        // The destination ends with a separator and does not exist yet; extraction creates it
        // along with the nested a/b folders.
        FileUtils.uncompressZip(zip("top.txt", "top", "a/b/deep.txt", "deep"), dest.getPath() + "/");
        assertEquals("top", read(new File(dest, "top.txt")));
        assertEquals("deep", read(new File(dest, "a/b/deep.txt")));
    }

    @Test
    public void uncompressZipRejectsBlankArgumentsAndEntriesOutsideDestDir() throws Exception {
        File dest = new File(tmp.getRoot(), "out");
        assertThrows(IllegalArgumentException.class, () -> FileUtils.uncompressZip(" ", dest.getPath()));
        String evil = zip("../evil.txt", "x");
        // An entry whose name climbs out of the destination with ".." makes the whole call fail,
        // and nothing is written beside the destination.
        assertThrows(IllegalArgumentException.class, () -> FileUtils.uncompressZip(evil, dest.getPath()));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void deleteDirectoryRemovesTreeAndCopyFileLeavesNoPartialCopy() throws Exception {
        File src = tmp.newFile("src.txt");
        Files.write(src.toPath(), "payload".getBytes("UTF-8"));
        File copy = new File(tmp.getRoot(), "tree/sub/copy.txt");
        // copyFile creates the missing tree/sub folders for the target and returns true.
        assertTrue(FileUtils.copyFile(src.getPath(), copy.getPath()));
        assertEquals("payload", read(copy));

        File missingCopy = new File(tmp.getRoot(), "tree/missing.txt");
        // A missing source returns false and leaves no target file behind.
        assertFalse(FileUtils.copyFile(new File(tmp.getRoot(), "none").getPath(), missingCopy.getPath()));
        assertFalse(missingCopy.exists());

        // The tree still holds a subfolder and a file, so the delete has to be recursive.
        FileUtils.deleteDirectory(new File(tmp.getRoot(), "tree").getPath());
        assertFalse(new File(tmp.getRoot(), "tree").exists());
    }
}
