// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh): watches the refreshable views' touches and calls the refresh listener when one is pulled down from its top.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PullToRefreshAttacher {

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private final Map<View, OnRefreshListener> mRefreshableViews = new HashMap<View, OnRefreshListener>();
    private final int mTouchSlop;
    private float mDownY;
    private boolean mTracking;

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a view already scrolled to its top can be pulled.
                    mTracking = !view.canScrollVertically(-1);
                    mDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (mTracking && event.getY() - mDownY >= getPullDistance(view)) {
                        OnRefreshListener listener = mRefreshableViews.get(view);
                        if (listener != null) {
                            listener.onRefreshStarted(view);
                        }
                    }
                    mTracking = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mTracking = false;
                    break;
                default:
                    break;
            }
            // The view still scrolls and clicks as usual.
            return false;
        }
    };

    public PullToRefreshAttacher(Activity activity) {
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /** A pull counts once it reaches a quarter of the view's height. */
    private int getPullDistance(View view) {
        return Math.max(mTouchSlop, view.getHeight() / 4);
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        if (view == null) {
            return;
        }
        mRefreshableViews.put(view, listener);
        view.setOnTouchListener(mTouchListener);
    }

    public void clearRefreshableViews() {
        for (View view : new ArrayList<View>(mRefreshableViews.keySet())) {
            view.setOnTouchListener(null);
        }
        mRefreshableViews.clear();
        mTracking = false;
    }
}
