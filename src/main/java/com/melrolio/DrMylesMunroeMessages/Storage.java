/*
 * Reports whether external storage, where the audio cache directory lives, can be read and
 * written.
 */
package com.melrolio.DrMylesMunroeMessages;

import android.os.Environment;

final class Storage {
    private Storage() {
    }

    /**
     * True while external storage is mounted for reading and writing.
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
