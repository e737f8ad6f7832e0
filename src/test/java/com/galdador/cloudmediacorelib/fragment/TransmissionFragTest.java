/*
 * Drives the download queue screen end to end. Three cloud photos are picked in the main grid and
 * queued, and the transmission screen is opened from the intent MainActivity starts. The test then
 * clicks the action bar's pause/resume view and one row's cancel button. After each click the
 * download service is run once, and the test checks the sorted status codes of the cloud rows, the
 * user-paused flag and the list's row count.
 */
package com.galdador.cloudmediacorelib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.testutil.CloudPcFixtures;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.activity.TransmissionFragActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The download queue screen pauses and resumes the whole queue and stops one item. */
@RunWith(RobolectricTestRunner.class)
public class TransmissionFragTest {

    @Test
    public void queuePausesResumesAndStopsOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        MainActivity main = CloudPcFixtures.openMain();
        CloudPcFixtures.select(CloudPcFixtures.grid(main), "beach", "hill", "waves");
        // Menu item 0 of the details fragment queues the three selected photos, as the three rows
        // on the queue screen confirm.
        main.getSupportFragmentManager().findFragmentById(R.id.details).onOptionsItemSelected(new RoboMenuItem(0));

        main.enterTransmissionActivity();
        // The screen is built from the intent MainActivity just started, so it gets the same
        // extras as in the app.
        TransmissionFragActivity screen = Robolectric.buildActivity(TransmissionFragActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        CloudPcFixtures.idle(20);
        ListView list = (ListView) screen.findViewById(R.id.id_transmission_content_listView);
        assertEquals(3, list.getAdapter().getCount());
        // The pause/resume control is the first child of the action bar's custom view; the same
        // view is clicked again later to resume.
        View pauseResume = ((ViewGroup) screen.getSupportActionBar().getCustomView()).getChildAt(0);

        // Paused while the first item is under way: it finishes, the others wait.
        pauseResume.performClick();
        assertTrue(CloudPcFixtures.runDownloadService(app).contains(4));
        assertTrue(Sys.isDownloadPausedByUser(screen));
        assertEquals(Arrays.asList(4, 4, 8), statuses(app));
        CloudPcFixtures.idle(20);
        // Once idled, the screen drops to 2 rows, one fewer than before the pause.
        assertEquals(2, list.getAdapter().getCount());

        // getView builds a fresh row for position 0 of the current adapter, and clicking its
        // cancel button acts on that remaining item.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_cancel).performClick();
        assertEquals(Arrays.asList(2), CloudPcFixtures.runDownloadService(app));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList(4, 8, 33), statuses(app));

        // A second click on the same view resumes the queue, so the next service run reports the
        // remaining item.
        pauseResume.performClick();
        assertEquals(Arrays.asList(3), CloudPcFixtures.runDownloadService(app));
        assertFalse(Sys.isDownloadPausedByUser(screen));
        assertEquals(Arrays.asList(8, 8, 33), statuses(app));
    }

    /**
     * Sorted, so the comparison does not depend on the order of rows in the cloud table.
     */
    private static List<Integer> statuses(Application app) {
        List<Integer> statuses = new ArrayList<Integer>();
        for (AdapterPhotoItem row : CloudPcFixtures.cloudRows(app)) {
            statuses.add(row.status);
        }
        Collections.sort(statuses);
        return statuses;
    }
}
