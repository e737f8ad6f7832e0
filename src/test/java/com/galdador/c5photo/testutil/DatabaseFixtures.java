package com.galdador.c5photo.testutil;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galdador.c5photo.service.CleanUpService;
import com.galdador.cloudbaselib.utility.Sys;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the clean-up and provider tests: the clean-up start that MainActivity makes, rows and old databases. */
public final class DatabaseFixtures {

    private DatabaseFixtures() {
    }

    public static ContentValues values(String... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            cv.put(keyValues[i], keyValues[i + 1]);
        }
        return cv;
    }

    /** The number of rows of the cursor, which is closed. */
    public static int count(Cursor c) {
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    public static int count(ContentResolver resolver, Uri uri) {
        return count(resolver.query(uri, null, null, null, null));
    }

    /** A database file as an older version of the app left it: made by the statements, at that version. */
    public static void oldDatabase(File path, int version, String... statements) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.setVersion(version);
        db.close();
    }

    /**
     * Does what MainActivity.onCreate does (Sys.startCleanUpService), resolves each intent sent to
     * its service through the manifest, runs CleanUpService with it and waits for its threads.
     * Returns the clean-up actions asked for.
     */
    public static List<Integer> startCleanUpAsMainActivityDoes(Application app) throws InterruptedException {
        Sys.startCleanUpService(app, CleanUpService.INTENT_FILTER, app.getPackageName());
        List<Integer> actions = new ArrayList<Integer>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            assertEquals(CleanUpService.class.getName(), info.serviceInfo.name);
            actions.add(intent.getIntExtra("com.galdador.cloudbaselib.extra.CLEANUP_ACTION", -1));
            ServiceController<CleanUpService> controller = Robolectric.buildService(CleanUpService.class, intent);
            CleanUpService service = controller.create().startCommand(0, 1).get();
            for (int i = 0; i < 100 && service.hasThreadAlive(); i++) {
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
        }
        return actions;
    }
}
