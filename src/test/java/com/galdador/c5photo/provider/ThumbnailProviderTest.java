/*
 * Exercises the thumbnail database behind the ThumbnailProvider authority. The first test covers
 * where the database file lives as external storage is mounted and ejected, and which tables a
 * sign-out cleanup empties. Because the move on mount finishes asynchronously, that test polls
 * Sys.getCurrentThumbDBPath until it reports the new folder. The second test seeds a
 * schema-version-8 file and checks through the content resolver which tables remain after the
 * upgrade.
 */
package com.galdador.c5photo.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.utility.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static com.galdador.c5photo.testutil.DatabaseFixtures.count;
import static com.galdador.c5photo.testutil.DatabaseFixtures.oldDatabase;
import static com.galdador.c5photo.testutil.DatabaseFixtures.startCleanUpAsMainActivityDoes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailProviderTest {

    /**
     * Content URI prefix; a table name is appended to reach one table, e.g. AUTHORITY +
     * "DBThumbs_photocloud".
     */
    private static final String AUTHORITY = "content://com.galdador.c5photo.ThumbnailProvider/";

    /** The database follows a mounted storage; on sign-out its cloud thumbnails are deleted there. */
    @Test
    public void databaseMovesToMountedStorageAndLosesCloudThumbsAtSignOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Account ann = new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD");
        AccountManager.get(app).addAccountExplicitly(ann, null, null);
        // The account exists during this first cleanup, so it runs in the signed-in case and
        // leaves the cloud thumbnails that the later sign-out must delete.
        startCleanUpAsMainActivityDoes(app);
        ThumbsDBManager thumbs = new ThumbsDBManager(app, 2);
        // One cloud and one local thumbnail, so the sign-out checks can show the cloud table
        // emptied while the local table keeps its single row.
        thumbs.insertCloudThumbnail("o1", "270x270_1", new byte[] { 1 }, 0);
        thumbs.insertThumb(ThumbsDBManager.TABLE_LOCAL, "11", 11, null, "270x270_1", new byte[] { 2 }, 90);
        // Before any mount, the database file sits in the app's external cache folder.
        File cacheDb = new File(app.getExternalCacheDir(), "ThumbsDatabases");
        assertTrue(cacheDb.exists());

        File mount = new File(Environment.getExternalStorageDirectory(), "sdcard1");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mount)));
        // Expected new location: the mount's Android/data/<package>/cache folder. It ends in "/"
        // because getCurrentThumbDBPath is compared as a string with that trailing slash.
        String moved = new File(mount, "Android/data/" + app.getPackageName() + "/cache").getPath() + "/";
        // The move finishes off the test thread. The loop idles the main looper and sleeps 20 ms
        // at most 100 times (about 2 seconds), stopping as soon as the path matches.
        for (int i = 0; i < 100 && !moved.equals(Sys.getCurrentThumbDBPath(app, null)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle lets main-thread work queued by the move run before the path is asserted.
        ShadowLooper.idleMainLooper();
        assertEquals(moved, Sys.getCurrentThumbDBPath(app, null));
        // Orientation 90 was written before the mount, so reading it back here shows the existing
        // rows moved with the file.
        assertEquals(90, thumbs.getOrientation(ThumbsDBManager.TABLE_LOCAL, "11", 11));
        thumbs.insertCloudThumbnail("o2", "270x270_1", new byte[] { 3 }, 0);
        assertTrue(new File(moved, "ThumbsDatabases").exists());

        AccountManager.get(app).removeAccountExplicitly(ann);
        startCleanUpAsMainActivityDoes(app);
        // The sign-out cleanup empties the cloud thumbnail table, while the local table keeps its
        // one row.
        assertEquals(0, count(resolver, Uri.parse(AUTHORITY + "DBThumbs_photocloud")));
        assertEquals(1, count(resolver, Uri.parse(AUTHORITY + "DBThumbs_photo")));

        // Ejected: back to the cache folder.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(mount)));
        // The eject is expected to be handled within one main-looper idle, unlike the mount, which
        // needed polling.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getExternalCacheDir().getPath() + "/", Sys.getCurrentThumbDBPath(app, null));
        // The file must be deleted from the mount, not only left behind while the path switches
        // back.
        assertFalse(new File(moved, "ThumbsDatabases").exists());
    }

    @Test
    public void upgradeFromVersion8DropsTheOriginalSizeTables() {
        Application app = RuntimeEnvironment.getApplication();
        File path = new File(app.getExternalCacheDir(), "ThumbsDatabases");
        // Version 8 with an extra _origin table and one cloud row. Opening through the provider
        // upgrades the file: the cloud row must survive and the _origin URI must return a null
        // cursor.
        oldDatabase(path, 8,
                ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_PHOTO_CLOUD,
                "CREATE TABLE DBThumbs_photocloud_origin (_id INTEGER PRIMARY KEY, cloud_id TEXT)",
                "INSERT INTO DBThumbs_photocloud (cloud_id, thumb_key) VALUES ('o1', '270x270_1')");

        ContentResolver resolver = app.getContentResolver();
        assertEquals(1, count(resolver, Uri.parse(AUTHORITY + "DBThumbs_photocloud")));
        assertEquals(null, resolver.query(Uri.parse(AUTHORITY + "DBThumbs_photocloud_origin"), null, null, null, null));
    }
}
