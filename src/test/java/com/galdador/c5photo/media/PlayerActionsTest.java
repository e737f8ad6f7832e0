/*
 * Runs the photo player's menu actions and its video button under Robolectric, then checks what
 * each leaves behind: on disk, in the media store, in the download rows and in the fragment shown.
 * Each test seeds the app with fixture data (cloudTrip for cloud photos, plus device photos, or
 * device alone) and opens the player on a named photo from the main screen. The rotate helper and
 * the idle calls finish animations and queued main-looper work before anything is asserted.
 * runDownloadService runs the cloud downloads to their end, and its returned list is checked.
 */
package com.galdador.c5photo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.testutil.CloudPcFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/** Rotate, set as wallpaper, and a cloud video downloaded before it plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActionsTest {

    /**
     * Selects a rotation menu item, plays the photo view's animation to its end and idles the main
     * looper, so the rotation has been carried out before the caller reads the file or the media
     * store.
     */
    private static void rotate(PhotoPlayer player, int menuId) throws Exception {
        player.onOptionsItemSelected(new RoboMenuItem(menuId));
        CloudPcFixtures.runAnimation(player.getCurrentGalleryView().getPhotoView());
        CloudPcFixtures.idle(10);
    }

    /**
     * Reads the ORIENTATION column of the media store row whose DATA path equals the photo's path.
     * Such a row must exist before the call, because the value is read from the first row the
     * cursor holds.
     */
    private static int mediaStoreOrientation(Application app, File photo) {
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.ORIENTATION }, MediaStore.Images.Media.DATA + "=?",
                new String[] { photo.getPath() }, null);
        c.moveToFirst();
        int orientation = c.getInt(0);
        c.close();
        return orientation;
    }

    @Test
    public void rotatingADevicePhotoWritesItsExifOrientationAndItsOwnMediaStoreRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        File photo = CloudPcFixtures.devicePhoto(app, "IMG_0001");
        File other = CloudPcFixtures.devicePhoto(app, "IMG_0002");
        PhotoPlayer player = CloudPcFixtures.openPlayer(CloudPcFixtures.openMain(), "IMG_0001");

        // One right turn gives EXIF ROTATE_90 and 90 degrees in this photo's media store row. The
        // second photo's row staying at 0 shows that only the rotated file's row is updated.
        rotate(player, R.id.action_rotate_r);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(photo.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
        assertEquals(90, mediaStoreOrientation(app, photo));
        assertEquals(0, mediaStoreOrientation(app, other));
        // Two left turns from 90 degrees land on 270 (90 - 90 - 90 = -90, which is 270). The
        // camera model still read afterwards shows that rewriting the orientation keeps the other
        // EXIF tags.
        rotate(player, R.id.action_rotate_l);
        rotate(player, R.id.action_rotate_l);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, new ExifInterface(photo.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
        assertEquals("Test camera", new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_MODEL));
    }

    @Test
    public void photoWithSoundPlaysItsSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.device(app);
        // a camera's photo with sound: the JPEG, then a 3GP clip, then the "acerSP" tag
        File photo = CloudPcFixtures.devicePhoto(app, "IMG_0002", new byte[] { 0, 0, 0, 0x18, 'f', 't', 'y', 'p',
                '3', 'g', 'p', '4', 0, 0, 0, 0, '3', 'g', 'p', '4', 'i', 's', 'o', 'm' }, "acerSP".getBytes("US-ASCII"));
        // Registers a 3000 ms clip with no preparation delay at the photo path plus ".tmp", the
        // source the test expects the player to hand to the media player. Without this entry the
        // shadow media player has no media info for that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(photo.getPath() + ".tmp"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        PhotoPlayer player = CloudPcFixtures.openPlayer(CloudPcFixtures.openMain(), "IMG_0002");
        CloudPcFixtures.idle(50);

        // Tapping the launch button plays the sound. Afterwards the item reports photo type 1 and
        // the button shows the btn_photo_sound_f drawable.
        player.findViewById(R.id.btn_player_launch_video).performClick();
        CloudPcFixtures.idle(10);
        assertEquals(1, player.getCurrentItem().mPhotoType);
        assertEquals(R.drawable.btn_photo_sound_f, shadowOf(((ImageView) player.findViewById(R.id.btn_player_launch_video))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void setAsWallpaperDownloadsTheCloudPhotoFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        PhotoPlayer player = CloudPcFixtures.openPlayer(CloudPcFixtures.openMain(), "beach");

        // Set-as on a cloud photo downloads it first. After idling, the started activity is a
        // chooser wrapping an ATTACH_DATA intent whose data path is the local copy recorded in the
        // photo's row.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_as));
        CloudPcFixtures.idle(50);

        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/jpeg", setAs.getType());
        assertEquals(CloudPcFixtures.row(app, "beach").localCopyPath, setAs.getData().getPath());
    }

    @Test
    public void cloudVideoIsDownloadedThenPlayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        PhotoPlayer player = CloudPcFixtures.openPlayer(CloudPcFixtures.openMain(), "waves");

        // For a cloud video the button starts a download rather than playback. The download
        // service's results must include 1; after that the row's status is 8 and the main layout
        // holds a VideoFragment.
        player.findViewById(R.id.btn_player_launch_video).performClick();
        assertTrue(CloudPcFixtures.runDownloadService(app).contains(1));

        assertEquals(8, CloudPcFixtures.row(app, "waves").status);
        Fragment shown = player.getSupportFragmentManager().findFragmentById(R.id.photos_player_main_layout);
        assertTrue(shown instanceof VideoFragment);
    }

    @Test
    public void cancelledVideoDownloadLeavesItInTheCloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        PhotoPlayer player = CloudPcFixtures.openPlayer(CloudPcFixtures.openMain(), "waves");

        // Cancelling right after the download starts makes the service report 1 then 2. The row
        // ends at status 33, and the main layout keeps its GalleryFragment instead of switching to
        // video.
        player.findViewById(R.id.btn_player_launch_video).performClick();
        player.getCurrentGalleryView().findViewById(R.id.button_cancel).performClick();
        assertEquals(Arrays.asList(1, 2), CloudPcFixtures.runDownloadService(app));

        assertEquals(33, CloudPcFixtures.row(app, "waves").status);
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.photos_player_main_layout)
                instanceof GalleryFragment);
    }
}
