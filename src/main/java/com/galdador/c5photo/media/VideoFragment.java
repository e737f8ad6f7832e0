/*
 * Plays one video item inside the hosting PhotoPlayer activity, tying a VideoView to the
 * activity's on-screen menu, a media session, audio focus and a broadcast receiver. The lifecycle
 * drives playback: onStart picks the item and opens it, and onPrepared either starts it or leaves
 * it paused while restoring a saved position. onPause pauses playback and records the position,
 * and onStop unregisters the receiver. Menu buttons, held buttons, seek bars, hardware media keys
 * and headset broadcasts all lead into doPauseResume or seeking. The fields mLastPlayPosition,
 * mOnPreparedPlay and mIsErrorVideo carry playback intent across pause, re-preparation and errors.
 */
package com.galdador.c5photo.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.service.IPlayToService;
import com.galdador.cloudbaselib.component.fragment.FragUtils;

/**
 * Acts as the listener for its VideoView's error, completion and prepared events, for clicks on
 * the thumbnail indicator icon, and for touches on the video and on the root view.
 */
public class VideoFragment extends Fragment 
		implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnTouchListener, FragUtils{
	
	private final static String TAG = "VideoFragment";	
	/**
	 * Bundle key under which onSaveInstanceState stores mLastPlayPosition and from which onCreate
	 * restores it.
	 */
	private static final String EXTRA_LAST_PLAY_POSITION = "com.galdador.c5photo.EXTRA_LAST_PLAY_POSITION";
	
	/**
	 * Milliseconds moved per rewind or fast-forward step; for example, a rewind at 12000 lands on
	 * 7000.
	 */
	public static final int FFD_RWD_UNIT = 5000;
	
	private VideoCtrReceiver mVideoCtrReceiver;
	private PhotoPlayerMenu mPhotoPlayerMenu;
	private VideoView mVideoView;
	private ImageView mVideoIndicatorBtn;
	private IPlayToService mPlayToService;	
	private AdapterPhotoItem mCurrentItem = null;
	private PhotoPlayer mPhotoPlayer;
	private AudioManager mAudioManager;
	private MediaSessionCompat mMediaSession;
	private int mCurrentVolumn;
	/**
	 * -1 means there is nothing to restore. The restore paths seek only when the value is above 0
	 * and then reset it to -1, so a saved position of exactly 0 acts like none.
	 */
	private int mLastPlayPosition = -1;
	/**
	 * Tells onPrepared whether to start playback. onPause copies the playing state into it, so a
	 * video that was paused when the fragment went to the background stays paused after it is
	 * prepared again.
	 */
	private boolean mOnPreparedPlay = true;
	/**
	 * Set by onError and cleared by openPlayer. While set, it blocks onCompletion's exit and makes
	 * doPauseResume reopen the video instead of starting it.
	 */
	private boolean mIsErrorVideo;
	
    /**
     * Time of the last accepted seek step, which seeking uses to allow at most one step per 500
     * ms.
     */
    private long mLastRepeatEventTime = 0;
	
	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException unless the host is a PhotoPlayer; almost every other method
		// reaches the activity and its menu through this field.
		mPhotoPlayer = (PhotoPlayer) activity;
		super.onAttach(activity);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mCurrentItem = null;
		mAudioManager = (AudioManager) mPhotoPlayer.getSystemService(Context.AUDIO_SERVICE);
			 
		mMediaSession = new MediaSessionCompat(getActivity(), TAG);
		mMediaSession.setCallback(new MediaSessionCallback());
		mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		
		// Restores the position written by onSaveInstanceState; a fresh start gets -1.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_LAST_PLAY_POSITION)) {
			mLastPlayPosition = savedInstanceState.getInt(EXTRA_LAST_PLAY_POSITION);
		}
		else {
			mLastPlayPosition = -1;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_player_main_video, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		mPhotoPlayer.setCurrentFrag(this);
        
		// The view is looked up through the activity rather than through the fragment's own view.
		mVideoView = (VideoView)mPhotoPlayer.findViewById(R.id.presentationVideoView);
		if (mVideoView != null) {
			mVideoView.setOnTouchListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setOnPreparedListener(this);
        }
		View rootView = getView().findViewById(R.id.photos_player01);
        if (rootView != null){
        	rootView.setOnTouchListener(this);	// Avoid accessory can not tap on screen to display the PhotoPlayerMenu.
        }
        
        mPhotoPlayerMenu = mPhotoPlayer.getPhotoPlayerMenu();
        // The menu reports back to this fragment: progress refreshes and key codes go to
        // mVideoCtrListener, button clicks to mOnClickListener, held buttons to mRepeatListener,
        // and the two seek bars to their listeners.
        mPhotoPlayerMenu.setVideoListener(mVideoCtrListener, mOnClickListener, mRepeatListener, mTimelineSeekerListener, mVolSeekerListener);
        
        mVideoIndicatorBtn = (ImageView) mPhotoPlayer.findViewById(R.id.video_player_thumb_icon);
        mVideoIndicatorBtn.setOnClickListener(this);
        
		// Stores the service interface when connected and clears it when disconnected.
		ServiceConnection sconn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
            	mPlayToService = IPlayToService.Stub.asInterface(service);            	
            }

            public void onServiceDisconnected(ComponentName className) {
            	mPlayToService = null;
            }
        };

		super.onActivityCreated(savedInstanceState);
	
	}	

	public void onStart() { 
		L.d(TAG, "onStart");
		// onCreate clears the item, so a new fragment takes the activity's current item, while a
		// restart of the same instance keeps the item it already had.
		if (mCurrentItem == null) {
			mCurrentItem = mPhotoPlayer.getCurrentItem();
		}
		
		// Syncs the volume seek bar to the current music-stream volume before playback begins.
		mCurrentVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mPhotoPlayerMenu.setVolumeProgress(mCurrentVolumn);
	
		// Runs on every start, so coming back from onStop prepares the video again. onPrepared
		// then applies the mOnPreparedPlay and mLastPlayPosition values left by onPause.
		openPlayer();		

		registerReceiver();
		super.onStart();
	}

	public void onResume() { 
		L.d(TAG, "onResume");
		// Seeks only while the player is still at 0. For example, with a saved 42000 and a
		// reported 0, it seeks to 42000 and clears the value, and onPrepared then finds nothing to
		// apply.
		if(mLastPlayPosition > 0 && mVideoView.getCurrentPosition() == 0){
			mVideoView.seekTo(mLastPlayPosition);
			mLastPlayPosition = -1;
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		L.d(TAG, "onPause");
		boolean isPlaying = mVideoView.isPlaying();
		if(isPlaying){
			mVideoView.pause();
		}
		mAudioManager.abandonAudioFocus(mAudioFocusListener);
		// Records whether the video was playing, so the next onPrepared resumes it only if it was.
		mOnPreparedPlay = isPlaying;
		mPhotoPlayerMenu.setVideoPlayButton(isPlaying);
		// This position feeds the restore in onResume and onPrepared and is written to the bundle
		// by onSaveInstanceState.
		mLastPlayPosition = mVideoView.getCurrentPosition();
		
		super.onPause();
	}
	
	public void onStop() { 
		L.d(TAG, "onStop");
		unregisterReceiver();
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		mOnPreparedPlay = true;						// Keep variable clean, this flag may affect next Video Play.
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {		
		// Releases the session created in onCreate.
		mMediaSession.release();
		super.onDestroy();
		
	}
				
	@Override
    public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt(EXTRA_LAST_PLAY_POSITION, mLastPlayPosition);
		}

        super.onSaveInstanceState(outState);
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(TAG, "onPrepared");

		mVideoView.requestFocus();
		// Audio focus is requested and any pending position is applied before start(), so playback
		// begins at the restored point.
		if(mOnPreparedPlay){
			mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			if(mLastPlayPosition > 0){
				mVideoView.seekTo(mLastPlayPosition);
				mLastPlayPosition = -1;
			}		
			mVideoView.start();
		}
		else{
			mOnPreparedPlay = true; 				// play when pause is over.
		}
		
		// Shows the real player state; in the deferred branch this is the play icon.
		mPhotoPlayerMenu.setVideoPlayButton(mVideoView.isPlaying());
		mPhotoPlayerMenu.setMenuVisibility(0);
		mPhotoPlayerMenu.setCircleMenuVisibility(View.GONE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// VideoView also calls onCompletion when its error dialog is dismissed. This flag keeps
		// that call from closing the player. On a normal end, the timeline is reset, the
		// activity's back handling leaves the video, and the gallery gets its video indicator
		// back.
		if(!mIsErrorVideo){
			mPhotoPlayerMenu.updateTimeline(0, 0, 0, true);							
			mPhotoPlayer.onBackPressed();									
			mPhotoPlayer.getCurrentGalleryView().addVideoIndicatorView();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, "onError; what: " + what + "; extra: " + extra);
		
		// After this flag is set, the user's next play press goes through openPlayer as a retry.
		mIsErrorVideo = true;
        mVideoView.stopPlayback();
        
		mPhotoPlayerMenu.setVideoPlayButton(false);
    	mPhotoPlayerMenu.updateTimeline(0, 0, 0, true);
    	
		return false;															// showed 'can not play video message box'
	}
	
	private void registerReceiver(){
		// The null checks make both calls idempotent: a second register does nothing, and an
		// unregister without a register does nothing.
		if (mVideoCtrReceiver == null) {
			mVideoCtrReceiver = new VideoCtrReceiver();
			mPhotoPlayer.registerReceiver(mVideoCtrReceiver, mVideoCtrReceiver.getIntentFilter());
		}
	}

	private void unregisterReceiver(){
		if (mVideoCtrReceiver != null) {
			mPhotoPlayer.unregisterReceiver(mVideoCtrReceiver);
			mVideoCtrReceiver = null;
		}
	}
	
	private void openPlayer(){		
		// Cleared on every open, so a retried video gets normal completion handling again.
		mIsErrorVideo = false;
		String videoUrl = null;
		
		if(mCurrentItem != null && mCurrentItem.url !=null){
			// An item with source 2, status 8 and a local copy plays from localCopyPath; every
			// other item plays from url.
			if (((AdapterPhotoItem) mCurrentItem).source == 2 && ((AdapterPhotoItem) mCurrentItem).status == 8 && mCurrentItem.localCopyPath != null) {
				videoUrl = mCurrentItem.localCopyPath;
			}else{
				videoUrl = mCurrentItem.url;
			}
		}
		if(videoUrl == null){
			L.e(TAG, "openPlayer() fail! mCurrentItem = null OR mCurrentItem.getUrl() = null , mCurrentItem = "+mCurrentItem);
			videoUrl = Environment.getExternalStorageDirectory().toString();			// Set default value for VideoView not crash when videUrl is null.
		}
		L.d(TAG, "openPlayer() mCurrentItem.videoUrl = "+videoUrl);
		// Preparation runs asynchronously; onPrepared or onError follows.
		mVideoView.setVideoPath(videoUrl);
		mVideoView.setVisibility(View.VISIBLE);

		// Once video is opened, set active, ex. changing to headphone.
		mMediaSession.setActive(true);
	}
	
	
	/**
	 * VideoView reports a duration of zero or less before preparation, so the item's duration
	 * string is used instead, for example "93000" becomes 93000. If that string cannot be parsed,
	 * the exception is swallowed and the player's value is returned.
	 */
	private long getDuration(){
		long dur = 0;
		try{
			dur = mVideoView.getDuration();
		
			if((dur <= 0) && mCurrentItem!=null){
				if(mCurrentItem.duration!=null){
					dur = Long.parseLong(mCurrentItem.duration);
				}else{
					dur = 0;
				}
			}
		}catch(Exception e){
		}
		return dur;
	}

	private void seeking(int seekingType) {
		
		// Steps that come less than 500 ms apart are dropped, so held buttons that repeat every
		// 100 ms still move at most 5000 ms per half second.
		if(Math.abs(System.currentTimeMillis() - mLastRepeatEventTime) >= 500){
						 
			if (mVideoView != null) {
				int pos = mVideoView.getCurrentPosition();

				switch(seekingType) {
				// Clamps to the end: at 58000 of 60000, adding 5000 gives 63000, which becomes
				// 60000.
				case 1: // fast forwards 
					pos += FFD_RWD_UNIT ;
					if (pos > getDuration()) {
						pos = (int)getDuration();
					}
					break;

				// Clamps to the start: at 3000, subtracting 5000 gives -2000, which becomes 0.
				case 2: // backwards 
					pos -= FFD_RWD_UNIT ;
					if (pos<0) {
						pos = 0;
					}
					break;
				}
				
				mVideoView.seekTo(pos);
				mLastRepeatEventTime = System.currentTimeMillis();
				
				
			} else {
				L.t(TAG, "seeking() error. mVideoView is null");
			}
		}
	}

	private void rewind() {
		seeking(2);
		return ;
	}

	private void fastforward() {
		seeking(1);
		return ;
	}

	private void prev() {

	}

	private void next() {
	}	
	
	/**
	 * Toggles playback and then syncs the menu's play button. This is the single path shared by
	 * the menu, the thumbnail icon, the media keys and the broadcasts.
	 */
	private void doPauseResume() {
		if (mVideoView == null) {
			L.t(TAG, "doPauseResume() error. mVideoView is null");			
			return;
		}
		Log.d(TAG, "doPauseResume() , mVideoView.isPlaying = "+ mVideoView.isPlaying() + " , mVideoView.getCurrentPosition = "
				+ mVideoView.getCurrentPosition());
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		} else {

			if (mIsErrorVideo) {	// Try to play video again when doPauseResume is triggered by user.
				// Returns early, because onPrepared updates the button once the reopened video is
				// ready.
				openPlayer();
				return;
			} else {
				// Focus is requested each time playback starts here, since onPause gives it up.
				mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);						
				mVideoView.start();
			}
		}

		mPhotoPlayerMenu.setVideoPlayButton(mVideoView.isPlaying());
	}
	
	/**
	 * Any kind of focus loss, including a transient loss or a duck request, pauses the video.
	 * Regaining focus does not resume it, so the user must press play again.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.i(TAG, "Audio focus change: " + focusChange);
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				L.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
				boolean isPlaying = mVideoView.isPlaying();
				if (isPlaying) {
					mVideoView.pause();
				}

				mPhotoPlayerMenu.setVideoPlayButton(mVideoView.isPlaying());
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				L.v(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
				break;
			default:
				break;
			}
		}
	};
	
	private PhotoPlayerMenu.VideoCtrListener mVideoCtrListener = new PhotoPlayerMenu.VideoCtrListener() {

		@Override
		public void onUpdateProgress() {
			if(mVideoView!=null){
				// The menu calls this to refresh the timeline with position, duration and buffer
				// percentage, and to refresh the play button.
				mPhotoPlayerMenu.updateTimeline(mVideoView.getCurrentPosition(), getDuration(), mVideoView.getBufferPercentage(), true);
				mPhotoPlayerMenu.setVideoPlayButton(mVideoView.isPlaying());
			}
		}

		@Override
		public boolean onKeyEvent(int eventType) {     
			// Every key code returns true, whether or not it is handled.
			switch (eventType) {
			case KeyEvent.KEYCODE_MEDIA_REWIND:			
				rewind();
				break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				fastforward();
				break;		
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				prev();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				next();
				break;			
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				doPauseResume();
				break;
			default:
				return true;
			}
			return true;
		}
	};
	
	/**
	 * Progress values are used directly as the music-stream volume index, and flag 0 asks for no
	 * system volume UI. Only changes made by the user write the volume, so the receiver's
	 * setVolumeProgress calls do not feed back into AudioManager.
	 */
	private SeekBar.OnSeekBarChangeListener mVolSeekerListener = new SeekBar.OnSeekBarChangeListener(){
        
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mPhotoPlayerMenu.setMenuVisibility(0, false);
			mPhotoPlayerMenu.setCircleMenuVisibility(View.GONE);
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				mCurrentVolumn = progress;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolumn, 0);
			}
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mPhotoPlayerMenu.setMenuVisibility(0, false);
			mPhotoPlayerMenu.setCircleMenuVisibility(View.GONE);
		}
	};	
		
	private SeekBar.OnSeekBarChangeListener mTimelineSeekerListener = new SeekBar.OnSeekBarChangeListener(){
	        
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.i(TAG, "onStartTrackingTouch");
			mPhotoPlayerMenu.setMenuVisibility(0, false);	// Disable the auto ShowNormalSize_Task.
			mPhotoPlayerMenu.setCircleMenuVisibility(View.GONE);
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Log.i(TAG, "onProgressChanged");
			if (fromUser) {
	            long duration = getDuration();
	            if (duration >= 0) {
	            	// Progress is read as parts per thousand of the duration: a duration of 120000
	            	// and progress 250 give 30000. A duration of 0 passes the check and seeks to
	            	// 0.
	            	long newposition = (duration * progress) / 1000L;
	            	mVideoView.seekTo( (int) newposition);
	            	mPhotoPlayerMenu.updateTimeline(mVideoView.getCurrentPosition(), getDuration(), mVideoView.getBufferPercentage(), false);
	            }
	        }
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.i(TAG, "onStopTrackingTouch");
			mPhotoPlayerMenu.updateTimeline(mVideoView.getCurrentPosition(), getDuration(), mVideoView.getBufferPercentage(), false);
			mPhotoPlayerMenu.setVideoPlayButton(mVideoView.isPlaying());
			mPhotoPlayerMenu.setMenuVisibility(0, false);
			mPhotoPlayerMenu.setCircleMenuVisibility(View.GONE);
		}
	};		
	
    /**
     * After any click, the menu is shown again so its show time is extended.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            case R.id.prev_btn:
                prev();
                break;
            case R.id.pause_btn:
            	doPauseResume();
                break;
            case R.id.next_btn:
                next();
                break;
            }
            // Extend show time.
            mPhotoPlayerMenu.setMenuVisibility(0);
            mPhotoPlayerMenu.setCircleMenuVisibility(View.GONE);
        }
    };      
    
    /**
     * Holding prev or next steps backward or forward; the 500 ms throttle in seeking sets the
     * effective rate.
     */
    private RepeatingImageButton.RepeatListener mRepeatListener = new RepeatingImageButton.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
            switch(v.getId()) {
            case R.id.prev_btn:
                rewind();
                break;
            case R.id.next_btn:
                fastforward();
                break;
            }   
            // Extend show time.
            mPhotoPlayerMenu.setMenuVisibility(0);
			mPhotoPlayerMenu.setCircleMenuVisibility(View.GONE);
        }
    };
    
	@Override
	public void onClick(View v) {			
		mPhotoPlayerMenu.setCircleMenuVisibility(View.GONE);
		doPauseResume();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	// Only ACTION_DOWN toggles the menu. Returning true consumes the whole gesture, so views
    	// underneath do not get it.
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		mPhotoPlayer.changeMenuState();
    	}
		
		return true;
	}
	
	/**
	 * Registered only between onStart and onStop. Each branch reaches doPauseResume only while the
	 * video is playing, so broadcasts can pause the video but never start it.
	 */
	private class VideoCtrReceiver extends BroadcastReceiver {
		private static final String BT_HEADSET_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";

		private static final String BT_HEADSET_EXTRA_STATE = "android.bluetooth.headset.extra.STATE";
		private static final int BT_STATE_DISCONNECTED = 0;
		
		private static final int HALF_MAX_VOLUME = 7;
		
		private static final String ACTION_PAUSE_PLAYBACK = "com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK";
		
		public VideoCtrReceiver() {
		}

		public IntentFilter getIntentFilter() {
			IntentFilter filter = new IntentFilter();

			filter.addAction("android.media.VOLUME_CHANGED_ACTION");
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
			filter.addAction(BT_HEADSET_CHANGED);
			filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);		
			
			filter.addAction(ACTION_PAUSE_PLAYBACK);
			
			
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "BroadcastReceiver intent.getAction() = "+action);
			
			if(action.equals("android.media.VOLUME_CHANGED_ACTION")){
			
			int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE",-1);
			if (streamType == AudioManager.STREAM_MUSIC){
				// Falls back to HALF_MAX_VOLUME when the intent carries no volume value.
				int data =intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", HALF_MAX_VOLUME);
				mPhotoPlayerMenu.setVolumeProgress(data);
				mPhotoPlayerMenu.setMenuVisibility(0);
				mPhotoPlayerMenu.setCircleMenuVisibility(View.GONE);
			}
			
		} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
			int state = intent.getIntExtra("state", 0);
			Log.d(TAG, "Intent.ACTION_HEADSET_PLUG state = "+state);
			// On unplug (state 0), the video pauses only if it is playing and has passed its first
			// 1000 ms.
			if (state == BT_STATE_DISCONNECTED && mVideoView.isPlaying()
					&& mVideoView.getCurrentPosition() > 1000) {
				doPauseResume();
			}
		}else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {			
			int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", Integer.MIN_VALUE);
			L.i(TAG, "BluetoothHeadset state: " + state);
			// State 3 and the disconnected state both lead to a pause, under the same playing and
			// past-1000-ms condition as the wired headset.
			if ((state == 3 || state == BT_STATE_DISCONNECTED)) {
				if (mVideoView.isPlaying() && mVideoView.getCurrentPosition() > 1000) {
					doPauseResume();						
				}
			}
		}else if (action.equals(BT_HEADSET_CHANGED)) {			
			int state = intent.getIntExtra(BT_HEADSET_EXTRA_STATE, Integer.MIN_VALUE);
			if (state == BT_STATE_DISCONNECTED){
				if (mVideoView.isPlaying() && mVideoView.getCurrentPosition() > 1000) {
					doPauseResume();						
				}
			}
		} else if (ACTION_PAUSE_PLAYBACK.equals(action)) {
			// This pause request takes effect only while the video is playing.
			if (mVideoView.isPlaying()) 
				doPauseResume();
		}
	}

	}
		
	@Override
	public Long attachFragInfo(FragmentActivity parentAct, Handler handler) {
		return null;
	}

	@Override
	public Long detachFragInfo(FragmentActivity parentAct, Handler handler) {
		return null;
	}
	
	@Override
	public void sdcardStatusChanged(String message) {
		Log.d(TAG, "receiver sdcard change message"+message);
			
	}

	private final class MediaSessionCallback extends MediaSessionCompat.Callback {

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
			
			Log.d("test", "called :"+mediaButtonEvent);
			
			String intentAction = mediaButtonEvent.getAction();
			
			boolean r = false;
			// Intents that are not media-button intents return false without going to the base
			// class.
			if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
				return r;
			}
			
			KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			int keycode = event.getKeyCode();
			int action = event.getAction();
			
			switch (keycode) {
			
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            	// Keys arrive as DOWN and UP, so acting on DOWN toggles once per press.
            	// KEYCODE_MEDIA_PLAY only toggles a video that is not playing.
            	if (action == KeyEvent.ACTION_DOWN
            			&& (keycode != KeyEvent.KEYCODE_MEDIA_PLAY || !mVideoView.isPlaying())) {
            		doPauseResume();
            	}
                break;            
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            	if (action == KeyEvent.ACTION_DOWN) {
            		next();
            	}            	
            	break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            	action = event.getAction();
            	if (action == KeyEvent.ACTION_DOWN) {
            		prev();
            	}
            	break;
			}
			  
			// After the keys above are handled, the intent is still passed to the base class, and
			// its result is returned.
			r = super.onMediaButtonEvent(mediaButtonEvent);
			
			return r;
		}
		
	}
	
	/**
	 * Publishes the given state with an unknown position (-1) and normal speed 1.0.
	 */
	private void setMediaSessionCompatPlaybackState(int state) {
		
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        
        stateBuilder.setState(state, -1, 1.0f);       
        
        mMediaSession.setPlaybackState(stateBuilder.build());

	}
	

	
}
