/*
 * Drives the album list of a signed-in MainActivity and checks that each change reaches two
 * stores: the cloud PC's album metadata, read by cloudAlbums, and the local collection table, read
 * by collections. setUp seeds one cloud PC photo at Trip/a.jpg and a virtual album Best, syncs,
 * and only then starts the activity and opens section 2. The single test then creates, renames and
 * deletes in that order. Each step picks its row from the list that the step before it left.
 */
package com.galdador.c5photo.frag;

import static com.galdador.c5photo.testutil.CloudLibraryFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.EditText;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.provider.CloudMediaManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Create, rename and delete an album from My albums; the cloud PC and the collection table follow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditAlbumTest {

    private MainActivity mMain;
    private CcdiClient mClient;

    @Before
    public void setUp() throws Exception {
        installMediaStore();
        mClient = client();
        signIn(ME);
        cloudPcPhoto(mClient, "Trip/a.jpg", "2014-03-05 09:07");
        album(mClient, "--command create_virtual_album --folder_name Best --destination alb1 --objectid Photos/Trip/a.jpg");
        // The sync runs before startMain, so the activity opens on data that is already synced.
        sync(1, 0);
        mMain = startMain();
        openSection(mMain, 2);
    }

    private static List<String> collections() {
        // Reads the titles of rows that are not deleted from the media table URI built for the
        // current cloud PC id, then sorts them so the string comparison does not depend on query
        // order.
        Cursor c = app().getContentResolver().query(CloudMediaManager.getMediaTableUri(app(), 1,
                CloudStore.get(app()).getCloudPcId(), 2), new String[] {"title"}, "is_deleted=0", null, null);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        Collections.sort(names);
        return names;
    }

    private static List<String> cloudAlbums() {
        List<String> names = new ArrayList<String>();
        // Collects the album name of each raw metadata object and sorts them, so the assertions do
        // not depend on the order the store returns.
        for (igware.cloud.media_metadata.pb.MediaMetadata.MCAMetadataQueryObject o
                : CloudStore.get(app()).getRawMetaData("", "", 4)) {
            names.add(o.getCdo().getPhotoItem().getAlbumName());
        }
        Collections.sort(names);
        return names;
    }

    private void typeName(String name) {
        // Works on whichever dialog opened last, so it must follow the menu call that opens the
        // naming dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.dialog_create_editText);
        edit.setText(name);
    }

    private void selectRow(int row) {
        // Issues menu 17 before the click. row is a list position, so it depends on the sorted
        // order the section list shows.
        menu(mMain, 17);
        AbsListView list = sectionList(mMain);
        list.performItemClick(list, row, row);
    }

    @Test
    public void createRenameAndDeleteAnAlbum() {
        menu(mMain, 27);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An empty name can't be confirmed, and an existing one is refused.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        typeName("Best");
        press(AlertDialog.BUTTON_POSITIVE);
        // The list is unchanged from setUp, so the duplicate name added nothing.
        assertEquals("[Best, Trip]", cloudAlbums().toString());

        menu(mMain, 27);
        typeName("Summer");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Best, Summer, Trip]", cloudAlbums().toString());
        // From here on, both stores must agree after every step.
        assertEquals("[Best, Summer, Trip]", collections().toString());

        // Row 1 of [Best, Summer, Trip] is Summer, so Summer is the album renamed to Winter.
        selectRow(1);
        menu(mMain, 30);
        typeName("Winter");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Best, Trip, Winter]", cloudAlbums().toString());
        assertEquals("[Best, Trip, Winter]", collections().toString());

        // After the rename the order is [Best, Trip, Winter], so row 2 is Winter, the album that
        // is deleted.
        selectRow(2);
        menu(mMain, 13);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Best, Trip]", cloudAlbums().toString());
        assertEquals("[Best, Trip]", collections().toString());
    }
}
