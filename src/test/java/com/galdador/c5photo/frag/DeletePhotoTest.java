/*
 * Each test selects photos in the grid through the multi-select menu, starts a removal from the
 * menu, and confirms the dialog. It then checks the cloud store's raw metadata, the device file or
 * the shared-with-me list. setUp builds the shared-with-me holiday photo, the Best album and a
 * device photo, syncs them, and starts MainActivity. The library helper lists object ids per
 * collection so that results can be compared as sorted strings.
 */
package com.galdador.c5photo.frag;

import static com.galdador.c5photo.testutil.CloudLibraryFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.GridView;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;

import igware.cloud.media_metadata.pb.MediaMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

/** Delete photos, remove them from an album, hide shared-with-me items, each through the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeletePhotoTest {

    private MainActivity mMain;
    /**
     * Kept so a test can check that the device file itself is gone after a delete.
     */
    private File mDevicePhoto;

    @Before
    public void setUp() throws Exception {
        installMediaStore();
        CcdiClient client = client();
        holidayShareAndBestAlbum(client);
        mDevicePhoto = devicePhoto("IMG_1.jpg", "2015-07-02 11:00");
        sync(1, 0);
        sync(1, 5);
        mMain = startMain();
    }

    /**
     * Turns on multi-select with menu item 17, then clicks each given grid position, passing the
     * same number as both position and id.
     */
    private void select(int... rows) {
        menu(mMain, 17);
        GridView grid = ReflectionHelpers.getField(mMain.getSupportFragmentManager().findFragmentById(R.id.details), "mGridView");
        for (int row : rows) {
            grid.performItemClick(grid.getChildAt(row), row, row);
        }
    }

    /**
     * Collects object ids from the store's raw metadata for one collection; the TreeSet sorts them
     * and drops duplicates, so the asserted strings are in id order.
     */
    private static java.util.Set<String> library(String collectionId) {
        java.util.Set<String> ids = new java.util.TreeSet<String>();
        for (MediaMetadata.MCAMetadataQueryObject o : CloudStore.get(app()).getRawMetaData(collectionId, "", 1)) {
            ids.add(o.getCdo().getObjectId());
        }
        return ids;
    }

    @Test
    public void deleteDeviceAndCloudPhotos() {
        assertEquals("[IMG_1, b, a, c]", shownPhotos(mMain).toString());
        // Rows 0 and 1 are IMG_1 and b, so one pass deletes a device file and a cloud object.
        select(0, 1);
        menu(mMain, 13);
        press(AlertDialog.BUTTON_POSITIVE);
        idle(30);
        assertFalse(mDevicePhoto.exists());
        // After the delete only a.jpg and c.jpg remain in the library; b.jpg is gone.
        assertEquals("[Photos/Trip/a.jpg, Photos/c.jpg]", library("").toString());
        assertEquals("[a, c]", shownPhotos(mMain).toString());
    }

    @Test
    public void removeFromAlbumKeepsThePhotoUnlessAlsoDeleteIsChecked() {
        openSection(mMain, 2);
        openRow(mMain, 0);
        assertEquals("[c, a]", shownPhotos(mMain).toString());
        // Row 1 in this album is a; without the also-delete box it leaves alb1 but stays in the
        // library.
        select(1);
        menu(mMain, 13);
        press(AlertDialog.BUTTON_POSITIVE);
        idle(30);
        assertEquals("[Photos/c.jpg]", library("alb1").toString());
        assertEquals("[Photos/Trip/a.jpg, Photos/Trip/b.jpg, Photos/c.jpg]", library("").toString());

        // Row 0 is now c; checking also-delete removes it from the library as well as from the
        // album.
        select(0);
        menu(mMain, 13);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cb_also_delete)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        idle(30);
        assertEquals("[Photos/Trip/a.jpg, Photos/Trip/b.jpg]", library("").toString());
    }

    @Test
    public void hideSharedWithMePhoto() {
        openSection(mMain, 7);
        openRow(mMain, 0);
        select(0);
        // Menu item 40 followed by the positive button must leave the shared-with-me query empty.
        menu(mMain, 40);
        press(AlertDialog.BUTTON_POSITIVE);
        idle(30);
        assertEquals(0, CloudStore.get(app()).querySharedWithMe().size());
    }
}
