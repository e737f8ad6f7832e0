/*
 * Covers the import screen and the import-all path of UploadLocalPhotoService, using photos that
 * CameraRollFixtures writes to a fake camera folder. setUp grants storage permission and signs in
 * before each test. Picked grid rows start the upload service, and the test then runs that service
 * itself; cloudTitles lists the resulting PicStream titles from the CloudStore. The other tests
 * check that Add is disabled with nothing ticked, that import-all skips a photo already in the
 * cloud media table, and that restarting the activity reloads the grid without losing the tick.
 */
package com.galdador.c5photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.galdador.android_services.CloudStore;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.service.UploadLocalPhotoService;
import com.galdador.c5photo.testutil.CameraRollFixtures;

import igware.gvm.pb.CcdiRpc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Device photos picked in ImportLocalPhotoActivity, or all camera photos, are uploaded to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ImportLocalPhotoActivityTest {

    private Application mApp;
    private File mCamera;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraRollFixtures.device(mApp);
        CameraRollFixtures.signIn(mApp);
        mCamera = CameraRollFixtures.cameraDir();
    }

    /**
     * Package-private so ExportActivityTest can reuse it; returns one title per PicStream item, in
     * the store's order.
     */
    static List<String> cloudTitles(Application app) {
        List<String> titles = new ArrayList<String>();
        for (CcdiRpc.PicStreamQueryObject item : CloudStore.get(app).queryPicStream()) {
            titles.add(item.getPcdo().getPicstreamItem().getTitle());
        }
        return titles;
    }

    /** Takes three photos and opens the import screen on them. */
    private GridView openImportScreen() throws Exception {
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0001.jpg");
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0002.jpg");
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0003.jpg");
        ImportLocalPhotoActivity activity = Robolectric.buildActivity(ImportLocalPhotoActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.id_gridview);
        // The adapter count is polled until it reaches three, one row per photo taken above.
        CameraRollFixtures.waitFor(() -> grid.getAdapter().getCount() == 3);
        return grid;
    }

    @Test
    public void pickedPhotosAreUploadedToTheCloud() throws Exception {
        GridView grid = openImportScreen();
        // Rows 0 and 2 are ticked; no view is passed because the click only needs the position and
        // id.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        grid.getRootView().findViewById(R.id.add_photo_btn).performClick();

        // The first started service is taken as the upload request and run directly.
        Intent upload = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(UploadLocalPhotoService.class, upload).create().startCommand(0, 1);
        CameraRollFixtures.waitFor(() -> cloudTitles(mApp).size() == 2);
        // the two picked rows, whatever order photos taken in the same millisecond come in
        assertTrue(cloudTitles(mApp).containsAll(java.util.Arrays.asList(
                new File(((AdapterPhotoItem) grid.getAdapter().getItem(0)).url).getName(),
                new File(((AdapterPhotoItem) grid.getAdapter().getItem(2)).url).getName())));
    }

    @Test
    public void withNothingSelectedNothingIsUploaded() throws Exception {
        GridView grid = openImportScreen();
        android.view.View add = grid.getRootView().findViewById(R.id.add_photo_btn);
        // With nothing ticked, Add is disabled, and the forced click below must still start
        // nothing.
        assertFalse(add.isEnabled());
        add.performClick();

        assertNull(shadowOf(mApp).getNextStartedService());
        assertEquals(0, cloudTitles(mApp).size());
    }

    @Test
    public void importAllSkipsPhotosAlreadyInTheCloud() throws Exception {
        Uri first = CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0001.jpg");
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0002.jpg");
        // IMG_0001 is already a PicStream item of the cloud media table, as a sync leaves it.
        ContentValues row = new ContentValues();
        row.put("source", 6);
        // local_id ties the cloud row to the first photo's media id, which is how that photo
        // counts as already in the cloud.
        row.put("local_id", ContentUris.parseId(first));
        mApp.getContentResolver().insert(CloudMediaManager.getMediaTableUri(mApp, 0, 999999L, 2), row);

        // Import-all is chosen through the action extra, with no screen involved.
        Intent all = new Intent(mApp, UploadLocalPhotoService.class).putExtra("action", 2);
        Robolectric.buildService(UploadLocalPhotoService.class, all).create().startCommand(0, 1);
        CameraRollFixtures.waitFor(() -> cloudTitles(mApp).size() == 1);
        // After one title appears, a short sleep gives a second upload, if any, time to show
        // before the exact list is checked.
        Thread.sleep(500);
        assertEquals(java.util.Collections.singletonList("IMG_0002.jpg"), cloudTitles(mApp));
    }

    @Test
    public void restartReloadsTheGridWithoutDuplicatesAndKeepsTheTick() throws Exception {
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0001.jpg");
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0002.jpg");
        CameraRollFixtures.takePhoto(mApp, mCamera, "IMG_0003.jpg");
        ActivityController<ImportLocalPhotoActivity> controller =
                Robolectric.buildActivity(ImportLocalPhotoActivity.class).setup();
        final GridView grid = (GridView) controller.get().findViewById(R.id.id_gridview);
        CameraRollFixtures.waitFor(() -> grid.getAdapter().getCount() == 3);
        // The first item object is kept so the wait below can tell that the reload has replaced
        // the items.
        final Object before = grid.getAdapter().getItem(0);
        grid.performItemClick(null, 1, 1);
        // The ticked row is remembered by id, not position, because rows may come back in a
        // different order.
        long ticked = ((AdapterPhotoItem) grid.getAdapter().getItem(1)).id;

        // one stop/start: on this sdk restart() itself runs onStart
        controller.pause().stop().restart().resume();
        // the reload has run once the first row is a fresh item or rows were added
        CameraRollFixtures.waitFor(() -> grid.getAdapter().getCount() != 3 || grid.getAdapter().getItem(0) != before);
        // Still three rows, so the reload replaced the rows instead of adding to them.
        assertEquals(3, grid.getAdapter().getCount());
        List<Long> checked = new ArrayList<Long>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            AdapterPhotoItem item = (AdapterPhotoItem) grid.getAdapter().getItem(i);
            if (item.checked) checked.add(item.id);
        }
        // Only the photo ticked before the restart is still checked.
        assertEquals(java.util.Collections.singletonList(ticked), checked);
        TextView title = (TextView) controller.get().getSupportActionBar().getCustomView().findViewById(R.id.spinner_title);
        // The action bar's custom title shows the count of ticked photos.
        assertEquals("1 selected", title.getText().toString());
    }
}
