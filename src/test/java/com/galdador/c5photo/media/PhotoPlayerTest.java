package com.galdador.c5photo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.testutil.CloudPcFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The player shows a photo full screen, swipes, zooms and runs the slideshow. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerTest {

    @Test
    public void gridOpensThePhotoFullScreenSwipesZoomsAndRunsTheSlideshow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        PhotoPlayer player = CloudPcFixtures.openPlayer(CloudPcFixtures.openMain(), "hill");

        assertEquals(3, player.getPhotoList().size());
        assertEquals("hill", player.getCurrentItem().name);
        // the full photo was fetched from the cloud PC for the screen
        assertNotNull(player.getCurrentGalleryView().getImagePath());
        assertTrue(new File(player.getCurrentGalleryView().getImagePath()).length() > 0);
        // the thumbnail strip holds every photo of the list
        assertEquals(3, ((ThumbGallery) player.findViewById(R.id.thumbGallery)).getAdapter().getCount());

        PhotoGallery gallery = (PhotoGallery) player.findViewById(R.id.photoGallery);
        // a finger drags the photo to the left, then lifts
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 200, 0);
        gallery.onDown(down);
        gallery.onScroll(down, up, 100, 0);
        gallery.onFling(down, up, -800, 0);
        // the gallery scrolls frame by frame
        for (int i = 0; i < 200; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("beach", player.getCurrentItem().name);

        PhotoView view = player.getCurrentGalleryView().getPhotoView();
        float fit = view.getCurrentScale();
        view.startAnimation(view.getScaleAnimation(2.5f, null, 500L));
        CloudPcFixtures.runAnimation(view);
        assertEquals(2.5f * fit, view.getCurrentScale(), 0.01f);
    }

    @Test
    public void slideshowShowsEachPhotoInGridOrderEveryFiveSecondsAndTheStripPicksAPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        CloudPcFixtures.devicePhoto(app, "IMG_2001");
        PhotoPlayer player = CloudPcFixtures.openPlayer(CloudPcFixtures.openMain(), "hill");
        // the grid shows waves, IMG_2001, hill, beach; the player opens on hill
        assertEquals(2, player.getCurrentPosition());
        PhotoGallery gallery = (PhotoGallery) player.findViewById(R.id.photoGallery);
        StringBuilder shown = new StringBuilder();
        ArrayList<Long> at = new ArrayList<Long>();
        // frames run when the clock reaches them, so the clock moves only by the steps below
        ShadowChoreographer.setPaused(true);

        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_slideshow));
        assertTrue(player.isSlideShowMode());
        at.add(SystemClock.uptimeMillis());
        int selected = gallery.getSelectedItemPosition();
        for (int i = 0; i < 300 && at.size() < 6; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            settle();
            // each step is noted where the slideshow makes it: the gallery's selection, read after each clock step
            if (gallery.getSelectedItemPosition() != selected) {
                selected = gallery.getSelectedItemPosition();
                shown.append(((AdapterPhotoItem) gallery.getItemAtPosition(selected)).name).append(' ');
                at.add(SystemClock.uptimeMillis());
            }
        }
        assertEquals("beach waves IMG_2001 hill beach ", shown.toString());
        for (int i = 1; i < at.size(); i++) {
            assertEquals(5000, at.get(i) - at.get(i - 1), 200);
        }

        // a tap on the photo stops the slideshow and shows the menu with the strip
        player.changeMenuState();
        ThumbGallery strip = (ThumbGallery) player.findViewById(R.id.thumbGallery);
        strip.performItemClick(strip.getChildAt(1 - strip.getFirstVisiblePosition()), 1, 1);
        CloudPcFixtures.idle(10);
        assertEquals("IMG_2001", player.getCurrentItem().name);
        assertEquals(1, strip.getSelectedItemPosition());
        // the frame marks the tapped thumbnail alone
        for (int i = 0; i < strip.getChildCount(); i++) {
            ThumbAdapter.ThumbViewHolder thumb = (ThumbAdapter.ThumbViewHolder) strip.getChildAt(i).getTag();
            assertEquals(strip.getFirstVisiblePosition() + i == 1 ? View.VISIBLE : View.GONE,
                    thumb.frameImageView.getVisibility());
        }
    }

    /**
     * Runs the main looper without moving the clock until the player's workers (decodes, which
     * set the slideshow's timer again once a photo is whole) wait for work, twice in a row.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0, quiet = 0; quiet < 2 && i < 500; i++) {
            ShadowLooper.idleMainLooper();
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            for (Thread worker : Thread.getAllStackTraces().keySet()) {
                idle &= !(worker instanceof TaskThread) || worker.getState() == Thread.State.WAITING;
            }
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(2);
        }
    }

    @Test
    public void aTapHidesTheThumbnailStripAndTheNextShowsItAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        PhotoPlayer player = CloudPcFixtures.openPlayer(CloudPcFixtures.openMain(), "hill");
        ViewFlipper strip = (ViewFlipper) player.findViewById(R.id.thumbFlipper);
        int shown = strip.getDisplayedChild();

        player.getMessageManager().sendMsg(PhotoPlayer.MSG_CHANGE_MENU_STATE);
        CloudPcFixtures.idle(5);
        assertEquals(1 - shown, strip.getDisplayedChild());
        player.getMessageManager().sendMsg(PhotoPlayer.MSG_CHANGE_MENU_STATE);
        CloudPcFixtures.idle(5);
        assertEquals(shown, strip.getDisplayedChild());
    }

    @Test
    public void thePlayerIsRecreatedWhileACloudPhotoDownloadsForSharing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        ActivityController<PhotoPlayer> controller = CloudPcFixtures.playerController(CloudPcFixtures.openMain(), "beach");
        PhotoPlayer player = controller.get();
        assertTrue(player.checkAcerShareNeedDownloadAndStart(
                new ArrayList<AdapterItem>(Arrays.asList(player.getCurrentItem())), true, null));
        CloudPcFixtures.idle(5);

        // a rotation re-creates the player and its dialog; the re-created dialog has no item and closes
        controller.recreate();
        CloudPcFixtures.idle(10);
        assertNull(controller.get().getFragmentManager().findFragmentByTag("DownloadingDialogInPlayer"));
    }

    @Test
    public void anotherAppOpensAnImageByItsUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.device(app);
        File photo = CloudPcFixtures.jpeg(app.getExternalFilesDir(null), "received.jpg", 40, 30);

        PhotoPlayer player = Robolectric.buildActivity(PhotoPlayer.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg")).setup().get();
        CloudPcFixtures.idle(50);

        assertEquals(1, player.getPhotoList().size());
        assertEquals(photo.getPath(), player.getCurrentItem().url);
        assertEquals(photo.getPath(), player.getCurrentGalleryView().getImagePath());
    }

    @Test
    public void anotherAppOpeningAnImageWithoutItsUriClosesThePlayerCleanly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.device(app);

        // an image type but no uri: the player has nothing to show and finishes while it is created
        ActivityController<PhotoPlayer> controller = Robolectric.buildActivity(PhotoPlayer.class,
                new Intent(Intent.ACTION_VIEW).setType("image/jpeg")).create();
        assertTrue(controller.get().isFinishing());
        // a finished activity is destroyed without being started
        controller.destroy();
        assertTrue(controller.get().isDestroyed());
    }
}
