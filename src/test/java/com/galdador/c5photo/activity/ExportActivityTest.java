/*
 * Checks how the app handles ACTION_SEND and ACTION_SEND_MULTIPLE images. share() asks the package
 * manager which activity the manifest maps the intent to and starts that class, so the tests
 * follow the manifest instead of naming an activity. A signed-in share must start
 * UploadLocalPhotoService, which the test then runs by hand and checks through
 * ImportLocalPhotoActivityTest.cloudTitles. Without sign-in the share must open SignInActivity,
 * and without a stream the activity must finish; neither case may start an upload.
 */
package com.galdador.c5photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.c5photo.service.UploadLocalPhotoService;
import com.galdador.c5photo.testutil.CameraRollFixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Photos shared in from another app (ACTION_SEND / SEND_MULTIPLE) are uploaded to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        CameraRollFixtures.device(mApp);
    }

    /** Starts the activity the manifest picks for the intent. */
    private Activity share(Intent send) throws Exception {
        // resolveActivity returns null when no activity matches, and the field access would then
        // throw, so each test depends on the manifest entry existing.
        String name = mApp.getPackageManager().resolveActivity(send, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), send).setup().get();
    }

    @Test
    public void sharedPhotosAreCopiedAndUploaded() throws Exception {
        CameraRollFixtures.signIn(mApp);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // One photo from the camera folder and one from elsewhere, so both kinds of source go
        // through the copy.
        uris.add(CameraRollFixtures.takePhoto(mApp, CameraRollFixtures.cameraDir(), "IMG_0001.jpg"));
        uris.add(CameraRollFixtures.sharedPhoto(mApp, "beach.jpg"));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        final List<Intent> uploads = new ArrayList<Intent>();
        // Started services are drained one at a time and only UploadLocalPhotoService intents are
        // kept; the wait ends once one is found.
        CameraRollFixtures.waitFor(() -> {
            Intent started = shadowOf(mApp).getNextStartedService();
            if (started != null && started.getComponent() != null
                    && UploadLocalPhotoService.class.getName().equals(started.getComponent().getClassName())) {
                uploads.add(started);
            }
            return uploads.size() == 1;
        });
        // Robolectric records started services without running them, so the captured intent is run
        // here with start id 1.
        Robolectric.buildService(UploadLocalPhotoService.class, uploads.get(0)).create().startCommand(0, 1);
        CameraRollFixtures.waitFor(() -> ImportLocalPhotoActivityTest.cloudTitles(mApp).size() == 2);
        List<String> titles = ImportLocalPhotoActivityTest.cloudTitles(mApp);
        assertTrue(titles.contains("IMG_0001.jpg"));
        // The shared photo's title is checked only by its ending and in either position, because
        // the order of the two titles isn't fixed.
        assertTrue(titles.get(0).endsWith("beach.jpg") || titles.get(1).endsWith("beach.jpg"));
    }

    @Test
    public void notSignedInOpensSignInAndUploadsNothing() throws Exception {
        Activity activity = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, CameraRollFixtures.sharedPhoto(mApp, "beach.jpg")));
        // peek waits for a started activity without consuming it, so getNextStartedActivity can
        // still read it below.
        CameraRollFixtures.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No service of any kind was started.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void shareWithoutAStreamFinishesAndUploadsNothing() throws Exception {
        CameraRollFixtures.signIn(mApp);
        Activity activity = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_SUBJECT, "beach"));
        assertTrue(activity.isFinishing());
        // Every started service is drained; other services are allowed and only an upload fails
        // the test, while an intent with no component counts as not an upload.
        for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
            assertFalse(UploadLocalPhotoService.class.getName().equals(started.getComponent() == null
                    ? null : started.getComponent().getClassName()));
        }
    }
}
