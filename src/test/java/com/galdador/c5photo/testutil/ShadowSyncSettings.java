/*
 * A Robolectric shadow of ContentResolver that keeps a static list of sync-status listeners and
 * calls them when setSyncAutomatically changes a setting. Each listener is stored as a two-element
 * array of its mask and observer, and that array is the handle the caller later passes back for
 * removal. reset clears the list along with ShadowContentResolver's own state.
 */
package com.galdador.c5photo.testutil;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's sync-status listeners, which Robolectric lacks: a change of an account's
 * auto-sync setting reaches every SyncStatusObserver registered for settings changes.
 */
@Implements(ContentResolver.class)
public class ShadowSyncSettings extends ShadowContentResolver {

    private static final List<Object[]> sListeners = new ArrayList<Object[]>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        Object[] entry = new Object[] {mask, callback};
        synchronized (sListeners) {
            sListeners.add(entry);
        }
        // The handle is the entry itself; arrays compare by identity, so remove drops exactly this
        // registration.
        return entry;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        synchronized (sListeners) {
            sListeners.remove(handle);
        }
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        List<Object[]> listeners;
        synchronized (sListeners) {
            // Observers are called on a copy taken under the lock, so one that adds or removes a
            // listener during its callback does not disturb the loop.
            listeners = new ArrayList<Object[]>(sListeners);
        }
        for (Object[] entry : listeners) {
            // Only masks that include the settings bit are notified; for example, a mask of
            // SYNC_OBSERVER_TYPE_ACTIVE alone is skipped.
            if (((Integer) entry[0] & ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) != 0) {
                ((SyncStatusObserver) entry[1]).onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
            }
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        synchronized (sListeners) {
            sListeners.clear();
        }
    }
}
