/*
 * Builds the data the browse tests need and drives the main screen. It signs users in, writes
 * small JPEGs with EXIF dates, uploads them to the cloud PC's Photos dataset over the local HTTP
 * API, and enters device photos into an in-memory MediaStore provider. It also runs
 * PhotoSyncService until the service broadcasts its result. The UI helpers reach MainActivity's
 * private fields by reflection to pick drawer sections, click rows and read the names shown. Every
 * wait goes through waitFor, and idle pumps the main looper between sleeps. installMediaStore must
 * run before devicePhoto, whose insert goes to that provider.
 */
package com.galdador.c5photo.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.httpclient.MediaEditor;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.igware.SharedFilesStoredObject;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.ThumbnailProvider;
import com.galdador.c5photo.service.PhotoSyncService;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.utility.Product;

import igware.vplex.pb.VsDirectoryServiceTypes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Data for the browse jobs: a signed-in user, device photos in a MediaStore,
 * cloud-PC photos, PicStream items, virtual albums and shares put in the cloud stand-in through
 * the SDK stand-in's own API, and PhotoSyncService run as MainActivity starts it.
 */
public final class CloudLibraryFixtures {

    /**
     * ME is the account the tests browse as; FRIEND shares a photo with it in
     * holidayShareAndBestAlbum.
     */
    public static final String ME = "me@example.com";
    public static final String FRIEND = "ann@example.com";

    private CloudLibraryFixtures() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A started SDK client, as the screens hold one. */
    public static CcdiClient client() {
        final CcdiClient client = new CcdiClient(app());
        final int[] result = {1};
        client.initSDK(new CcdiClient.OnSDKInitListener() {
            @Override
            public void onResult(int r) {
                result[0] = r;
            }
        }, false);
        // Readiness is judged by isBound. One idle afterwards runs the callbacks posted during
        // init before the client is handed out.
        waitFor(new Check() {
            public boolean done() {
                return client.isBound();
            }
        });
        ShadowLooper.idleMainLooper();
        return client;
    }

    /** Signs the user in to the stand-in and adds the Android account and cloud-PC id, as WelcomeActivity does. */
    public static void signIn(String email) {
        ShareFixtures.signIn(app(), email);
        // Stores the cloud-PC id under cloud_pc_device_id, so the app finds the cloud PC as it
        // does after a real sign-in.
        GlobalPreferencesManager.putLong(app(), "cloud_pc_device_id", CloudStore.get(app()).getCloudPcId());
    }

    /** A small real JPEG whose EXIF date is the given "yyyy-MM-dd HH:mm". */
    public static File jpeg(File dir, String name, String date) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        // An 8x6 bitmap in a single colour, matching the "8x6" Resolution that share writes.
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(f);
        try {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        ExifInterface exif = new ExifInterface(f.getPath());
        // EXIF wants "yyyy:MM:dd HH:mm:ss", so "2014-03-05 09:07" becomes "2014:03:05 09:07:00".
        String exifDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                .format(millis(date));
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
        exif.saveAttributes();
        // Set after saveAttributes has rewritten the file, so the file time stays the photo date;
        // share reads it for its Date field.
        f.setLastModified(millis(date));
        return f;
    }

    public static long millis(String date) {
        try {
            // Parses in the default time zone, so millis and the EXIF text of jpeg agree with each
            // other.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date).getTime();
        } catch (java.text.ParseException e) {
            // An unparseable date becomes an unchecked IllegalArgumentException carrying the
            // input.
            throw new IllegalArgumentException(date);
        }
    }

    /** Uploads a photo into the cloud PC's Photos dataset at path (e.g. "Trip/a.jpg") over the daemon's HTTP API. */
    public static void cloudPcPhoto(CcdiClient client, String path, String date) throws Exception {
        // Slashes become underscores, so "Trip/a.jpg" is written as cache/src/Trip_a.jpg and no
        // local folders are needed.
        File src = jpeg(new File(app().getCacheDir(), "src"), path.replace('/', '_'), date);
        // Stays -1 if no owned dataset is named Photos; if several are, the last one listed wins.
        long photos = -1;
        for (VsDirectoryServiceTypes.DatasetDetail d : client.listOwnedDataSetsDetail(true)) {
            if ("Photos".equals(d.getDatasetName())) {
                photos = d.getDatasetId();
            }
        }
        CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
        client.getLocalHttpInfo(info);
        final DatasetAccessHttpClient http = new DatasetAccessHttpClient(info, String.valueOf(client.getUserId()),
                "/media_rf");
        // For "Trip/a.jpg" the slash is at 4, so "/Trip" is made first. For "c.jpg" the index is
        // -1 and no folder is made.
        int slash = path.lastIndexOf('/');
        if (slash > 0) {
            http.makeDirectory(String.valueOf(photos), "/" + path.substring(0, slash));
        }
        // Polls the transfer by its handle until its parsed progress has status 8; a null parse
        // keeps waiting.
        final String handle = http.uploadAsync(photos, "/" + path, src.getPath());
        waitFor(new Check() {
            public boolean done() {
                DatasetAccessHttpClient.AsyncTransferProgress p =
                        DatasetAccessHttpClient.getAsyncProgressParser(http.getAsyncProgress(handle));
                return p != null && p.status == 8;
            }
        });
    }

    /**
     * FRIEND shares a photo with ME in "Holiday"; then ME, signed in, has three cloud-PC photos,
     * Trip/a.jpg and c.jpg in the album "Best".
     */
    public static void holidayShareAndBestAlbum(CcdiClient client) throws Exception {
        // FRIEND must be signed in to share. Signing ME in afterwards makes the uploads and album
        // commands land on ME's cloud PC.
        signIn(FRIEND);
        share(client, jpeg(new File(app().getCacheDir(), "friend"), "sunset.jpg", "2016-08-01 18:00"), "Holiday", ME);
        signIn(ME);
        cloudPcPhoto(client, "Trip/a.jpg", "2014-03-05 09:07");
        cloudPcPhoto(client, "Trip/b.jpg", "2015-03-01 10:00");
        cloudPcPhoto(client, "c.jpg", "2013-01-01 10:00");
        // Creates alb1, named Best, holding Trip/a.jpg, then adds c.jpg to it, leaving Trip/b.jpg
        // outside the album.
        album(client, "--command create_virtual_album --folder_name Best --destination alb1 --objectid Photos/Trip/a.jpg");
        album(client, "--command add_to_old_virtual_album --destination alb1 --objectid Photos/c.jpg");
    }

    /** Runs one virtual-album command on the cloud PC. */
    public static boolean album(CcdiClient client, String command) {
        // The editor is built for the app's title id. The command runs on the signed-in user's
        // cloud PC under media type "photo", and the editor's boolean result is returned.
        MediaEditor editor = new MediaObjectBuilder(app()).setCcdiClient(client)
                .setTitleId(Sys.getAppTitleId(app().getPackageName())).buildMediaEditor();
        return editor.execute(CloudStore.get(app()).getCloudPcId(), "photo", "0", command);
    }

    /** Uploads a device file into the PicStream and waits until it is there. */
    public static void picStream(final CcdiClient client, File file) {
        // The wait ends only when the count grows past the one taken before sending. If no item is
        // ever added, waitFor fails after 20 seconds.
        final int before = client.getPcsManager().queryItem(null, null).size();
        client.getPcsManager().sendFile(file.getPath());
        waitFor(new Check() {
            public boolean done() {
                return client.getPcsManager().queryItem(null, null).size() > before;
            }
        });
    }

    /** Shares a file from the signed-in user to a recipient, with the metadata the app writes. */
    public static void share(CcdiClient client, File file, String albumName, String recipient) throws Exception {
        PhotoShareManager psm = client.getPhotoShareManager();
        // Sharing is enabled before the file is stored and shared.
        psm.setEnable(true);
        org.json.JSONObject meta = new org.json.JSONObject();
        meta.put("SharerAccount", CloudStore.get(app()).getUserName());
        meta.put("FileName", file.getName());
        meta.put("AlbumName", albumName);
        // ShareAlbumId is the album name, "@", then the sharer's user name, e.g. "Holiday@"
        // followed by that name.
        meta.put("ShareAlbumId", albumName + "@" + CloudStore.get(app()).getUserName());
        meta.put("Format", "JPG");
        meta.put("FileSize", String.valueOf(file.length()));
        meta.put("Resolution", "8x6");
        // lastModified was set by jpeg to the photo date, so "2016-08-01 18:00" is written as
        // "2016.08.01.18.00.00".
        meta.put("Date", new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.US).format(file.lastModified()));
        SharedFilesStoredObject stored = psm.storeFile(file.getPath(), meta.toString(), null);
        // The file is first stored, then shared by the component id and stored name that storeFile
        // returned.
        psm.shareFile(stored.getCompId(), stored.getStoredName(), recipient, false);
    }

    /** A device photo in the camera folder, entered into the MediaStore as the media scanner does. */
    public static File devicePhoto(String name, String date) throws Exception {
        // The folder and the bucket_id both come from Product, so the row lands in the bucket the
        // app treats as the camera album.
        File dir = new File(Product.getDefaultCameraAlbumPath());
        File f = jpeg(dir, name, date);
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("title", name.substring(0, name.lastIndexOf('.')));
        v.put("_display_name", name);
        v.put("_size", f.length());
        // datetaken is in milliseconds, while date_added and date_modified are in seconds, as in
        // the platform's MediaStore.
        v.put("datetaken", millis(date));
        v.put("date_added", millis(date) / 1000);
        v.put("date_modified", millis(date) / 1000);
        v.put("mime_type", "image/jpeg");
        v.put("bucket_id", String.valueOf(Product.getDefaultCameraAlbumId()));
        v.put("bucket_display_name", dir.getName());
        v.put("width", 8);
        v.put("height", 6);
        app().getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /**
     * The device: a mounted SD card and a MediaStore; the thumbnail provider is made on the main
     * thread, as the platform makes providers when the app starts.
     */
    public static void installMediaStore() {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // MediaStore's authority is "media", so every MediaStore.Images and Video URI the app uses
        // reaches the SQLite provider below.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ThumbnailProvider.class, "com.galdador.c5photo.ThumbnailProvider");
    }

    /** Runs PhotoSyncService as MainActivity.startSyncService starts it, until it has broadcast its result. */
    public static int sync(int action, int type) {
        // Zero means no result yet. The receiver stores the extra, or -1 if it is absent, so any
        // completion broadcast ends the wait.
        final int[] result = {0};
        android.content.BroadcastReceiver r = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                result[0] = i.getIntExtra(PhotoSyncService.EXTRA_SYNC_COMPLETE_RESULT, -1);
            }
        };
        // Registered before the service starts, so its completion broadcast cannot be missed.
        app().registerReceiver(r, new android.content.IntentFilter("com.galdador.c5photo.action.ACTION_MEDIA_SYNC_COMPLETE"));
        Intent intent = new Intent(app(), PhotoSyncService.class);
        intent.putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", action);
        intent.putExtra(PhotoSyncService.EXTRA_SYNC_TYPE, type);
        ServiceController<PhotoSyncService> sc = Robolectric.buildService(PhotoSyncService.class, intent);
        // Created, then started once with start id 1, as the system does for a first start.
        sc.create().startCommand(0, 1);
        waitFor(new Check() {
            public boolean done() {
                // The main looper is idled inside the check because the broadcast is delivered
                // there; waitFor itself does not pump it.
                ShadowLooper.idleMainLooper();
                return result[0] != 0;
            }
        });
        // The receiver is removed and the service destroyed only after a result came in, so
        // nothing carries into the next sync.
        app().unregisterReceiver(r);
        sc.destroy();
        return result[0];
    }

    /** Lets posted work and background loads run for a while. */
    public static void idle(int rounds) {
        // Each round runs posted main-looper work and then sleeps 50 ms for background threads; a
        // final idle picks up what they posted. idle(40) takes about two seconds.
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The launcher screen, run up to its "All photos" grid (the service-end notice stays over it). */
    public static MainActivity startMain() {
        // setup() takes the activity through create, start and resume to visible before the 40
        // idle rounds let its grid load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(40);
        return main;
    }

    /** Picks a drawer section (1 all photos, 2 my albums, 7 shared with me, 8 shared by me) and closes the drawer. */
    public static void openSection(MainActivity main, int sortType) {
        // Clicks each drawer row whose sortType matches; no match means no click. The toggle's
        // onDrawerClosed is then called by hand, as closing the drawer would, and 30 idle rounds
        // let the section load.
        Object bar = org.robolectric.util.ReflectionHelpers.getField(main, "mActionBarHandler");
        android.widget.ListView drawer = (android.widget.ListView) main.findViewById(com.galdador.c5photo.R.id.drawer_list);
        java.util.List<?> items = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                org.robolectric.util.ReflectionHelpers.getField(bar, "mDrawerAdapter"), "getItemList");
        for (int i = 0; i < items.size(); i++) {
            if ((Integer) org.robolectric.util.ReflectionHelpers.getField(items.get(i), "sortType") == sortType) {
                drawer.performItemClick(drawer, i, i);
            }
        }
        android.support.v4.widget.DrawerLayout.DrawerListener toggle =
                org.robolectric.util.ReflectionHelpers.getField(bar, "mDrawerToggle");
        toggle.onDrawerClosed(main.findViewById(com.galdador.c5photo.R.id.left_drawer));
        idle(30);
    }

    /** The list or grid of the section on show. */
    public static AbsListView sectionList(MainActivity main) {
        // The section is the fragment in R.id.details, and its list is its private mAbsListView
        // field.
        return ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.details), "mAbsListView");
    }

    /** Clicks a row of the section's list and lets what it opens load. */
    public static void openRow(MainActivity main, int row) {
        AbsListView list = sectionList(main);
        // Position and id are both passed as row.
        list.performItemClick(list, row, row);
        idle(30);
    }

    /** The names of the photos the section shows. */
    public static List<String> shownPhotos(MainActivity main) {
        // Names come in the fragment's adapter order, one per item in mAdapterList.
        List<AdapterPhotoItem> items = ReflectionHelpers.getField(
                main.getSupportFragmentManager().findFragmentById(R.id.details), "mAdapterList");
        List<String> names = new ArrayList<String>();
        for (AdapterPhotoItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    /** Picks an item of the main screen's action menu (ActionBarHandler's numeric ids). */
    public static void menu(MainActivity main, int id) {
        com.galdador.c5photo.frag.uicmp.ActionBarHandler bar =
                org.robolectric.util.ReflectionHelpers.getField(main, "mActionBarHandler");
        // Goes through onMenuItemSelected with the options-panel feature, the path a menu tap
        // takes. findItem returns null for an id the menu lacks.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, bar.getMenu().findItem(id));
        idle(5);
    }

    /** Presses a button of the dialog on top. */
    public static void press(int which) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The latest dialog must be an AlertDialog; which is a DialogInterface button constant
        // such as BUTTON_POSITIVE.
        idle(30);
    }

    /** Clicks the row of a popup list or action menu that shows this text. */
    public static void clickPopupRow(String text) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View row = findText(popup.getContentView(), text);
        if (row == null) {
            throw new AssertionError("no row " + text);
        }
        // Climbs from the matched text to the nearest ancestor with a click listener, so a label
        // inside a row clicks its row. If none has one, the topmost view ancestor is clicked.
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle(10);
    }

    private static View findText(View v, String text) {
        // A list is searched through its adapter, with each row built with no recycled view,
        // because rows off screen are not children. A list that is not VISIBLE yields null, and
        // its own children are never searched.
        if (v instanceof android.widget.AbsListView) {
            android.widget.ListAdapter adapter = ((android.widget.AbsListView) v).getAdapter();
            if (v.getVisibility() == View.VISIBLE) {
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    View found = findText(adapter.getView(i, null, (ViewGroup) v), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
        // Only an exact, whole-text match counts.
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public interface Check {
        boolean done();
    }

    /**
     * The condition is checked before each sleep, so one that already holds returns at once. The
     * deadline is 20 seconds from the call.
     */
    public static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The device's MediaStore for images and videos: one SQLite table each, queried as the platform's provider is. */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // An in-memory database, so each provider instance starts with empty tables.
            mDb = SQLiteDatabase.create(null);
            // Both tables share these columns; orientation and duration default to 0 when an
            // insert leaves them out.
            String cols = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, _display_name TEXT,"
                    + " _size INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT,"
                    + " bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER,"
                    + " orientation INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, latitude REAL, longitude REAL,"
                    + " resolution TEXT, description TEXT)";
            mDb.execSQL("CREATE TABLE images " + cols);
            mDb.execSQL("CREATE TABLE video " + cols);
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().contains("video") ? "video" : "images";
        }

        private static String where(String selection) {
            // Parentheses keep the caller's OR clauses together when a row id is ANDed in front;
            // null stays null.
            return selection == null ? null : "(" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String sel = where(selection);
            // Over three path segments means a row URI: external/images/media/12 has four, so
            // "_id=12" is added. A non-numeric last segment makes parseLong throw.
            if (uri.getPathSegments().size() > 3) {
                sel = "_id=" + Long.parseLong(uri.getLastPathSegment()) + (sel == null ? "" : " AND " + sel);
            }
            return mDb.query(table(uri), projection, sel, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the table URI with the new row id appended; a failed insert gives -1 as the
            // id.
            return Uri.withAppendedPath(uri, String.valueOf(mDb.insert(table(uri), null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String sel = where(selection);
            if (uri.getPathSegments().size() > 3) {
                sel = "_id=" + Long.parseLong(uri.getLastPathSegment()) + (sel == null ? "" : " AND " + sel);
            }
            return mDb.delete(table(uri), sel, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Unlike query and delete, no row id is taken from the URI here; only the selection
            // narrows the rows.
            return mDb.update(table(uri), values, where(selection), args);
        }
    }
}
