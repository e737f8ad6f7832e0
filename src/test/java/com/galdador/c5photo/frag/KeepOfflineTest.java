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
import com.galdador.c5photo.testutil.J9Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J9: keep a cloud photo offline from the "All photos" grid, and remove the local copy again. */
@RunWith(RobolectricTestRunner.class)
public class KeepOfflineTest {

    @Test
    public void keepOfflineDownloadsTheCopyAndRemoveDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        J9Fixtures.cloudTrip(app);
        MainActivity main = J9Fixtures.openMain();
        Fragment photos = main.getSupportFragmentManager().findFragmentById(R.id.details);
        GridView grid = J9Fixtures.grid(main);

        J9Fixtures.select(grid, "beach");
        photos.onOptionsItemSelected(new RoboMenuItem(0));
        J9Fixtures.runDownloadService(app);

        AdapterPhotoItem beach = J9Fixtures.row(app, "beach");
        assertEquals(8, beach.status);
        File copy = new File(beach.localCopyPath);
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "camera/beach.jpg").toPath()),
                Files.readAllBytes(copy.toPath()));
        // the grid's item follows the download broadcasts
        assertEquals(8, ((AdapterPhotoItem) grid.getAdapter().getItem(J9Fixtures.position(grid, "beach"))).status);

        J9Fixtures.select(grid, "beach");
        photos.onOptionsItemSelected(new RoboMenuItem(19));
        J9Fixtures.runDownloadService(app);

        assertEquals(33, J9Fixtures.row(app, "beach").status);
        assertFalse(copy.exists());
    }

    @Test
    public void withoutFreeSpaceNothingIsDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        J9Fixtures.cloudTrip(app);
        ShadowStatFs.reset();
        MainActivity main = J9Fixtures.openMain();
        Fragment photos = main.getSupportFragmentManager().findFragmentById(R.id.details);

        J9Fixtures.select(J9Fixtures.grid(main), "beach");
        photos.onOptionsItemSelected(new RoboMenuItem(0));
        J9Fixtures.runDownloadService(app);

        assertEquals(app.getString(R.string.message_no_enough_space), ShadowToast.getTextOfLatestToast());
        assertEquals(33, J9Fixtures.row(app, "beach").status);
    }
}
