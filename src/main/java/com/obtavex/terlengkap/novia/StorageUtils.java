/*
 * Single static check on external storage. MEDIA_MOUNTED means mounted with read and write access;
 * a read-only mount reports a different state.
 */
package com.obtavex.terlengkap.novia;

import android.os.Environment;

/**
 * The state of the device's storage.
 */
public final class StorageUtils {
    /**
     * Whether external storage is mounted writable.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
