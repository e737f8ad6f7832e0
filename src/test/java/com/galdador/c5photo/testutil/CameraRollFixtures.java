package com.galdador.c5photo.testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.MediaStore;

import com.galdador.android_services.CloudStore;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The device's photos (a MediaStore images table, filled like the system's media
 * scanner does), the signed-in user, and waiting for background work.
 */
public final class CameraRollFixtures {

    public static final String EMAIL = "ann@example.com";

    private static File sStorage;

    private CameraRollFixtures() {
    }

    /** The device's media provider, telling observers of each row the media scanner adds. */
    public static class MediaStoreProvider extends CloudLibraryFixtures.MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = super.insert(uri, values);
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /** Another app's file provider: shares its files by name only, with no file path. */
    public static class SharingAppProvider extends ContentProvider {
        public static final String AUTHORITY = "org.example.gallery.files";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {uri.getLastPathSegment(), new File(getContext().getFilesDir(), uri.getLastPathSegment()).length()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Writes a photo into the sharing app's files and returns the content URI it shares. */
    public static Uri sharedPhoto(Context context, String name) throws IOException {
        Robolectric.setupContentProvider(SharingAppProvider.class, SharingAppProvider.AUTHORITY);
        final File file = writePhoto(context.getFilesDir(), name, Color.GREEN);
        Uri uri = Uri.parse("content://" + SharingAppProvider.AUTHORITY + "/" + name);
        Shadows.shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /**
     * Sets the device up as the jobs find it: one primary storage (its DCIM folder is the public
     * one, emptied here), the system's MediaStore, and the app's providers created on the main
     * thread as at process start. The storage folder stays the same for the whole run, as the
     * app's static camera paths expect.
     */
    public static void device(Context context) throws Exception {
        if (sStorage == null) {
            sStorage = Files.createTempDirectory("device-storage").toFile();
        }
        deleteTree(sStorage);
        sStorage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sStorage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sStorage.toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (ProviderInfo p : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    /** The device's camera folder (DCIM/Camera on the primary storage). */
    public static File cameraDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        return dir;
    }

    /** Writes a small JPEG into dir, as a camera would. */
    public static File writePhoto(File dir, String name, int color) throws IOException {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Writes a photo and registers it in the MediaStore, as the media scanner does; returns its row. */
    public static Uri takePhoto(Context context, File dir, String name) throws IOException {
        return recordPhoto(context, writePhoto(dir, name, Color.rgb(name.length() * 20, 90, 160)));
    }

    /** Enters a photo the camera has written into the MediaStore. */
    public static Uri recordPhoto(Context context, File file) {
        File dir = file.getParentFile();
        String name = file.getName();
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getPath());
        v.put(MediaStore.Images.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.SIZE, file.length());
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.DATE_TAKEN, now);
        v.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
        v.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(dir.getPath().toLowerCase().hashCode()));
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
        v.put(MediaStore.Images.Media.WIDTH, 64);
        v.put(MediaStore.Images.Media.HEIGHT, 48);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Signs EMAIL in through the cloud stand-in and adds the Android account, as WelcomeActivity
     * does; the sync daemon runs, as it does on the device.
     */
    public static void signIn(Context context) {
        CloudStore.get(context).startDaemon();
        ShareFixtures.signIn(context, EMAIL);
    }

    /** Idles the main looper until the condition holds (background threads run for real). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
