/*
 * Shows the thumbnail strip as a Gallery whose context must be the PhotoPlayer; init must run
 * after construction to attach a ThumbAdapter and the player's message manager. Touches hold back
 * message 10007: a press removes it and a release queues it again 5000 ms later. resetBoarder
 * moves the current-photo frame directly on visible rows and falls back to a full adapter refresh
 * otherwise.
 */
package com.galdador.c5photo.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class ThumbGallery extends Gallery
{
	private ThumbAdapter mAdapter;
	private MessageManager mMessageManager;

	public ThumbGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void init()
	{
		// Both casts fail unless the hosting context is a PhotoPlayer.
		mAdapter = new ThumbAdapter((PhotoPlayer) getContext());
		mMessageManager = ((PhotoPlayer) getContext()).getMessageManager();
		setCallbackDuringFling(false);
		setAnimationCacheEnabled(false);
		setFadingEdgeLength(0);
		setAdapter(mAdapter);
		setUnselectedAlpha(0.8f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mMessageManager.removeMessages(10007);
			break;
		case MotionEvent.ACTION_UP:
			// Each release restarts the 5000 ms delay, so the message fires only after the last
			// touch ends.
			mMessageManager.sendMsg(10007, 5000L);
			break;
		}
		return super.onTouchEvent(event);
	}

	public void update()
	{
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Example: visible positions 3 to 7 and index 5 loop over children 0 to 4 and show the frame
	 * only on child 2; index 9 is off screen, so the adapter rebinds and getView chooses the frame
	 * from the current position.
	 */
	public void resetBoarder(int index)
	{
		int startIndex = getFirstVisiblePosition();
		int endIndex = getLastVisiblePosition();
		if (startIndex > index || endIndex <index)
		{
			update();
		}
		else
		{
			for (int i = startIndex; i < endIndex + 1; i++)
			{
				ThumbAdapter.ThumbViewHolder viewHolder = (ThumbAdapter.ThumbViewHolder) getChildAt(i - startIndex)
						.getTag();
				if (index == i)
				{
					viewHolder.frameImageView.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.frameImageView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void releaseResource()
	{
		removeAllViewsInLayout();
		mAdapter = null;
	}
}
