package com.galdador.c5photo.frag.uicmp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder.DetailDialogInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J10: the details dialog shows a photo's values, "Unknown" for empty ones, and hides flagged rows. */
@RunWith(RobolectricTestRunner.class)
public class DetailDialogTest {

    private static String text(View root, int id) {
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
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        assertEquals("beach.jpg", text(root, R.id.detail_content_item1));
        assertEquals(activity.getString(R.string.unknown), text(root, R.id.detail_content_item2));
        assertEquals("JPEG", text(root, R.id.detail_content_item3));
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
        assertEquals("7", text(root, R.id.detail_content_item3));
        assertEquals("3 MB", text(root, R.id.detail_content_item4));
    }
}
