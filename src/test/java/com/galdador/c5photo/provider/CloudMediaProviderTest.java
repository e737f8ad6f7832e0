/*
 * Tests the cloud media content provider, whose tables are made per id on demand and listed in
 * psn_media_table. CloudMediaManager builds each table's URI under the provider's authority, and
 * the first request for a URI creates the table and lists it. Rows are then read and written
 * through the ContentResolver at that URI. Sign-out cleanup drops the tables. The upgrade tests
 * plant an old cloudMedia.db with oldDatabase, so opening it runs the provider's upgrade steps.
 */
package com.galdador.c5photo.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.galdador.c5photo.testutil.DatabaseFixtures.count;
import static com.galdador.c5photo.testutil.DatabaseFixtures.oldDatabase;
import static com.galdador.c5photo.testutil.DatabaseFixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CloudMediaProviderTest {

    /**
     * Every table URI is this authority prefix plus the table name, for example photo_media_42 for
     * id 42.
     */
    private static final String AUTHORITY = "content://com.galdador.c5photo.provider.CloudMediaProvider/";

    @Test
    public void perPsnTablesAreMadeOnDemandAndServeRowsAtTheirUri() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The two-argument form gives the photo media table. In the four-argument form the second
        // argument picks the table, as the asserted URIs show: 1 for photo_col and 2 for
        // photo_album_relation.
        Uri photos = CloudMediaManager.getMediaTableUri(app, 42L);
        assertEquals(Uri.parse(AUTHORITY + "photo_media_42"), photos);
        assertEquals(Uri.parse(AUTHORITY + "photo_col_42"), CloudMediaManager.getMediaTableUri(app, 1, 42L, 2));
        assertEquals(Uri.parse(AUTHORITY + "photo_album_relation_42"), CloudMediaManager.getMediaTableUri(app, 2, 42L, 2));
        assertEquals(Uri.parse(AUTHORITY + "photo_picstream_999999"), CloudMediaManager.getPicStreamIndexUri(app));
        // Asked again, the listed table is answered, not made twice.
        assertEquals(photos, CloudMediaManager.getMediaTableUri(app, 42L));
        // Four distinct URIs were requested, so the index holds four rows; the repeated request
        // for photo_media_42 added none.
        assertEquals(4, count(resolver.query(Uri.parse(AUTHORITY + "psn_media_table"), null, null, null, null)));

        // Two rows with different dates give the deleted-row filter and the descending raw query
        // something to tell apart.
        resolver.insert(photos, values("object_id", "o1", "date_time", "2013"));
        resolver.insert(photos, values("object_id", "o2", "date_time", "2014"));
        assertEquals(1, resolver.update(photos, values("is_deleted", "1"), "object_id=?", new String[] { "o2" }));
        // Rows marked deleted are hidden unless the caller asks for them.
        assertEquals(1, count(resolver.query(photos, null, null, null, "date_time")));
        assertEquals(2, count(resolver.query(photos, null, null, null, CloudMediaProviderBase.SQL_INCLUDE_DELETED_ITEM)));
        // Raw SQL sort order, with the limit taken from the URI.
        Cursor raw = resolver.query(photos.buildUpon().appendQueryParameter("limit", "1").build(), null,
                "SELECT object_id FROM photo_media_42 ORDER BY date_time DESC", null, CloudMediaProviderBase.SQL_SYNTAX);
        // With descending date order, o2 (2014) comes first. The limit of 1 taken from the URI
        // leaves a single row in the cursor.
        raw.moveToFirst();
        assertEquals("o2", raw.getString(0));
        assertEquals(1, count(raw));
        // A delete with no selection removes both rows, including the one marked deleted, so the
        // deleted flag filters queries but not deletes.
        assertEquals(2, resolver.delete(photos, null, null));

        // A table dropped at sign-out answers nothing, and nothing can be written to it.
        CloudMediaManager.cleanUpCloudMediaDB(app);
        // After cleanup, both the query and the insert return null rather than throwing. Asking
        // for the URI again still yields photo_media_42 for id 42.
        assertNull(resolver.query(photos, null, null, null, null));
        assertNull(resolver.insert(photos, values("object_id", "o3")));
        assertEquals(Uri.parse(AUTHORITY + "photo_media_42"), CloudMediaManager.getMediaTableUri(app, 42L));
    }

    @Test
    public void upgradeFromVersion10AddsIsDeletedToAlbumAndRelationTables() {
        Application app = RuntimeEnvironment.getApplication();
        // The version 10 file has album and relation tables without is_deleted, already listed in
        // the index under categories 1 and 2. The is_deleted=0 filters below only work once the
        // upgrade has added the column to both tables, and the kept a1 row must match it.
        oldDatabase(app.getDatabasePath("cloudMedia.db"), 10,
                "CREATE TABLE psn_media_table (_id INTEGER PRIMARY KEY, psn_id INTEGER, media_table_name TEXT, category INTEGER DEFAULT 0)",
                "CREATE TABLE photo_col_42 (_id INTEGER PRIMARY KEY, collection_id_ref TEXT)",
                "CREATE TABLE photo_album_relation_42 (_id INTEGER PRIMARY KEY, object_id TEXT, collection_id_ref TEXT)",
                "INSERT INTO photo_col_42 (collection_id_ref) VALUES ('a1')",
                "INSERT INTO psn_media_table (psn_id, media_table_name, category) VALUES (42, 'photo_col_42', 1), (42, 'photo_album_relation_42', 2)");

        Uri albums = CloudMediaManager.getMediaTableUri(app, 1, 42L, 2);
        Uri relations = CloudMediaManager.getMediaTableUri(app, 2, 42L, 2);
        ContentResolver resolver = app.getContentResolver();
        assertEquals(1, count(resolver.query(albums, new String[] { "collection_id_ref" }, "is_deleted=0", null, null)));
        resolver.insert(relations, values("object_id", "o1", "collection_id_ref", "a1"));
        assertEquals(1, count(resolver.query(relations, null, "is_deleted=0", null, null)));
    }

    @Test
    public void upgradeOverSeveralVersionsDropsThePsnTables() {
        Application app = RuntimeEnvironment.getApplication();
        // This version 6 file is several versions behind. Its listed photo_media_42 table has no
        // source column, so the insert below only succeeds if the upgrade drops the table and it
        // is made again.
        oldDatabase(app.getDatabasePath("cloudMedia.db"), 6,
                "CREATE TABLE psn_media_table (_id INTEGER PRIMARY KEY, psn_id INTEGER, media_table_name TEXT)",
                "CREATE TABLE photo_media_42 (_id INTEGER PRIMARY KEY, object_id TEXT)",
                "INSERT INTO psn_media_table (psn_id, media_table_name) VALUES (42, 'photo_media_42')");

        // Requesting the URI after the upgrade makes the table again with the current columns. The
        // insert with source and the source=6 filter then both find one row.
        Uri photos = CloudMediaManager.getMediaTableUri(app, 42L);
        // Made again with the current columns.
        app.getContentResolver().insert(photos, values("object_id", "o1", "source", "6"));
        assertEquals(1, count(app.getContentResolver().query(photos, null, "source=6", null, null)));
    }
}
