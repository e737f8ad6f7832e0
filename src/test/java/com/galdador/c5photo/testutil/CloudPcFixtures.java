package com.galdador.c5photo.testutil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.media.PhotoPlayer;
import com.galdador.c5photo.service.PhotoDownloadService;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.service.PhotoSyncService;
import com.galdador.c5photo.service.PlayToService;
import com.galdador.c5photo.util.DataManager;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.c5photo.service.DlnaService;
import com.galdador.cloudmediacorelib.service.DlnaServiceWrapper;
import com.galdador.cloudmediacorelib.utility.Product;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** A signed-in user whose cloud PC holds the given files, synced into cloudMedia.db as the app does. */
public final class CloudPcFixtures {

    public static final String EMAIL = "ann@example.com";

    private CloudPcFixtures() {
    }

    /** Signs the user in through the store, adds the app's account and stores the cloud PC id (as WelcomeActivity does). */
    public static CcdiClient signIn(Context context) throws Exception {
        CloudStore.get(context).signIn(EMAIL);
        CcdiClient client = new CcdiClient(context);
        final int[] result = { 1 };
        client.initSDK(new CcdiClient.OnSDKInitListener() {
            @Override
            public void onResult(int r) {
                result[0] = r;
            }
        }, false);
        for (int i = 0; i < 200 && result[0] != 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        AccountManager.get(context).addAccountExplicitly(
                new Account(client.getUserName(), "com.galdador.accounts.ACERCLOUD"), null, null);
        GlobalPreferencesManager.putLong(context, "cloud_pc_device_id",
                client.getMediaServers(client.getUserId(), false).get(0).getDeviceId());
        return client;
    }

    /** Lets the app bind its service by action, as the platform would (Robolectric binds nothing itself). */
    public static void bindable(Application app, String action, Class<? extends android.app.Service> cls) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), binder);
    }

    /** Signed in, the device storage mounted with free space, PlayToService bindable. */
    public static CcdiClient device(Application app) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 100000, 50000, 50000);
        CcdiClient client = signIn(app);
        bindable(app, DlnaServiceWrapper.getServiceAction(app), DlnaService.class);
        bindable(app, PlayToService.class.getName(), PlayToService.class);
        return client;
    }

    /** A signed-in device whose cloud PC holds beach.jpg, hill.jpg and waves.mp4 (album Trip), synced. */
    public static void cloudTrip(Application app) throws Exception {
        CcdiClient client = device(app);
        File dir = new File(app.getCacheDir(), "camera");
        // taken one after the other, so the newest-first grid shows waves, hill, beach
        File beach = jpeg(dir, "beach.jpg", 64, 48);
        File hill = jpeg(dir, "hill.jpg", 48, 64);
        for (File f : new File[] {beach, hill}) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, f == beach ? "2014:01:01 10:00:00" : "2014:01:02 10:00:00");
            exif.saveAttributes();
        }
        putInCloud(client, "Trip", beach, hill, mp4(dir, "waves.mp4"));
        syncCloud(app, 3);
    }

    /**
     * A camera photo of the device (a JPEG, then the given bytes), in its media store and synced
     * into cloudMedia.db as the app does.
     */
    public static File devicePhoto(Application app, String name, byte[]... tail) throws Exception {
        File photo = jpeg(new File(Product.getDefaultCameraAlbumPath()), name + ".jpg", 64, 48);
        FileOutputStream out = new FileOutputStream(photo, true);
        for (byte[] bytes : tail) {
            out.write(bytes);
        }
        out.close();
        return onDevice(app, photo);
    }

    /** The camera file in the device's media store, synced into cloudMedia.db as the app does. */
    public static File onDevice(Application app, File photo) throws Exception {
        if (!(ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) instanceof MemoryMediaStore)) {
            Robolectric.buildContentProvider(MemoryMediaStore.class).create("media");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getPath());
        values.put(MediaStore.Images.Media.TITLE, photo.getName().replaceFirst("\\.[^.]*$", ""));
        values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(Product.getDefaultCameraAlbumId()));
        values.put(MediaStore.Images.Media.SIZE, photo.length());
        values.put(MediaStore.Images.Media.DATE_TAKEN, 1400000000000L);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Robolectric.buildService(PhotoSyncService.class, new Intent(app, PhotoSyncService.class)
                .putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", PhotoSyncService.ACTION_ROBUST_CLOUD_MEDIA_DB)
                .putExtra(PhotoSyncService.EXTRA_SYNC_TYPE, PhotoSyncService.SYNC_TYPE_LOCAL)).create().startCommand(0, 1);
        idle(100);
        return photo;
    }

    /** Runs the main looper for n short steps while background threads work. */
    public static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The launcher screen with its "All photos" grid. */
    public static MainActivity openMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(50);
        return main;
    }

    public static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.id_gridview);
    }

    /** The grid position of the item of this name, -1 when it is not shown. */
    public static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            AdapterPhotoItem item = (AdapterPhotoItem) grid.getAdapter().getItem(i);
            if (item != null && name.equals(item.name)) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses the first item (multi-select) and taps the others, as a user selects them. */
    public static void select(GridView grid, String... names) {
        for (int i = 0; i < names.length; i++) {
            int pos = position(grid, names[i]);
            View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
            if (i == 0) {
                grid.getOnItemLongClickListener().onItemLongClick(grid, cell, pos, pos);
            } else {
                grid.getOnItemClickListener().onItemClick(grid, cell, pos, pos);
            }
        }
    }

    /** Opens the player on the grid item of this name, as a tap does. */
    public static PhotoPlayer openPlayer(MainActivity main, String name) throws InterruptedException {
        return playerController(main, name).get();
    }

    public static ActivityController<PhotoPlayer> playerController(MainActivity main, String name)
            throws InterruptedException {
        GridView grid = grid(main);
        int pos = position(grid, name);
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(PhotoPlayer.class.getName())) {
            intent = Shadows.shadowOf(main).getNextStartedActivity();
        }
        ActivityController<PhotoPlayer> player = Robolectric.buildActivity(PhotoPlayer.class, intent).setup();
        idle(50);
        return player;
    }

    private static ServiceController<PhotoDownloadService> sDownloads;

    /**
     * Hands the PhotoDownloadService requests started so far to one running service, as the
     * system would, and returns their DOWNLOAD_ACTION values; other services' intents are dropped.
     */
    public static ArrayList<Integer> runDownloadService(Application app) throws Exception {
        ArrayList<Integer> actions = new ArrayList<Integer>();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && PhotoDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                actions.add(intent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", -1));
                if (sDownloads == null || sDownloads.get().getApplication() != app) {
                    sDownloads = Robolectric.buildService(PhotoDownloadService.class, intent).create();
                }
                // Requests already queued reach the service back to back: the controller's
                // startCommand would run the main looper, and so the download, between them.
                sDownloads.get().onStartCommand(intent, 0, actions.size());
            }
        }
        idle(50);
        // A download still running (status 2) is waited for, on a slow machine too.
        CameraRollFixtures.waitFor(() -> {
            for (AdapterPhotoItem item : cloudRows(app)) {
                if (item.status == 2) {
                    return false;
                }
            }
            return true;
        });
        return actions;
    }

    /** The cloud row of this name. */
    public static AdapterPhotoItem row(Context context, String name) {
        for (AdapterPhotoItem item : cloudRows(context)) {
            if (name.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    /** Plays the view's animation to its end as the screen's frames would, then tells the view it ended. */
    public static void runAnimation(View view) throws Exception {
        Animation animation;
        while ((animation = view.getAnimation()) != null) {
            Transformation t = new Transformation();
            long now = SystemClock.uptimeMillis();
            animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
            while (animation.getTransformation(now, t)) {
                now += 16;
            }
            view.clearAnimation();
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(view);
        }
    }

    /** A real JPEG of w x h with EXIF orientation 1 and a camera model. */
    public static File jpeg(File dir, String name, int w, int h) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        ImageIO.write(image, "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.setAttribute(ExifInterface.TAG_MODEL, "Test camera");
        exif.saveAttributes();
        return f;
    }

    /** An MP4 holding only its header boxes (ftyp, moov/mvhd of 3 s). */
    public static File mp4(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        out.writeInt(16);
        out.writeBytes("ftypisom");
        out.writeInt(0);
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000);
        out.writeInt(3000);
        out.write(new byte[80]);
        out.close();
        return f;
    }

    /** Uploads each file into the cloud PC's Photos dataset (folder album) through the dataset HTTP API. */
    public static void putInCloud(CcdiClient client, String album, File... files) throws Exception {
        long datasetId = -1;
        for (igware.vplex.pb.VsDirectoryServiceTypes.DatasetDetail d : client.listOwnedDataSetsDetail(false)) {
            if ("Photos".equals(d.getDatasetName())) {
                datasetId = d.getDatasetId();
            }
        }
        CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
        client.getLocalHttpInfo(info);
        DatasetAccessHttpClient http = new DatasetAccessHttpClient(info, String.valueOf(client.getUserId()), "/media_rf");
        http.makeDirectory(String.valueOf(datasetId), "/" + album);
        for (File f : files) {
            String handle = http.uploadAsync(datasetId, "/" + album + "/" + f.getName(), f.getPath());
            for (int i = 0; i < 200; i++) {
                DatasetAccessHttpClient.AsyncTransferProgress p =
                        DatasetAccessHttpClient.getAsyncProgressParser(http.getAsyncProgress(handle));
                if (p != null && p.status == 8) {
                    break;
                }
                Thread.sleep(10);
            }
        }
    }

    /** Runs PhotoSyncService's cloud sync as MainActivity starts it and waits for the rows. */
    public static ArrayList<AdapterPhotoItem> syncCloud(Context context, int expected) throws Exception {
        Intent intent = new Intent(context, PhotoSyncService.class)
                .putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", PhotoSyncService.ACTION_ROBUST_CLOUD_MEDIA_DB)
                .putExtra(PhotoSyncService.EXTRA_SYNC_TYPE, PhotoSyncService.SYNC_TYPE_CLOUD);
        Robolectric.buildService(PhotoSyncService.class, intent).create().startCommand(0, 1);
        ArrayList<AdapterPhotoItem> rows = new ArrayList<AdapterPhotoItem>();
        for (int i = 0; i < 500 && rows.size() < expected; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            rows = cloudRows(context);
        }
        return rows;
    }

    public static Uri mediaUri(Context context) {
        return CloudMediaManager.getMediaTableUri(context, 0,
                GlobalPreferencesManager.getLong(context, "cloud_pc_device_id", -1), 2);
    }

    /** The cloud rows (source 2) of the media table, by title. */
    public static ArrayList<AdapterPhotoItem> cloudRows(Context context) {
        return rows(context, 2);
    }

    /** The media table's rows of one source (2 cloud PC, 6 PicStream), by title. */
    public static ArrayList<AdapterPhotoItem> rows(Context context, int source) {
        ArrayList<AdapterPhotoItem> rows = new ArrayList<AdapterPhotoItem>();
        long pc = GlobalPreferencesManager.getLong(context, "cloud_pc_device_id", -1);
        Cursor c = context.getContentResolver().query(mediaUri(context), DataManager.PROJECTION_ALL_PHOTOS,
                "source=?", new String[] { String.valueOf(source) }, "title");
        while (c != null && c.moveToNext()) {
            rows.add(DataManager.parsePhoto(c, String.format("%016x", pc), CloudStore.get(context).getHttpPort()));
        }
        if (c != null) {
            c.close();
        }
        return rows;
    }
}
