package com.galdador.cloudbaselib.component.fragment;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

/**
 * Contract of every content fragment placed in the main container. The hosting activity casts
 * the top fragment to this interface, so every such fragment must implement it.
 */
public interface FragUtils {

    /**
     * Called when the fragment is attached to its host; returns the fragment's info (may be null).
     */
    public Long attachFragInfo(FragmentActivity activity, Handler handler);

    /**
     * Called when the fragment leaves its host; returns the fragment's info (may be null).
     */
    public Long detachFragInfo(FragmentActivity activity, Handler handler);

    /**
     * Told about SD card changes, with the Intent action (e.g. Intent.ACTION_MEDIA_EJECT).
     */
    public void sdcardStatusChanged(String action);
}
