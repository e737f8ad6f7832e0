package com.galdador.cloudbaselib.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of a popup anchored to a view. A subclass sets its content with setContentView, calls
 * preShow before showing mWindow at its location, and may use the onCreate / onShow hooks.
 * A touch outside the popup closes it.
 */
public class QuickPopupWindow {

    protected View mAnchorView;
    protected PopupWindow mWindow;
    private View mRootView = null;

    public QuickPopupWindow(View anchor) {
        mAnchorView = anchor;
        mWindow = new PopupWindow(anchor.getContext());
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        onCreate();
    }

    /** Called once the window exists. */
    protected void onCreate() {
    }

    /** Called by preShow, just before the window is shown. */
    protected void onShow() {
    }

    /**
     * Prepares the window for showing: content, size, background and touch behaviour.
     */
    protected void preShow() {
        if (mRootView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        onShow();

        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mRootView);
    }

    public void setContentView(View root) {
        mRootView = root;
        mWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    public void dismiss() {
        if (mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }
}
