/*
 * Runs the add-to-album flow against a fake cloud library. The fixtures install a media store,
 * sign in, place cloud-PC photos and albums through the CCDI client and sync, and then
 * MainActivity is started. pickAndAdd selects the first grid photo through the menu and builds
 * AddToAlbumActivity from the intent that main started. addInto ticks one album row by name and
 * presses Add. Results are read back from the CloudStore, either as the raw metadata entries of
 * one object (one album name each) or as the shared-by-me list.
 */
package com.galdador.c5photo.activity;

import static com.galdador.c5photo.testutil.CloudLibraryFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.testutil.ShareFixtures;

import igware.gvm.pb.CcdiRpc;
import igware.cloud.media_metadata.pb.MediaMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Photos picked in the grid are added to an existing album, a new one or a shared-by-me album (AddToAlbumActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddToAlbumActivityTest {

    /**
     * Each metadata entry for the object gives one album name; sorting lets the result be compared
     * as a fixed string whatever order the store returns.
     */
    private static List<String> albumsOf(String objectId) {
        List<String> names = new ArrayList<String>();
        for (MediaMetadata.MCAMetadataQueryObject o : CloudStore.get(app()).getRawMetaData("", objectId, 1)) {
            names.add(o.getCdo().getPhotoItem().getAlbumName());
        }
        Collections.sort(names);
        return names;
    }

    /** Picks the first photo of the grid and starts "add to my albums" as the menu does. */
    private static AddToAlbumActivity pickAndAdd(MainActivity main) {
        menu(main, 17);
        // The grid comes from the details fragment's private field by reflection, so renaming that
        // field breaks this helper.
        GridView grid = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.details), "mGridView");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        menu(main, 26);
        // Robolectric only records the started activity, so its intent is taken from main's shadow
        // and used to build the activity here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AddToAlbumActivity add = Robolectric.buildActivity(AddToAlbumActivity.class, intent).setup().get();
        idle(40);
        return add;
    }

    /** Checks the album of that name in the list and presses Add. */
    private static void addInto(AddToAlbumActivity add, String name) {
        // If several rows match, the last one is used; if none match, row stays -1 and is passed
        // on as is.
        List<AdapterItem> albums = ReflectionHelpers.getField(add, "mAdapterList");
        int row = -1;
        for (int i = 0; i < albums.size(); i++) {
            if (name.equals(albums.get(i).name)) {
                row = i;
            }
        }
        AbsListView list = ReflectionHelpers.getField(add, "mAbsListView");
        // The list view itself is passed as the clicked view, with the row index as both position
        // and id.
        list.performItemClick(list, row, row);
        add.findViewById(R.id.add_btn).performClick();
    }

    @Test
    public void selectedPhotoGoesIntoAnExistingAndANewAlbum() throws Exception {
        installMediaStore();
        CcdiClient client = client();
        signIn(ME);
        cloudPcPhoto(client, "Trip/a.jpg", "2014-03-05 09:07");
        cloudPcPhoto(client, "c.jpg", "2013-01-01 10:00");
        // Best is created holding only c.jpg, so a.jpg starts out only in its folder album Trip.
        album(client, "--command create_virtual_album --folder_name Best --destination alb1 --objectid Photos/c.jpg");
        sync(1, 0);
        MainActivity main = startMain();

        AddToAlbumActivity add = pickAndAdd(main);
        addInto(add, "Best");
        idle(40);
        // a.jpg keeps its folder album and gains Best, which sorts first.
        assertEquals("[Best, Trip]", albumsOf("Photos/Trip/a.jpg").toString());

        add = pickAndAdd(main);
        // A second pick opens the screen again; the create menu shows a dialog, and its name box
        // and positive button make the new album Summer holding the photo.
        shadowOf(add).clickMenuItem(R.id.action_create_album);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_create_editText)).setText("Summer");
        press(AlertDialog.BUTTON_POSITIVE);
        idle(40);
        assertEquals("[Best, Summer, Trip]", albumsOf("Photos/Trip/a.jpg").toString());
    }

    /** The share path decodes the photo with BitmapFactory.decodeFile, which the native graphics can't open here. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void selectedPhotoGoesIntoASharedByMeAlbum() throws Exception {
        installMediaStore();
        CcdiClient client = client();
        ShareFixtures.shareAs(app(), ME, "Trip", "beach.jpg", FRIEND);
        signIn(ME);
        cloudPcPhoto(client, "c.jpg", "2013-01-01 10:00");
        sync(1, 0);
        sync(1, 4);
        MainActivity main = startMain();

        AddToAlbumActivity add = pickAndAdd(main);
        addInto(add, "Trip");
        // The toast marks the end of the add; the looper is idled inside the poll so main-thread
        // work queued by the share can run.
        ShareFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper();
                return ShadowToast.getLatestToast() != null;
            }
        });
        CloudStore store = CloudStore.get(app());
        List<String> shared = new ArrayList<String>();
        for (CcdiRpc.SharedFilesQueryObject f : store.querySharedByMe()) {
            shared.add(f.getOpaqueMetadata());
        }
        // the picked cloud-PC photo joins beach.jpg in "Trip" (same share album id) and reaches its recipient
        assertEquals(shared.toString(), 2, shared.size());
        // The first entry is the existing beach.jpg share; its ShareAlbumId is the id the added
        // photo must carry.
        String albumId = new org.json.JSONObject(shared.get(0)).getString("ShareAlbumId");
        org.json.JSONObject added = new org.json.JSONObject(shared.get(1));
        // Joining the three fields gives one readable comparison, for example "Photos/c.jpg Trip
        // <id>".
        assertEquals("Photos/c.jpg Trip " + albumId, added.getString("CloudObjectId") + " "
                + added.getString("AlbumName") + " " + added.getString("ShareAlbumId"));
        signIn(FRIEND);
        // The recipient now sees both photos of the album.
        assertEquals(2, store.querySharedWithMe().size());
    }
}
