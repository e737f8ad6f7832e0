/*
 * Hosts one item's photo view, loading spinner and decode-failure text inside a PhotoPlayer
 * screen, and routes taps and state checks for photos, photos with sound, MPO images and videos.
 * init must run first, because it looks up the child views and builds the helpers that the other
 * methods dereference; setAdaptPhotoItem then binds the item. The handler is shared with
 * PhotoDownloader and PhotoWithSoundWrapper, which report back through it. Once a path arrives, a
 * PhotoWithSoundWrapper is built on the player's TaskThread.
 */
package com.galdador.c5photo.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.media.player.support.PhotoWithSoundWrapper;
import com.galdador.c5photo.service.PhotoDownloadService;
import com.galdador.c5photo.util.PhotoDownloader;

public class SinglePhotoLayout extends RelativeLayout {
	private PhotoInfoHelper mPhotoInfoHelper;
	private PhotoDownloader mPhotoDownloader;

	private VideoPinStatus mVideoPinStatus;
	private PhotoPlayer mPhotoPlayer;

	private ProgressBar mProgressBar;
	private TextView mDecodeFailedText;

	private PhotoView mPhotoView;
	private AdapterPhotoItem mAdapterPhotoItem;
	private TaskThread loadingFileService;
	private PhotoWithSoundWrapper mPhotoWithSound;

	/**
	 * Message 7333 marks the photo-with-sound parse as finished and asks to hide the spinner; 9785
	 * resets the menu's photo-with-sound button and clears the special-photo flag.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7333:
				if (mPhotoWithSound != null && mPhotoView != null) {
					mPhotoView.setParsePhotoWithSoundEnd(true);
				}
				setLoadingViewVisibility(View.GONE);
				break;


			case 9785:
				if (mPhotoPlayer != null
						&& mPhotoPlayer.getPhotoPlayerMenu() != null) {
					mPhotoPlayer.getPhotoPlayerMenu().setPhotoWithSoundButton(
							false);
					mPhotoPlayer.setPlayingSpecialPhoto(false);
				}
				break;
			}
		}
	};

	public SinglePhotoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init() {
		// The hosting context must be a PhotoPlayer, otherwise this cast throws.
		mPhotoPlayer = (PhotoPlayer) getContext();
		mDecodeFailedText = (TextView) findViewById(R.id.id_errormsg);
		mProgressBar = (ProgressBar) findViewById(R.id.player_loading_image_view);
		mPhotoView = (PhotoView) findViewById(R.id.photo_view);
		mPhotoInfoHelper = mPhotoPlayer.getPhotoInfoHelper();
		
		// The item passed here is whatever was set beforehand, normally null, since
		// setAdaptPhotoItem needs the views found here; setAdaptPhotoItem hands over the real item
		// later.
		mVideoPinStatus = new VideoPinStatus(this, mAdapterPhotoItem);
		loadingFileService = mPhotoPlayer.getExecutorService();
		mPhotoDownloader = new PhotoDownloader(getContext(), mHandler);
	}

	/**
	 * Must follow init, because it dereferences mPhotoView and mVideoPinStatus.
	 */
	public void setAdaptPhotoItem(AdapterPhotoItem item) {
		mAdapterPhotoItem = item;
		mPhotoView.setAdaptPhotoItem(mAdapterPhotoItem);
		mVideoPinStatus.setAdaptPhotoItem(mAdapterPhotoItem);
		if (mAdapterPhotoItem.mediaType != 2
				&& mAdapterPhotoItem.isMpoForamt()) {
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mVideoPinStatus.unregisterDownloadStatusReceiver();
		super.onDetachedFromWindow();
	}

	public void onConfirurationChanged() {
		mDecodeFailedText.setText(R.string.load_bmp_fail);
	}

	/**
	 * Nothing happens unless PhotoPlayer allows streaming for the item's source and status. For
	 * source 2 with any status other than 8, it shows the pin status, enters the menu's download
	 * mode and returns without opening the player fragment. Statuses 33 and 16 also mark the item
	 * checked and start PhotoDownloadService with action 1 and this item's id. Every other allowed
	 * case switches to fragment 3.
	 */
	public void launchVideoPlayer() {
		if (mPhotoPlayer.allowStreaming(mAdapterPhotoItem.source,
				mAdapterPhotoItem.status)) {
			if (mAdapterPhotoItem.source == 2) {
				mPhotoInfoHelper.isPined(mAdapterPhotoItem);
				if (mAdapterPhotoItem.status != 8) {
					mPhotoPlayer.getPhotoPlayerMenu().setIndicatorBtnVisibillity(View.GONE);
					mVideoPinStatus.showStatus();
					if (mAdapterPhotoItem.status == 33
							|| mAdapterPhotoItem.status == 16) {
						mAdapterPhotoItem.checked = true;
						long mIds[] = new long[] { mAdapterPhotoItem.id };
						Intent mIntent = new Intent(mPhotoPlayer,
								PhotoDownloadService.class);
						mIntent.setPackage(mPhotoPlayer.getPackageName());
						mIntent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION",
								1);
						mIntent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", mIds);
						mPhotoPlayer.startService(mIntent);
					}
					mPhotoPlayer.getPhotoPlayerMenu().enterVideoDownloadMode();
					return;
				}
			}
			mPhotoPlayer.switchFrag(3);
		}
	}
	

	public void addVideoIndicatorView() {

	}

	public void removeViewoIndicatorView() {
		
	}
	
	public void showVideoIndicator() {
		mPhotoPlayer.getPhotoPlayerMenu().setIndicatorBtnVisibillity(View.VISIBLE);
	}

	public boolean startSlideShow() {
		return mPhotoView.startSlideShow();
	}

	/**
	 * Posting to the UI thread lets handler callbacks and worker threads call this. VISIBLE always
	 * shows the spinner; any other value hides it only when the photo view allows it and play-to
	 * has succeeded, and otherwise leaves the spinner as it is.
	 */
	public void setLoadingViewVisibility(final int visibility) {
		mPhotoPlayer.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (visibility == View.VISIBLE) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else if (mPhotoView.canHideLoadingView()
						&& mPhotoPlayer.isPlayToSuccess()) {
					mProgressBar.setVisibility(View.GONE);
				}

			}

		});
	}
	
	

	public boolean canDoMpoRender() {
		return mPhotoView.canDoMpoRender();
	}

	public void setDecodeFailedViewVisibility(boolean decodeFailed) {
		if (decodeFailed) {
			mDecodeFailedText.setVisibility(View.VISIBLE);
		} else {
			mDecodeFailedText.setVisibility(View.GONE);
		}
	}

	public void rotate(boolean isCW) {
		mPhotoView.rotate(isCW);
	}

	/**
	 * The spinner is set from the decode state first, then play-to may show it again, and a
	 * network warning dialog hides the progress bar directly. Returns true only when that dialog
	 * was shown; status 8 hides the pin status instead and skips the dialog check.
	 */
	public boolean checkViewState() {
		boolean show = false;
		
		if (!mPhotoView.canHideLoadingView()
				&& mAdapterPhotoItem.mediaType == 0) {
			setLoadingViewVisibility(View.VISIBLE);
		} else {
			setLoadingViewVisibility(View.GONE);
		}
		
		// Region decoding starts only when the view cannot run a slide show.
		if (!mPhotoView.canSlideShow()) {
			mPhotoView.triggerRegionDecode();
		}
		if (mPhotoPlayer.tryToDoPlayTo(mAdapterPhotoItem)) {
			setLoadingViewVisibility(View.VISIBLE);
		}

		if (mAdapterPhotoItem.status == 8) {
			mVideoPinStatus.hideView();
		} else if (mPhotoPlayer.showNetworkWaringDialog(mAdapterPhotoItem,
				mPhotoPlayer.isSlideShowMode())) {
			show = true;
			mProgressBar.setVisibility(View.GONE);
		} else if (mAdapterPhotoItem.mediaType == 2
				&& mVideoPinStatus.checkIsDownloadStatus()) {
			mPhotoPlayer.getPhotoPlayerMenu().enterVideoDownloadMode();
		}
		return show;
	}

	public PhotoInfoHelper getPhotoInfoHelper() {
		return mPhotoPlayer.getPhotoInfoHelper();
	}

	public String getImagePath() {
		return mPhotoView.getImagePath();
	}

	public void reset() {
		mPhotoView.reset();
		mDecodeFailedText.setVisibility(View.GONE);
		if (mVideoPinStatus.isShowing()) {
			mVideoPinStatus.hideView();
		}
	}

	public void onDestory() {
		mPhotoView.onDestory();
	}

	public AdapterPhotoItem getAdapterItem() {
		return mAdapterPhotoItem;
	}

	public PhotoView getPhotoView() {
		return mPhotoView;
	}

	public void stopSlideShow() {
		mPhotoView.stopSlideShow();
	}

	/**
	 * Child params are always RelativeLayout params; the default fills the parent in both
	 * directions.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RelativeLayout.LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
		return new RelativeLayout.LayoutParams(layoutParams);
	}

	/**
	 * Videos (mediaType 2) go to launchVideoPlayer. Photos with sound (mPhotoType 1) stop the
	 * slide show, toggle playback and, once loading has ended, sync the menu button with the new
	 * state. Otherwise an MPO-capable view opens fragment 2 and marks a tapped ImageView selected.
	 */
	public void onClick(View v) {
		mPhotoPlayer.setMenuVisibility(View.GONE);
		if (mAdapterPhotoItem.mediaType == 2) {
			launchVideoPlayer();
		} else if (mAdapterPhotoItem.mPhotoType == 1) {
			mPhotoPlayer.stopSlideShow();
			playPhotoWithSound();
			if (mPhotoWithSound != null && mPhotoWithSound.isLoadingEnd()) {
				boolean playing = mPhotoWithSound.isPlaying();
				mPhotoPlayer.getPhotoPlayerMenu().setPhotoWithSoundButton(
						playing);
				mPhotoPlayer.setPlayingSpecialPhoto(playing);
			}
		} else if (mPhotoView != null && mPhotoView.canDoMpoRender()) {
			mPhotoPlayer.stopSlideShow();
			mPhotoPlayer.setPlayingSpecialPhoto(true);
			mPhotoPlayer.switchFrag(2);
			if (v instanceof ImageView) {
				((ImageView) v).setSelected(true);
			}
		}
	}

	public void setBitmap(Bitmap bitmap, boolean doRecycle,
			AdapterPhotoItem info) {
		mPhotoView.setBitmap(bitmap, doRecycle, info);
	}

	public void playPhotoWithSound() {
		if (mPhotoWithSound != null && mPhotoWithSound.isLoadingEnd()) {
			mPhotoWithSound.playPause();
		}
	}

	public void pausePhotoWithSound() {
		if (mPhotoWithSound != null && mPhotoWithSound.isLoadingEnd()) {
			mPhotoWithSound.pause();
		}
	}

	/**
	 * For a photo with sound, building the wrapper is queued before the path reaches the photo
	 * view.
	 */
	public void setRegionDecodeImagePath(String path) {
		if (mAdapterPhotoItem.mPhotoType == 1) {
			startPhotoWithSoundWrapper(path);
		}
		mPhotoView.setRegionDecodeImagePath(path);
	}

	/**
	 * The wrapper is created on the worker thread and stored from there; until it is set, the play
	 * and pause methods do nothing.
	 */
	private void startPhotoWithSoundWrapper(final String path) {
		CancelableRunnable run = new CancelableRunnable() {
			@Override
			void doTask() {
				PhotoWithSoundWrapper pp = new PhotoWithSoundWrapper(path,
						mHandler);
				mPhotoWithSound = pp;
			}
		};
		loadingFileService.submit(run);
	}

	public void setBitmap(Bitmap bitmap) {
		mPhotoView.setBitmap(bitmap);
	}

	public void resetMenu(AdapterPhotoItem currentData) {
		mPhotoPlayer.getPhotoPlayerMenu().resetMenuButton(currentData);
	}

	/**
	 * Hides the pin status and drops its receiver only when it is showing; onStart re-enters
	 * download mode for a video that is still downloading.
	 */
	public void onStop() {
		if (mVideoPinStatus != null && mVideoPinStatus.isShowing()) {
			mVideoPinStatus.hideView();
			mVideoPinStatus.unregisterDownloadStatusReceiver();
		}
	}

	public void onStart() {
		if (mVideoPinStatus != null && mAdapterPhotoItem.mediaType == 2
				&& mVideoPinStatus.checkIsDownloadStatus()) {
			mPhotoPlayer.getPhotoPlayerMenu().enterVideoDownloadMode();
		}
	}
}
