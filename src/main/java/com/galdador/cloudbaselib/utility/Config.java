package com.galdador.cloudbaselib.utility;

import com.galdador.aop.util.CcdSdkDefines;

/**
 * Fixed locations of the library. Folder paths end with a slash so a file name can be appended.
 */
public final class Config {

    /** Folder of the temporary copies made for playing items to another device. */
    public static final String PLAY_TO_TEMP_PATH = CcdSdkDefines.ACER_DOWNLOAD_PATH + "playto/";

    private Config() {
    }
}
