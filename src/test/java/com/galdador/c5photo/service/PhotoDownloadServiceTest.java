/*
 * Runs PhotoDownloadService over two queued rows from the CloudPcFixtures trip, one of whose cloud
 * objects is deleted first. It checks each row's stored status and the completion broadcast sent
 * for each row id.
 */
package com.galdador.c5photo.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galdador.android_services.CloudStore;
import com.galdador.c5photo.testutil.CloudPcFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The download queue's status changes: a fetched row becomes 8, one that can't be fetched 16. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDownloadServiceTest {

    @Test
    public void queuedRowsAreFetchedOrMarkedFailedAndAnnouncedByRowId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.cloudTrip(app);
        // The hill object is deleted before the download starts, so its row is still queued but
        // cannot be fetched, while beach can.
        CloudStore.get(app).deleteLibraryObject("Photos/Trip/hill.jpg");
        long beach = CloudPcFixtures.row(app, "beach").id;
        long hill = CloudPcFixtures.row(app, "hill").id;

        // The request names both rows by id in one long array, with download action 1.
        app.startService(new Intent(app, PhotoDownloadService.class)
                .putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 1)
                .putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", new long[] { beach, hill }));
        CloudPcFixtures.runDownloadService(app);
        CloudPcFixtures.idle(50);

        assertEquals(8, CloudPcFixtures.row(app, "beach").status);
        assertEquals(16, CloudPcFixtures.row(app, "hill").status);
        // Maps row id to announced status. The -1 defaults keep a broadcast missing either extra
        // from matching a real id or status; if a row were announced twice, the later broadcast
        // would win.
        Map<Long, Integer> completed = new HashMap<Long, Integer>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE".equals(sent.getAction())) {
                completed.put(sent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1),
                        sent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_STATUS", -1));
            }
        }
        assertEquals(Integer.valueOf(8), completed.get(beach));
        assertEquals(Integer.valueOf(16), completed.get(hill));
    }
}
