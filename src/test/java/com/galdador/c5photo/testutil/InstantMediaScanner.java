/*
 * Stands in for MediaScannerConnection.scanFile under Robolectric, calling the completion listener
 * at once on the caller's thread, so code that waits for a scan carries on.
 */
package com.galdador.c5photo.testutil;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/** The device's media scanner: answers each scanned file with its Uri, as the platform does. */
@Implements(MediaScannerConnection.class)
public class InstantMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // A null paths array yields no callbacks, and mimeTypes is ignored.
        for (int i = 0; paths != null && i < paths.length; i++) {
            if (callback != null) {
                callback.onScanCompleted(paths[i], Uri.fromFile(new File(paths[i])));
            }
        }
    }
}
