/*
 * Builds a cloud library with the fixture helpers, starts MainActivity and reads the drawer
 * section's album list straight from its adapter's backing list. setUp creates the albums and
 * shares and runs three sync passes, so every list is filled before the activity starts. The tests
 * compare name-and-count strings to check the default A to Z order, the reversed order from the
 * alphabet filter, the shared lists in each direction, and the photos an opened album shows.
 */
package com.galdador.c5photo.frag;

import static com.galdador.c5photo.testutil.CloudLibraryFixtures.*;
import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The drawer's album lists, their A-Z order, and opening an album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumFragTest {

    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        installMediaStore();
        CcdiClient client = client();
        holidayShareAndBestAlbum(client);
        album(client, "--command create_virtual_album --folder_name Family --destination alb2 --objectid Photos/c.jpg");
        share(client, devicePhoto("IMG_1.jpg", "2015-07-02 11:00"), "Party", FRIEND);
        // All three sync passes finish before startMain, so the activity's first queries already
        // see every album and share.
        sync(1, 0);
        sync(1, 4);
        sync(1, 5);
        mMain = startMain();
    }

    private List<String> albums() {
        AbsListView list = sectionList(mMain);
        // The adapter's private mContentList is read by reflection, and only the first getCount()
        // rows are taken, in the order shown.
        List<?> rows = ReflectionHelpers.getField(list.getAdapter(), "mContentList");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AdapterAlbumItem album = (AdapterAlbumItem) rows.get(i);
            // Each entry reads like Best 2: the album name, a space and its photo count.
            names.add(album.name + " " + album.photoCount);
        }
        return names;
    }

    @Test
    public void myAlbumsListsTheAlbumsAToZAndOpensOne() {
        openSection(mMain, 2);
        assertEquals("[Best 2, Family 1, Photos 1, Trip 2]", albums().toString());
        mMain.findViewById(R.id.filter_menu_alphabet).performClick();
        clickPopupRow("Z - A");
        // Z - A reverses the whole list and leaves the counts unchanged.
        assertEquals("[Trip 2, Photos 1, Family 1, Best 2]", albums().toString());
        // After the reversal, row 3 is Best, so its two photos are the ones checked next.
        openRow(mMain, 3);
        // An album opens oldest first.
        assertEquals("[c, a]", shownPhotos(mMain).toString());
    }

    @Test
    public void sharedListsShowBothDirections() {
        openSection(mMain, 8);
        assertEquals("[Party 1]", albums().toString());
        openSection(mMain, 7);
        assertEquals("[Holiday 1]", albums().toString());
        // Row 0 is Holiday, the only entry in this list, and it holds sunset.jpg.
        openRow(mMain, 0);
        assertEquals("[sunset.jpg]", shownPhotos(mMain).toString());
    }
}
