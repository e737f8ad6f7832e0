package com.galdador.c5photo.testutil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.galdador.android_services.CloudStore;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.service.PhotoSyncService;
import com.galdador.c5photo.util.AcerShareManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/** Users signed in on the cloud stand-in, photos on the device, waiting for the app's threads. */
public final class ShareFixtures {

    private static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";

    private ShareFixtures() {
    }

    /** Signs the user in on the stand-in and makes the device's one cloud account theirs. */
    public static void signIn(Context context, String email) {
        CloudStore.get(context).signIn(email);
        AccountManager am = AccountManager.get(context);
        for (Account old : am.getAccountsByType(ACCOUNT_TYPE)) {
            am.removeAccountExplicitly(old);
        }
        am.addAccountExplicitly(new Account(email, ACCOUNT_TYPE), null, null);
    }

    /** A small JPEG on the device, as the grid hands it to the share screen after the download. */
    public static AdapterPhotoItem photo(Context context, String name) throws IOException {
        File file = CameraRollFixtures.writePhoto(context.getFilesDir(), name, Color.BLUE);
        AdapterPhotoItem item = new AdapterPhotoItem();
        item.name = name;
        item.localCopyPath = file.getAbsolutePath();
        item.mimeType = "image/jpeg";
        item.source = 1;
        item.localId = name.hashCode() & 0xffff;
        item.size = file.length();
        item.resolution = "64X48";
        item.dateTaken = "20140102 10:11:12";
        return item;
    }

    /**
     * The sender shares one photo with the recipients through the app's share manager, on a client of
     * their own; an empty album name puts it in the scrapbook.
     */
    public static void shareAs(Context context, String sender, String album, String photoName, String... recipients)
            throws Exception {
        signIn(context, sender);
        AcerShareManager manager = new AcerShareManager(context, CloudLibraryFixtures.client());
        if (!manager.shareCloudItem(Collections.<AdapterItem>singletonList(photo(context, photoName)), album,
                Arrays.asList(recipients))) {
            throw new AssertionError("share failed");
        }
    }

    /** Runs the share sync of the given type as the app asks for it, until the condition holds. */
    public static void syncShares(Context context, int syncType, Callable<Boolean> done) throws Exception {
        Intent sync = new Intent(context, PhotoSyncService.class)
                .putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", PhotoSyncService.ACTION_ROBUST_CLOUD_MEDIA_DB)
                .putExtra(PhotoSyncService.EXTRA_SYNC_TYPE, syncType);
        Robolectric.buildService(PhotoSyncService.class, sync).create().startCommand(0, 1);
        waitFor(done);
    }

    /** Runs the main looper until the condition holds (background threads run for real). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        CameraRollFixtures.waitFor(condition);
        ShadowLooper.idleMainLooper();
    }
}
