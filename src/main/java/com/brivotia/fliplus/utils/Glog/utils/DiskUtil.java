/*
 * Reports the free and total bytes of external storage on Android. Before Ice Cream Sandwich it
 * reads one StatFs for the external storage directory. On later versions it fetches all volume
 * paths through a reflected StorageManager call and sums the StatFs figures of each one, falling
 * back to the single-directory figure if anything on that path throws. hasEnoughSdSpace compares a
 * requested size plus a reserve against the free figure.
 */
package com.brivotia.fliplus.utils.Glog.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.brivotia.fliplus.utils.Glog.GLog;

import java.io.File;
import java.lang.reflect.Method;

public class DiskUtil {

    private static final String TAG = "DiskUtil";

    /**
     * Check whether there is enough SD space
     *
     * @param context
     * @param needSize
     * @return
     */
    public static boolean hasEnoughSdSpace(Context context, long needSize, long reservedSize) {
        long avaiSize = getSdAvailableSpace(context);
        // Strict comparison: with needSize 100, reservedSize 20 and 120 free bytes, the result is
        // false.
        return needSize + reservedSize < avaiSize;
    }

    /**
     * Get available SD space
     *
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    public static long getSdAvailableSpace(Context context) {

        long avaiSize;
        // Older releases use only the primary external storage directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            // Free bytes are free blocks times block size: 1000 blocks of 4096 bytes give
            // 4,096,000.
            avaiSize = availableBlocks * blockSize;


        } else {
            // Sum the space of all volume paths
            try {

                // context.getSystemService supplies the StorageManager whose runtime class is
                // searched below.
                StorageManager mSM = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> sm = mSM.getClass();
                // getVolumePaths is looked up by reflection on the runtime class; if it is absent,
                // the NoSuchMethodException sends control to the fallback below.
                Method method = sm.getDeclaredMethod("getVolumePaths");
                String[] paths = (String[]) method.invoke(mSM);
                // Reset before summing, since each returned path is measured separately and its
                // free bytes are added.
                avaiSize = 0;
                for (int i = 0; i < paths.length; i++) {
                    String loopPath = paths[i];
                    StatFs loopStatFs = new StatFs(loopPath);
                    long loopBlockSize = loopStatFs.getBlockSize();
                    long loopAvaiBlocks = loopStatFs.getAvailableBlocks();
                    if(GLog.isColorLevel()){
                        GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "loopPath is:" + loopPath +
                                ",loopBlockSize is:" + loopBlockSize +
                                ",loopAvaiBlocks is:" + loopAvaiBlocks);
                    }

                    avaiSize += loopBlockSize * loopAvaiBlocks;
                }

            } catch (Exception e) {

                if (GLog.isColorLevel()) {
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "get volume path list fail", e);
                }


                // Any exception, whether reflective or from StatFs on one path, lands here; this
                // assignment replaces whatever partial sum the loop had built.
                File path = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(path.getPath());
                long blockSize = statFs.getBlockSize();
                long availableBlocks = statFs.getAvailableBlocks();
                avaiSize = availableBlocks * blockSize;
            }
        }

        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "avaiSize is:" + avaiSize);
        }

        return avaiSize;
    }

    /**
     * Get total sd storage space
     *
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    public static long getSdTotalSpace(Context context) {

        // Starts at 0 because the volume loop adds into it; the fallback below overwrites it
        // rather than adding to it.
        long totalSize = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = statFs.getBlockSize();
            long totalBlocks = statFs.getBlockCount();
            // The total uses the block count instead of available blocks, with the same block-size
            // product.
            totalSize = blockSize * totalBlocks;


        } else {
            // Sum the space of all volume paths
            try {

                StorageManager mSM = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> sm = mSM.getClass();
                Method method = sm.getDeclaredMethod("getVolumePaths");
                String[] paths = (String[]) method.invoke(mSM);

                for (int i = 0; i < paths.length; i++) {
                    String loopPath = paths[i];
                    StatFs loopStatFs = new StatFs(loopPath);
                    long loopBlockSize = loopStatFs.getBlockSize();
                    long loopTotalBlocks = loopStatFs.getBlockCount();
                    if(GLog.isColorLevel()){
                        GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "loopPath is:" + loopPath +
                        ",loopBlockSize is:" + loopBlockSize +
                        ",loopTotalBlocks is:" + loopTotalBlocks);
                    }


                    totalSize += loopBlockSize * loopTotalBlocks;
                }

            } catch (Exception e) {

                if (GLog.isColorLevel()) {
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "get volume path list fail", e);
                }


                File path = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(path.getPath());
                long blockSize = statFs.getBlockSize();
                long totalBlocks = statFs.getBlockCount();
                totalSize = blockSize * totalBlocks;
            }
        }

        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "totalSize is:" + totalSize);
        }

        return totalSize;
    }
}
