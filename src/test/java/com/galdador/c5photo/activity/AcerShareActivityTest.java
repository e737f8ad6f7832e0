/*
 * Drives the share screen under Robolectric from start to finish. Each test signs in through
 * ShareFixtures and gives the screen its photos or albums through AcerShareManager's static lists
 * and intent extras. It then opens the screen with open(), which polls until the share manager
 * exists and reports enabled, types recipients and presses a menu action. Results are read from
 * the CloudStore: the sender's shared-by-me list, each recipient's shared-with-me list after
 * signing in as that recipient, and the recipient suggestion table. shareAndWait takes the first
 * toast as the sign that sharing has ended.
 */
package com.galdador.c5photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.widget.EditText;
import android.widget.ListView;

import com.galdador.android_services.CloudStore;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.AcerShareCreateAlbumFrag;
import com.galdador.c5photo.frag.AcerSharePhotosFrag;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.AddressTextView;
import com.galdador.c5photo.testutil.ShareFixtures;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.service.PhotoSyncService;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager;
import com.galdador.c5photo.util.ShareDBManager.ShareAlbumDBManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The share screen sends the selected photos to the typed recipients, or into a new shared album. */
@RunWith(RobolectricTestRunner.class)
public class AcerShareActivityTest {

    /** The share screen the intent opens, once its share manager is ready. */
    private static AcerShareActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, but the share manager may
        // still be null or disabled after that, so the poll below must pass before any test
        // touches the screen.
        final AcerShareActivity activity = Robolectric.buildActivity(AcerShareActivity.class, intent).setup().get();
        ShareFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AcerShareManager manager = activity.getAcerShareManager();
                // Null is checked first because the poll can run before the activity has built its
                // manager.
                return manager != null && manager.isEnabled();
            }
        });
        return activity;
    }

    /** Ann's share screen for one photo, opened as the grid opens it. */
    private static AcerShareActivity openSharePhotos() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The sender signs in before the screen opens, and the tests later read that user's
        // shared-by-me list.
        ShareFixtures.signIn(app, "ann@example.com");
        ArrayList<AdapterPhotoItem> photos = new ArrayList<AdapterPhotoItem>();
        photos.add(ShareFixtures.photo(app, "beach.jpg"));
        // The photos go through a static setter, not the intent, so they must be set before
        // open(); the boolean extra only selects photo sharing over album sharing.
        AcerShareManager.setSharedPhotoList(photos);
        Intent intent = new Intent(app, AcerShareActivity.class)
                .putExtra("com.galdador.c5photo.EXTRA_IS_SHARING_PHOTOS", true);
        return open(intent);
    }

    private static void shareAndWait(AcerShareActivity activity) throws Exception {
        // Clicking share starts the work; the wait ends as soon as any toast is showing, whatever
        // its text.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        ShareFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
    }

    @Test
    public void sharesSelectedPhotosWithTypedRecipients() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AcerShareActivity activity = openSharePhotos();

        AddressTextView recipients = (AddressTextView) activity.findViewById(R.id.acer_share_edittext);
        // typed as a user types them: a comma confirms the first, the share confirms the last
        recipients.append("bob@example.com");
        recipients.append(",");
        recipients.append("carol@example.com");
        shareAndWait(activity);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog is gone

        CloudStore store = CloudStore.get(app);
        // One shared item is expected for one photo, even though it goes to two recipients.
        assertEquals(1, store.querySharedByMe().size());
        List<String> suggestions = new ArrayList<String>();
        // Every address shared to is stored as a suggestion for later shares; only membership is
        // checked, so order and other rows don't matter.
        for (RecipientListDBManager.AcerShareListItem item : new RecipientListDBManager().getRecipientList(app)) {
            suggestions.add(item.email);
        }
        assertTrue(suggestions.contains("bob@example.com") && suggestions.contains("carol@example.com"));
        // After the switch of signed-in user, the same store reports that user's view, so each
        // recipient should see the one photo.
        ShareFixtures.signIn(app, "bob@example.com");
        assertEquals(1, store.querySharedWithMe().size());
        ShareFixtures.signIn(app, "carol@example.com");
        assertEquals(1, store.querySharedWithMe().size());
    }

    @Test
    public void newSharedAlbumIsNamedOnItsOwnScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AcerShareActivity activity = openSharePhotos();
        ListView rows = (ListView) activity.findViewById(R.id.shared_album_list);
        shadowOf(rows).performItemClick(1); // "create a shared album"
        // Idling the main looper lets the fragment transaction commit before the top fragment is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(FragComponent.getTopFragment() instanceof AcerShareCreateAlbumFrag);

        // the action bar's up arrow leaves the album screen for the share screen
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        ShadowLooper.idleMainLooper();
        assertTrue(FragComponent.getTopFragment() instanceof AcerSharePhotosFrag);
        // Up must pop back to the share fragment, not finish the activity.
        assertFalse(activity.isFinishing());

        // The list is looked up again because the share fragment's view may be a new instance
        // after returning.
        rows = (ListView) activity.findViewById(R.id.shared_album_list);
        shadowOf(rows).performItemClick(1);
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.create_album_name)).setText("Trip");
        AddressTextView recipients = (AddressTextView) activity.findViewById(R.id.acer_share_edittext);
        recipients.append("dave@example.com");
        // Create is pressed and the looper idled before sharing, so the album name and recipient
        // are in place when share runs.
        shadowOf(activity).clickMenuItem(R.id.action_create);
        ShadowLooper.idleMainLooper();
        shareAndWait(activity);

        CloudStore store = CloudStore.get(app);
        assertEquals(1, store.querySharedByMe().size());
        // The album name travels as JSON inside the shared item's opaque metadata, so the check
        // looks for the exact key and value text.
        assertTrue(store.querySharedByMe().get(0).getOpaqueMetadata().contains("\"AlbumName\":\"Trip\""));
        ShareFixtures.signIn(app, "dave@example.com");
        assertEquals(1, store.querySharedWithMe().size());
    }

    @Test
    public void sharedAlbumRecipientsAreChanged() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Sets up an existing share album named Trip from one sender to one recipient, then syncs
        // shared-by-me items until the local shared album table has a row.
        ShareFixtures.shareAs(app, "ann@example.com", "Trip", "beach.jpg", "bob@example.com");
        ShareFixtures.syncShares(app, PhotoSyncService.SYNC_TYPE_SHAREBYME, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShareAlbumDBManager.getSharedAlbumItem(app, false, -1).isEmpty();
            }
        });
        // The first row is the album just shared; its shareAlbumId goes into the intent so the
        // screen edits that album's recipients.
        AdapterAlbumItem trip = ShareAlbumDBManager.getSharedAlbumItem(app, false, -1).get(0);
        assertEquals("Trip", trip.name);

        Intent intent = new Intent(app, AcerShareActivity.class)
                .putExtra("com.galdador.c5photo.EXTRA_IS_CHANGE_RECIPIENTS", true)
                .putExtra("com.galdador.c5photo.EXTRA_SHARED_ALBUM_ID", trip.shareAlbumId);
        final AcerShareActivity activity = open(intent);
        ListView current = (ListView) activity.findViewById(R.id.current_recipient_list);
        assertEquals(2, current.getCount()); // title row and bob
        shadowOf(current).performItemClick(1); // removes bob
        ((AddressTextView) activity.findViewById(R.id.recipient_edittext)).append("carol@example.com");
        // Save sends the new list; the poll below ends only when the stored recipient list is
        // exactly the new address, so the removed one must be gone and nothing else added.
        shadowOf(activity).clickMenuItem(R.id.action_save);

        final CloudStore store = CloudStore.get(app);
        ShareFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return store.querySharedByMe().get(0).getRecipientListList()
                        .equals(Collections.singletonList("carol@example.com"));
            }
        });
    }

    @Test
    public void selectedAlbumIsSharedWhole() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShareFixtures.signIn(app, "ann@example.com");
        // An album built by hand with two photos; photoCount is set to match the list size.
        AdapterAlbumItem album = new AdapterAlbumItem();
        album.name = "Holiday";
        album.collectionId = "c1";
        album.photoList = new ArrayList<AdapterPhotoItem>();
        album.photoList.add(ShareFixtures.photo(app, "a.jpg"));
        album.photoList.add(ShareFixtures.photo(app, "b.jpg"));
        album.photoCount = 2;
        AcerShareManager.setSharedAlbumList(Collections.singletonList(album));
        Intent intent = new Intent(app, AcerShareActivity.class)
                .putExtra("com.galdador.c5photo.EXTRA_IS_SHARING_PHOTOS", false);
        final AcerShareActivity activity = open(intent);
        AddressTextView recipients = (AddressTextView) activity.findViewById(R.id.acer_share_edittext);
        recipients.append("bob@example.com");
        shareAndWait(activity);
        CloudStore store = CloudStore.get(app);
        // Two shared items, one per photo, because the album is shared photo by photo.
        assertEquals(2, store.querySharedByMe().size());
        ShareFixtures.signIn(app, "bob@example.com");
        assertEquals(2, store.querySharedWithMe().size());
    }

    @Test
    public void everyEmailOfAContactBecomesARecipientSuggestion() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The contacts permission is granted so the app may query the contacts provider registered
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // the phone book: Ann, with two e-mail addresses
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // Queries on the Email content URI get both addresses; every other URI, such as the
            // contacts list, gets the single contact row with id 1.
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                if (uri.equals(Email.CONTENT_URI)) {
                    MatrixCursor emails = new MatrixCursor(new String[] {Email.DATA});
                    emails.addRow(new Object[] {"a@x.test"});
                    emails.addRow(new Object[] {"b@x.test"});
                    return emails;
                }
                MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME});
                contacts.addRow(new Object[] {1L, "Ann"});
                return contacts;
            }
            // The remaining provider operations are stubs because only queries are needed.
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });

        // The screen is opened only for its side effect; the poll below waits until at least two
        // suggestions exist.
        openSharePhotos();
        ShareFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new RecipientListDBManager().getRecipientList(app).size() >= 2;
            }
        });
        HashSet<String> suggestions = new HashSet<String>();
        for (RecipientListDBManager.AcerShareListItem item : new RecipientListDBManager().getRecipientList(app)) {
            suggestions.add(item.email);
        }
        // Compared as sets: both addresses of the one contact must be present and nothing else, in
        // any order.
        assertEquals(new HashSet<String>(Arrays.asList("a@x.test", "b@x.test")), suggestions);
    }
}
