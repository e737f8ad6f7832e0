/*
 * A Gallery of photos whose adapter and touch listener are set by init, which must run before use
 * and needs the context to be a PhotoPlayer. Flings become single-step key moves or half-width
 * scrolls, and a flag can block both touch and left/right key scrolling.
 */
package com.galdador.c5photo.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class PhotoGallery extends Gallery {

	private PhotoAdapter mAdapter;

	private boolean mScrollEnable = false;

	private static final int SCROLL_THRESHOLD = 3;

	public PhotoGallery(Context context) {
		super(context);
	}

	public PhotoGallery(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
	}

	public void init() {
		mAdapter = new PhotoAdapter((PhotoPlayer) getContext());

		setAdapter(mAdapter);
		setCallbackDuringFling(false);
		setOnTouchListener(new TouchListener(this, ((PhotoPlayer) getContext())
				.getMessageManager()));
		cancelLongPress();
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e1 != null && e2 != null && e2.getX() > e1.getX();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float distanceX,
			float distanceY) {

		// getWidth() << 3 is eight times the width, so on a 1080-pixel view a value under 8640
		// moves one item and a larger one scrolls by half a width.
		if (Math.abs(distanceX) < getWidth() << 3) {
			if (isScrollingLeft(e1, e2)) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			} else {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		} else {
			if (isScrollingLeft(e1, e2)) {
				onScroll(e1, e2, -getWidth() / 2, 0);
			} else {
				onScroll(e1, e2, getWidth() / 2, 0);
			}
		}

		return true;
	}

	public void update() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Searches forward from the item after the selection, then wraps to search from 0 through the
	 * selection. With 5 items, selection 3 and only index 1 eligible, it checks 4, then 0 and 1,
	 * and returns 1. It returns 0 when nothing qualifies.
	 */
	public int getNextSlideShowIndex() {
		int now = this.getSelectedItemPosition();
		int index = now + 1;
		while (index < mAdapter.getCount()) {
			if (PhotoInfoHelper.canSlideShow(mAdapter.getItem(index))) {
				return index;
			}
			index++;
		}

		index = 0;
		while (index < now + 1) {
			if (PhotoInfoHelper.canSlideShow(mAdapter.getItem(index))) {
				return index;
			}
			index++;
		}
		return 0;
	}

	public void onDestory() {
		mAdapter.onDestory();
		mAdapter = null;
	}

	public void setScrollingEnabled(boolean enabled) {
		// The flag stores the inverse of the argument: passing false makes touch events and
		// left/right key presses return true without reaching Gallery.
		mScrollEnable = !enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return mScrollEnable || super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			ret = mScrollEnable || super.onKeyDown(keyCode, event);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
