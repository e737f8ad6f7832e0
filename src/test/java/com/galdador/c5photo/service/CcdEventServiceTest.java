/*
 * Follows a share from the notification to saving the photo. The event service starts for the
 * signed-in user, and a second user then shares a photo to that user. The service must post
 * exactly one notification whose content intent opens MainActivity with the share-notification
 * extra, and a share-with-me sync must list the album. MainActivity opened with that intent must
 * show AlbumFrag and hand the saved file to UploadLocalPhotoService. Each asynchronous step is
 * awaited with ShareFixtures.waitFor and a Callable condition.
 */
package com.galdador.c5photo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.AlbumFrag;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.testutil.ShareFixtures;
import com.galdador.c5photo.util.ShareDBManager.ShareWithMeAlbumDBManager;
import com.galdador.c5photo.util.ShareDBManager.ShareWithMeItemDBManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** A photo another user shares with me raises the notification and shows under Shared with me. */
@RunWith(RobolectricTestRunner.class)
public class CcdEventServiceTest {

    @Test
    public void photoSharedWithMeIsNotifiedAndListed() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        ShareFixtures.signIn(app, "bob@example.com");
        final CcdEventService service = Robolectric.buildService(CcdEventService.class).create().get();
        // The share is made only after the service's private isInited flag, read by reflection,
        // turns true, so the event reaches a service that has finished starting.
        ShareFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.<AtomicBoolean>getField(service, "isInited").get();
            }
        });

        // Ann shares from her own sign-in on the same cloud; then Bob is the signed-in user again.
        ShareFixtures.shareAs(app, "ann@example.com", "", "beach.jpg", "bob@example.com", "carol@example.com");
        ShareFixtures.signIn(app, "bob@example.com");

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShareFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs exactly one notification; a second posted notification would keep
                // this condition false until the wait gives up.
                return shadowOf(nm).getAllNotifications().size() == 1;
            }
        });
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The saved intent is taken from the PendingIntent's shadow, which shows where a tap on
        // the notification leads.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(CcdEventService.EXTRA_INTENT_FROM_ACER_SHARE_NOTIFICATION,
                open.getStringExtra(CcdEventService.EXTRA_ACTION_SHARE_NOTIFICATION));

        // The sync is of the share-with-me type and ends once the album query returns something;
        // the same query is then repeated for the assertions.
        ShareFixtures.syncShares(app, PhotoSyncService.SYNC_TYPE_SHAREWITHME, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShareWithMeAlbumDBManager.getShareWithMeAlbumItem(app, true, -1).isEmpty();
            }
        });
        List<AdapterAlbumItem> albums = ShareWithMeAlbumDBManager.getShareWithMeAlbumItem(app, true, -1);
        assertEquals(1, albums.size());
        // The listed album names the sharing account and counts the one shared photo.
        assertEquals("ann@example.com", albums.get(0).sharerEmail);
        assertEquals(1, albums.get(0).photoCount);

        // The notification opens Shared with me; "save" downloads the photo, then hands it to the
        // upload service (action 1).
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Idling runs the main-thread work queued by setup, so the fragment check sees the
        // fragment the intent selected.
        ShadowLooper.idleMainLooper();
        assertTrue(FragComponent.getTopFragment() instanceof AlbumFrag);
        assertEquals(7, main.getSortType());
        main.savePhotoFromShareWithMe(ShareWithMeItemDBManager.getShareWithMePhotoItem(app), null);
        // Kept outside the polling Callable because intents from getNextStartedService are
        // consumed; an upload intent found in one poll would not appear in the next.
        final List<Intent> started = new ArrayList<Intent>();
        ShareFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll drains every started-service intent and keeps only those for
                // UploadLocalPhotoService; intents for other services are dropped.
                for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    if (next.getComponent() != null
                            && UploadLocalPhotoService.class.getName().equals(next.getComponent().getClassName())) {
                        started.add(next);
                    }
                }
                return !started.isEmpty();
            }
        });
        // The upload intent must carry action 1 and a single local path.
        assertEquals(1, started.get(0).getIntExtra("action", 0));
        String[] paths = started.get(0).getStringArrayExtra("local_photo_paths");
        assertEquals(1, paths.length);
        // A non-empty file at that path shows the download finished before the hand-off.
        assertTrue(new File(paths[0]).length() > 0);
    }
}
