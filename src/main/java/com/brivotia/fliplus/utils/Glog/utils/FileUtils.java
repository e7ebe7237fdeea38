/*
 * Extracts the file entries of a zip archive into a destination directory, deletes a directory
 * tree recursively, and copies one file to another path. Each method logs its call through GLog
 * when the color log level is enabled. The three methods report problems differently:
 * uncompressZip throws on bad arguments or I/O errors, copyFile returns false, and deleteDirectory
 * ignores delete results.
 */
package com.brivotia.fliplus.utils.Glog.utils;

import com.brivotia.fliplus.utils.Glog.GLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils
{
    static final String TAG = "FileUtils";

    /**
     * Writes each non-directory entry of the archive at zipPath under destDir, rebuilding the
     * entry's directory path; directory entries are skipped because the parents each file needs
     * are created just before it is written. Blank arguments throw IllegalArgumentException, and
     * I/O errors propagate once the finally block has closed the streams.
     */
    public static void uncompressZip(String zipPath, String destDir)
        throws IOException
    {
        if(GLog.isColorLevel())
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "uncompressZip() is called,zipPath is:" + zipPath + ",destDir is:" + destDir);
        if(zipPath == null || zipPath.trim().length() == 0 || destDir == null || destDir.trim().length() == 0)
            throw new IllegalArgumentException("zipPath or destDir must be not empty ");
        FileInputStream zfis = null;
        BufferedInputStream zbis = null;
        ZipInputStream zins = null;
        FileOutputStream foputstream = null;
        BufferedOutputStream boputstream = null;
        try
        {
            zfis = new FileInputStream(zipPath);
            zbis = new BufferedInputStream(zfis);
            zins = new ZipInputStream(zbis);
            // Drops one trailing separator so that later joins such as destDir + separator +
            // entryDir do not double it, e.g. "/data/out/" becomes "/data/out".
            if(destDir.charAt(destDir.length() - 1) == File.separatorChar)
                destDir = destDir.substring(0, destDir.length() - 1);
            File destDirParent = new File(destDir).getParentFile();
            if(destDirParent != null && !destDirParent.exists())
                destDirParent.mkdirs();
            // The canonical destination plus a trailing separator is the prefix that every
            // extracted file's canonical path must start with; the added separator stops a sibling
            // such as "/data/outX" from matching "/data/out".
            String destCanonical = new File(destDir).getCanonicalPath();
            if(!destCanonical.endsWith(File.separator))
                destCanonical = destCanonical + File.separator;
            boolean first = true;
            // Accumulates names as "entryName=a,entryName=b"; first decides whether a comma goes
            // before the next name.
            StringBuilder entryNamesb = new StringBuilder();
            ZipEntry curEntry;
            while((curEntry = zins.getNextEntry()) != null)
            {
                if(curEntry.isDirectory())
                    continue;
                String entryName = curEntry.getName();
                if(first)
                    entryNamesb.append("entryName=" + entryName);
                else
                    entryNamesb.append(",entryName=" + entryName);
                // Splits at the last platform separator, e.g. "a/b.txt" gives 1 where the
                // separator is '/'; a name ending in the separator would leave an empty file name,
                // so it is rejected.
                int beginIndex = entryName.lastIndexOf(File.separatorChar);
                if(beginIndex == entryName.length() - 1)
                    throw new IllegalArgumentException("entry name must not be empty,entryName is:" + entryName);
                String parentPath;
                String parentName;
                // Split the entry name into its directory part (placed under destDir) and its file name
                if(beginIndex <= 0)
                {
                    // A beginIndex of -1 means there is no separator and the whole name is a file
                    // directly in destDir; 0 means there is only a leading separator, which is
                    // stripped, so "/x.txt" becomes "x.txt".
                    parentPath = destDir;
                    parentName = entryName;
                    if(beginIndex >= 0)
                        parentName = entryName.substring(1);
                } else
                {
                    // For "a/b/c.txt", beginIndex is 3, entryDir is "a/b", parentPath is
                    // destDir/a/b and the file name is "c.txt"; a leading separator in entryDir is
                    // not doubled.
                    String entryDir = entryName.substring(0, beginIndex);
                    if(entryDir.charAt(0) == File.separatorChar)
                        parentPath = destDir + entryDir;
                    else
                        parentPath = destDir + File.separatorChar + entryDir;
                    parentName = entryName.substring(beginIndex + 1);
                }
                first = false;
                File destFile = new File(parentPath, parentName);
                // Canonical resolution collapses ".." segments, so an entry such as "../x.txt"
                // resolves outside destCanonical and is rejected before any file is created for
                // it.
                if(!destFile.getCanonicalPath().startsWith(destCanonical))
                    throw new IllegalArgumentException("entry is outside of destDir,entryName is:" + entryName);
                File destfileParent = destFile.getParentFile();
                if(destfileParent != null && !destfileParent.exists())
                    destfileParent.mkdirs();
                // An existing file at this path is truncated by the FileOutputStream that follows.
                destFile.createNewFile();
                foputstream = new FileOutputStream(destFile);
                boputstream = new BufferedOutputStream(foputstream, 10240);
                byte buf[] = new byte[10240];
                int len;
                do
                {
                    // On a ZipInputStream, -1 marks the end of the current entry rather than the
                    // end of the archive, so this loop copies only this entry's bytes.
                    len = zins.read(buf, 0, 10240);
                    if(len == -1)
                        break;
                    boputstream.write(buf, 0, len);
                } while(true);
                // Closing the streams per entry completes each output file before getNextEntry
                // moves on.
                boputstream.flush();
                boputstream.close();
                foputstream.close();
            }
        }
        finally
        {
            // Each stream is closed on its own and close errors are swallowed, so they cannot hide
            // an exception thrown from the try block.
            if(zfis != null)
                try
                {
                    zfis.close();
                }
                catch(IOException ioexception) { }
            if(zbis != null)
                try
                {
                    zbis.close();
                }
                catch(IOException ioexception) { }
            if(zins != null)
                try
                {
                    zins.close();
                }
                catch(IOException ioexception) { }
            if(foputstream != null)
                try
                {
                    foputstream.close();
                }
                catch(IOException ioexception) { }
            if(boputstream != null)
                try
                {
                    boputstream.close();
                }
                catch(IOException ioexception) { }
        }
    }

    /**
     * Works depth first: it recurses into subdirectories, deletes plain files, then deletes
     * dirPath itself once it is empty. A null or blank path returns at once; for a plain file,
     * listFiles gives null, so only the final delete runs. Delete results are not checked.
     */
    public static void deleteDirectory(String dirPath)
    {
        if(GLog.isColorLevel())
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "deleteDirectory() is called,dirPath=" + dirPath);
        if(dirPath == null || dirPath.trim().length() == 0)
            return;
        File f = new File(dirPath);
        File files[] = f.listFiles();
        if(files != null && files.length > 0)
        {
            for(int i = 0; i < files.length; i++)
                if(files[i].isDirectory())
                    deleteDirectory(files[i].getAbsolutePath());
                else
                    files[i].delete();
        }

        f.delete();
    }

    /**
     * Creates the destination's parent directories, removes any existing destination, then streams
     * the source across in 10 KB chunks. Returns true only when every byte is written without an
     * exception; any exception is logged and gives false. srcSize is used only for logging.
     */
    public static boolean copyFile(String srcPath, String destPath)
    {
        if(GLog.isColorLevel())
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "copyFile() is called,srcPath=" + srcPath + ",destPath=" + destPath);
        File destFile = new File(destPath);
        File parentFile = destFile.getParentFile();
        if(parentFile != null && !parentFile.exists())
            parentFile.mkdirs();
        if(destFile.exists())
            destFile.delete();
        long startTime = System.currentTimeMillis();
        long srcSize = (new File(srcPath)).length();
        boolean flag = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            fis = new FileInputStream(srcPath);
            fos = new FileOutputStream(destPath);
            byte buf[] = new byte[10240];
            int len;
            while((len = fis.read(buf)) != -1)
                fos.write(buf, 0, len);
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "copy success,srcSize is:" + srcSize + ",costTime is:" + (System.currentTimeMillis() - startTime));
            flag = true;
        }
        catch(Exception exception)
        {
            if(GLog.isColorLevel())
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, exception.getMessage(), exception);
        }
        finally
        {
            // Close errors are ignored, and flag is already set by this point, so a failed close
            // does not change the result.
            if(fis != null)
                try
                {
                    fis.close();
                }
                catch(IOException ioexception) { }
            if(fos != null)
                try
                {
                    fos.close();
                }
                catch(IOException ioexception) { }
            // A failed copy leaves no partial destination file behind
            if(!flag && destFile.exists())
                destFile.delete();
        }
        return flag;
    }
}
