package com.galdador.c5photo.media;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

/**
 * Video prev/next button. A tap is an ordinary click. Holding it down repeats: after the
 * long-press delay the repeat listener is called, then again every interval until the button is
 * released, e.g. to seek backward or forward step by step. A press that repeated does not also
 * click when it is released.
 */
public class RepeatingImageButton extends ImageButton {

    /**
     * Called while the button is held: howlong is the time in ms since it was pressed, repcnt
     * counts the calls of this press from 0.
     */
    public interface RepeatListener {
        void onRepeat(View v, long howlong, int repcnt);
    }

    private RepeatListener mListener;
    private long mInterval = 500;
    private long mStartTime;
    private int mRepeatCount;
    private boolean mRepeating;

    private final Runnable mRepeater = new Runnable() {
        @Override
        public void run() {
            mRepeating = true;
            if (mListener != null) {
                mListener.onRepeat(RepeatingImageButton.this,
                        SystemClock.elapsedRealtime() - mStartTime, mRepeatCount++);
            }
            if (isPressed()) {
                postDelayed(this, mInterval);
            }
        }
    };

    public RepeatingImageButton(Context context) {
        super(context);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param interval milliseconds between two repeat calls while the button is held
     */
    public void setRepeatListener(RepeatListener listener, long interval) {
        mListener = listener;
        mInterval = interval;
    }

    private void startRepeating() {
        removeCallbacks(mRepeater);
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        mRepeating = false;
        postDelayed(mRepeater, ViewConfiguration.getLongPressTimeout());
    }

    private void stopRepeating() {
        removeCallbacks(mRepeater);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startRepeating();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRepeating();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() == 0) {
            startRepeating();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            stopRepeating();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean performClick() {
        if (mRepeating) {
            // The press already acted through the repeat listener.
            mRepeating = false;
            return true;
        }
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRepeating();
        super.onDetachedFromWindow();
    }
}
