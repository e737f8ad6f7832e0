/*
 * Drives the details fragment's options menu under Robolectric with two cloud photos selected,
 * then checks what reaches the system chooser. The fixtures build a cloud library and open
 * MainActivity. Item 7 is then sent to the R.id.details fragment, the looper is idled, and the
 * started activity is read back from the application shadow. The first case compares each shared
 * file byte for byte with the fixture's cached copy. The second removes the object from the cloud
 * store first and expects no activity, only the error toast.
 */
package com.galdador.c5photo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.galdador.android_services.CloudStore;
import com.galdador.c5photo.R;
import com.galdador.c5photo.testutil.CloudPcFixtures;
import com.galdador.c5photo.testutil.InstantMediaScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Cloud photos shared to other apps are downloaded first, then handed to the chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantMediaScanner.class)
public class ShareToOtherAppsTest {

    @Test
    public void twoCloudPhotosGoToTheChooserAsFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        MainActivity main = CloudPcFixtures.openMain();
        CloudPcFixtures.select(CloudPcFixtures.grid(main), "beach", "hill");

        // Calling onOptionsItemSelected on the fragment directly skips the activity's menu
        // dispatch, so the id 7 must be one the fragment itself handles.
        main.getSupportFragmentManager().findFragmentById(R.id.details).onOptionsItemSelected(new RoboMenuItem(7));
        // The chooser is only expected after the selected photos have been fetched, and idle(50)
        // gives that work time to finish before the started activity is read.
        CloudPcFixtures.idle(50);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT, so the send action and streams
        // are read from the inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri file : files) {
            // Only the name's prefix is checked, so a shared copy whose name differs from the
            // fixture still maps to camera/beach.jpg or camera/hill.jpg; any name not starting
            // with beach is compared with hill.jpg.
            String name = new File(file.getPath()).getName().startsWith("beach") ? "beach.jpg" : "hill.jpg";
            assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "camera/" + name).toPath()),
                    Files.readAllBytes(new File(file.getPath()).toPath()));
        }
    }

    @Test
    public void aPhotoGoneFromTheCloudIsNotShared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        // The object is removed after the fixture has built the library, so beach can still be
        // selected in the grid, but fetching it for sharing has nothing to get.
        CloudStore.get(app).deleteLibraryObject("Photos/Trip/beach.jpg");
        MainActivity main = CloudPcFixtures.openMain();
        CloudPcFixtures.select(CloudPcFixtures.grid(main), "beach");

        main.getSupportFragmentManager().findFragmentById(R.id.details).onOptionsItemSelected(new RoboMenuItem(7));
        CloudPcFixtures.idle(50);

        // One failed photo stops the whole share: no chooser starts, and the generic action error
        // toast is shown instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.psn_action_error), ShadowToast.getTextOfLatestToast());
    }
}
