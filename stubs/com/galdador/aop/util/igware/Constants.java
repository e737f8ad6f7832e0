// Stand-in for the cloud SDK's fixed folders; each ends with a slash.
package com.galdador.aop.util.igware;

import android.os.Environment;

public final class Constants {

    /** Root folder of the platform's files on the primary storage. */
    public static final String DEFAULT_FOLDER_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/CloudMedia/";

    /** Screenshots folder that PicStream uploads from. */
    public static final String SCREENSHOT_FOLDER_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()
                    + "/Screenshots/";

    private Constants() {
    }
}
