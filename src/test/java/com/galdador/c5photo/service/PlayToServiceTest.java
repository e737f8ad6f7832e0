/*
 * Drives PlayToService through PlayToFixtures against each kind of route: a cast receiver, a
 * second display, a DLNA renderer and the cloud PC. It checks what each target received. The
 * receiver singletons keep their logs across tests, so each test first notes how many entries
 * exist and then reads only newer ones through since. A test starts playback with setMedia,
 * setPlayToItems or setBasePlayToItems, steps with notification buttons, and polls with
 * PlayToFixtures.await until the expected command shows up. The After hook calls closeAll after
 * every test.
 */
package com.galdador.c5photo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android_services.CloudStore;
import com.galdador.c5photo.R;
import com.galdador.c5photo.media.PhotoList;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.testutil.PlayToFixtures;
import com.galdador.c5photo.testutil.CloudPcFixtures;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;
import com.google.android.gms.cast.StandInCastReceiver;

import org.cybergarage.upnp.standin.StandInMediaRenderer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Play photos to each kind of route through PlayToService, and its slideshow steps. */
@RunWith(RobolectricTestRunner.class)
public class PlayToServiceTest {

    @After
    public void endServices() {
        PlayToFixtures.closeAll();
    }

    /** The device's records from index "from" on that start with prefix. */
    private static List<String> since(List<String> records, int from, String prefix) {
        // Entries before index from are skipped, so a baseline count taken at a test's start hides
        // what earlier tests logged. A from equal to records.size() gives an empty list. The
        // matches are copied into a new list rather than returned as a view.
        List<String> result = new ArrayList<String>();
        for (String record : records.subList(from, records.size())) {
            if (record.startsWith(prefix)) {
                result.add(record);
            }
        }
        return result;
    }

    @Test
    public void chromecastLoadsEachPhotoAndNotificationNextStepsWhilePlayerListens() throws Exception {
        final PlayToFixtures f = new PlayToFixtures(false);
        final StandInCastReceiver cast = StandInCastReceiver.getInstance();
        // The singleton's log carries over from earlier tests, so its size now is the baseline
        // every since call below uses.
        final int from = cast.getReceivedCommands().size();
        final List<PlayToItem> items = f.devicePhotos(Color.RED, Color.GREEN);
        // Route 0 is the one whose loads the assertions find in the cast receiver's command log.
        f.selectRoute(0);

        f.service.setMedia(items.get(0), "", false);
        // Waits for exactly one load, so the list and the next step are given only after the first
        // photo has reached the receiver.
        PlayToFixtures.await(() -> since(cast.getReceivedCommands(), from, "load ").size() == 1);
        // Hands on the whole list at index 0, so the notification's next button has a following
        // item to go to.
        f.service.setPlayToItems(items, 0, false);
        f.notificationButton("next");
        PlayToFixtures.await(() -> since(cast.getReceivedCommands(), from, "load ").size() == 2);

        List<String> loads = since(cast.getReceivedCommands(), from, "load ");
        // The record itself is the failure message. The first load must name p0.jpg with the
        // image/jpg content type, and the second must name p1.jpg.
        assertTrue(loads.get(0), loads.get(0).contains("/p0.jpg, contentType=image/jpg"));
        assertTrue(loads.get(1), loads.get(1).contains("/p1.jpg, contentType=image/jpg"));
        // One next press moved the now-playing index from 0 to 1.
        assertEquals(1, f.service.getNowPlayingIndex());
    }

    @Test
    public void dlnaRendererIsAttachedOpenedAndPlaysEachPhoto() throws Exception {
        final PlayToFixtures f = new PlayToFixtures(false);
        final StandInMediaRenderer tv = StandInMediaRenderer.getInstance();
        final int from = tv.getReceivedActions().size();
        final List<PlayToItem> items = f.devicePhotos(Color.RED, Color.GREEN);
        // Route 2 is the one whose actions the assertions find on the renderer singleton.
        f.selectRoute(2);

        f.service.setMedia(items.get(0), "", false);
        PlayToFixtures.await(() -> since(tv.getReceivedActions(), from, "Play(").size() == 1);
        // The list is handed on through leavePlayer here instead of setPlayToItems.
        f.leavePlayer(items, 0, false);
        f.notificationButton("next");
        PlayToFixtures.await(() -> since(tv.getReceivedActions(), from, "Play(").size() == 2);

        List<String> uris = since(tv.getReceivedActions(), from, "SetAVTransportURI(");
        // Each photo is set as the transport URI exactly once, so two photos give two
        // SetAVTransportURI actions, for p0 and then p1.
        assertEquals(2, uris.size());
        assertTrue(uris.get(0), uris.get(0).contains("/p0.jpg,"));
        assertTrue(uris.get(1), uris.get(1).contains("/p1.jpg,"));
        // The renderer's toString carries its transport state, which must read PLAYING after the
        // second Play.
        assertTrue(tv.toString(), tv.toString().contains("state=PLAYING"));

        f.notificationButton("stop");
        // The stop button must bring the renderer's state to STOPPED.
        PlayToFixtures.await(() -> tv.toString().contains("state=STOPPED"));
    }

    /** Whether the presentation on the second display holds a picture of about this color. */
    private static boolean shows(int expected) {
        // Only a Presentation that is still showing counts, so a dismissed presentation makes this
        // return false.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof Presentation && dialog.isShowing()) {
                ImageSwitcher switcher = (ImageSwitcher) dialog.findViewById(R.id.presentationImageView);
                // An ImageSwitcher can hold two image views at once during a change; a match in
                // either child counts.
                for (int i = 0; i < switcher.getChildCount(); i++) {
                    Drawable drawable = ((ImageView) switcher.getChildAt(i)).getDrawable();
                    if (drawable instanceof BitmapDrawable) {
                        // Samples pixel (8, 8) and allows each channel to differ by less than 40,
                        // because JPEG shifts colours. For example, red 255,0,0 read back as
                        // 250,12,3 still matches.
                        int color = ((BitmapDrawable) drawable).getBitmap().getPixel(8, 8);
                        if (Math.abs(Color.red(color) - Color.red(expected)) < 40
                                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void secondDisplayPresentsEachPhoto() throws Exception {
        // The fixture is built with true, unlike the other tests, for the second-display route 1.
        PlayToFixtures f = new PlayToFixtures(true);
        List<PlayToItem> items = f.devicePhotos(Color.RED, Color.BLUE);
        f.selectRoute(1);

        f.service.setMedia(items.get(0), "", false);
        PlayToFixtures.await(() -> shows(Color.RED));
        f.service.setMedia(items.get(1), "", false);
        PlayToFixtures.await(() -> shows(Color.BLUE));
        // The result of the latest setMedia call must be TRUE.
        assertEquals(Boolean.TRUE, f.setMediaResults.get(f.setMediaResults.size() - 1));

        // Another player (app type 0) asks to pause playback: the presentation goes.
        f.app.sendBroadcast(new Intent(new String(PlayToRouteManager.ACTION_PAUSE_PLAYBACK))
                .putExtra(PlayToRouteManager.EXTRA_APP_TYPE, 0));
        // The broadcast is handled on the main looper, so the blue photo is still shown until the
        // looper idles and removes the presentation.
        assertTrue(shows(Color.BLUE));
        ShadowLooper.idleMainLooper();
        assertFalse(shows(Color.BLUE));
    }

    /** The cloud PC's player log in the stand-in store's state. */
    private static List<String> cloudPcCommands(PlayToFixtures f) throws Exception {
        // The cloud store's state.json under files/cloud_store holds a playto array. Each entry
        // becomes a "command -> answer" string, in log order.
        File state = new File(new File(f.app.getFilesDir(), "cloud_store"), "state.json");
        JSONArray log = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("playto");
        List<String> commands = new ArrayList<String>();
        for (int i = 0; i < log.length(); i++) {
            commands.add(log.getJSONObject(i).getString("command") + " -> "
                    + log.getJSONObject(i).getString("answer"));
        }
        return commands;
    }

    @Test
    public void cloudPcLoadsEachOfItsPhotos() throws Exception {
        final PlayToFixtures f = new PlayToFixtures(false);
        CloudStore store = CloudStore.get(f.app);
        // The signed-in user's cloud-PC Photos folder lives in a directory named by the user id in
        // hex.
        File photos = new File(new File(new File(new File(f.app.getFilesDir(), "cloud_store"), "users"),
                Long.toHexString(store.getUserId())), "cloudpc/Photos");
        List<PlayToItem> items = new ArrayList<PlayToItem>();
        for (String name : new String[] {"c.jpg", "d.jpg"}) {
            Files.copy(f.photo(name, Color.GRAY).toPath(), new File(photos, name).toPath());
            // Each item is built the way the cloud PC's listing is: the object id is the path
            // under Photos. The URL carries the cloud-PC id as 16 hex digits, the store's HTTP
            // port and the Base64 of the object id.
            PlayToItem item = new PlayToItem();
            item.mMediaSource = 2;
            item.mTitile = name;
            item.mObjectID = "Photos/" + name;
            item.mUrl = CloudMediaManager.getContentUrl(String.format("%016x", store.getCloudPcId()),
                    store.getHttpPort(), Base64.encodeToString(item.mObjectID.getBytes(), Base64.NO_WRAP), "jpg");
            items.add(item);
        }
        // Route 3 is the one whose commands appear in the cloud store's playto log.
        f.selectRoute(3);

        f.service.setMedia(items.get(0), "", false);
        f.leavePlayer(items, 0, false);
        f.notificationButton("next");
        // An ErrorCode 0 answer for d.jpg shows that the next press reached the second photo.
        PlayToFixtures.await(() -> cloudPcCommands(f).toString().contains("--objectId Photos/d.jpg -> {\"ErrorCode\":0}"));

        String log = cloudPcCommands(f).toString();
        // The first photo must also have been loaded with ErrorCode 0.
        assertTrue(log, log.contains("--command load --type Video --objectId Photos/c.jpg -> {\"ErrorCode\":0}"));
    }

    @Test
    public void slideshowSkipsVideosWhileUserStepsTakeEachItemAndWrap() throws Exception {
        PlayToFixtures f = new PlayToFixtures(false);
        List<PlayToItem> items = f.devicePhotos(Color.RED, Color.GREEN, Color.BLUE);
        // Marks item 1 with media type 2. The steps below show the timed slideshow passing over
        // it, while next and previous still stop on it.
        items.get(1).mMediaType = 2;
        f.selectRoute(0);
        // An index past the list is refused rather than read.
        f.service.setPlayToItems(items, items.size(), false);
        // Lets the refused call's posted work run before the valid list is given.
        ShadowLooper.idleMainLooper();

        f.leavePlayer(items, 0, true);
        // After five seconds of main-looper time, playback has moved from item 0 to item 2, past
        // item 1.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, f.service.getNowPlayingIndex());
        // Next from the last item wraps to 0.
        f.notificationButton("next");
        assertEquals(0, f.service.getNowPlayingIndex());
        f.notificationButton("next");
        assertEquals(1, f.service.getNowPlayingIndex());
        // Two previous presses from 1 go to 0, then wrap from 0 to 2.
        f.notificationButton("previous");
        f.notificationButton("previous");
        assertEquals(2, f.service.getNowPlayingIndex());
    }

    @Test
    public void cloudPcPhotoToChromecastPostsTheNotificationAndNextLoadsTheNextPhoto() throws Exception {
        // The cloud rows are prepared before the fixture, and so before the service, is built.
        CloudPcFixtures.cloudTrip(RuntimeEnvironment.getApplication());
        final PlayToFixtures f = new PlayToFixtures(false);
        final StandInCastReceiver cast = StandInCastReceiver.getInstance();
        final int from = cast.getReceivedCommands().size();
        f.selectRoute(0);

        // The player's cloud rows (beach, hill, waves), as it hands them on when it is left on beach.
        List<BasePlayToItem> items = new PhotoList(CloudPcFixtures.cloudRows(f.app)).getBasePlayToItemList(new Point());
        f.service.setBasePlayToItems(items, 0, false, true);
        // With the fixture's status callback removed, the cast log and the notification are the
        // outputs checked.
        f.service.unregisterPlayToStatusCallback(f.statusCallback);
        PlayToFixtures.await(() -> since(cast.getReceivedCommands(), from, "load ").size() == 1);
        // Every TextView adds its text plus a trailing space, which is why the expected string
        // ends with a space.
        assertEquals("beach Playing on Living Room Chromecast ", notificationTexts(f));

        f.notificationButton("next");
        PlayToFixtures.await(() -> since(cast.getReceivedCommands(), from, "load ").size() == 2);
        // The load URL carries the object id in Base64, with each "=" percent-encoded as %3D.
        assertTrue(since(cast.getReceivedCommands(), from, "load ").get(1).contains(
                Base64.encodeToString("Photos/Trip/hill.jpg".getBytes(), Base64.NO_WRAP).replace("=", "%3D")));
        assertEquals("hill Playing on Living Room Chromecast ", notificationTexts(f));
    }

    /** The texts of the play-to notification's view, in order. */
    private static String notificationTexts(PlayToFixtures f) {
        NotificationManager manager = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the first posted notification's RemoteViews into a throwaway FrameLayout parent
        // and collects its texts.
        return texts(shadowOf(manager).getAllNotifications().get(0).contentView.apply(f.app, new FrameLayout(f.app)));
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        String texts = "";
        // Children are visited depth-first in order. A view that is neither a TextView nor a
        // ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
