/*
 * Drives PhotoSyncService against the fake cloud and media store built in setUp, and reads the
 * results straight from the media and share tables through the content resolver. setUp has FRIEND
 * share one photo to ME, then as ME adds two cloud PC photos, a virtual album, a PicStream photo,
 * a shared device photo and an unshared one. Each test calls sync with two numbers and compares
 * sorted column values rendered as strings. The value sync returns tells whether the run found a
 * change.
 */
package com.galdador.c5photo.service;

import static com.galdador.c5photo.testutil.CloudLibraryFixtures.*;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.igware.SharedFilesStoredObject;
import com.galdador.c5photo.provider.CloudMediaManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** PhotoSyncService, started as MainActivity starts it, mirrors the device and the cloud into the app's databases. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSyncServiceTest {

    /**
     * Client kept from setUp so tests can add albums, shares and stored files after the initial
     * fixtures.
     */
    private CcdiClient mClient;

    @Before
    public void setUp() throws Exception {
        installMediaStore();
        mClient = client();
        // Sign-in order matters: FRIEND shares first, then ME signs in, so every later cloud
        // object, album and share belongs to ME.
        signIn(FRIEND);
        share(mClient, jpeg(new File(app().getCacheDir(), "friend"), "sunset.jpg", "2016-08-01 18:00"), "Holiday", ME);
        signIn(ME);
        cloudPcPhoto(mClient, "Trip/a.jpg", "2014-03-05 09:07");
        cloudPcPhoto(mClient, "c.jpg", "2013-01-01 10:00");
        // Creates virtual album alb1 holding Trip/a.jpg; the rename test and the collection_id_ref
        // query refer to alb1.
        album(mClient, "--command create_virtual_album --folder_name Best --destination alb1 --objectid Photos/Trip/a.jpg");
        picStream(mClient, jpeg(new File(app().getCacheDir(), "pcs"), "pcs1.jpg", "2015-07-20 10:00"));
        share(mClient, devicePhoto("IMG_1.jpg", "2015-07-02 11:00"), "Party", FRIEND);
        devicePhoto("IMG_2.jpg", "2016-01-02 11:00");
    }

    /**
     * Returns one column of all matching rows (all rows when where is null), sorted so the string
     * comparisons do not depend on row order, e.g. "[Best, Photos, Trip]". A null cursor would
     * make moveToNext throw.
     */
    private static List<String> rows(Uri uri, String column, String where) {
        List<String> list = new ArrayList<String>();
        Cursor c = app().getContentResolver().query(uri, new String[] {column}, where, null, null);
        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();
        Collections.sort(list);
        return list;
    }

    /**
     * Media table URI for the current cloud PC id. The tests read photo rows from category 0,
     * album titles from 1 and album members from 2.
     */
    private static Uri table(int category) {
        return CloudMediaManager.getMediaTableUri(app(), category, CloudStore.get(app()).getCloudPcId(), 2);
    }

    private static Uri shareTable(String table) {
        return Uri.parse("content://com.galdador.c5photo.provider.AcerShareProvider/" + table);
    }

    @Test
    public void syncFillsTheTablesFromDeviceAndCloud() {
        assertEquals(PhotoSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE, sync(1, 0));
        assertEquals(PhotoSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE, sync(1, 4));
        assertEquals(PhotoSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE, sync(1, 5));

        // Each row's date bucket is the year and month it was taken.
        assertEquals("[IMG_1 1 201507, IMG_2 1 201601, a 2 201403, c 2 201301, pcs1 6 201507]",
                rows(table(0), "title || ' ' || source || ' ' || date_filter", null).toString());
        // Photos and Trip come from the cloud folder paths; Best comes from the virtual album.
        assertEquals("[Best, Photos, Trip]", rows(table(1), "title", null).toString());
        assertEquals("[Photos/Trip/a.jpg]", rows(table(2), "object_id", "collection_id_ref='alb1'").toString());
        // shareitem holds what ME shared; shareWithMeItem holds what FRIEND shared, with
        // share_account naming the sharer.
        assertEquals("[IMG_1.jpg Party]", rows(shareTable("shareitem"), "file_name || ' ' || album_name", null).toString());
        assertEquals("[sunset.jpg Holiday ann@example.com]",
                rows(shareTable("shareWithMeItem"), "file_name || ' ' || album_name || ' ' || share_account", null).toString());
    }

    @Test
    public void syncFollowsUpdatesAndDeletes() {
        sync(1, 0);
        // A second sync with nothing altered must report no change; this is the baseline for the
        // updates below.
        assertEquals(PhotoSyncService.SYNC_RESULT_SUCCESS_NO_CHANGE, sync(1, 0));

        app().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "title='IMG_2'", null);
        CloudStore.get(app()).deleteLibraryObject("Photos/c.jpg");
        album(mClient, "--command rename_virtual_album --source alb1 --destination alb1 --rename Best ever");
        // sync(3, 0) reports the change and the album list shows the rename. Photos drops out
        // because c.jpg was its only photo outside Trip.
        assertEquals(PhotoSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE, sync(3, 0));
        assertEquals("[Best ever, Trip]", rows(table(1), "title", null).toString());
        assertEquals(PhotoSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE, sync(1, 0));

        // The later sync(1, 0) removes IMG_2, deleted from the media store, and c, deleted from
        // the cloud.
        assertEquals("[IMG_1, a, pcs1]", rows(table(0), "title", null).toString());
        assertEquals("[Best ever, Trip]", rows(table(1), "title", null).toString());
    }

    @Test
    public void syncKeepsASharedAlbumWithAnUndatedPhoto() throws Exception {
        // A second photo in "Party" whose stored metadata has no Date.
        File f = devicePhoto("IMG_3.jpg", "2015-07-03 11:00");
        // Metadata built by hand without a Date field, then stored and shared directly through
        // PhotoShareManager instead of the share helper.
        JSONObject meta = new JSONObject();
        meta.put("SharerAccount", CloudStore.get(app()).getUserName());
        meta.put("FileName", f.getName());
        meta.put("AlbumName", "Party");
        meta.put("ShareAlbumId", "Party@" + CloudStore.get(app()).getUserName());
        meta.put("Format", "JPG");
        meta.put("FileSize", String.valueOf(f.length()));
        meta.put("Resolution", "8x6");
        PhotoShareManager psm = mClient.getPhotoShareManager();
        SharedFilesStoredObject stored = psm.storeFile(f.getPath(), meta.toString(), null);
        psm.shareFile(stored.getCompId(), stored.getStoredName(), FRIEND, false);

        assertEquals(PhotoSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE, sync(1, 4));
        assertEquals("[IMG_1.jpg Party, IMG_3.jpg Party]",
                rows(shareTable("shareitem"), "file_name || ' ' || album_name", null).toString());
        // One ShareAlbum row means both photos, the undated one included, are grouped into the
        // same Party album.
        assertEquals("[Party]", rows(shareTable("ShareAlbum"), "_album_name", null).toString());
    }

    @Test
    public void aRecipientsShareCountRisesWithASecondSharedAlbum() throws Exception {
        sync(1, 4);
        // shared_count counts albums shared with the recipient: one after Party, two once Picnic
        // is shared as well.
        assertEquals("[ann@example.com 1]", rows(shareTable("sharelist"), "email || ' ' || shared_count", null).toString());

        share(mClient, devicePhoto("IMG_4.jpg", "2016-02-02 11:00"), "Picnic", FRIEND);
        sync(1, 4);
        assertEquals("[ann@example.com 2]", rows(shareTable("sharelist"), "email || ' ' || shared_count", null).toString());
    }
}
