/*
 * Tests camera-roll auto-archive through the app's manifest entry points instead of direct class
 * references. The control service is resolved by its action, new-picture receivers by the
 * broadcast, and the sync adapter by its SyncAdapter intent, then bound as the system would.
 * Results are read back from CloudStore's camera-roll upload setting, the AccountUtils switches,
 * the PicStream listing, and the media and thumbnail tables. setUp signs in and prepares a camera
 * folder before each test.
 */
package com.galdador.c5photo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.galdador.android_services.CloudStore;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.testutil.CameraRollFixtures;
import com.galdador.c5photo.testutil.ShadowSyncSettings;
import com.galdador.c5photo.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/** Auto-archive on and off (PicStreamControlService, the camera-roll sync adapter) and new camera shots. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncSettings.class)
public class PicStreamControlServiceTest {

    /**
     * Sync authority used both to start the adapter's sync and to switch automatic sync off for
     * the account.
     */
    private static final String AUTHORITY = "com.galdador.android.camerarollstream";

    private Application mApp;
    private File mCamera;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        CameraRollFixtures.device(mApp);
        CameraRollFixtures.signIn(mApp);
        ContentResolver.setMasterSyncAutomatically(true);
        mCamera = CameraRollFixtures.cameraDir();
    }

    private boolean uploadOn() {
        // Reads the camera-roll upload setting; the tests check it together with the AccountUtils
        // switches.
        return CloudStore.get(mApp).getBooleanSetting(CloudStore.SETTING_CAMERA_ROLL_UPLOAD);
    }

    /** Starts the service by the action WelcomeActivity sends, through the manifest's intent filter. */
    private void control(int what) throws Exception {
        // setPackage limits resolution to this app. If no filter matched, resolveService would
        // return null and reading serviceInfo would throw.
        Intent i = new Intent("com.galdador.ccd.PicStreamControlService").setPackage(mApp.getPackageName())
                .putExtra("com.galdador.ccd.extra.WHAT_ACTION", what);
        String name = mApp.getPackageManager().resolveService(i, 0).serviceInfo.name;
        // create followed by startCommand(0, 1) runs onStartCommand once, as a single startService
        // call would.
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().startCommand(0, 1);
    }

    /** Delivers the camera's new-picture broadcast to the receivers the manifest names for it. */
    private void newPicture(Uri shot) throws Exception {
        // Both data and type are set, so filters that declare the image/jpeg type match.
        Intent intent = new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(shot, "image/jpeg");
        // Each matching receiver is built with its no-argument constructor and called directly on
        // the test thread; if none match, nothing happens.
        for (ResolveInfo r : mApp.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(mApp, intent);
        }
    }

    /**
     * Counts rows for the path with direction 2. Status is projected but unused; only the number
     * of rows is returned.
     */
    private int recordedShots(String path) {
        Cursor c = mApp.getContentResolver().query(CloudMediaManager.getMediaTableUri(mApp, 0, 999999L, 2),
                new String[] {"status"}, "local_copy_path=? AND direction=2", new String[] {path}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void autoArchiveUploadsTheCameraRollAndRecordsNewShots() throws Exception {
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0001.jpg");
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0002.jpg");
        // Action 2 switches archiving on; the wait below ends once the two existing shots are in
        // PicStream and the stream sync and camera-roll switch are both on.
        control(2);
        CameraRollFixtures.waitFor(() -> CloudStore.get(mApp).queryPicStream().size() == 2
                && AccountUtils.isCameraRollStreamSync(mApp) && AccountUtils.getCameraRollSwitch(mApp));

        // the camera writes a new shot in two steps, as it does when it rewrites the EXIF block
        byte[] jpeg = Files.readAllBytes(CameraRollFixtures.writePhoto(mApp.getCacheDir(), "IMG_0003.jpg", Color.RED).toPath());
        File shot = new File(mCamera, "IMG_0003.jpg");
        // The file is written in two halves 100 ms apart, so the upload can be checked against the
        // complete length.
        Files.write(shot.toPath(), Arrays.copyOf(jpeg, jpeg.length / 2));
        Thread.sleep(100);
        Files.write(shot.toPath(), Arrays.copyOfRange(jpeg, jpeg.length / 2, jpeg.length), StandardOpenOption.APPEND);
        // The shot is added to the media store and its URI delivered to the receivers, which must
        // record exactly one row for it.
        newPicture(CameraRollFixtures.recordPhoto(mApp, shot));
        assertEquals(1, recordedShots(shot.getPath()));
        // the daemon sees the new file and uploads it, once and whole
        CameraRollFixtures.waitFor(() -> CloudStore.get(mApp).queryPicStream().size() >= 3);
        // After the count reaches three, the extra wait and the exact check for three would catch
        // a duplicate upload of the new shot.
        Thread.sleep(500);
        assertEquals(3, CloudStore.get(mApp).queryPicStream().size());
        // The uploaded size must equal the whole JPEG, so the upload did not take the half-written
        // file.
        assertEquals(jpeg.length, CloudStore.get(mApp).queryPicStream().get(2).getPcdo().getPicstreamItem().getFileSize());
        Cursor thumbs = mApp.getContentResolver().query(Uri.parse("content://com.galdador.c5photo.ThumbnailProvider/DBThumbs_photocloud"),
                null, null, null, null);
        // Exactly one row is expected in the cloud thumbnail table.
        assertEquals(1, thumbs.getCount());
        thumbs.close();

        // Action 4 switches archiving off: the upload setting, stream sync and camera-roll switch
        // must all end up false.
        control(4);
        CameraRollFixtures.waitFor(() -> !uploadOn() && !AccountUtils.isCameraRollStreamSync(mApp));
        assertFalse(AccountUtils.getCameraRollSwitch(mApp));
        // a shot taken while it is off stays on the device
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0004.jpg");
        Thread.sleep(500);
        // The shot taken after switching off must not raise the PicStream count above three.
        assertEquals(3, CloudStore.get(mApp).queryPicStream().size());
    }

    @Test
    public void withAutoArchiveOffANewShotIsNotRecorded() throws Exception {
        File shot = new File(mCamera, "IMG_0001.jpg");
        newPicture(CameraRollFixtures.takePhoto(mApp, mCamera, shot.getName()));
        // Archiving was never switched on in this test, so the receivers record no row for the
        // shot.
        assertEquals(0, recordedShots(shot.getPath()));
    }

    @Test
    public void syncAdapterTurnsAutoArchiveOnAndSyncOffTurnsItOff() throws Exception {
        // The system's sync manager: the adapter the manifest declares, bound and asked to sync.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(mApp.getPackageName());
        // GET_META_DATA is needed for metaData to be filled; the adapter must declare the
        // SyncAdapter meta-data entry.
        ResolveInfo adapter = mApp.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
        assertNotNull(adapter.serviceInfo.metaData.get("android.content.SyncAdapter"));
        IBinder binder = Robolectric.buildService(Class.forName(adapter.serviceInfo.name).asSubclass(Service.class), bind)
                .create().get().onBind(bind);
        final SyncResult[] result = new SyncResult[1];
        Account account = AccountUtils.getAcerCloudAccount(mApp);
        // startSync is called under the system uid, and the uid is reset right after so no later
        // call in the test runs under it.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Heartbeats are ignored; onFinished stores the result in a one-element array that the
        // waitFor lambda can read.
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult r) {
                result[0] = r;
            }
        }, AUTHORITY, account, new Bundle());
        ShadowBinder.reset();
        CameraRollFixtures.waitFor(() -> result[0] != null);
        assertFalse(result[0].hasError());
        assertTrue(uploadOn());
        assertTrue(AccountUtils.getCameraRollSwitch(mApp));

        // Switching automatic sync off for the account and authority must turn off both the upload
        // setting and the camera-roll switch within one main-looper idle.
        ContentResolver.setSyncAutomatically(account, AUTHORITY, false);
        ShadowLooper.idleMainLooper();
        assertFalse(uploadOn());
        assertFalse(AccountUtils.getCameraRollSwitch(mApp));
    }
}
