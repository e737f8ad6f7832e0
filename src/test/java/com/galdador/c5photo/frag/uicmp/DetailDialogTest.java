/*
 * Checks what DetailDialog writes into its numbered content rows. Two tests fill a
 * DetailDialogInfo by hand. In the photo case (type 0), one empty and one UNKNOWN field give the
 * unknown string in row 2 and a hidden row 5, and the date is reformatted. In the shared-with-me
 * album case (type 3), the sender shows in row 2 before the count and size. The third test seeds
 * and syncs one cloud PC photo, selects it first in the photo grid and then its album in section
 * 2, and opens the dialog through menu 12 for each.
 */
package com.galdador.c5photo.frag.uicmp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import static com.galdador.c5photo.testutil.CloudLibraryFixtures.*;

import android.widget.AbsListView;
import android.widget.GridView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder.DetailDialogInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/** The details dialog shows a photo's values, "Unknown" for empty ones, and hides flagged rows; the menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class DetailDialogTest {

    private static String text(View root, int id) {
        // Reads a row's text by id, and the view found must be a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void photoDetailsShowTheirValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetailDialogInfo info = new DetailDialogInfo();
        info.type = 0;
        info.title = "beach.jpg";
        info.format = "JPEG";
        info.dateTaken = "2014-01-02T10:11:12";
        info.fileSize = "1.2 MB";
        info.album = "";
        info.resolution = DetailDialogInfo.UNKNOWN;

        new DetailDialog(activity, info).show();
        // Rows are read from the decor view of the dialog shown last.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        assertEquals("beach.jpg", text(root, R.id.detail_content_item1));
        assertEquals(activity.getString(R.string.unknown), text(root, R.id.detail_content_item2));
        assertEquals("JPEG", text(root, R.id.detail_content_item3));
        // 2014-01-02T10:11:12 appears as 20140102 10:11:12: the dashes are dropped and the T
        // becomes a space.
        assertEquals("20140102 10:11:12", text(root, R.id.detail_content_item4));
        assertEquals(View.GONE, root.findViewById(R.id.detail_content_item5).getVisibility());
        assertEquals("1.2 MB", text(root, R.id.detail_content_item6));
    }

    @Test
    public void sharedWithMeAlbumShowsSenderInsteadOfCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetailDialogInfo info = new DetailDialogInfo();
        info.type = 3;
        info.isSWM = true;
        info.filename = "Trip";
        info.sender = "ann@example.com";
        info.photoCount = 7;
        info.fileSize = "3 MB";

        new DetailDialog(activity, info).show();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        assertEquals("Trip", text(root, R.id.detail_content_item1));
        assertEquals("ann@example.com", text(root, R.id.detail_content_item2));
        // photoCount 7 shows as the text 7 in the third row, after the sender.
        assertEquals("7", text(root, R.id.detail_content_item3));
        assertEquals("3 MB", text(root, R.id.detail_content_item4));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailsMenuShowsTheSelectedPhotoAndAlbum() throws Exception {
        installMediaStore();
        CcdiClient client = client();
        signIn(ME);
        cloudPcPhoto(client, "Trip/a.jpg", "2014-03-05 09:07");
        sync(1, 0);
        MainActivity main = startMain();

        menu(main, 17);
        // The grid is a private field of the details fragment, so it is read by reflection.
        GridView grid = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.details), "mGridView");
        // Position 0 is the only photo after the sync.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        menu(main, 12);
        // The expected size is formatted from the fixture's source file src/Trip_a.jpg with the
        // same helper, so the test does not hard-code a byte count.
        String size = com.galdador.cloudbaselib.utility.Sys.getSizeString(main,
                new java.io.File(app().getCacheDir(), "src/Trip_a.jpg").length());
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("a.jpg", text(root, R.id.detail_content_item1));
        assertEquals("jpg", text(root, R.id.detail_content_item3));
        // The fixture's time, 2014-03-05 09:07, appears with :00 seconds added.
        assertEquals("20140305 09:07:00", text(root, R.id.detail_content_item4));
        assertEquals("8x6", text(root, R.id.detail_content_item5));
        assertEquals(size, text(root, R.id.detail_content_item6));
        ShadowDialog.getLatestDialog().dismiss();

        // Section 2 lists albums. Trip holds only a.jpg, so it shows 1 photo and 0 videos, and the
        // album size equals the photo's size.
        openSection(main, 2);
        menu(main, 17);
        AbsListView list = sectionList(main);
        list.performItemClick(list, 0, 0);
        menu(main, 12);
        // The album's name, photo and video counts and size.
        root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Trip", text(root, R.id.detail_content_item1));
        assertEquals("1", text(root, R.id.detail_content_item3));
        assertEquals("0", text(root, R.id.detail_content_item4));
        assertEquals(size, text(root, R.id.detail_content_item5));
    }
}
