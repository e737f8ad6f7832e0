/*
 * Holds the views of a player screen's lower area and switches it between a photo index counter
 * and a set of video controls: a timeline seek bar, a volume seek bar, previous and next repeating
 * buttons and a pause button. The constructor looks up these views once from the PhotoPlayer root,
 * and the other methods only use the cached fields. Callers set the mode with setVideoMode and
 * then call showVideoControl to apply it, because the flag alone changes no visibility.
 * setListener shares one click listener among the buttons it finds.
 */
package com.galdador.c5photo.media;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.galdador.c5photo.R;
import com.galdador.aop.debug.L;

public class VideoButtomController {

    private static final String TAG = "VideoButtomController";

    /**
     * Repeat interval passed with the repeat listener to both step buttons in setListener.
     */
    private static final long REPEAT_INTERVAL = 260L;
    /** the timeline seek bar */
    private SeekBar mTimelineSeekBar;
    /** the volume seek bar */
    private SeekBar mVolumeSeekBar;

    private RepeatingImageButton mPrevBtn;
    private RepeatingImageButton mNextBtn;
    private ImageButton mPauseBtn;

    private View mCounterIndexWrapper;
    private View mVideoTimelineWrapper;
    private View mVideoButtomWrapper;

    /**
     * False until setVideoMode is called, so a fresh controller shows the counter when
     * showVideoControl runs.
     */
    private boolean mVideoMode = false;

    public VideoButtomController(PhotoPlayer root) {
        if (root == null) {
            L.e(TAG, "bad argument");
        }

        // The three wrappers come from the root, and the seek bars and buttons are looked up
        // inside their own wrapper, so a missing wrapper leaves its children null and setListener
        // then skips them.
        mCounterIndexWrapper = root.findViewById(R.id.photo_index_wrapper);
        mVideoTimelineWrapper = root.findViewById(R.id.timeline_wrapper);
        mVideoButtomWrapper = root.findViewById(R.id.video_button_controller);

        if (mVideoTimelineWrapper != null) {
            mTimelineSeekBar = (SeekBar) mVideoTimelineWrapper.findViewById(R.id.video_progress_bar);
        }

        if (mVideoButtomWrapper != null) {
            mVolumeSeekBar = (SeekBar) mVideoButtomWrapper.findViewById(R.id.volume_bar);
            mPrevBtn = (RepeatingImageButton) mVideoButtomWrapper.findViewById(R.id.prev_btn);
            mNextBtn = (RepeatingImageButton) mVideoButtomWrapper.findViewById(R.id.next_btn);
            mPauseBtn = (ImageButton) mVideoButtomWrapper.findViewById(R.id.pause_btn);
        }
    }
    
    /**
     * Applies the current mode: video shows the timeline and button bar and hides the counter,
     * otherwise the reverse; GONE also removes the hidden views from layout. If any of the three
     * wrappers was not found, nothing changes.
     */
    public void showVideoControl(boolean onNothing) {
        if (mCounterIndexWrapper == null || mVideoTimelineWrapper == null
                || mVideoButtomWrapper == null) {
            L.e(TAG, "one of views is null");
            return;
        }
            
        if (mVideoMode) {
            mCounterIndexWrapper.setVisibility(View.GONE);
            mVideoTimelineWrapper.setVisibility(View.VISIBLE);
            mVideoButtomWrapper.setVisibility(View.VISIBLE);
        } else {
            mCounterIndexWrapper.setVisibility(View.VISIBLE);
            mVideoTimelineWrapper.setVisibility(View.GONE);
            mVideoButtomWrapper.setVisibility(View.GONE);
        }
    }

    public boolean isVideoMode() {
        return mVideoMode;
    }

    /**
     * Only stores the flag; call showVideoControl afterward for the views to change.
     */
    public void setVideoMode(boolean toVideo) {
        mVideoMode = toVideo;
    }

    /**
     * Each null check skips a view the layout did not provide, so the listener meant for it is
     * dropped without notice.
     */
    public void setListener(View.OnClickListener onClickListener,
            RepeatingImageButton.RepeatListener repeatListener,
            SeekBar.OnSeekBarChangeListener timelineSeekBarListener,
            SeekBar.OnSeekBarChangeListener volumeSeekBarListener) {
        if (mPauseBtn != null) {
            mPauseBtn.setOnClickListener(onClickListener);
        }
        if (mPrevBtn != null) {
            mPrevBtn.setOnClickListener(onClickListener);
            // Previous and next get the same click and repeat listeners, so those listeners must
            // tell the two buttons apart themselves.
            mPrevBtn.setRepeatListener(repeatListener, REPEAT_INTERVAL);
        }
        if (mNextBtn != null) {
            mNextBtn.setOnClickListener(onClickListener);
            mNextBtn.setRepeatListener(repeatListener, REPEAT_INTERVAL);
        }
        if (mVolumeSeekBar != null) {
            mVolumeSeekBar.setOnSeekBarChangeListener(volumeSeekBarListener);
        }
        if (mTimelineSeekBar != null) {
            mTimelineSeekBar.setOnSeekBarChangeListener(timelineSeekBarListener);
        }
    }
    
    /**
     * Switch the pause button icon between pause and play.
     * 
     * @param toPause true to show the pause icon, false to show the play icon
     */
    public void setPlayPauseBotton(boolean toPause) {
        // Picks between two selector drawables rather than plain images, so each icon can still
        // change with the button's pressed state.
        if (toPause) {
            mPauseBtn.setImageResource(R.drawable.sel_player_pause);
        } else {
            mPauseBtn.setImageResource(R.drawable.sel_player_play);
        }
    }
}
