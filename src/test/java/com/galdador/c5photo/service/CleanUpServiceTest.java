/*
 * Checks what the app's startup cleanup does once the cloud account has disappeared. While the
 * account exists, a start asks only for action 2. The test then fills every per-account store:
 * media, share and pin tables, the pin_temp folder, the download location, a premium flag and the
 * download queue. After the account is removed, a second start must ask for actions 1 and 2 and
 * leave all those stores emptied or reset. startCleanUpAsMainActivityDoes returns the requested
 * actions, which is how the two starts are told apart.
 */
package com.galdador.c5photo.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.provider.PinDbProvider;
import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.cloudbaselib.component.database.DownloadDBManager;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.utility.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static com.galdador.c5photo.testutil.DatabaseFixtures.count;
import static com.galdador.c5photo.testutil.DatabaseFixtures.startCleanUpAsMainActivityDoes;
import static com.galdador.c5photo.testutil.DatabaseFixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CleanUpServiceTest {

    /**
     * The same download-path key the preferences test uses; its absence after cleanup is asserted.
     */
    private static final String DOWNLOAD_PATH = "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH";
    /**
     * Name of a SharedPreferences file; TRIAL_EXPIRED is a boolean key inside it.
     */
    private static final String PREMIUM = "com.galdador.c5photo.PREMIUM_PREFRERNCES";
    private static final String TRIAL_EXPIRED = "com.galdador.c5photo.PREFERENCE_PREMIUM_FREE_TRIAL_EXPIRED";

    @Test
    public void signOutWipesTheCloudDataOfTheAccountAndPurgesOldDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Account ann = new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD");
        AccountManager.get(app).addAccountExplicitly(ann, null, null);
        // The app starts while ann is signed in: only the download purge is asked for.
        assertEquals(Arrays.asList(2), startCleanUpAsMainActivityDoes(app));

        // What sync, share, pin and download left on the device for ann.
        Uri photos = CloudMediaManager.getMediaTableUri(app, 42L);
        // Both URIs are built for id 42. After cleanup, the photo URI is expected to answer a
        // query with null instead of an empty cursor.
        Uri albums = CloudMediaManager.getMediaTableUri(app, 1, 42L, 2);
        assertTrue(resolver.insert(photos, values("object_id", "o1")) != null);
        resolver.insert(albums, values("collection_id_ref", "a1"));
        Uri[] shareTables = { ShareDBManager.ShareItemDBManager.SHAREITEM_TABLE_URI,
                ShareDBManager.ShareAlbumDBManager.SHARE_ALBUM_TABLE_URI,
                ShareDBManager.RecipientListDBManager.SHARELIST_TABLE_URI,
                ShareDBManager.ShareWithMeItemDBManager.SHARE_WITH_ME_TABLE_URI,
                ShareDBManager.ShareWithMeAlbumDBManager.SHARE_WITH_ME_ALBUM_TABLE_URI };
        // Each share table gets one row with _id 7, so a count of zero later proves a deletion and
        // not a table that was never filled.
        for (Uri table : shareTables) {
            assertTrue(resolver.insert(table, values("_id", "7")) != null);
        }
        resolver.insert(PinDbProvider.DBPinItem.URI, values(PinDbProvider.DBPinItem.OBJECT_ID, "o1"));
        resolver.insert(PinDbProvider.DBPinAlbum.URI, values(PinDbProvider.DBPinAlbum.OBJECT_ID, "a1"));
        File pinTemp = new File(app.getExternalCacheDir(), "pin_temp/o1.jpg");
        pinTemp.getParentFile().mkdirs();
        // A file inside pin_temp; cleanup must remove the whole folder, not only the pin rows.
        assertTrue(pinTemp.createNewFile());
        // Gives the download location a value so the later hasKey(DOWNLOAD_PATH) check tests an
        // actual removal.
        Sys.setDownloadStorageLocation(app, "/storage/sdcard1/Photos/");
        // commit writes synchronously, so the flag is stored before the cleanup reads it.
        app.getSharedPreferences(PREMIUM, Context.MODE_PRIVATE).edit().putBoolean(TRIAL_EXPIRED, true).commit();
        DownloadDBManager downloads = new DownloadDBManager(app);
        long waiting = downloads.insertItem("http://127.0.0.1:1/a.jpg", "/sdcard/a.jpg", "t1");
        // Two queue rows under the same tag. The second is set to status 8, the status a fetched
        // row gets, so the purge has one finished and one waiting row to tell apart.
        long finished = downloads.insertItem("http://127.0.0.1:1/b.jpg", "/sdcard/b.jpg", "t1");
        DownloadDBManager.DownloadDBItem done = downloads.getItemById(finished);
        done.status = 8;
        downloads.updateItem(done, 8);

        // Ann is removed in the system settings; the app's next start cleans up.
        AccountManager.get(app).removeAccountExplicitly(ann);
        // With the account gone, the same start now asks for action 1 and then action 2.
        assertEquals(Arrays.asList(1, 2), startCleanUpAsMainActivityDoes(app));

        assertEquals(0, count(resolver, Uri.parse("content://com.galdador.c5photo.provider.CloudMediaProvider/psn_media_table")));
        assertNull(resolver.query(photos, null, null, null, null));
        for (Uri table : shareTables) {
            assertEquals(table.toString(), 0, count(resolver, table));
        }
        assertEquals(0, count(resolver, PinDbProvider.DBPinItem.URI));
        assertEquals(0, count(resolver, PinDbProvider.DBPinAlbum.URI));
        assertFalse(pinTemp.getParentFile().exists());
        assertFalse(PreferencesManager.hasKey(app, DOWNLOAD_PATH));
        // The default passed here is true, so reading false proves cleanup rewrote the flag to
        // false instead of removing it.
        assertFalse(app.getSharedPreferences(PREMIUM, Context.MODE_PRIVATE).getBoolean(TRIAL_EXPIRED, true));
        // The default is false, so reading true proves cleanup set the auto-archive guide flag.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("com.galdador.c5photo.PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL", false));
        // The first stopped service must be CcdEventService, so cleanup also stops the event
        // service.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(CcdEventService.class.getName(), stopped.getComponent().getClassName());
        // Action 2: only the download still waiting is kept.
        assertTrue(downloads.getItemById(waiting) != null);
        assertNull(downloads.getItemById(finished));
    }
}
