package com.torlenex.android.polarisnavigation;

import android.os.Environment;
import android.os.StatFs;

/**
 * Reports free space on a file system, returning -999 when primary external storage is not
 * mounted, whatever path is passed.
 */
public class StorageUtils {
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableBytes(String path) {
        long result = -999;
        if (isExternalStorageMounted()) {
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            // The int block count is promoted to long by the long block size, so the product
            // cannot overflow int.
            result = stat.getAvailableBlocks() * blockSize;
        }
        return result;
    }
}
