/*
 * Exercises the share content provider through the app's ContentResolver: an insert, update, query
 * and delete round trip on its table URIs, and one database upgrade. Rows are built with
 * DatabaseFixtures.values and counted with count. oldDatabase plants an old schema before the
 * provider's first query, so opening the file runs the upgrade.
 */
package com.galdador.c5photo.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.galdador.c5photo.testutil.DatabaseFixtures.count;
import static com.galdador.c5photo.testutil.DatabaseFixtures.oldDatabase;
import static com.galdador.c5photo.testutil.DatabaseFixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AcerShareProviderTest {

    @Test
    public void eachUriReachesItsTable() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Uri albums = ShareDBManager.ShareWithMeAlbumDBManager.SHARE_WITH_ME_ALBUM_TABLE_URI;
        // The two album rows differ in both album id and sender. That way the update, the sender
        // filter and the delete can each be shown to touch exactly one row.
        resolver.insert(albums, values("_album_id", "bob/Trip", "_sender", "bob@example.com"));
        resolver.insert(albums, values("_album_id", "eve/Sea", "_sender", "eve@example.com"));
        assertEquals(1, resolver.update(albums, values("_album_name", "Trip"), "_album_id=?", new String[] { "bob/Trip" }));
        Cursor c = resolver.query(albums, new String[] { "_album_name" }, "_sender=?", new String[] { "bob@example.com" }, null);
        c.moveToFirst();
        assertEquals("Trip", c.getString(0));
        c.close();
        assertEquals(1, resolver.delete(albums, "_album_id=?", new String[] { "eve/Sea" }));

        // Recipients are written through the manager's bulkInserDB helper, which returns the
        // number of rows written, here 1.
        RecipientListDBManager.AcerShareListItem bob = new RecipientListDBManager.AcerShareListItem();
        bob.email = "bob@example.com";
        bob.shareCount = 1;
        assertEquals(1, RecipientListDBManager.bulkInserDB(app, Arrays.asList(bob)));
        // A column the table lacks: nothing is written and the caller gets null.
        assertNull(resolver.insert(RecipientListDBManager.SHARELIST_TABLE_URI, values("email", "eve@example.com", "acer_id", "9")));
        assertEquals(1, count(resolver.query(RecipientListDBManager.SHARELIST_TABLE_URI, null, null, null, null)));
        // The special sort order runs the selection as a statement.
        assertNull(resolver.query(RecipientListDBManager.SHARELIST_TABLE_URI, null, "DELETE FROM sharelist", null,
                AcerShareProvider.SQL_DROP_TABLE));
        assertEquals(0, count(resolver.query(RecipientListDBManager.SHARELIST_TABLE_URI, null, null, null, null)));
    }

    @Test
    public void upgradeFromVersion3AddsAlbumOrientationAndKeepsRows() {
        Application app = RuntimeEnvironment.getApplication();
        // The version 3 file holds both album tables without an _orientation column, plus one
        // ShareAlbum row. The query filtering on _orientation=0 only works once the upgrade has
        // added the column, and the kept row must match it.
        oldDatabase(app.getDatabasePath("acershare.db"), 3,
                "CREATE TABLE ShareAlbum (_id INTEGER PRIMARY KEY, _share_album_id TEXT)",
                "CREATE TABLE shareWithMeAlbum (_id INTEGER PRIMARY KEY, _album_id TEXT)",
                "INSERT INTO ShareAlbum (_share_album_id) VALUES ('ann/Sea')");

        ContentResolver resolver = app.getContentResolver();
        assertEquals(1, count(resolver.query(ShareDBManager.ShareAlbumDBManager.SHARE_ALBUM_TABLE_URI, null,
                "_orientation=0", null, null)));
        // Writing 90 into the other album table's new column and reading it back shows that the
        // upgrade altered both album tables, not only ShareAlbum.
        resolver.insert(ShareDBManager.ShareWithMeAlbumDBManager.SHARE_WITH_ME_ALBUM_TABLE_URI,
                values("_album_id", "bob/Trip", "_orientation", "90"));
        assertEquals(1, count(resolver.query(ShareDBManager.ShareWithMeAlbumDBManager.SHARE_WITH_ME_ALBUM_TABLE_URI,
                null, "_orientation=90", null, null)));
    }
}
