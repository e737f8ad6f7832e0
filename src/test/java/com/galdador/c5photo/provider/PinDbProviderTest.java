/*
 * Checks the pin database provider through the ContentResolver. Inserts return row URIs, updates
 * and deletes report counts, and a raw SQL mode runs the selection as a query. An unknown table
 * URI and an insert at an id URI are both refused with IllegalArgumentException. The last test
 * plants a version 1 PinDatabase file with oldDatabase, so the provider upgrades it when it first
 * opens it.
 */
package com.galdador.c5photo.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.galdador.c5photo.testutil.DatabaseFixtures.oldDatabase;
import static com.galdador.c5photo.testutil.DatabaseFixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PinDbProviderTest {

    @Test
    public void pinRowsAtTheirUrisAndUnknownUrisRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // In a fresh database the first row gets id 1, so the returned URI is the item table URI
        // with 1 appended.
        Uri item = resolver.insert(PinDbProvider.DBPinItem.URI, values(PinDbProvider.DBPinItem.OBJECT_ID, "o1",
                PinDbProvider.DBPinItem.DOWNLOAD_ID, "5"));
        assertEquals(Uri.withAppendedPath(PinDbProvider.DBPinItem.URI, "1"), item);
        // The download id changes from 5 to 6 on the one row whose object id is o1, and the
        // read-back below confirms the stored value.
        assertEquals(1, resolver.update(PinDbProvider.DBPinItem.URI, values(PinDbProvider.DBPinItem.DOWNLOAD_ID, "6"),
                PinDbProvider.DBPinItem.OBJECT_ID + "=?", new String[] { "o1" }));
        Cursor c = resolver.query(PinDbProvider.DBPinItem.URI, null, null, null,
                null);
        c.moveToFirst();
        assertEquals(6, c.getLong(c.getColumnIndex(PinDbProvider.DBPinItem.DOWNLOAD_ID)));
        c.close();
        // Raw SQL sort order.
        c = resolver.query(PinDbProvider.DBPinAlbum.URI, null, "SELECT count(*) FROM DBItem", null, PinDbProvider.SQL_SYNTAX);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        assertEquals(1, resolver.delete(PinDbProvider.DBPinItem.URI, null, null));

        // Both a table name the provider does not match and an insert at an id URI must raise
        // IllegalArgumentException.
        refused(resolver, Uri.withAppendedPath(PinDbProvider.BASE_URI, "DBOther"));
        try {
            resolver.insert(ContentUris.withAppendedId(PinDbProvider.DBPinAlbum.URI, 1), values(PinDbProvider.DBPinAlbum.OBJECT_ID, "a1"));
            fail("an item URI takes no insert");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void deleteByIdRemovesOnlyThatRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Two rows let the delete by id be shown to spare the other one. parseId takes the id back
        // out of the URI that insert returned.
        Uri first = resolver.insert(PinDbProvider.DBPinItem.URI, values(PinDbProvider.DBPinItem.OBJECT_ID, "o1"));
        resolver.insert(PinDbProvider.DBPinItem.URI, values(PinDbProvider.DBPinItem.OBJECT_ID, "o2"));

        assertEquals(1, resolver.delete(ContentUris.withAppendedId(PinDbProvider.DBPinItem.URI,
                ContentUris.parseId(first)), null, null));
        Cursor c = resolver.query(PinDbProvider.DBPinItem.URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("o2", c.getString(c.getColumnIndex(PinDbProvider.DBPinItem.OBJECT_ID)));
        c.close();
    }

    @Test
    public void upgradeFromVersion1KeepsThePinnedAlbums() {
        Application app = RuntimeEnvironment.getApplication();
        // In the version 1 schema DBAlbum has an extra _old column and DBItem has one row. After
        // the upgrade the album row a1 survives with only two columns, while DBItem comes back
        // empty.
        oldDatabase(app.getDatabasePath("PinDatabase"), 1,
                "CREATE TABLE DBItem (_id INTEGER PRIMARY KEY, _object_id TEXT)",
                "CREATE TABLE DBAlbum (_id INTEGER PRIMARY KEY, _object_id TEXT, _old TEXT)",
                "INSERT INTO DBItem (_object_id) VALUES ('o1')",
                "INSERT INTO DBAlbum (_object_id) VALUES ('a1')");

        ContentResolver resolver = app.getContentResolver();
        Cursor c = resolver.query(PinDbProvider.DBPinAlbum.URI, null, null, null, null);
        c.moveToFirst();
        assertEquals("a1", c.getString(c.getColumnIndex(PinDbProvider.DBPinAlbum.OBJECT_ID)));
        assertEquals(2, c.getColumnCount());
        c.close();
        c = resolver.query(PinDbProvider.DBPinItem.URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    /**
     * Fails the test if querying the URI returns instead of throwing IllegalArgumentException.
     */
    private static void refused(ContentResolver resolver, Uri uri) {
        try {
            resolver.query(uri, null, null, null, null);
            fail("unknown URI answered: " + uri);
        } catch (IllegalArgumentException expected) {
        }
    }
}
