package com.galdador.c5photo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.service.PhotoSyncService;
import com.galdador.c5photo.service.PlayToService;
import com.galdador.c5photo.testutil.PlayToFixtures;
import com.galdador.c5photo.testutil.CloudLibraryFixtures;
import com.galdador.c5photo.testutil.CloudPcFixtures;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.PhotoPlayerStarter;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRoutePickerDialogFragment;
import com.google.android.gms.cast.StandInCastReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The player's play-to item opens the route picker; the picked Chromecast shows the photo, then the
 * slideshow, which the service goes on with after the player is left and the notification pauses and resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerPlayToTest {

    @After
    public void endServices() {
        PlayToFixtures.closeAll();
    }

    /** The photos the Chromecast was told to load from index "from" on. */
    private static List<String> loads(StandInCastReceiver cast, int from) {
        List<String> names = new ArrayList<String>();
        for (String command : cast.getReceivedCommands().subList(from, cast.getReceivedCommands().size())) {
            if (command.startsWith("load ")) {
                names.add(command.contains("/p0.jpg") ? "p0" : command.contains("/p1.jpg") ? "p1" : command);
            }
        }
        return names;
    }

    /** Hands the running PlayToService to the player's bindService. */
    private static void bindable(PlayToFixtures f) {
        shadowOf(f.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayToService.class.getName()).setPackage(f.app.getPackageName()),
                new ComponentName(f.app, PlayToService.class), f.service.asBinder());
    }

    @Test
    public void pickedChromecastShowsThePlayersPhotoAndSlideshowWhichTheNotificationPausesAfterLeaving() throws Exception {
        CloudLibraryFixtures.installMediaStore();
        CloudLibraryFixtures.devicePhoto("p0.jpg", "2016-01-01 10:00");
        CloudLibraryFixtures.devicePhoto("p1.jpg", "2016-01-02 10:00");
        final PlayToFixtures f = new PlayToFixtures(false);
        // The player is the one on screen: bindService hands it the running PlayToService.
        f.service.unregisterPlayToStatusCallback(f.statusCallback);
        bindable(f);
        final StandInCastReceiver cast = StandInCastReceiver.getInstance();
        final int from = cast.getReceivedCommands().size();

        // The grid's items for the device photos, opened as a multi-item selection.
        ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();
        Cursor cursor = f.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                DataManager.PROJECTION_LOCAL_PHOTO, null, null, "_id");
        while (cursor.moveToNext()) {
            items.add(DataManager.parseLocalPhoto(cursor));
        }
        cursor.close();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayToFixtures.await(() -> main.getSelectedRoute() != null);
        new PhotoPlayerStarter(main).startPlayerByMultiItems(items, 0, true, false, null, true, false);
        Intent open = shadowOf(main).getNextStartedActivity();
        while (!open.getComponent().getClassName().equals(PhotoPlayer.class.getName())) {
            open = shadowOf(main).getNextStartedActivity();
        }
        ActivityController<PhotoPlayer> controller = Robolectric.buildActivity(PhotoPlayer.class, open).setup();
        final PhotoPlayer player = controller.get();

        // The action bar's play-to item shows once the service has listed routes; tapping it opens the picker.
        final Menu bar = ((Toolbar) player.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        PlayToFixtures.await(() -> player.getCurrentItem() != null && bar.findItem(R.id.action_play_to).isVisible());
        bar.performIdentifierAction(R.id.action_play_to, 0);
        ShadowLooper.idleMainLooper();
        PlayToRoutePickerDialogFragment picker = (PlayToRoutePickerDialogFragment) player
                .getSupportFragmentManager().findFragmentByTag("PlayToBaseFragActivity");
        ListView list = (ListView) picker.getDialog().findViewById(R.id.media_route_chooser_listView);
        List<String> routes = new ArrayList<String>();
        int chromecast = -1;
        for (int i = 0; i < list.getCount(); i++) {
            PacrelableRouteInfo route = (PacrelableRouteInfo) list.getAdapter().getItem(i);
            routes.add(route.getRouteType() + " " + route.getName());
            chromecast = route.getRouteType() == 0 ? i : chromecast;
        }
        assertEquals("[-2 Phone, 0 Living Room Chromecast, 2 Living Room TV, 3 My cloud PC]", routes.toString());

        list.performItemClick(list.getChildAt(chromecast), chromecast, 0);
        PlayToFixtures.await(() -> loads(cast, from).size() == 1);
        assertEquals("[p0]", loads(cast, from).toString());
        assertTrue(player.isPlayToMode());

        // The slideshow steps on only once the service has said the last photo is shown.
        bar.performIdentifierAction(R.id.action_slideshow, 0);
        PlayToFixtures.await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return loads(cast, from).size() >= 3;
        });
        assertEquals("[p0, p1, p0]", loads(cast, from).subList(0, 3).toString());

        // Leaving the player, once its photo is shown, hands its list to the service, which goes on with the slideshow.
        PlayToFixtures.await(() -> player.isPlayToSuccess());
        final int shown = loads(cast, from).size();
        String next = player.getCurrentPosition() == 0 ? "p1" : "p0";
        controller.pause().stop();
        PlayToFixtures.await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return loads(cast, from).size() > shown;
        });
        assertEquals(next, loads(cast, from).get(shown));

        // The notification's play/pause holds the slideshow, and a second press goes on with it.
        f.notificationButton("togglepause");
        assertFalse(f.service.getNowPlayingState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(shown + 1, loads(cast, from).size());
        f.notificationButton("togglepause");
        assertTrue(f.service.getNowPlayingState());
        PlayToFixtures.await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return loads(cast, from).size() > shown + 1;
        });
        assertEquals(next.equals("p0") ? "p1" : "p0", loads(cast, from).get(shown + 1));
        // Stopped, so no slideshow step of this service reaches the stand-in devices in a later test.
        f.notificationButton("stop");
    }

    @Test
    public void notificationTapOpensThePlayerOnTheCloudPcPhotosTheServicePlays() throws Exception {
        CloudPcFixtures.cloudTrip(RuntimeEnvironment.getApplication());
        notificationTapOpensThePlayerOnThePhotosTheServicePlays(2, "[waves, hill, beach]");
    }

    @Test
    public void notificationTapOpensThePlayerOnThePicStreamPhotosTheServicePlays() throws Exception {
        CcdiClient client = CloudPcFixtures.device(RuntimeEnvironment.getApplication());
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pcs");
        CloudLibraryFixtures.picStream(client, CloudLibraryFixtures.jpeg(dir, "ps_kite.jpg", "2015-07-01 10:00"));
        CloudLibraryFixtures.picStream(client, CloudLibraryFixtures.jpeg(dir, "ps_lake.jpg", "2015-07-02 10:00"));
        CloudLibraryFixtures.picStream(client, CloudLibraryFixtures.jpeg(dir, "ps_moss.jpg", "2015-07-03 10:00"));
        CloudLibraryFixtures.picStream(client, CloudLibraryFixtures.jpeg(dir, "ps_nest.jpg", "2015-07-04 10:00"));
        CloudLibraryFixtures.sync(PhotoSyncService.ACTION_ROBUST_CLOUD_MEDIA_DB, PhotoSyncService.SYNC_TYPE_PICSTREAM);
        notificationTapOpensThePlayerOnThePhotosTheServicePlays(6, "[ps_nest, ps_moss, ps_lake, ps_kite]");
    }

    /** The service plays the source's photos (newest first, on the second), and its notification is tapped. */
    private void notificationTapOpensThePlayerOnThePhotosTheServicePlays(int source, String expected) throws Exception {
        final PlayToFixtures f = new PlayToFixtures(false);
        final StandInCastReceiver cast = StandInCastReceiver.getInstance();
        final int from = cast.getReceivedCommands().size();
        f.selectRoute(0);
        // The grid's order (newest first), with the slideshow on the second, as a player hands it on when it is left.
        ArrayList<AdapterPhotoItem> rows = CloudPcFixtures.rows(f.app, source);
        Collections.reverse(rows);
        final String second = rows.get(1).name;
        f.service.setBasePlayToItems(new PhotoList(rows).getBasePlayToItemList(new Point()), 1, true, true);
        f.service.unregisterPlayToStatusCallback(f.statusCallback);
        bindable(f);
        PlayToFixtures.await(() -> loads(cast, from).size() == 1);

        NotificationManager manager = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        final PhotoPlayer player = Robolectric.buildActivity(PhotoPlayer.class, tap).setup().get();
        // The player's list fills in around the second photo from the media table, and its slideshow steps on through it.
        PlayToFixtures.await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return player.getCurrentItem() != null && !second.equals(player.getCurrentItem().name);
        });
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < player.getPhotoList().size(); i++) {
            AdapterItem item = player.getPhotoList().getAdapterItem(i);
            names.add(item == null ? null : item.name);
        }
        assertEquals(expected, names.toString());
        f.notificationButton("stop");
    }
}
