/*
 * Sets up the play-to test world: a signed-in user, an optional attached HDMI presentation
 * display, a fresh DLNA cache, a DlnaService whose binder answers bindService, and a started
 * PlayToService reached through its AIDL interface. The constructor registers two callbacks. A
 * status callback records each setMedia result, and a route callback mirrors the service's route
 * list into routes. selectRoute, leavePlayer and notificationButton then drive the service as the
 * app's screens and notification do, and each idles the main looper afterwards. Every service
 * started is kept in a static list so that closeAll can destroy them between tests.
 */
package com.galdador.c5photo.testutil;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Display;

import com.galdador.c5photo.service.IMediaRouteCallback;
import com.galdador.c5photo.service.IPlayToService;
import com.galdador.c5photo.service.IPlayToStatusCallback;
import com.galdador.c5photo.service.PlayToItem;
import com.galdador.c5photo.service.PlayToService;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.c5photo.service.DlnaService;
import com.galdador.cloudmediacorelib.upnp.util.DBManagerUtil;
import com.galdador.cloudmediacorelib.utility.Def;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in user, PlayToService started and bound as PlayToBaseFragActivity does, photos. */
public class PlayToFixtures {
    public final Application app = RuntimeEnvironment.getApplication();
    public IPlayToService service;
    /**
     * Written only by onGetRouteListFromService, which replaces the whole list on each call;
     * selectRoute polls it.
     */
    public final List<PacrelableRouteInfo> routes = new ArrayList<PacrelableRouteInfo>();
    /**
     * Gets one entry per onSetMediaResult, in arrival order; nothing here clears it.
     */
    public final List<Boolean> setMediaResults = new ArrayList<Boolean>();
    public final IPlayToStatusCallback statusCallback = new IPlayToStatusCallback.Stub() {
        public void onStatusChanged(double position, double duration, double volume, int playerState) {
        }

        public void onVolumeChanged(double volume) {
        }

        public void onSetMediaResult(boolean ok) {
            setMediaResults.add(ok);
        }
    };

    /** Signs a user in; with presentationDisplay, a second (HDMI) display is attached first. */
    /** Services a test started; closeAll() ends them, so that no late command reaches the next test's devices. */
    private static final List<ServiceController<?>> STARTED = new ArrayList<ServiceController<?>>();

    /**
     * Destroys every service started by any fixture since the last call, then empties the list. It
     * also idles the main looper, so work posted during destroy runs before the next test begins.
     */
    public static void closeAll() {
        for (ServiceController<?> controller : STARTED) {
            controller.destroy();
        }
        STARTED.clear();
        ShadowLooper.idleMainLooper();
    }

    /**
     * DlnaService is registered for bindService before PlayToService is created and started. Any
     * bind for the DLNA action made during create or startCommand therefore finds that binder.
     */
    public PlayToFixtures(boolean presentationDisplay) throws Exception {
        CloudLibraryFixtures.signIn("ann@example.com");
        if (presentationDisplay) {
            // The qualifier string gives a 640 by 360 dp display, and its new id is passed to
            // changeDisplay below.
            int id = ShadowDisplayManager.addDisplay("w640dp-h360dp");
            // changeDisplay is reached by reflection with setAccessible. Its consumer edits the
            // new display's config to flag it as an external presentation display named HDMI.
            Method change = ShadowDisplayManager.class.getDeclaredMethod("changeDisplay", int.class, Consumer.class);
            change.setAccessible(true);
            change.invoke(null, id, (Consumer<DisplayConfig>) c -> {
                c.flags |= Display.FLAG_PRESENTATION;
                c.type = Display.TYPE_EXTERNAL;
                c.name = "HDMI";
            });
        }
        // The DLNA cache manager is kept in a static field; a new test has a new database.
        Field manager = DBManagerUtil.class.getDeclaredField("mDBManager");
        manager.setAccessible(true);
        manager.set(null, null);
        // Robolectric runs no service on bindService: DmrControl's bind gets DlnaService's binder.
        Intent dlna = new Intent(Def.ACTION_DLNA_SERVICE_PHOTO).setPackage(app.getPackageName());
        ServiceController<DlnaService> dlnaController = Robolectric.buildService(DlnaService.class, dlna).create();
        STARTED.add(dlnaController);
        DlnaService dlnaService = dlnaController.get();
        // Maps this intent to DlnaService's binder, so a later bindService with an equal intent is
        // connected to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(dlna,
                new ComponentName(app, DlnaService.class), dlnaService.onBind(dlna));

        Intent intent = new Intent(PlayToService.class.getName()).setPackage(app.getPackageName());
        // startCommand(0, 1) delivers flags 0 and start id 1 after onCreate, so the service runs
        // as a started service, not only a bound one.
        ServiceController<PlayToService> playToController =
                Robolectric.buildService(PlayToService.class, intent).create().startCommand(0, 1);
        STARTED.add(playToController);
        PlayToService playTo = playToController.get();
        service = IPlayToService.Stub.asInterface(playTo.onBind(intent));
        // The status callback must be registered here for setMediaResults to fill; leavePlayer
        // removes it again.
        service.registerPlayToStatusCallback(statusCallback);
        service.registerMediaRouteCallback(new IMediaRouteCallback.Stub() {
            public void onRouteAdded(PacrelableRouteInfo route) {
            }

            public void onRouteChanged(PacrelableRouteInfo route) {
            }

            public void onRouteRemoved(PacrelableRouteInfo route) {
            }

            public void onRouteSelected(PacrelableRouteInfo route) {
            }

            public void onRouteUnselected(PacrelableRouteInfo route) {
            }

            // Only the full route list is kept; the single-route events above are ignored.
            public void onGetRouteListFromService(List<PacrelableRouteInfo> list) {
                routes.clear();
                routes.addAll(list);
            }
        });
    }

    /** Picks the route of this type from the service's route list, as the route picker does. */
    public void selectRoute(final int routeType) throws Exception {
        // A one-element array lets the lambda store the id it finds.
        final String[] id = new String[1];
        // Each poll asks the service for its routes and idles the looper so the route callback can
        // refill routes. If several routes have the type, the last one in the list wins.
        await(() -> {
            service.updateRouteInfo();
            ShadowLooper.idleMainLooper();
            for (PacrelableRouteInfo route : routes) {
                if (route.getRouteType() == routeType) {
                    id[0] = route.getId();
                }
            }
            return id[0] != null;
        });
        // Selects by id as the picker does, then idles so the service's posted work runs.
        service.setSelectedRouteId(id[0]);
        ShadowLooper.idleMainLooper();
    }

    /** The player left the screen: its list goes to the service and it stops listening. */
    public void leavePlayer(List<PlayToItem> items, int index, boolean slideShow) throws Exception {
        // The list is handed over before the status callback is unregistered, in that order.
        service.setPlayToItems(items, index, slideShow);
        service.unregisterPlayToStatusCallback(statusCallback);
        ShadowLooper.idleMainLooper();
    }

    /** A notification button: "next", "previous", "togglepause" or "stop". */
    public void notificationButton(String action) {
        // The broadcast carries the given action with PlayToService's class name as its category,
        // and idling lets the receiver run on the main looper.
        app.sendBroadcast(new Intent(action).addCategory(PlayToService.class.getName()));
        ShadowLooper.idleMainLooper();
    }

    public File photo(String name, int color) throws Exception {
        // Photos go into a DCIM folder under the app's external files dir; mkdirs returning false
        // because the folder already exists is ignored.
        File dir = new File(app.getExternalFilesDir(null), "DCIM");
        dir.mkdirs();
        return CameraRollFixtures.writePhoto(dir, name, color);
    }

    /** Device photos, as PlayToItem(AdapterPhotoItem) makes them for source 1. */
    public List<PlayToItem> devicePhotos(int... colors) throws Exception {
        List<PlayToItem> items = new ArrayList<PlayToItem>();
        // Each colour gives one file, p<i>.jpg, with database id i+1. For example, colours RED and
        // BLUE give p0.jpg with id 1 and p1.jpg with id 2, and no colours give an empty list.
        for (int i = 0; i < colors.length; i++) {
            File file = photo("p" + i + ".jpg", colors[i]);
            PlayToItem item = new PlayToItem();
            item.mMediaSource = 1;
            item.mDbid = i + 1;
            item.mTitile = file.getName();
            item.mUrl = file.getAbsolutePath();
            items.add(item);
        }
        return items;
    }

    /** Idles the main looper until the condition holds; background tasks run for real. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Delegates to CameraRollFixtures.waitFor without idling once more afterwards, unlike
        // ShareFixtures.waitFor.
        CameraRollFixtures.waitFor(condition);
    }
}
