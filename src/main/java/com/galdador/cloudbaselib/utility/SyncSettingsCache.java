package com.galdador.cloudbaselib.utility;

import android.content.Context;

import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5photo.util.AccountUtils;

/**
 * Sync settings kept in the global preferences: the camera roll (auto-archive) switch.
 */
public final class SyncSettingsCache {

    private static final String KEY_CAMERA_ROLL_SWITCH = "preference_sync_cameraroll";

    private SyncSettingsCache() {
    }

    /**
     * True once the camera roll switch was ever stored.
     */
    public static boolean hasCameraRollSwitchKey(Context context) {
        return GlobalPreferencesManager.hasKey(context, KEY_CAMERA_ROLL_SWITCH);
    }

    /**
     * The camera roll switch; false when it was never stored.
     */
    public static boolean getCameraRollSwitch(Context context) {
        return AccountUtils.getCameraRollSwitch(context);
    }
}
