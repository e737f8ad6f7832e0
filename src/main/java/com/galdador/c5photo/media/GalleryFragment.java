/*
 * Hosts the full-screen photo pager and its thumbnail strip inside the PhotoPlayer activity, and
 * builds both once the activity's photo list has at least one entry. A change of selection in the
 * pager drives the per-photo SinglePhotoLayout, the menu buttons and the thumbnail highlight
 * through checkViewState, and tapping a thumbnail moves the pager. The slideshow is a cycle:
 * startSlideShow posts message 10012 through the activity's MessageManager, and
 * showNextWhenSlideshow, when called, advances the pager and then either restarts or stops the
 * slideshow. Video controls in the menu forward volume, seek and play/pause to an IPlayToService
 * once setPlayToService has supplied one. onActivityCreated must run before the other methods,
 * because it fills the references they dereference.
 */
package com.galdador.c5photo.media;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.service.IPlayToService;
import com.galdador.cloudbaselib.component.fragment.FragUtils;

import java.util.HashMap;

public class GalleryFragment extends Fragment 
    implements View.OnClickListener, FragUtils{
    
	private static final String TAG = "GalleryFragment";

	/**
	 * Main pager; null until initGallery finds a non-empty list, and null again after
	 * onDestroyView, so most methods test it before use.
	 */
	private PhotoGallery      mPhotoGallery;
    private ThumbGallery      mThumbnailGallery;
    private DisplayMenu       mThumbnailFlipper;  
    private ProgressBar       mInitLoadingView;
    
    /**
     * Taken from the activity only in initPhotoGallery; initGallery and forceUpdateGallery use
     * this stored copy and do not re-read it.
     */
    private PhotoList         mPhotoList;
    /**
     * Set by startSlideShow, by checkViewState and by onStart(int, boolean); cleared only in
     * stopSlideShow.
     */
    private boolean           mIsSlideShow    = false;
    
    private PhotoPlayer       mPhotoPlayer;
    private PhotoPlayerMenu   mPhotoMenu;
    private MessageManager    mMessageManager;
    private PhotoInfoHelper   mPhotoInfoHelper;
    /**
     * Cleared in onStop, so the video listeners skip remote calls until setPlayToService supplies
     * the service again.
     */
    private IPlayToService    mPlayToService;
    
    /**
     * Set when new photos arrive after the pager exists; the pager is then refreshed lazily, once
     * the selection comes near the end, instead of at once.
     */
    private boolean           mNeedToCallNotify  = false;    
    /**
     * With 10 items, the refresh fires at positions 8 and 9 (10 - 8 = 2 < 3) but not at position 7
     * (10 - 7 = 3).
     */
    private static final int  NOTIFY_THRESHOLD   = 3;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	L.i(TAG);
    	super.onCreate(savedInstanceState);
    } 	
    
    @Override
    public View onCreateView(LayoutInflater inflater, 
                             ViewGroup container, Bundle savedInstanceState) {
    	L.i(TAG);
        return inflater.inflate(R.layout.photo_player_main_gallery, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	L.i(TAG);
        super.onActivityCreated(savedInstanceState);
        // Cast assumes the hosting activity is a PhotoPlayer; any other host throws
        // ClassCastException here.
        mPhotoPlayer = (PhotoPlayer) getActivity();
        mPhotoMenu = mPhotoPlayer.getPhotoPlayerMenu();
        mMessageManager = mPhotoPlayer.getMessageManager();
        mInitLoadingView = (ProgressBar) mPhotoPlayer.findViewById(R.id.progress_title_bar);
        // Spinner stays up until initGallery has photos to show.
        mInitLoadingView.setVisibility(View.VISIBLE);
        mPhotoInfoHelper = mPhotoPlayer.getPhotoInfoHelper();
        mPhotoPlayer.setCurrentFrag(this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The current view is null until the gallery is built, hence the guard.
        if(getCurrentView() != null)
            getCurrentView().onStart();
    }

    @Override
    public void onDestroyView() {
        if(mPhotoGallery != null)
            mPhotoGallery.onDestory();
        // Nulling these lets initGallery rebuild against the new view hierarchy; isInited reports
        // false in the meantime.
        mPhotoGallery = null;
        if(mThumbnailGallery != null)
            mThumbnailGallery.releaseResource();
        mThumbnailGallery = null;
        super.onDestroyView();
    }

    /**
     * Runs its body only while the pager is null and the stored list is non-empty, so repeated
     * calls build the views and listeners once.
     */
    private void initGallery() {
        if (mPhotoGallery == null) {
        if(mPhotoList != null && 
           mPhotoList.size()> 0){
        		
        	// Loading spinner is hidden and released once the first photos are ready.
        	mInitLoadingView.setVisibility(View.GONE);
        	mInitLoadingView = null;
        	mPhotoGallery = (PhotoGallery) mPhotoPlayer.findViewById(R.id.photoGallery);
            mPhotoGallery.init();
            mThumbnailGallery = (ThumbGallery) mPhotoPlayer.findViewById(R.id.thumbGallery);
            mThumbnailGallery.init();
            // The flipper's child 0 shows the thumbnail strip and child 1 hides it, with the given
            // animations on each swap.
            mThumbnailFlipper = new DisplayMenu(mPhotoPlayer, R.id.thumbFlipper, R.anim.photo_menu_b_in, R.anim.photo_menu_b_out);
            mThumbnailGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mPhotoGallery.setSelection(position);
                }
            });
        	mPhotoMenu.resetMenuButton(mPhotoPlayer.getCurrentItem());
        	mPhotoMenu.setIndicatorBtnVisibillity(View.GONE);
        	
        	mPhotoGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view,
                            int position, long id) {
                	// Deferred refresh from initPhotoGallery, applied when scrolling brings the
                	// selection within NOTIFY_THRESHOLD of the end.
                	if (mNeedToCallNotify && (mPhotoGallery.getCount() - mPhotoGallery.getSelectedItemPosition() < NOTIFY_THRESHOLD)) {
                		mPhotoGallery.update();
                		mNeedToCallNotify = false;
                	}
                	checkViewState();
                	// Event is reported, tagged with the device brand, only when the activity has
                	// a data access service.
                	if(mPhotoPlayer.getDataAccessService()!=null)
                	{
                		HashMap<String, String> event = new HashMap<String, String>();
                		event.put("deviceBrand", Build.BRAND);
                		mPhotoPlayer.getDataAccessService()
                                .reportEvent("appEventTracking",
                                             "sliding_photo_view",
                                             event);
                	}
            	}

				public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // A start position of 0 or one past the list end is ignored and stays stored; a valid
            // one is applied once and reset to -1, so later rebuilds are not moved.
            if (Globfunc.mPhotoPlayerStartPosition > 0 && 
            	mPhotoList.size() > Globfunc.mPhotoPlayerStartPosition){
            	mPhotoGallery.setSelection(Globfunc.mPhotoPlayerStartPosition);
            	Globfunc.mPhotoPlayerStartPosition = -1;	
            }
        }
        }
    }

    /**
     * Keeps the UI in step with the selected photo. In startup-slideshow mode it runs once per
     * selection until a slideshow-capable item is found, then clears the startup flag; otherwise
     * it refreshes the photo layout, the menu buttons and the thumbnail highlight.
     */
    public void checkViewState() {
    	SinglePhotoLayout singlePhotoLayout = getCurrentView();
    	int position = getCurrentPosition();
        AdapterItem item = (AdapterItem) mPhotoGallery.getSelectedItem();
        // Returns quietly while nothing is selected or the selected view is not yet laid out.
        if(item == null || singlePhotoLayout == null)
            return;
        if(Globfunc.mSlideShowAtStartup){
            // Jumping to the next slideshow index changes the selection, which calls
            // onItemSelected and so this method again, skipping items one by one.
            if(!PhotoInfoHelper.canSlideShow(item))
                mPhotoGallery.setSelection(mPhotoGallery.getNextSlideShowIndex(), true);
            else{
                // The flag is set even when the start below is held back by a warning dialog or by
                // the layout's own check, so showNextWhenSlideshow will still advance.
                mIsSlideShow = true;
                Globfunc.mSlideShowAtStartup = false;
                // A network warning dialog shown for this item holds the slideshow back
                if ((item.source != 2
                        || item.status == 8
                        || !mPhotoPlayer.showNetworkWaringDialog(item, mPhotoPlayer.isSlideShowMode()))
                        && !singlePhotoLayout.checkViewState())
                    startSlideShow();
            }
        }else{
            singlePhotoLayout.checkViewState();
            mPhotoMenu.resetMenuButton((AdapterPhotoItem) item);
            // Border is redrawn only when the strip is visible; setThumbnailVisibility redraws it
            // when the strip is shown later.
            if(mThumbnailGallery != null){
                mThumbnailGallery.setSelection(position);
                if(mThumbnailGallery.getVisibility() == View.VISIBLE)
                    mThumbnailGallery.resetBoarder(position);
            }
        }
    }

    /**
     * Hands the menu this fragment's key, click, timeline and volume listeners; the third slot is
     * passed as null.
     */
    public void updateVideoCtr(){
        if(mPhotoMenu != null)
            mPhotoMenu.setVideoListener(mVideoCtrListener,
        	                            mOnVideoCtrClickListener,
        	                            null,
        	                            mTimelineSeekerListener,
        	                            mVolSeekerListener);
        resetFragControlBtn();
    }
    
    private void resetFragControlBtn() {
        AdapterItem item = mPhotoGallery == null ? null 
                            : (AdapterItem) mPhotoGallery.getSelectedItem();
        if (item != null && mPhotoPlayer.isPlayToMode()) {
        }
    }

    /**
     * Does nothing unless a slideshow is running. If the next slideshow index equals the current
     * one, there is nothing to advance to: for example at index 2 of 3 with a next index of 2 it
     * selects 2 and stops. Otherwise each step restarts the slideshow, which posts a fresh 10012.
     */
    public void showNextWhenSlideshow(){
        if(mIsSlideShow){
        	if (mNeedToCallNotify && (mPhotoGallery.getCount() - mPhotoGallery.getSelectedItemPosition() < NOTIFY_THRESHOLD)) {
        		mPhotoGallery.update();
        		mNeedToCallNotify = false;
        	}
            int next = mPhotoGallery.getNextSlideShowIndex();
            if(next == mPhotoGallery.getSelectedItemPosition()){
                mPhotoGallery.setSelection(next, true);
                stopSlideShow();
            }else{
                mPhotoGallery.setSelection(next, true);
                startSlideShow();
            }
        }
    }
    
    public boolean isSlideShow(){
        return mIsSlideShow;
    }

    /**
     * Pending 10012 messages are removed even when the flag is already false, so no stale tick
     * survives; the remaining teardown and the stop event happen only if a slideshow was running.
     */
    public void stopSlideShow(){
    	mMessageManager.removeMessages(10012);
        if(mIsSlideShow){
            mIsSlideShow = false;
            setScreenState(false);
            SinglePhotoLayout singlePhotoLayout = getCurrentView();
            if(singlePhotoLayout != null){
            	singlePhotoLayout.stopSlideShow();
            }
            setLoadingViewVisibility(View.GONE);
            
            if(mPhotoPlayer.getDataAccessService()!=null)
    		{
            	HashMap<String, String> event = new HashMap<String, String>();
            	event.put("deviceBrand", Build.BRAND);
    			mPhotoPlayer.getDataAccessService()
    								  .reportEvent("appEventTracking",
    										       "play_slide_show_stop",
    										       event);
    		}
        }
    }

    /**
     * While a warning dialog is showing, the call turns into a stop. The flag, keep-screen state,
     * hidden menu and menu mode are set regardless; the layout start, the 10012 tick after 5000 ms
     * and the event happen only when isPlayToSuccess is true.
     */
    public void startSlideShow() {
        if (mPhotoPlayer.isWarningDialogShowing()) {
            stopSlideShow();
            return;
        }

    	mIsSlideShow = true;
        setScreenState(true);
        mPhotoPlayer.setMenuVisibility(View.GONE);
        mPhotoMenu.enterSlideShowMode();
        if(mPhotoPlayer.isPlayToSuccess()){
            SinglePhotoLayout  singlePhotoLayout = getCurrentView();
            if(singlePhotoLayout != null){
                singlePhotoLayout.startSlideShow();
            }
            // Removing before sending keeps at most one tick pending, so repeated starts never
            // stack timers.
            mMessageManager.removeMessages(10012);
            mMessageManager.sendMsg(10012, 5000L);
            if(mPhotoPlayer.getDataAccessService()!=null)
			{
            	HashMap<String, String> event = new HashMap<String, String>();
            	event.put("deviceBrand", Build.BRAND);
				mPhotoPlayer.getDataAccessService()
									  .reportEvent("appEventTracking",
											       "play_slide_show",
											       event);
			}
        }
    }
    
    /**
     * Keeps the screen on while the slideshow runs; no effect before the pager exists.
     */
    private void setScreenState(boolean isKeepScreen){
        if(mPhotoGallery != null)
            mPhotoGallery.setKeepScreenOn(isKeepScreen);
    }

    @Override
    public void onStop() {
        // Stops first so no 10012 tick drives the pager after the fragment stops.
        stopSlideShow();
        if(mPhotoMenu.isVideoDonwloadMode())
            getCurrentView().onStop();
        mPlayToService = null;
        super.onStop();
    }

    /**
     * Toggles the slideshow and returns true when it has just been started, false when it has just
     * been stopped.
     */
    public boolean onPlayBtnClick(){
        boolean isSlideShowMode = true;
        if(mIsSlideShow){
            stopSlideShow();
            isSlideShowMode = false;
        }
        else{
            startSlideShow();
            isSlideShowMode = true;
        }
        return isSlideShowMode;
    }
    
    /**
     * Reloads the list from the activity. The first non-empty list builds the gallery; later ones
     * only mark a deferred refresh; an empty or null list changes nothing.
     */
    public void initPhotoGallery(){
        mPhotoList = mPhotoPlayer.getPhotoList();
        if(mPhotoList != null && mPhotoList.size() >= 1)
        {
        	if (mPhotoGallery == null) {
            	initGallery();
            } else
            	mNeedToCallNotify = true;
        }
    }
    
    /**
     * Unlike initPhotoGallery, refreshes the existing pager at once and clears any deferred
     * refresh.
     */
    public void forceUpdateGallery(){
    	if(mPhotoList != null && mPhotoList.size() >= 1) {
    		if (mPhotoGallery == null)
    			initGallery();
    		else {
        		mPhotoGallery.update();
        		mNeedToCallNotify = false;
        	}
    	}
    }
    
    /**
     * Ignored before the pager exists; passing false also clears a running slideshow's flag
     * without calling stopSlideShow.
     */
    public void onStart(int currentPos, boolean isStartSlideshow) {
    	if (mPhotoGallery != null) {
    		mPhotoGallery.setSelection(currentPos);
    		mIsSlideShow = isStartSlideshow;
    		if(isStartSlideshow)
    			startSlideShow();
    	}
    }
    
    public AdapterPhotoItem getCurrentItem() {
        return mPhotoGallery == null ? null : (AdapterPhotoItem) mPhotoGallery.getSelectedItem();
    }
    
    public int getCurrentPosition() {
        return mPhotoGallery != null ? mPhotoGallery.getSelectedItemPosition() : -1;
    }
    
    public SinglePhotoLayout getCurrentView() {
        // Null before the gallery is built, and also whenever the pager has no selected view.
        return mPhotoGallery == null ? null : (SinglePhotoLayout) mPhotoGallery.getSelectedView();
    }
    
    public SinglePhotoLayout getSpecView(int position) {
    	SinglePhotoLayout singlePhotoLayout = null;
    	if (mPhotoGallery != null) {
    		// Converts an adapter position to a child index, since only visible positions have
    		// children: with first visible 5, position 7 maps to child 2; off-screen positions
    		// give null.
    		int childIndex = position - mPhotoGallery.getFirstVisiblePosition();
            singlePhotoLayout = (SinglePhotoLayout) mPhotoGallery.getChildAt(childIndex);
    	}
        return singlePhotoLayout;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    // Whether the PhotoGallery has been initialized or not.
    public boolean isInited() {
    	return (mPhotoGallery != null);
    }
    
    public void updateThumbGallery(){
        // Thumbnails are not refreshed while a slideshow runs.
        if(mThumbnailGallery != null && !isSlideShow()){
            mThumbnailGallery.update();
        }
    }
    
    public void setThumbnailVisibility(int visibility) {
    	// Any value other than GONE also moves the thumbnail selection and border to the pager's
    	// current position.
    	L.i("PhotoPlayer", "" + visibility);
        if(mThumbnailFlipper != null)
            mThumbnailFlipper.setVisibility(visibility);
        if(mThumbnailGallery != null && visibility != View.GONE){
            int position = getCurrentPosition();
            mThumbnailGallery.setSelection(position);
            mThumbnailGallery.resetBoarder(position);
        }
    }
    
    public void rotate(boolean isCW){
        SinglePhotoLayout singlePhotoLayout = getCurrentView();
        if(singlePhotoLayout != null)
            singlePhotoLayout.rotate(isCW);
    }

	/**
	 * Always stops the slideshow and hides the loading view. For code 10016, remote items get a
	 * toast and other items show the decode-failure view; code 10015 shows a toast; other codes do
	 * nothing more.
	 */
	public void showToastAndStopSlideShow(int what) {
		stopSlideShow();
		setLoadingViewVisibility(View.GONE);
		switch (what) {
        case 10016:
        	if (mPhotoInfoHelper.isRemoteContent(getCurrentItem()))
        		mPhotoPlayer.showToast(R.string.load_bmp_fail, Toast.LENGTH_LONG);
        	else {
        		SinglePhotoLayout singlePhotoLayout = getCurrentView();
        		if(singlePhotoLayout != null)
        			singlePhotoLayout.setDecodeFailedViewVisibility(true);
        	}
            break;
        case 10015:
        	mPhotoPlayer.showToast(R.string.psn_action_error, Toast.LENGTH_LONG);
            break;
        }
	}
	
	public void setLoadingViewVisibility(int visibility) {
		SinglePhotoLayout singlePhotoLayout = getCurrentView();
		if(singlePhotoLayout != null)
			singlePhotoLayout.setLoadingViewVisibility(visibility);
	}

	public void setPinState(boolean isInQueue) {
		AdapterItem curItem = getCurrentItem();
		// Skips only a pin request for an item that is already pinned and already has a local
		// copy; unpinning always goes through.
		if (curItem != null && (isInQueue == false || curItem.pined == false || curItem.localCopyPath == null)) {
			mPhotoInfoHelper.setItemPinState(curItem, isInQueue);
			// After pinning, an item of media type 2 opens the video player and any other type
			// shows a toast.
			if (isInQueue == true) {
				if (curItem.mediaType == 2) {
					getCurrentView().launchVideoPlayer();
				} else {
					mPhotoPlayer.showToast(R.string.pin_start, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	public void setPlayToService(IPlayToService service) {
		mPlayToService = service;
	}
    
    private PhotoPlayerMenu.VideoCtrListener mVideoCtrListener = new PhotoPlayerMenu.VideoCtrListener(){
		// Returns false outside play-to mode so the caller handles the key itself. In play-to mode
		// it reports the key handled even when there is no service or the item is not media type
		// 2, so the key is consumed without effect.
		public boolean onKeyEvent(int keyCode) {
			boolean isHandled = true;
			if (!mPhotoPlayer.isPlayToMode()) {
				isHandled = false;
			} else if (mPlayToService != null) {
				AdapterItem item = getCurrentItem();
				if (item != null && item.mediaType == 2) {
					try {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							mPlayToService.increaseVolume();
						} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
							mPlayToService.decreaseVolume();
						} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
							mPlayToService.playPause();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			return isHandled;
		}	
		
		// Position and duration are multiplied by 1000 before reaching the timeline: 12.5 becomes
		// 12500.
		public void onUpdateProgress() {
        	PhotoPlayer.PlayToCallbackInfo info = mPhotoPlayer.getPlayToCallbackInfo();
    		if (info != null) {
    			mPhotoMenu.updateTimeline((long) (info.position * 1000.0), 
    					                  (long) (info.duration * 1000.0), 
    					                  0, true);
    			// Set play button state
    			mPhotoMenu.setVideoPlayButton(info.playerState == 30017);
    			mPhotoMenu.setVolumeProgress((int) info.volume);
    		}
		}
    };
    
    /**
     * Only the pause button acts, but any click shows the menu again.
     */
    private View.OnClickListener mOnVideoCtrClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.pause_btn:
                mPhotoPlayer.doPauseResume();
                break;
            }
            mPhotoMenu.setMenuVisibility(View.VISIBLE);
        }
    };

    private SeekBar.OnSeekBarChangeListener mVolSeekerListener = new SeekBar.OnSeekBarChangeListener() {
        // Passes true when the drag ends and false when it starts, with the menu kept visible in
        // both cases.
        public void onStopTrackingTouch(SeekBar seekBar) {
        	mPhotoMenu.setMenuVisibility(View.VISIBLE, true);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        	mPhotoMenu.setMenuVisibility(View.VISIBLE, false);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags reach the service, so programmatic updates from setVolumeProgress
            // cause no remote call.
            if (fromUser && mPlayToService != null) {
                try {
                	mPlayToService.setVolume(progress);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
        }
    };

    private SeekBar.OnSeekBarChangeListener mTimelineSeekerListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
        	// Redraws the timeline and play button from the service's last reported state,
        	// replacing the values set during the drag.
        	PhotoPlayer.PlayToCallbackInfo info = mPhotoPlayer.getPlayToCallbackInfo();
    		if (info != null) {
    			mPhotoMenu.updateTimeline((long) (info.position * 1000.0), 
    					                  (long) (info.duration * 1000.0), 
    					                  0, false);
    			mPhotoMenu.setVideoPlayButton(info.playerState == 30017);
    		}
    		mPhotoMenu.setMenuVisibility(View.VISIBLE, true);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        	mPhotoMenu.setMenuVisibility(View.VISIBLE, false);
        }

        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        	if (fromUser) {
        		PhotoPlayer.PlayToCallbackInfo info = mPhotoPlayer.getPlayToCallbackInfo();
        		if (info != null && mPlayToService != null) {
        			// Position is duration / 1000 * progress, truncated: duration 200 with
        			// progress 500 gives 100, duration 7 with progress 500 gives 3.
        			long newposition = (long) (((double)info.duration / 1000) * progress);
        			try {
        				mPlayToService.seekTo(newposition);
        			} catch (RemoteException e) {
        				e.printStackTrace();
        			}
        			// The timeline is updated locally at once instead of waiting for the next
        			// progress report.
        			mPhotoMenu.updateTimeline(newposition * 1000, (long) (info.duration * 1000.0), 0, false);
        		}
        	}
        }
    };

    public void sdcardStatusChanged(String action)
    {
    	Log.d(TAG, "receiver sdcard change message" + action);
    }	

	/**
	 * Taps reach the photo layout only outside play-to mode.
	 */
	public void onClick(View v) {
		SinglePhotoLayout photoLayout = getCurrentView();
		if (!mPhotoPlayer.isPlayToMode()
				&& photoLayout != null)
			photoLayout.onClick(v);
	}	
	
    /**
     * Wraps a ViewFlipper whose child 0 is the shown state and child 1 the hidden state, with in
     * and out animations loaded once from resource ids.
     */
    private class DisplayMenu {
        private Animation              inAnimation;
        private Animation              outAnimation;
        private ViewFlipper            viewFlipper;

        /**
         * 
         *@param activity
         *@param id:ViewFlipper ID
         *@param animInId:in  Animation
         *@param animOutId:out Animation
         */
        public DisplayMenu(Activity activity, int id, int animInId, int animOutId) {
            viewFlipper = (ViewFlipper) activity.findViewById(id);
            inAnimation = AnimationUtils.loadAnimation(activity, animInId);
            outAnimation = AnimationUtils.loadAnimation(activity, animOutId);
            viewFlipper.setInAnimation(inAnimation);
            viewFlipper.setOutAnimation(outAnimation);
        }

        public void setVisibility(int visibility) {
            // INVISIBLE and GONE both switch to child 1; VISIBLE switches to child 0 only when it
            // is not already shown, so the in animation is not replayed.
            if(visibility != View.VISIBLE)
                viewFlipper.setDisplayedChild(1);
            else{
                if(!isVisible())
                    viewFlipper.setDisplayedChild(0);
            }
        }
        
        public boolean isVisible() {
            return viewFlipper.getDisplayedChild() == 0;
        }
    }


	public Long attachFragInfo(FragmentActivity activity, Handler handler) {
		return null;
	}

	public Long detachFragInfo(FragmentActivity activity, Handler handler) {
		return null;
	}

	public void onConfirurationChanged() {
		SinglePhotoLayout singlePhotoLayout = getCurrentView();
		if (singlePhotoLayout != null)
			singlePhotoLayout.onConfirurationChanged();
	}

	public void setScrollingEnabled(boolean enabled) {
      if (null != mPhotoGallery){
    	  mPhotoGallery.setScrollingEnabled(enabled);
      }
	}
}
