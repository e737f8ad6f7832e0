/*
 * Starts MainActivity on two cloud-PC photos and two device photos dated 2014 to 2016, then checks
 * the photo grid in the details fragment. Tests drive the filter popups, action-bar menu items and
 * the pull-to-refresh listener directly, reading private fields by reflection where no public hook
 * exists, and compare the grid's order with shownPhotos. idle gives background thumbnail, sort and
 * sync work time before each check.
 */
package com.galdador.c5photo.frag;

import static com.galdador.c5photo.testutil.CloudLibraryFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.ActionBarHandler;
import com.galdador.c5photo.service.PhotoSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The "All photos" grid of the launcher screen, its filters, sort, selection and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudPhotoItemFragTest {

    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        installMediaStore();
        CcdiClient client = client();
        signIn(ME);
        cloudPcPhoto(client, "Trip/a.jpg", "2014-03-05 09:07");
        cloudPcPhoto(client, "Trip/b.jpg", "2015-03-01 10:00");
        devicePhoto("IMG_1.jpg", "2015-07-02 11:00");
        devicePhoto("IMG_2.jpg", "2016-01-02 11:00");
        // The sync finishes before startMain, so the grid's first query already includes the cloud
        // photos.
        sync(1, 0);
        mMain = startMain();
    }

    private CloudPhotoItemFrag grid() {
        return (CloudPhotoItemFrag) mMain.getSupportFragmentManager().findFragmentById(R.id.details);
    }

    @Test
    public void gridShowsDeviceAndCloudPhotosNewestFirstWithThumbnails() {
        // Newest first: IMG_2 from 2016-01-02, IMG_1 from 2015-07-02, b from 2015-03-01, a from
        // 2014-03-05.
        assertEquals("[IMG_2, IMG_1, b, a]", shownPhotos(mMain).toString());
        // The cloud photo's cell gets its thumbnail through the image cache from the loopback server.
        idle(40);
        // Index 2 is b, the first cloud photo in newest-first order.
        List<AdapterPhotoItem> items = ReflectionHelpers.getField(grid(), "mAdapterList");
        assertNotNull(items.get(2).bitmap);
        GridView gridView = ReflectionHelpers.getField(grid(), "mGridView");
        // At the top of an unscrolled grid, child 2 is the cell for adapter position 2.
        ImageView cell = (ImageView) gridView.getChildAt(2).findViewById(R.id.id_PhotoThumb);
        // The cell must show the very bitmap the adapter item holds, not a separate copy.
        assertEquals(items.get(2).bitmap, ((android.graphics.drawable.BitmapDrawable) cell.getDrawable()).getBitmap());
    }

    @Test
    public void dateFilterNarrowsToYearThenMonth() {
        mMain.findViewById(R.id.filter_menu_date).performClick();
        // Picking 2015 keeps IMG_1 and b; the popup then offers that year's months, and 07 keeps
        // only IMG_1, taken in July.
        clickPopupRow("2015");
        assertEquals("[IMG_1, b]", shownPhotos(mMain).toString());
        clickPopupRow("07");
        assertEquals("[IMG_1]", shownPhotos(mMain).toString());
    }

    @Test
    public void sourceFilterPicksDeviceOrCloud() {
        mMain.findViewById(R.id.filter_menu_source).performClick();
        clickPopupRow(mMain.getString(R.string.filter_source_device));
        assertEquals("[IMG_2, IMG_1]", shownPhotos(mMain).toString());
        // The filter popup is opened again for the second choice, which replaces the device
        // filter.
        mMain.findViewById(R.id.filter_menu_source).performClick();
        clickPopupRow(mMain.getString(R.string.filter_source_cloud));
        assertEquals("[b, a]", shownPhotos(mMain).toString());
    }

    @Test
    public void sortOldToNewReversesTheGrid() {
        ActionBarHandler bar = ReflectionHelpers.getField(mMain, "mActionBarHandler");
        // Menu item 37 from the handler's menu is dispatched as if it were chosen from the options
        // panel.
        mMain.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, bar.getMenu().findItem(37));
        idle(20);
        // Oldest first is the exact reverse of the default order.
        assertEquals("[a, b, IMG_1, IMG_2]", shownPhotos(mMain).toString());
    }

    @Test
    public void multiSelectSelectsAll() {
        ActionBarHandler bar = ReflectionHelpers.getField(mMain, "mActionBarHandler");
        // Item 17 brings up the multi-select view that is read next by reflection.
        mMain.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, bar.getMenu().findItem(17));
        android.view.View multi = ReflectionHelpers.getField(bar, "mMultiSelectView");
        multi.findViewById(R.id.layout_spinner).performClick();
        clickPopupRow(mMain.getString(R.string.select_all));
        // Select all counts all four photos, device and cloud alike.
        assertEquals(4, bar.getSelectedItems().size());
    }

    @Test
    public void pullToRefreshSyncsAndTheGridFollows() throws Exception {
        // The new device photo has the latest date, so once it is synced it must head the grid.
        devicePhoto("IMG_3.jpg", "2017-05-05 05:05");
        SwipeRefreshLayout swipe = ReflectionHelpers.getField(mMain, "mSwipeRefreshLayout");
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and called just as a pull would call it.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // Drains every service start queued so far, so the next one read is the refresh's.
        while (app.getNextStartedService() != null) {
            // earlier starts (clean-up, events) are not this test's
        }
        pull.onRefresh();
        idle(1);
        Intent started = app.getNextStartedService();
        assertEquals(PhotoSyncService.class.getName(), started.getComponent().getClassName());
        // The refresh intent must carry sync action 1 and sync type 0, the same pair that sync(1,
        // 0) below is given.
        assertEquals(1, started.getIntExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", -1));
        assertEquals(0, started.getIntExtra(PhotoSyncService.EXTRA_SYNC_TYPE, -1));
        // The fixture sync does the work the started service would do, and the grid must then pick
        // up IMG_3.
        sync(1, 0);
        idle(20);
        assertEquals("[IMG_3, IMG_2, IMG_1, b, a]", shownPhotos(mMain).toString());
    }
}
