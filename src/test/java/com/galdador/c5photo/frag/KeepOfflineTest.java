/*
 * Checks the keep-offline round trip on the cloud PC photo beach. Selecting it, issuing menu item
 * 0 on the details fragment and running the download service must leave a local copy that matches
 * the fixture's source byte for byte, with status 8 both in the stored row and in the grid's
 * adapter item. Item 19 followed by another service run must delete that copy and set the row to
 * 33. A second test resets the StatFs shadow before the activity opens, then expects the low-space
 * toast and a row left at 33.
 */
package com.galdador.c5photo.frag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.testutil.CloudPcFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Keep a cloud photo offline from the "All photos" grid, and remove the local copy again. */
@RunWith(RobolectricTestRunner.class)
public class KeepOfflineTest {

    @Test
    public void keepOfflineDownloadsTheCopyAndRemoveDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        MainActivity main = CloudPcFixtures.openMain();
        Fragment photos = main.getSupportFragmentManager().findFragmentById(R.id.details);
        GridView grid = CloudPcFixtures.grid(main);

        CloudPcFixtures.select(grid, "beach");
        photos.onOptionsItemSelected(new RoboMenuItem(0));
        // The row is read only after the download service has run.
        CloudPcFixtures.runDownloadService(app);

        AdapterPhotoItem beach = CloudPcFixtures.row(app, "beach");
        assertEquals(8, beach.status);
        // Keeps the File so its removal can be checked after the second menu action.
        File copy = new File(beach.localCopyPath);
        // The fixture's source is camera/beach.jpg in the cache dir, and the downloaded copy must
        // equal it byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "camera/beach.jpg").toPath()),
                Files.readAllBytes(copy.toPath()));
        // the grid's item follows the download broadcasts
        assertEquals(8, ((AdapterPhotoItem) grid.getAdapter().getItem(CloudPcFixtures.position(grid, "beach"))).status);

        // beach is selected again before the second menu action.
        CloudPcFixtures.select(grid, "beach");
        photos.onOptionsItemSelected(new RoboMenuItem(19));
        CloudPcFixtures.runDownloadService(app);

        assertEquals(33, CloudPcFixtures.row(app, "beach").status);
        assertFalse(copy.exists());
    }

    @Test
    public void withoutFreeSpaceNothingIsDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        // Reset before the activity opens, so the StatFs shadow has no registered space when the
        // download is attempted.
        ShadowStatFs.reset();
        MainActivity main = CloudPcFixtures.openMain();
        Fragment photos = main.getSupportFragmentManager().findFragmentById(R.id.details);

        CloudPcFixtures.select(CloudPcFixtures.grid(main), "beach");
        photos.onOptionsItemSelected(new RoboMenuItem(0));
        CloudPcFixtures.runDownloadService(app);

        assertEquals(app.getString(R.string.message_no_enough_space), ShadowToast.getTextOfLatestToast());
        // 33 is the status the first test shows for a row with no local copy, so nothing was
        // stored.
        assertEquals(33, CloudPcFixtures.row(app, "beach").status);
    }
}
