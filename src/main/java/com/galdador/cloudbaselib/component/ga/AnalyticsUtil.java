package com.galdador.cloudbaselib.component.ga;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;

/**
 * Analytics event sender (singleton). There is no analytics service here: every event and
 * lifecycle call is only written to the log.
 */
public class AnalyticsUtil {

    private static final String TAG = "AnalyticsUtil";

    private static AnalyticsUtil sInstance = null;

    /** Name of the activity between onStart and onStop, for the log; null when none. */
    private String mActiveScreen = null;

    protected AnalyticsUtil() {
    }

    public static synchronized AnalyticsUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsUtil();
        }
        return sInstance;
    }

    public void onCreate() {
        Log.i(TAG, "onCreate");
    }

    public void onStart(FragmentActivity activity, CcdiClient ccdiClient) {
        mActiveScreen = activity == null ? null : activity.getClass().getSimpleName();
        Log.i(TAG, "onStart: " + mActiveScreen);
    }

    public void onStop(FragmentActivity activity) {
        Log.i(TAG, "onStop: " + (activity == null ? null : activity.getClass().getSimpleName()));
        mActiveScreen = null;
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void sendEvent(String category, String action, long value) {
        Log.i(TAG, "event: category=" + category + ", action=" + action + ", value=" + value
                + ", screen=" + mActiveScreen);
    }

    /**
     * As above; the flag tells whether the user is signed in.
     */
    public void sendEvent(String category, String action, long value, boolean signedIn) {
        Log.i(TAG, "event: category=" + category + ", action=" + action + ", value=" + value
                + ", signedIn=" + signedIn + ", screen=" + mActiveScreen);
    }
}
