/*
 * Robolectric tests for the share database's three managers: recipient suggestions, items shared
 * by me, and shared albums. Each test writes rows through a manager, checks the count that manager
 * returns, and reads them back through the manager's static readers. Results are compared as
 * sorted lists or as sets, so the order in which rows come back never matters.
 */
package com.galdador.c5photo.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager.AcerShareListItem;
import com.galdador.c5photo.util.ShareDBManager.ShareAlbumDBManager;
import com.galdador.c5photo.util.ShareDBManager.ShareItemDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The rules of the share database (acershare.db) that the share screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShareDBManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static AcerShareListItem recipient(String email, int count) {
        AcerShareListItem item = new AcerShareListItem();
        item.email = email;
        item.shareCount = count;
        return item;
    }

    /**
     * Flattens each stored suggestion to "email=count" and sorts the list, so the assertion does
     * not depend on the table's row order.
     */
    private List<String> recipients() {
        List<String> list = new ArrayList<String>();
        for (AcerShareListItem item : new RecipientListDBManager().getRecipientList(app)) {
            list.add(item.email + "=" + item.shareCount);
        }
        Collections.sort(list);
        return list;
    }

    @Test
    public void recipientSuggestionsAreKeptOncePerEmail() {
        RecipientListDBManager db = new RecipientListDBManager();
        // The expected counts show that the return is the number of e-mails newly added. It is 2
        // here, where both are new, and 1 below, where bob is only updated and erin is added.
        assertEquals(2, db.updateDataToDB(app, new ArrayList<AcerShareListItem>(
                Arrays.asList(recipient("bob@example.com", 1), recipient("carol@example.com", 1)))));
        // a later share raises bob's count and adds erin
        assertEquals(1, db.updateDataToDB(app, new ArrayList<AcerShareListItem>(
                Arrays.asList(recipient("bob@example.com", 2), recipient("erin@example.com", 1)))));
        // contacts never add an e-mail that is already there, whatever its case
        assertEquals(1, RecipientListDBManager.bulkInserDB(app, new ArrayList<AcerShareListItem>(
                Arrays.asList(recipient("Carol@Example.com", 0), recipient("frank@example.com", 0)))));

        // bob's count is replaced by 2 rather than summed to 3, and frank keeps the 0 he was
        // inserted with.
        assertEquals(Arrays.asList("bob@example.com=2", "carol@example.com=1", "erin@example.com=1",
                "frank@example.com=0"), recipients());
    }

    /**
     * A minimal shared-item row. The file name comes from comp_id (2 gives 2.jpg), the row is not
     * marked removed, and the recipients are one comma-separated string, or null.
     */
    private static ContentValues shareItem(long compId, String album, String recipients) {
        ContentValues value = new ContentValues();
        value.put("comp_id", compId);
        value.put("share_album_id", album);
        value.put("file_name", compId + ".jpg");
        value.put("recipient_list", recipients);
        value.put("is_removed", 0);
        return value;
    }

    @Test
    public void sharedByMeItemsFollowTheCloudList() {
        ShareItemDBManager db = new ShareItemDBManager();
        db.updateDataToDB(app, new ArrayList<ContentValues>(Arrays.asList(
                shareItem(1, "A", "bob@example.com"), shareItem(2, "A", "bob@example.com"))));
        // item 1 is no longer shared, item 2 gets a second recipient, item 3 is new
        assertEquals(1, db.updateDataToDB(app, new ArrayList<ContentValues>(Arrays.asList(
                shareItem(2, "A", "bob@example.com,carol@example.com"), shareItem(3, "A", "bob@example.com")))));

        // After the second write, album A holds items 2 and 3 only, so item 1, missing from the
        // newer list, is gone.
        ArrayList<AdapterPhotoItem> items = ShareItemDBManager.getSharePhotoItem(app, "A", -1, null);
        assertEquals(2, items.size());
        // Row order is not fixed, so item 2 is found by component id. Its stored "bob,carol"
        // string comes back as two separate recipients.
        AdapterPhotoItem two = items.get(0).componentId == 2 ? items.get(0) : items.get(1);
        assertEquals(new HashSet<String>(Arrays.asList("bob@example.com", "carol@example.com")),
                new HashSet<String>(two.getRecipientList()));
    }

    @Test
    public void anItemStoredWithoutARecipientListStillReadsBack() {
        // the server gave no recipient list, so the column is null
        new ShareItemDBManager().updateDataToDB(app, new ArrayList<ContentValues>(Arrays.asList(
                shareItem(1, "A", "bob@example.com"), shareItem(2, "A", null))));

        // A null recipient_list neither drops the row nor breaks the read: both items come back.
        ArrayList<AdapterPhotoItem> items = ShareItemDBManager.getSharePhotoItem(app, "A", -1, null);
        assertEquals(2, items.size());
    }

    @Test
    public void sharedAlbumsReadBackWithRecipientsAndScrapbookName() {
        // The named album has its own id and two recipients, while the scrapbook row uses the
        // manager's reserved id with an empty name.
        ContentValues trip = new ContentValues();
        trip.put(ShareAlbumDBManager.ShareAlbumTableColumns.ALBUM_ID, "trip-id");
        trip.put(ShareAlbumDBManager.ShareAlbumTableColumns.ALBUM_NAME, "Trip");
        trip.put(ShareAlbumDBManager.ShareAlbumTableColumns.RECIPIENT_LIST, "bob@example.com,carol@example.com");
        ContentValues scrapbook = new ContentValues();
        scrapbook.put(ShareAlbumDBManager.ShareAlbumTableColumns.ALBUM_ID, ShareDBManager.SCRAPBOOK_ALBUM_ID);
        scrapbook.put(ShareAlbumDBManager.ShareAlbumTableColumns.ALBUM_NAME, "");
        scrapbook.put(ShareAlbumDBManager.ShareAlbumTableColumns.RECIPIENT_LIST, "bob@example.com");
        new ShareAlbumDBManager().addNewSharedAlbum(app, new ArrayList<ContentValues>(Arrays.asList(trip, scrapbook)));

        // The album is found by the id it was stored under, and its recipient string is split the
        // same way as an item's.
        AdapterAlbumItem album = ShareAlbumDBManager.getSharedAlbumItemById(app, "trip-id");
        assertEquals(new HashSet<String>(Arrays.asList("bob@example.com", "carol@example.com")),
                new HashSet<String>(album.getRecipientList()));
        // the share screen offers the named albums only; the albums list puts the scrapbook first
        assertEquals(1, ShareAlbumDBManager.getSharedAlbumItem(app, false, -1).size());
        // With the flag set, the list starts with the scrapbook, named from the app's
        // my_album_scrapbook string instead of its stored empty name. Without the flag, only Trip
        // is counted.
        assertEquals(app.getString(R.string.my_album_scrapbook),
                ShareAlbumDBManager.getSharedAlbumItem(app, true, -1).get(0).name);
    }
}
