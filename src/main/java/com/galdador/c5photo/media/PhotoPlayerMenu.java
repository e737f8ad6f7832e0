/*
 * Drives the overlay controls of the photo viewer activity: the bottom flipper menu with its
 * share, delete, add-to-album and launch buttons, the action bar and its option items, the system
 * bar, a video control strip and a hint bar for special photo formats. PhotoPlayer supplies the
 * views, the current item and the actions, while MessageManager carries timed messages such as the
 * repeating timeline refresh. Show and hide requests go through setMenuVisibility. Per-item state
 * is refreshed by resetMenuButton, which sets the launch icon, recomputes the option items and
 * starts a worker thread that enables buttons from cloud state. setOptionMenu must run before
 * option items change, and setVideoMode(true) must run before setVideoListener can reach the video
 * buttons.
 */
package com.galdador.c5photo.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.AddToAlbumActivity;
import com.galdador.c5photo.dmc.DLNAController;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.ConfirmDeleteDialog;
import com.galdador.c5photo.frag.uicmp.DetailDialog;
import com.galdador.c5photo.frag.uicmp.PhotoDownloadHelper;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.InfoGenerator;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaImage;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;
import com.galdador.cloudmediacorelib.utility.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PhotoPlayerMenu
{
    private static final String TAG = PhotoPlayerMenu.class.getSimpleName();
    /**
     * Delay in milliseconds between timeline refresh messages (10019), used both when video mode
     * starts and by continueUpdateTimeline.
     */
    private static final long VIDEO_PROGRESS_INTRRVAL = 500;
    /**
     * Repeat period in milliseconds handed to the previous and next buttons, so holding one fires
     * the rewind listener about four times a second.
     */
    private static final long REPEAT_INTERVAL = 260;
    private static final boolean MPO_DEBUG_FLAG = true;
    /**
     * Scale of the timeline seek bar; updateTimeline maps the playback position onto 0..1000
     * rather than raw milliseconds.
     */
    public static final int TIMELINE_PROGRESS_MAX = 1000;

    private MessageManager mMessageManager;

    /**
     * Kept so prepareDelete can dismiss an earlier dialog before opening a new one, and so the
     * worker thread can read the checkbox choice.
     */
    ConfirmDeleteDialog mConfirmDeleteDialog;
    /**
     * Wraps the bottom ViewFlipper; child 0 is the shown menu and child 1 the hidden state.
     */
    private DisplayMenu mArcMenu;
    private View mVideoButtomWrapper;
    private SeekBar mTimelineSeekBar;

    private RepeatingImageButton mPrevBtn;
    private RepeatingImageButton mNextBtn;
    private ImageButton mPauseBtn;
    private TextView mVideoCurrentTime;
    private TextView mVideoTotalTime;

    private ImageView mAcerShareBtn;
    private ImageView mDeleteBtn;
    private ImageView mAddToAlbumBtn;
    private ImageView mLaunchVideoButton;

    private int mMaxVolumeProgress = 0;
    private boolean mVideoMode = false;
    /**
     * Last visibility chosen by changeVisibility; recoverMenuVisibility restores it after
     * photo-with-sound playback ends.
     */
    private int mShowControlBarStatus = View.VISIBLE;
    private boolean mIsSlideShowMode = false;
    private boolean mIsVideoDownloadMode = false;

    private PhotoInfoHelper mPhotoInfoHelper;
    private VideoCtrListener mVideoCtrListener;
    private PhotoPlayer mPhotoPlayer;
    /**
     * The most recent button-permission worker; resetMenuButton interrupts it before starting
     * another so a stale result is less likely to be applied.
     */
    private ArcMenuResetThread mArcMenuResetThread;
    private DetailDialogBuilder mDetailDialogBuilder;
    private ActionBar mActionBar;
    private DLNAController mDlnaController;

    /**
     * Null until setOptionMenu is called; updateOptionMenu does nothing while it is null.
     */
    private Menu mOptionMenu;
    private ClickListener mArcItemClickListener;
    /**
     * Null when neither hint is needed at construction or after both hints have been shown and
     * dismissed; every indicator method checks for null first.
     */
    private LinearLayout mMpoIndicatorBar;
    /**
     * True while the multi-angle hint has not been shown yet; showMpoIndicatorBarVisibility clears
     * it and the hide path persists that.
     */
    private boolean mNeedMultiAngleBar;
    private boolean mNeedFreeFocusBar;

    /**
     * Callback from the video player side: onUpdateProgress is driven by the timeline message
     * loop, and onKeyEvent receives keys forwarded by onKeyEvent below.
     */
    public interface VideoCtrListener
    {
        public void onUpdateProgress();
        public boolean onKeyEvent(int keyCode);
    }

    /**
     * The click listener must exist before initMenuButton attaches it to the buttons, and the
     * buttons must be found before setMenuVisibility(GONE) touches them, so these steps keep this
     * order. With MPO_DEBUG_FLAG set, both hints start enabled; otherwise a hint is enabled until
     * its preference key has been stored as true. The hint bar view is looked up only when at
     * least one hint is enabled, and it starts hidden.
     */
    public PhotoPlayerMenu(PhotoPlayer pp, PhotoInfoHelper pih, MessageManager mgr)
    {
        mPhotoPlayer = pp;
        mActionBar = mPhotoPlayer.getSupportActionBar();

        mPhotoInfoHelper = pih;
        mMessageManager = mgr;

        mArcMenu = new DisplayMenu(mPhotoPlayer,R.id.menu_bottom, R.anim.photo_menu_b_in, R.anim.photo_menu_b_out);
        mArcItemClickListener = new ClickListener();
        initMenuButton();
        setMenuVisibility(View.GONE);

        SharedPreferences sp = mPhotoPlayer.getPreferences(0);
        if (MPO_DEBUG_FLAG) {
            mNeedMultiAngleBar  = true;
            mNeedFreeFocusBar  = true;
        } else {
            mNeedMultiAngleBar = !sp.getBoolean("com.galdador.c5photo.mpo.key.multiAngleView", false);
            mNeedFreeFocusBar = !sp.getBoolean("com.galdador.c5photo.mpo.key.freeFocus", false);
        }
        if (mNeedMultiAngleBar || mNeedFreeFocusBar)
        {
            mMpoIndicatorBar = (LinearLayout)pp.findViewById(R.id.mpo_indicator_bar);
            mMpoIndicatorBar.setVisibility(View.GONE);
        }
        mDlnaController = mPhotoPlayer.getDLNAController();
    }

    /**
     * Finds the four bottom-menu buttons and routes all of them to the one ClickListener, which
     * branches on the view id.
     */
    private void initMenuButton()
    {
        mAcerShareBtn = (ImageView)mPhotoPlayer.findViewById(R.id.btn_player_acershare);
        mAcerShareBtn.setOnClickListener(mArcItemClickListener);
        mDeleteBtn = (ImageView)mPhotoPlayer.findViewById(R.id.btn_player_delete);
        mDeleteBtn.setOnClickListener(mArcItemClickListener);
        mAddToAlbumBtn = (ImageView)mPhotoPlayer.findViewById(R.id.btn_player_album);
        mAddToAlbumBtn.setOnClickListener(mArcItemClickListener);

        mLaunchVideoButton = (ImageView)mPhotoPlayer.findViewById(R.id.btn_player_launch_video);
        mLaunchVideoButton.setOnClickListener(mArcItemClickListener);
    }

    /**
     * Looks up the video strip lazily, on the first switch into video mode. The time labels are
     * found only when the seek bar exists, and the buttons only when the strip exists, so any of
     * these fields can stay null.
     */
    private void initVideoControl()
    {
        mVideoButtomWrapper = mPhotoPlayer.findViewById(R.id.video_button_controller);
        mTimelineSeekBar = (SeekBar)mVideoButtomWrapper.findViewById(R.id.video_progress_bar);
        if (mTimelineSeekBar != null)
        {
            mTimelineSeekBar.setMax(TIMELINE_PROGRESS_MAX);
            mVideoCurrentTime = (TextView)mVideoButtomWrapper.findViewById(R.id.video_currenttime);
            mVideoTotalTime = (TextView)mVideoButtomWrapper.findViewById(R.id.video_totaltime);
        }
        if (mVideoButtomWrapper != null)
        {
            mPrevBtn = (RepeatingImageButton)mVideoButtomWrapper.findViewById(R.id.prev_btn);
            mNextBtn = (RepeatingImageButton)mVideoButtomWrapper.findViewById(R.id.next_btn);
            mPauseBtn = (ImageButton)mVideoButtomWrapper.findViewById(R.id.pause_btn);
        }
    }

    public int getVolumeMaxProgress()
    {
        return mMaxVolumeProgress;
    }

    public boolean isVideoMode()
    {
        return mVideoMode;
    }

    /**
     * Acts only on a real change. Entering video mode shows the strip, hides the launch button and
     * the flipper menu, and starts the timeline loop by posting message 10019 after 500 ms;
     * leaving does the reverse and cancels pending 10019 messages. The flag is stored even when
     * unchanged.
     */
    public void setVideoMode(boolean videoMode)
    {
        if (videoMode != mVideoMode) {
            if(videoMode) {
                initVideoControl();
            }

            if (mVideoButtomWrapper != null)
            {
                mVideoButtomWrapper.setVisibility(videoMode ? View.VISIBLE : View.GONE);
                if (mLaunchVideoButton != null)
                    mLaunchVideoButton.setVisibility(videoMode ? View.GONE : View.VISIBLE);
            }
            if (mArcMenu != null)
            {
                mArcMenu.setVisibility(videoMode ? View.GONE : View.VISIBLE);
            }

            if (videoMode) {
                mMessageManager.sendMsg(10019, VIDEO_PROGRESS_INTRRVAL);
            } else {
                mMessageManager.removeMessages(10019);
            }

        }
        mVideoMode = videoMode;
    }

    /**
     * One tick of the timeline loop: pending ticks are removed first so only one stays queued,
     * then progress is pulled from the listener and the next tick is posted. With no listener the
     * loop stops because nothing is reposted.
     */
    public void continueUpdateTimeline()
    {
        mMessageManager.removeMessages(10019);

        if (mVideoCtrListener == null)
        {
            L.w(TAG, "can't get video position/duration, skip update timeline progress");
        }
        else
        {
            mVideoCtrListener.onUpdateProgress();
            mMessageManager.sendMsg(10019, VIDEO_PROGRESS_INTRRVAL);
        }
    }

    /**
     * Updates only in video mode; the text labels always refresh, while the thumb moves only when
     * updateThumb is true, leaving the bar alone during a user drag if the caller passes false.
     */
    public void updateTimeline(long curPositionMS, long durationMS, int curBufferSecond, boolean updateThumb)
    {
        android.util.Log.d(TAG, "refreshPosition " + curPositionMS + "/"+durationMS);
        if(mVideoMode)
        {
            if(mVideoCurrentTime!=null)
                mVideoCurrentTime.setText(TimeFormatter.makeTimeString(curPositionMS));
            if(mVideoTotalTime!=null)
                mVideoTotalTime.setText(TimeFormatter.makeTimeString(durationMS));
            if(updateThumb && mTimelineSeekBar!=null)
            {
                if(durationMS>0)
                {
                    // Multiplies before dividing so integer math keeps precision: position 30000
                    // ms of 120000 ms gives 1000*30000/120000 = 250. A zero or negative duration
                    // is sent to the else branch, which avoids dividing by zero and parks the
                    // thumb at 0.
                    long pos = TIMELINE_PROGRESS_MAX*curPositionMS / durationMS;
                    mTimelineSeekBar.setProgress((int)pos);
                }
                else
                {
                    mTimelineSeekBar.setProgress(0);
                }
                // A negative buffer value leaves the secondary progress unchanged.
                if(curBufferSecond>=0)
                    mTimelineSeekBar.setSecondaryProgress(curBufferSecond);
            }
            int spinningLevel= (int)(35*((double)curPositionMS/(double)durationMS));
        }
    }

    /**
     * Returns false when no video listener is registered, so the caller handles the key itself.
     */
    public boolean onKeyEvent(int keyCode)
    {
        if (mVideoCtrListener != null)
        {
            return mVideoCtrListener.onKeyEvent(keyCode);
        }
        return false;
    }

    public void setVolumeProgress(int progress){
 
    }

    /**
     * Must run after setVideoMode(true), since the buttons are looked up there and each null
     * button is skipped. The previous and next buttons get click and repeat handling only when a
     * rewind listener is given; without one they become INVISIBLE, which keeps their layout space.
     */
    public void setVideoListener(VideoCtrListener listener,
                                 View.OnClickListener playButtonListener,
                                 RepeatingImageButton.RepeatListener rewindListener,
                                 SeekBar.OnSeekBarChangeListener timelineSeekBarListener,
                                 SeekBar.OnSeekBarChangeListener volumeSeekBarListener){
        mVideoCtrListener = listener;

        if(mPauseBtn!=null)
            mPauseBtn.setOnClickListener(playButtonListener);
        if(rewindListener!=null)
        {
            if(mPrevBtn!=null)
            {
                mPrevBtn.setOnClickListener(playButtonListener);
                mPrevBtn.setRepeatListener(rewindListener, REPEAT_INTERVAL);
            }
            if(mNextBtn!=null)
            {
                mNextBtn.setOnClickListener(playButtonListener);
                mNextBtn.setRepeatListener(rewindListener, REPEAT_INTERVAL);
            }
        }
        if(mPrevBtn!=null)
            mPrevBtn.setVisibility(rewindListener==null ? View.INVISIBLE:View.VISIBLE);
        if(mNextBtn!=null)
            mNextBtn.setVisibility(rewindListener==null ? View.INVISIBLE:View.VISIBLE);
        if(mTimelineSeekBar != null)
            mTimelineSeekBar.setOnSeekBarChangeListener(timelineSeekBarListener);
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise; ignored outside video mode.
     */
    public void setVideoPlayButton(boolean play)
    {
        if(mVideoMode)
        {
            if(play)
                mPauseBtn.setImageResource(R.drawable.sel_player_pause);
            else
                mPauseBtn.setImageResource(R.drawable.sel_player_control_play);
        }
    }
    /**
     * While sound plays, gallery swiping is turned off so the page cannot change under the audio.
     * When it stops, swiping returns and the menu is either forced hidden, when the viewer was
     * launched by another app, or restored to the state last chosen by changeVisibility.
     */
    public void setPhotoWithSoundButton(boolean play)
    {
        if(play)
        {
            mPhotoPlayer.getGalleryFragment().setScrollingEnabled(false);
            mLaunchVideoButton.setImageResource(R.drawable.btn_photo_sound_f);
        }
        else
        {
            mPhotoPlayer.getGalleryFragment().setScrollingEnabled(true);
            mLaunchVideoButton.setImageResource(R.drawable.sel_player_ico_photowithsound);
            if(mPhotoPlayer.IsCalledByOthers() == true)
            {
                setMenuVisibility(View.GONE);
            }
            else
            {
                recoverMenuVisibility();
            }
        }
    }

    public void recoverMenuVisibility()
    {
        if(mShowControlBarStatus == View.VISIBLE)
        {
            setMenuVisibility(View.VISIBLE);
        }
        else
        {
            setMenuVisibility(View.GONE);
        }
    }
    /**
     * Toggles using the action bar as the source of truth: if it is showing, everything hides,
     * otherwise everything shows, and the result is recorded for recoverMenuVisibility.
     */
    public int changeVisibility()
    {
        if (mActionBar.isShowing())
        {
            setMenuVisibility(View.GONE);
            mShowControlBarStatus = View.GONE;
            return View.GONE;
        }

        setMenuVisibility(View.VISIBLE);
        mShowControlBarStatus = View.VISIBLE;
        return View.VISIBLE;
    }

    public void setMenuVisibility(int visibility)
    {
        setMenuVisibility(visibility, false);
    }

    /**
     * Central show or hide path for the flipper menu, launch button, action bar, video strip and
     * system bar. In video mode the flipper and launch button always hide, even when showing is
     * requested. When hiding outside video mode, the launch button stays visible for MPO,
     * photo-with-audio and mediaType 2 items, unless the fragment type is 4 or 5.
     */
    public void setMenuVisibility(int visibility, boolean delayForHide)
    {
        boolean isShow = visibility == View.VISIBLE;
        android.util.Log.i(TAG, "mVideoMode:" + mVideoMode);
        if (mArcMenu != null )
        {
            if (mVideoMode)
            {
                mArcMenu.setVisibility(View.GONE);
                mLaunchVideoButton.setVisibility(View.GONE);
            }
            else if (visibility == View.VISIBLE)
            {
                mArcMenu.setVisibility(View.VISIBLE);

                mAcerShareBtn.setVisibility(View.VISIBLE);
                mDeleteBtn.setVisibility(View.VISIBLE);
                mAddToAlbumBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                mArcMenu.setVisibility(View.GONE);

                if (mPhotoPlayer.getCurrentItem() != null &&
                        (mPhotoPlayer.getCurrentItem().isMpoForamt() ||
                        mPhotoPlayer.getCurrentItem().isPhotoWithAudio() ||
                        mPhotoPlayer.getCurrentItem().mediaType == 2) &&
                        mPhotoPlayer.getFragmentType() != 5 &&
                        mPhotoPlayer.getFragmentType() != 4) {
                    mLaunchVideoButton.setVisibility(View.VISIBLE);
                } else {
                    mLaunchVideoButton.setVisibility(View.GONE);
                }

                mAcerShareBtn.setVisibility(View.GONE);
                mDeleteBtn.setVisibility(View.GONE);
                mAddToAlbumBtn.setVisibility(View.GONE);

            }
        }

        if (mActionBar != null)
        {
            if (visibility == View.VISIBLE)
                mActionBar.show();
            else
                mActionBar.hide();
        }
        if (mVideoButtomWrapper != null)
        {
            android.util.Log.i(TAG, "mVideoButtomWrapper!=nul mVideoMode:"+mVideoMode+", isShow:"+isShow);
            // The strip shows only when both video mode and a show request hold; for example,
            // showing in photo mode still hides it.
            mVideoButtomWrapper.setVisibility(mVideoMode && isShow ? View.VISIBLE : View.GONE);
        }

        // setSystemUiVisibility needs API 11, hence the version check before the call.
        if (Globfunc.isSupportAPI(11))
        {
            if (mPhotoPlayer.getWindow().getDecorView() != null)
                setSystemBarVisibility(visibility == View.VISIBLE ? true : false);
        }

        // Showing restarts the timeline loop at once in video mode. Pending 10007 messages are
        // always cleared, so repeated show calls restart the five-second countdown rather than
        // stacking it. Hiding also hides the hint bar and stops the timeline loop.
        if (isShow)
        {
            if (mVideoMode)
            {
                mMessageManager.sendMsg(10019);
            }
            else
            {
                mMessageManager.removeMessages(10019);
            }

            mMessageManager.removeMessages(10007);
            if (delayForHide)
            {
                mMessageManager.sendMsg(10007, 5000L);
            }
        }
        else
        {
            setMpoIndicatorBarVisibility(View.GONE);
            mMessageManager.removeMessages(10019);
        }
    }


    public boolean isSlideShowMode()
    {
        return mIsSlideShowMode;
    }

    public boolean isVideoDonwloadMode()
    {
        return mIsVideoDownloadMode;
    }

    /**
     * Slideshow keeps the flipper visible, with only the launch button when the item is MPO, has
     * audio or is mediaType 2. Animations are cleared so slide changes do not replay the menu
     * transition, the home icon becomes a cancel icon, and the option menu switches to its
     * slideshow set.
     */
    public void enterSlideShowMode()
    {
        mIsSlideShowMode = true;
        mArcMenu.setVisibility(View.VISIBLE);
        if (mPhotoPlayer.getCurrentItem().isMpoForamt() ||
            mPhotoPlayer.getCurrentItem().isPhotoWithAudio() ||
            (mPhotoPlayer.getCurrentItem().mediaType == 2))
        {
            mLaunchVideoButton.setVisibility(View.VISIBLE);
        }
        else
            mLaunchVideoButton.setVisibility(View.GONE);
        mArcMenu.clearAnimation();
        mAcerShareBtn.setVisibility(View.GONE);
        mDeleteBtn.setVisibility(View.GONE);
        mAddToAlbumBtn.setVisibility(View.GONE);
        mActionBar.setHomeAsUpIndicator(R.drawable.sel_player_cancel);
        updateOptionMenu();
    }

    /**
     * Undoes enterSlideShowMode. Fragment type 5 simply hides the flipper, while other types
     * toggle through changeVisibility from the current action bar state. Button state is
     * recomputed for the current item, the flipper animations are reloaded, and the back arrow is
     * restored.
     */
    public void leaveSlideShowMode()
    {
        mIsSlideShowMode = false;
        if (mPhotoPlayer.getFragmentType() == 5) {
            mArcMenu.setVisibility(View.GONE);
        } else {
            changeVisibility();
        }
        if (mPhotoPlayer.getCurrentItem() != null) {
            resetMenuButton(mPhotoPlayer.getCurrentItem());
        }
        mArcMenu.setAnimation(mPhotoPlayer,R.id.menu_bottom, R.anim.photo_menu_b_in, R.anim.photo_menu_b_out);
        mActionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    /**
     * Forces the action bar and system bar visible, hides the flipper, launch button and play-to
     * control, and lets updateOptionMenu hide every option item.
     */
    public void enterVideoDownloadMode()
    {
        mIsVideoDownloadMode = true;
        mActionBar.show();
        mArcMenu.setVisibility(View.GONE);
        mLaunchVideoButton.setVisibility(View.GONE);
        mPhotoPlayer.setPlayToVisibility(false);
        if(Globfunc.isSupportAPI(11))
        {
            if (mPhotoPlayer.getWindow().getDecorView() != null)
                setSystemBarVisibility(true);
        }
        updateOptionMenu();
    }

    /**
     * Restores only the play-to control and the option items; the flipper and launch button are
     * left for resetMenuButton or setMenuVisibility to restore.
     */
    public void leaveVideoDownloadMode()
    {
        mIsVideoDownloadMode = false;
        mPhotoPlayer.setPlayToVisibility(true);
        updateOptionMenu();
    }

    /**
     * Picks option items for one of three states, checked in order: slideshow, then video
     * download, then normal. In slideshow only resume is visible; in video download every item is
     * hidden.
     */
    private void updateOptionMenu()
    {
        if (mOptionMenu != null)
        {
            if (mIsSlideShowMode)
            {
                mOptionMenu.findItem(R.id.action_resume_slideshow).setVisible(true);
                mOptionMenu.findItem(R.id.action_other_share).setVisible(false);
                mOptionMenu.findItem(R.id.action_rotate_l).setVisible(false);
                mOptionMenu.findItem(R.id.action_rotate_r).setVisible(false);
                mOptionMenu.findItem(R.id.action_set_as).setVisible(false);
                mOptionMenu.findItem(R.id.action_slideshow).setVisible(false);
                mOptionMenu.findItem(R.id.action_details).setVisible(false);
                mOptionMenu.findItem(R.id.action_save_as).setVisible(false);
            }
            else if (mIsVideoDownloadMode)
            {
                for (int i=0; i< mOptionMenu.size(); i++)
                {
                    mOptionMenu.getItem(i).setVisible(false);
                }
            }
            else
            {
                mOptionMenu.findItem(R.id.action_resume_slideshow).setVisible(false);
                AdapterPhotoItem item = mPhotoPlayer.getCurrentItem();
                if (item == null)
                    return;

                boolean bSetAsWallpaper = false;
                boolean bRotate = false;
                boolean bRotateR = false;
                boolean bShare = false;
                boolean bSlideshow = true;
                boolean bViewInfo = true;
                boolean bFreeFocus = false;
                boolean isMpoContent = item.isMpoForamt();
                boolean isPhotoWithSound = item.isPhotoWithAudio();

                // A source of -1 falls back to the global photo source, so the switch always sees
                // a concrete value.
                int source = (item.source == -1) ? Globfunc.mPhotoSource : item.source;
                // Example: source 2, mediaType 0, cloud PC offline and status 8 gives share and
                // set-as but no rotate, because rotate needs the PC online and the item neither
                // MPO nor photo-with-audio. Source 8 hides slideshow and details and offers
                // save-as for photo type 2 or local free focus. Any source not listed keeps only
                // slideshow and details.
                switch (source)
                {
                    case 1:
                        if (item.mediaType == 0)
                        {
                            if (!isMpoContent && !isPhotoWithSound)
                            {
                                bRotate = true;
                                bRotateR = true;
                            }
                            bSetAsWallpaper = true;
                            bShare = true;
                        }
                        break;
                    case 2:
                        if (item.mediaType == 0)
                        {
                            if (mPhotoPlayer.isCloudPCOnline() && !isMpoContent && !isPhotoWithSound)
                            {
                                bRotate = true;
                                bRotateR = true;
                            }
                            if ((item.status == 8
                                    || mPhotoPlayer.isCloudPCOnline()))
                            {
                                bSetAsWallpaper = true;
                                bShare = true;
                            }
                        }
                        break;
                    case 6:
                        if (item.mediaType == 0)
                        {
                            bShare = true;
                            bSetAsWallpaper = true;
                        }
                        break;
                    case 8:
                        if (item.mediaType == 0)
                        {
                            bSetAsWallpaper = true;
                        }
                        bSlideshow = false;
                        bViewInfo = false;

                        if (item.mPhotoType == 2 || mPhotoPlayer.getUsingLocalFreeFocus())
                            bFreeFocus = true;
                        break;
                    case 9:
                    case 10:
                        if (item.mediaType == 0)
                        {
                            bSetAsWallpaper = true;
                        }
                        bShare = true;
                        break;
                }

                mOptionMenu.findItem(R.id.action_other_share).setVisible(bShare);
                mOptionMenu.findItem(R.id.action_rotate_l).setVisible(bRotate);
                mOptionMenu.findItem(R.id.action_rotate_r).setVisible(bRotateR);
                mOptionMenu.findItem(R.id.action_set_as).setVisible(bSetAsWallpaper);
                mOptionMenu.findItem(R.id.action_slideshow).setVisible(bSlideshow);
                mOptionMenu.findItem(R.id.action_details).setVisible(bViewInfo);
                mOptionMenu.findItem(R.id.action_save_as).setVisible(bFreeFocus);
            }
        }
    }

    /**
     * Flags 4, 5, 8, 9, 1 and 3 use the album's own name, flag 0 uses the localized camera album
     * name, and any other flag or a missing album falls back to the bucket name.
     */
    private String getItemAlbumName(AdapterAlbumItem albumItem, String bucket)
    {
        if (albumItem == null)
        {
            return bucket;
        }

        String albumName = bucket;
        switch (albumItem.flag)
        {
            case 4:
            case 5:
            case 8:
            case 9:
                albumName = albumItem.name;
                break;
            case 0:
                albumName = mPhotoPlayer.getString(R.string.album_name_camera);
                break;
            case 1:
            case 3:
                albumName = albumItem.name;
                break;
        }
        return albumName;
    }

    /**
     * For source 1 items without a date string, one is built from localDateTaken with a fixed
     * US-locale pattern and stored on the item, so later calls reuse it. Only mediaType 0 and 2
     * fill the info; any other type opens the dialog with empty fields. filename prefers name,
     * title prefers photoFile, and source 9 items also carry the sharer's email as the sender.
     */
    public void showDetailDialog(AdapterPhotoItem item)
    {
        if (item.source == 1 &&
                item.dateTaken == null)
        {//for local only
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
            item.dateTaken = format.format(new Date(item.localDateTaken));
        }

        DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
        info.type = 0;

        AdapterAlbumItem albumItem = item.parent;
        switch (item.mediaType)
        {
            case 0:
                info.filename = (item.name != null) ? item.name : item.photoFile;
                info.album = getItemAlbumName(albumItem, item.bucketName);
                if(item.source == 9) {
                    info.isSWM = true;
                    info.sender = item.mSharerEmail;
                }
                info.title = (item.photoFile != null) ? item.photoFile : item.name;
                info.format = item.mimeType;
                info.fileSize = Sys.getSizeString(mPhotoPlayer, item.size);
                info.dateTaken = item.dateTaken;
                // Local items read their resolution from the file through InfoGenerator, while
                // other sources use the value already stored on the item.
                if (item.source == 1)
                {
                    info.resolution = InfoGenerator.getResolution(item.url);
                }
                else
                {
                    info.resolution = item.resolution;
                }
                break;
            case 2:
                info.filename = (item.name != null) ? item.name : item.photoFile;
                info.album = getItemAlbumName(albumItem, item.bucketName);
                if(item.source == 9) {
                    info.isSWM = true;
                    info.sender = item.mSharerEmail;
                }
                info.title = (item.photoFile != null) ? item.photoFile : item.name;
                info.format = item.mimeType;
                info.fileSize = Sys.getSizeString(mPhotoPlayer, item.size);
                info.dateTaken = item.dateTaken;
                info.resolution = "unknownFlag";
                break;
        }
        new DetailDialog(mPhotoPlayer, info).show();
    }

    /**
     * Ties visibility to enabled state, so a disabled view is also removed from layout with GONE.
     */
    private void setViewState(ImageView view, boolean enable)
    {
        view.setEnabled(enable);
        if (enable)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * Computes which bottom buttons apply to one item off the UI thread, since it queries network,
     * sign-in and cloud PC state, then posts the result to the UI thread.
     */
    class ArcMenuResetThread extends Thread{
        AdapterPhotoItem currentItem;
        boolean bDownload = false;
        boolean bAcerShare = false;
        boolean bAddToAlbum = false;
        boolean bDelete = false;

        public ArcMenuResetThread(AdapterPhotoItem item){
            currentItem = item;
        }

        public void run(){
            super.run();
            resetButtons();
        }

        /**
         * Without network every flag stays false, so all three buttons end up disabled. Share also
         * requires being signed in. The interrupted check lets resetMenuButton stop a superseded
         * worker before it touches the buttons.
         */
        private void resetButtons(){
            if (mPhotoPlayer.hasNetwork()){
                boolean bIsSignInAcer = mPhotoPlayer.isSignAcerCloud();
                int state = mPhotoPlayer.getCloudPCState();
                bDownload = currentItem.isDownloadable(state);
                bAcerShare = bIsSignInAcer? currentItem.isAcerSharable(state) : false;
                bAddToAlbum = currentItem.canAddToAlbum(state);
                bDelete = currentItem.isDeletable(state);
            }

            if (!interrupted())
            {
                mPhotoPlayer.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mAcerShareBtn != null)
                            mAcerShareBtn.setEnabled(bAcerShare);
                        if (mAddToAlbumBtn != null)
                            mAddToAlbumBtn.setEnabled(bAddToAlbum);
                        if (mDeleteBtn != null)
                            mDeleteBtn.setEnabled(bDelete);
                    }
                });
            }
        }
    }

    /**
     * Refreshes everything tied to the current item; fragment types 4 and 5 are skipped entirely.
     * The launch icon is chosen here, then a fresh permission worker is started and the option
     * items are recomputed.
     */
    protected void resetMenuButton(final AdapterPhotoItem currentItem)
    {
        if (currentItem == null)
            return;

        if (mPhotoPlayer.getFragmentType() != 4 &&
            mPhotoPlayer.getFragmentType() != 5)
        {
            // An MPO item that has no photo type yet is marked as type 4 on the item itself, so
            // the multi-angle icon below is used for it from now on.
            if (currentItem.isMpoForamt() && currentItem.mPhotoType == 0)
            {
                currentItem.mPhotoType = 4;
            }
            mLaunchVideoButton.setSelected(false);
            if (currentItem.mediaType == 2)
            {
                mLaunchVideoButton.setImageResource(R.drawable.sel_player_video_play);
                // A video shows its play button only when its status is neither 2 nor 4 and the
                // video strip is not already visible; showing it also leaves video download mode.
                if (currentItem.status != 2 &&
                    currentItem.status != 4 &&
                    (mVideoButtomWrapper == null ||
                     mVideoButtomWrapper.getVisibility() != View.VISIBLE))
                {
                    mLaunchVideoButton.setVisibility(View.VISIBLE);
                    leaveVideoDownloadMode();
                }
                else
                {
                    mLaunchVideoButton.setVisibility(View.GONE);
                }
                setCircleMenuVisibility(View.VISIBLE);
            }
            else
            {
                switch (currentItem.mPhotoType)
                {
                    case 1:
                        mLaunchVideoButton.setImageResource(R.drawable.sel_player_ico_photowithsound);
                        mLaunchVideoButton.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        mLaunchVideoButton.setImageResource(R.drawable.sel_player_ico_freefocus);
                        mLaunchVideoButton.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        mLaunchVideoButton.setImageResource(R.drawable.sel_player_ico_multiangle);
                        mLaunchVideoButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        mLaunchVideoButton.setVisibility(View.GONE);
                        break;
                }
            }

            // The previous worker is interrupted only while it is still running, then replaced, so
            // at most one reference is kept.
            if (mArcMenuResetThread != null)
            {
                if (mArcMenuResetThread.isAlive())
                {
                    mArcMenuResetThread.interrupt();
                }
                mArcMenuResetThread = null;
            }
            mArcMenuResetThread = new ArcMenuResetThread(currentItem);
            mArcMenuResetThread.start();
            updateOptionMenu();
        }
    }

    /**
     * Visible uses the plain status bar flag; hidden uses low profile, which dims the system bar
     * rather than removing it.
     */
    @TargetApi(11)
    public void setSystemBarVisibility(boolean visible)
    {
        if (visible)
        {
            mPhotoPlayer.getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
        }
        else
        {
            mPhotoPlayer.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Sources 2, 6 and 9 with a status other than 8 first go through the network warning, and a
     * true result aborts. Otherwise the source 10 test decides: source 2 with status 8 proceeds,
     * while source 10 never needs the warning, so the test is reached and returns.
     */
    private void sharePhotoWithAcerShare()
    {
        AdapterItem item = mPhotoPlayer.getCurrentItem();

        boolean needWaring = (item.source == 2
                || item.source == 6
                || item.source == 9)
                && item.status != 8;

        // items of source 10 are never shared this way
        if (needWaring ? mPhotoPlayer.showNetworkWaringDialog(item, true) : item.source == 10)
            return;
        AnalyticsUtil.getInstance().sendEvent(
                "acer_share",
                "acer_shared",
                0L);

        mPhotoPlayer.sharePhotoWithAcerShare(mPhotoPlayer.getCurrentItem());
    }

    private void saveFreeFocusBitmap(){
        mPhotoPlayer.saveFreeFoucsFile();
    }

    /**
     * Chooses how to get a file for set-as by source. Source 1 uses the local copy. Sources 2, 6,
     * 9 and 10 use the local copy when status is 8 and otherwise download first, then continue
     * from the callback. Source 4 goes through the DLNA context menu. Sources 5 and 8 pass the url
     * directly, and any other source does nothing.
     */
    private void doSetasOneImage(AdapterPhotoItem item)
    {
        //If the item is cloud and has already downloaded, use the local url
        int source = (item.source == -1) ? Globfunc.mPhotoSource : item.source;
        switch (source)
        {
            case 1:
                setAsWallpaper(item.localCopyPath, item.mimeType);
                break;
            case 2:
            case 6:
            case 9:
            case 10:
                if (item.status == 8)
                    setAsWallpaper(item.localCopyPath, item.mimeType);
                else {
                    ArrayList<AdapterPhotoItem> toDownloadItems = new ArrayList<AdapterPhotoItem>();
                    toDownloadItems.add(item);
                    // Downloads the single item, and on completion sets the first returned item as
                    // wallpaper; cancel and error end silently with no wallpaper set.
                    new PhotoDownloadHelper(mPhotoPlayer).start(toDownloadItems, new Integer(16), new PhotoDownloadHelper.OnDownloadResultListener() {
                        @Override
                        public void onComplete(ArrayList<AdapterPhotoItem> items, ArrayList<Uri> localUris, Object type) {
                            if (items != null && items.size() > 0) {
                                setAsWallpaper(items.get(0).localCopyPath, items.get(0).mimeType);
                            }
                        }

                        @Override
                        public void onCancel(ArrayList<AdapterPhotoItem> cancelledItems, Object type) {
                        }

                        @Override
                        public void onError(ArrayList<AdapterPhotoItem> cancelledItems, Object type) {
                        }
                    }, false);
                }
                break;
            case 4:
                // The DLNA request pairs the item url with its MD5 string. It is sent only when a
                // matching database record exists and reports a format, otherwise nothing happens.
                DLNAContextMenuAct act = mDlnaController.getDlnaContextMenuAct();
                String[] nameList = new String[1];
                String[] urlList = new String[1];
                nameList[0] = item.url;
                urlList[0] = new String(Sys.md5(nameList[0]));
                String currDBId = item.objectId;
                DlnaImage curItem = mPhotoInfoHelper.getDLNAImage(currDBId, Globfunc.mTableID);
                String[] mimeType;
                if(curItem != null) {
                    mimeType = new String[1];
                    String format = curItem.getFormat();
                    if(format != null) {
                        mimeType[0] = format;
                        act.startDLNASetAs(nameList, urlList, mimeType, curItem.getFileSize(), 2);
                    }
                }

                break;
            case 5:
                setAsWallpaper(item.url, item.mimeType);
                break;
            case 8:
                setAsWallpaper(item.url, item.mimeType);
                break;

        }
    }

    public void setAsWallpaper(String url, String mimeType)
    {
        Uri uri ;

        if (url.startsWith("content://"))
        {
            uri = Uri.parse(url);
            if (mimeType == null)
                mimeType = mPhotoPlayer.getContentResolver().getType(uri);
        }
        else
        {
            uri = Uri.parse("file://" + url);
            // Cloud items keep their file extension (e.g. "jpg") there, not a MIME type.
            if (mimeType == null || mimeType.indexOf('/') < 0)
                mimeType = Sys.getMimeTypeFromUrl(url);
        }
        Intent intent = Sys.createSetAsIntent(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String title = mPhotoPlayer.getString(R.string.quick_item_setas);
        mPhotoPlayer.startActivity(Intent.createChooser(intent, title));

    }

    /**
     * Returns null when there is no database manager or no record for the id, so callers must
     * check before showing.
     */
    public DetailDialogBuilder.DetailDialogInfo getDetailByDLNA(long dbid)
    {
        DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
        DlnaImage dlna = null;
        if(mPhotoInfoHelper.getDbManager()!=null)
            dlna = mPhotoInfoHelper.getDbManager().getImage(dbid, Globfunc.mTableID);
        if(dlna==null)
            info = null;
        else
        {
            info.filename = dlna.getTitle();
            info.album = Globfunc.mAlbumName;
            info.title = dlna.getTitle();
            info.format = dlna.getFormat();
            info.resolution = dlna.getResolution();
            // unknown file size: getFileSize() returns 0
            Long fileSize = dlna.getFileSize();
            // A size of zero or less shows the marker string instead of a formatted size.
            if (fileSize <= 0L) {
                info.fileSize = "unknownFlag";
            } else {
                info.fileSize = Sys.getSizeString(mPhotoPlayer, dlna.getFileSize());
            }
            // The date string is split at each 'T' and the parts are joined with two spaces after
            // each, so a value with one 'T' shows both halves separated by spaces with trailing
            // padding. A null date gives an empty string.
            String str = dlna.getDateTaken();
            String ret ="";
            if(str!=null)
            {
                String[] cc = str.split("T");
                for(int i=0;i<cc.length;i++)
                    ret += cc[i]+"  ";
            }
            info.dateTaken = ret;
            info.type = 0;
        }
        return info;
    }

    /**
     * Any open confirm dialog is closed first so only one exists. The mode is 1 in all-photo view
     * and 3 otherwise, and sources 9 and 10 always use mode 0.
     */
    public void prepareDelete()
    {
        if (mConfirmDeleteDialog != null && mConfirmDeleteDialog.isShowing())
            mConfirmDeleteDialog.dismiss();

        int deleteMode = Globfunc.mIsAllPhoto ? 1 : 3;
        if (((AdapterPhotoItem)mPhotoPlayer.getCurrentItem()).source == 10
            || ((AdapterPhotoItem) mPhotoPlayer.getCurrentItem()).source == 9) {
            deleteMode = 0;
        }
        mConfirmDeleteDialog = new ConfirmDeleteDialog(mPhotoPlayer, deleteMode);
        mConfirmDeleteDialog.setOnConfrimClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDeleteDialog.dismiss();
                mPhotoPlayer.showDeleteProgressDialog();
                AnalyticsUtil.getInstance().sendEvent(
                        "delete",
                        Def.getOperationLabel(mPhotoPlayer.getCurrentItem()),
                        0L);
                // Deletion runs off the UI thread and then posts message 10014. The current item
                // is read again when the thread runs, and all-photo view always deletes the
                // underlying file regardless of the checkbox.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        boolean alsoDelete = Globfunc.mIsAllPhoto ? true : mConfirmDeleteDialog.isAlsoDelete();
                        mPhotoInfoHelper.doDeleteOneFile(mPhotoPlayer.getCurrentItem(), alsoDelete);
                        mMessageManager.sendMsg(10014);
                    }
                }).start();
            }
        });
        mConfirmDeleteDialog.show();
    }

    /**
     * Showing is immediate. Hiding acts only when the bar is visible: hints already shown are
     * persisted on a background thread so they stay off next launch. Once both hints have been
     * shown, the view reference is dropped and later calls do nothing.
     */
    public void setMpoIndicatorBarVisibility(int visibility)
    {
        if (mMpoIndicatorBar != null)
        {
            if (visibility == View.VISIBLE)
            {
                mMpoIndicatorBar.setVisibility(View.VISIBLE);
            }
            else if (mMpoIndicatorBar.getVisibility() == View.VISIBLE)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sp = mPhotoPlayer.getPreferences(0);
                        if (!mNeedFreeFocusBar) {
                            sp.edit().putBoolean("com.galdador.c5photo.mpo.key.freeFocus", true).commit();
                        }
                        if (!mNeedMultiAngleBar) {
                            sp.edit().putBoolean("com.galdador.c5photo.mpo.key.multiAngleView", true).commit();
                        }
                    }
                }).start();
                mMpoIndicatorBar.setVisibility(View.GONE);
                if (!mNeedFreeFocusBar && !mNeedMultiAngleBar) {
                    mMpoIndicatorBar = null;
                }
            }
        }
    }

    /**
     * Each known hint is shown at most once while its flag is set; showing it clears the flag. A
     * string id that is neither hint is still displayed and changes no flag.
     */
    public void showMpoIndicatorBarVisibility(int string)
    {
        if (mMpoIndicatorBar != null)
        {
            if ((string == R.string.mpo_free_focus && !mNeedFreeFocusBar) || (string == R.string.mpo_multi_angle_view && !mNeedMultiAngleBar)) {
                return;
            } else {
                TextView tv = (TextView)mMpoIndicatorBar.findViewById(R.id.mpo_indicator_bar_textView);
                tv.setText(string);
                if (string == R.string.mpo_free_focus) {
                    mNeedFreeFocusBar = false;
                }
                if (string ==  R.string.mpo_multi_angle_view) {
                    mNeedMultiAngleBar = false;
                }
                setMpoIndicatorBarVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When the details dialog is open across a configuration change, it is dismissed and built
     * again for the current item so it matches the new configuration.
     */
    public void onConfigurationChanged()
    {
        if (mDetailDialogBuilder != null && mDetailDialogBuilder.isShowing())
        {
            mDetailDialogBuilder.dismiss();

            showDetailDialog(mPhotoPlayer.getCurrentItem());
        }
    }

    /**
     * Enabling the launch button disables share, add-to-album and delete. Disabling it leaves
     * those three as they are; the permission worker sets them again on the next resetMenuButton.
     */
    public void setPhotoIndicatorButtonEnable(boolean enable)
    {
        if (mLaunchVideoButton != null)
            mLaunchVideoButton.setEnabled(enable);
        if (enable)
        {
            if (mAcerShareBtn != null)
            {
                mAcerShareBtn.setEnabled(false);
            }
            if (mAddToAlbumBtn != null)
            {
                mAddToAlbumBtn.setEnabled(false);
            }
            if (mDeleteBtn != null)
            {
                mDeleteBtn.setEnabled(false);
            }

        }
    }
    
    public void setIndicatorBtnVisibillity(int visible)
    {
        if (visible == View.VISIBLE)
        {
            mLaunchVideoButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mLaunchVideoButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Changes the flipper view's own visibility, which is separate from DisplayMenu switching
     * between its children.
     */
    public void setCircleMenuVisibility(int visible)
    {
        L.i(TAG, "setCircleMenuVisibility visible:"+visible);
        ViewFlipper v = (ViewFlipper) mPhotoPlayer.findViewById(R.id.menu_bottom);
        v.setVisibility(visible);
    }

    /**
     * Stores the inflated menu for updateOptionMenu and hands the play-to item to the player.
     */
    public void setOptionMenu(Menu menu)
    {
        mOptionMenu = menu;
        mPhotoPlayer.setPlayToMenuItem(menu.findItem(R.id.action_play_to));
    }

    /**
     * Every selection stops the slideshow first, so resume is a stop followed by a fresh start.
     * Home leaves slideshow mode when it is active and otherwise behaves like back.
     */
    public void onOptionsItemSelected(int id){
        mPhotoPlayer.stopSlideShow();
        switch (id)
        {
            case android.R.id.home:
                if (isSlideShowMode())
                    leaveSlideShowMode();
                else
                    mPhotoPlayer.onBackPressed();
                break;
            case R.id.action_resume_slideshow:
                mPhotoPlayer.startSlideShow();
                break;
            case R.id.action_other_share:
                // Share skips the network warning for any source other than 2 and for status 8;
                // otherwise it proceeds only when the warning returns false.
                if (((AdapterPhotoItem) mPhotoPlayer.getCurrentItem()).source != 2
                        || ((AdapterPhotoItem) mPhotoPlayer.getCurrentItem()).status == 8
                        || !mPhotoPlayer.showNetworkWaringDialog(mPhotoPlayer.getCurrentItem(), true))  {
                    mPhotoPlayer.sharePhotoWithOtherApp(mPhotoPlayer.getCurrentItem());
                }
                break;
            case R.id.action_rotate_l:
                if (!mPhotoPlayer.showNetworkWaringDialog(mPhotoPlayer.getCurrentItem(), true)) {
                    mPhotoPlayer.rotate(false);
                }
                break;
            case R.id.action_rotate_r:
                if (!mPhotoPlayer.showNetworkWaringDialog(mPhotoPlayer.getCurrentItem(), true)) {
                    mPhotoPlayer.rotate(true);
                }
                break;
            case R.id.action_set_as:
            {
                AdapterItem item = mPhotoPlayer.getCurrentItem();
                // Set-as warns only for sources 9, 2, 6 and 10 with a status other than 8,
                // matching the items doSetasOneImage would have to download.
                boolean isNeedWaring = (item.status != 8)
                        && (item.source == 9
                        || item.source == 2
                        || item.source == 6
                        || item.source == 10);
                if(!isNeedWaring || !mPhotoPlayer.showNetworkWaringDialog(mPhotoPlayer.getCurrentItem(), true)) {
                    AnalyticsUtil.getInstance().sendEvent(
                            "set_as",
                            Def.getOperationLabel(mPhotoPlayer.getCurrentItem()),
                            0L);
                    doSetasOneImage(mPhotoPlayer.getCurrentItem());
                }
                break;
            }
            case R.id.action_slideshow:
                mPhotoPlayer.onPlayBtnClick();
                AnalyticsUtil.getInstance().sendEvent(
                        "play_slide_show",
                        Def.getOperationLabel(mPhotoPlayer.getCurrentItem()),
                        0L);
                break;
            case R.id.action_details:
                showDetailDialog(mPhotoPlayer.getCurrentItem());
                AnalyticsUtil.getInstance().sendEvent(
                        "detail",
                        Def.getOperationLabel(mPhotoPlayer.getCurrentItem()),
                        0L);
                break;
            case R.id.action_save_as:
                // Message 10010 is posted before the save call starts.
                mMessageManager.sendMsg(10010);
                saveFreeFocusBitmap();
                break;
        }
    }

    /**
     * Shared by all four bottom buttons. A missing current item shows an error toast before any
     * button runs.
     */
    public class ClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            AdapterItem item = mPhotoPlayer.getCurrentItem();
            if (item == null)
            {
                Log.d(TAG, "Null adapterItem");
                mPhotoPlayer.showToast(R.string.psn_action_error, Toast.LENGTH_LONG);
                return;
            }
            switch (v.getId())
            {
                case R.id.btn_player_launch_video:
                {
                    if (mPhotoPlayer.getCurrentFragment() == null)
                    {
                        L.w(TAG, "onclick item is null");
                        return;
                    }
                    else
                    {
                        if(mPhotoPlayer.isSlideShowMode())
                        {
                            L.i(TAG, "press player indicator buttom, stop slide show!");
                            mPhotoPlayer.stopSlideShow();
                        }
                        // The launch button is handled by the current fragment, which receives the
                        // same view so it can check the id itself.
                        mPhotoPlayer.getCurrentFragment().onClick(v);
                    }
                }
                break;

                case R.id.btn_player_acershare:
                {
                    L.i(TAG, "btn_player_acershare!");
                    mPhotoPlayer.stopSlideShow();
                    sharePhotoWithAcerShare();
                }
                break;

                case R.id.btn_player_delete:
                    {
                        mPhotoPlayer.stopSlideShow();
                        if(!mPhotoPlayer.showNetworkWaringDialog(mPhotoPlayer.getCurrentItem(), true))
                        {
                            prepareDelete();
                        }
                    }
                    break;

                case R.id.btn_player_album:
                    {
                        L.i(TAG, "btn_player_album!");
                        mPhotoPlayer.stopSlideShow();

                        // Source 2 items with a status other than 8 must pass the network warning,
                        // and source 10 items are always blocked. The shared static selection list
                        // is cleared each time and receives the current item only for source 2, so
                        // other sources open the album screen with an empty list.
                        if (( item.source == 2
                            && item.status != 8
                            && mPhotoPlayer.showNetworkWaringDialog(mPhotoPlayer.getCurrentItem(), true)) || item.source == 10)
                            break;
                        AddToAlbumActivity.sSelectedPhotoList.clear();
                        if(((AdapterItem) mPhotoPlayer.getCurrentItem()).source == 2){
                            AddToAlbumActivity.sSelectedPhotoList.add((AdapterPhotoItem) mPhotoPlayer.getCurrentItem());
                        }
                        Intent intent = new Intent(mPhotoPlayer, AddToAlbumActivity.class);
                        mPhotoPlayer.startActivity(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Shows and hides the bottom menu by switching ViewFlipper children, so the in and out
     * animations run on each change.
     */
    private class DisplayMenu
    {
        private ViewFlipper viewFlipper;
        private Animation inAnimation;
        private Animation outAnimation;
        public DisplayMenu(Activity activity, int resID, int animInID, int animOutID)
        {
            viewFlipper = (ViewFlipper)activity.findViewById(resID);
            inAnimation = AnimationUtils.loadAnimation(activity, animInID);
            outAnimation = AnimationUtils.loadAnimation(activity, animOutID);
            viewFlipper.setInAnimation(inAnimation);
            viewFlipper.setOutAnimation(outAnimation);
        }

        /**
         * Any value other than VISIBLE selects the hidden child. Showing switches to child 0 only
         * when it is not already displayed, so a repeated show does not replay the in-animation.
         */
        public void setVisibility(int visibility)
        {
            if (visibility != View.VISIBLE)
            {
                viewFlipper.setDisplayedChild(1);
            }
            else if (!isVisible())
            {
                viewFlipper.setDisplayedChild(0);
            }
        }

        public boolean isVisible()
        {
            if (viewFlipper.getDisplayedChild() == 0)
                return true;
            return false;
        }

        /**
         * Removes both animations so the next switch happens instantly; setAnimation loads them
         * again.
         */
        public void clearAnimation()
        {
            if (viewFlipper != null)
            {
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
            }
        }

        public void setAnimation(Activity activity, int resID, int animInID, int animOutID)
        {
            inAnimation = AnimationUtils.loadAnimation(activity, animInID);
            outAnimation = AnimationUtils.loadAnimation(activity, animOutID);
            viewFlipper.setInAnimation(inAnimation);
            viewFlipper.setOutAnimation(outAnimation);
        }
    }

}
