/*
 * Checks that PreferencesManager takes over a version-1 preferences.db. The test builds that old
 * file with a dataset table holding one download-path row and reads the value back through the
 * manager. It expects the old file to be gone after that read, then writes, reads and removes
 * values through the same manager.
 */
package com.galdador.c5photo.provider;

import android.app.Application;

import com.galdador.cloudbaselib.component.database.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.galdador.c5photo.testutil.DatabaseFixtures.oldDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {

    /**
     * One key is used for the seeded row and for every later read, write and removal, so the whole
     * round trip follows a single stored value.
     */
    private static final String KEY = "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH";

    /** Version 1 kept its values in preferences.db; the provider takes that file over. */
    @Test
    public void valuesOfTheOldFileAreReadWrittenAndRemovedAtTheAppsAuthority() {
        Application app = RuntimeEnvironment.getApplication();
        oldDatabase(app.getDatabasePath("preferences.db"), 1,
                "CREATE TABLE dataset (id INTEGER PRIMARY KEY, key TEXT, value TEXT)",
                "INSERT INTO dataset (key, value) VALUES ('" + KEY + "', '/sdcard/Old/')");

        // The first access through the manager comes before the existence check, so the old file
        // is expected to be deleted by the time one read has returned its value.
        assertEquals("/sdcard/Old/", PreferencesManager.getString(app, KEY, ""));
        assertFalse(app.getDatabasePath("preferences.db").exists());
        // The new value overwrites the migrated one under the same key, and the read two lines
        // later must return it instead of the old path.
        PreferencesManager.putString(app, KEY, "/sdcard/New/");
        PreferencesManager.putBoolean(app, "com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", true);
        assertEquals("/sdcard/New/", PreferencesManager.getString(app, KEY, ""));
        assertTrue(PreferencesManager.getBoolean(app, "com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", false));
        PreferencesManager.remove(app, KEY);
        // After remove, hasKey must be false, so removal deletes the key instead of leaving it
        // with an empty value.
        assertFalse(PreferencesManager.hasKey(app, KEY));
    }
}
