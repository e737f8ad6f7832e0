/*
 * Routes UI work for a PhotoPlayer through two Android Handlers. Callers obtain and post messages
 * to the UI handler, whose handleMessage switches on the message code and calls back into the
 * player or its menu. The second handler only forwards codes 6300 and 6301 to the player. The
 * player, both handlers and the release flag are shared: onStop sets the flag and removes a list
 * of pending codes, and onStart clears it, so messages arriving between the two are dropped by the
 * UI handler.
 */
package com.galdador.c5photo.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.frag.uicmp.AdapterItem;

/**
 * MessageManager handle UIHandler Message and PSNHandler Message.
 * @see PhotoPlayer
 */
public class MessageManager {

	private PhotoPlayer mPhotoPlayer;	
	private Handler mUIHandler,mPsnHandler;
	/**
	 * Set by onStop and cleared by onStart; while it is true the UI handler ignores every message,
	 * but the second handler never checks it.
	 */
	private boolean mIsRelease;
	private static final long NODELAY = 0L;
	public MessageManager(PhotoPlayer PhotoPlayer) {
		mPhotoPlayer = PhotoPlayer;
		// The no-argument Handler constructor binds to the constructing thread's Looper, so this
		// object must be built on a thread that has one, and all handling then runs on that
		// thread.
		mUIHandler = new UIHandler();
		mPsnHandler = new PSNHandler();
	}

	public Message obtainMessage(int what, Object obj) {
		return mUIHandler.obtainMessage(what, obj);
	}

	public Message obtainMessage(int what, int arg) {
		// The int goes into arg1 with arg2 set to 0; case 3003 in the UI handler reads arg1 as the
		// position passed to getSpecView.
		return mUIHandler.obtainMessage(what, arg, 0);
	}

	public void sendMsg(Message msg) {
		sendMsg(msg, NODELAY);
	}

	public void sendMsg(Message msg, long delayMillis) {
		mUIHandler.sendMessageDelayed(msg, delayMillis);
	}

	public void sendMsg(int messageID) {
		// the stop-slideshow message is only sent while in slideshow mode
		if (messageID != 10005
				|| mPhotoPlayer.isSlideShowMode()) {
			sendMsg(messageID, NODELAY);
		}
	}
	
	public void sendMsg(int messageID, long delayMillis) {
		mUIHandler.sendEmptyMessageDelayed(messageID, delayMillis);
	}

	public void removeMessages(int what) {
		mUIHandler.removeMessages(what);
	}

	public Handler getPSNHandler() {
		return mPsnHandler;
	}

	/**
	 * PhotoPlayer call release,release message.
	 */
	public void onStop() {
		// Setting the flag also covers codes not in the removal list below, since handleMessage
		// returns early for any code while it is true.
		mIsRelease = true;
		mUIHandler.removeMessages(10002);
		mUIHandler.removeMessages(10018);
		mUIHandler.removeMessages(10002);
		mUIHandler.removeMessages(10003);
		mUIHandler.removeMessages(10001);
		mUIHandler.removeMessages(10004);
		mUIHandler.removeMessages(10005);
		mUIHandler.removeMessages(10006);
		mUIHandler.removeMessages(10007);
		mUIHandler.removeMessages(10008);
		mUIHandler.removeMessages(10009);
		mUIHandler.removeMessages(10010);
		mUIHandler.removeMessages(3003);
		mUIHandler.removeMessages(10012);
		mUIHandler.removeMessages(10013);
		mUIHandler.removeMessages(10015);
		mUIHandler.removeMessages(10016);
		mUIHandler.removeMessages(10017);
		mUIHandler.removeMessages(10020);
		mUIHandler.removeMessages(10021);
	}
	
	public void onStart(){
		mIsRelease = false;
	}

	public Handler getUIHandler() {
		return mUIHandler;
	}

	private class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			if (mIsRelease) {
				return;
			}

			// Fetched once per message; only the 10019, 60004 and 60005 cases use it, and each
			// checks it for null.
			PhotoPlayerMenu menu = mPhotoPlayer.getPhotoPlayerMenu();
			
			switch (msg.what) {
			case 3003:
				// For 3003, obj must be an AdapterItem and arg1 the position; the photo view is
				// updated only when a layout exists for that position, and the thumbnail only when
				// the bitmap is not recycled.
				AdapterItem adapterItem = (AdapterItem) msg.obj;
				SinglePhotoLayout specView = mPhotoPlayer.getSpecView(msg.arg1);
				if (specView != null && adapterItem.bitmap != null) {
					specView.getPhotoView().setBitmap(adapterItem.bitmap, true, adapterItem);
				}
				if (adapterItem.bitmap != null && !adapterItem.bitmap.isRecycled()
						&& adapterItem.imageThumbnail != null) {
					adapterItem.imageThumbnail.setImageBitmap(adapterItem.bitmap);
				}
				break;
				
			case 10001:
				mPhotoPlayer.changeMenuState();
				break;
				
			case 10007:
				mPhotoPlayer.setMenuVisibility(View.GONE);
				break;
				
			case 10004:
				mPhotoPlayer.startSlideShow();
				break;
				
			case 10005:
				mPhotoPlayer.stopSlideShow();
				break;
				
			case 10006:
				L.w("PhotoPlayer", "does not support in fragment implements");
				break;
			case 10008:
				mPhotoPlayer.closePhotoPlayer();
				break;
				
			case 10003:
				mPhotoPlayer.updateThumbGallery();
				break;
				
			case 10009:
				mPhotoPlayer.setLoadingViewVisibility(View.GONE);
				break;
				
			case 10010:
				mPhotoPlayer.setLoadingViewVisibility(View.VISIBLE);
				break;
				
			case 10011:
				PhotoPlayer.SetBitmapCallBack callbackTringer=(PhotoPlayer.SetBitmapCallBack)msg.obj;
				callbackTringer.mSinglePhotoLayout.setBitmap(callbackTringer.mBitmap,false,callbackTringer.mAdapterPhotoItem);
				break;
				
			case 10016:
				// Reference comparison: the failure toast is shown only if the item that failed is
				// still the current one, so failures for other items are ignored.
				if(mPhotoPlayer.getCurrentItem()==msg.obj){
					Log.d("PhotoPlayer", "MSG_SHOW_DECODE_BITMAP_FAIL");
					mPhotoPlayer.showToastAndStopSlideShow(msg.what);
				}
				break;
				
			case 10015:
				Log.d("PhotoPlayer", "MSG_SHOW_NETWORK_CONNECTION_TIMEOUT");
				mPhotoPlayer.showToastAndStopSlideShow(msg.what);
				break;
			case 10014:
				mPhotoPlayer.dismissDeleteProgressDialog();
				break;
				
			case 10002:
				mPhotoPlayer.updatePhotoGallery();
				mPhotoPlayer.updateThumbGallery();
				break;
			case 10012:
				mPhotoPlayer.showNextWhenSlideshow();
				break;
			case 10013:
				mPhotoPlayer.checkViewState();
				break;
			case 10017:
				PhotoPlayer.TriRegionCallBack regionUri=(PhotoPlayer.TriRegionCallBack)msg.obj;
				regionUri.mPhotoView.setRegionDecodeImagePath(regionUri.mUrl);
				break;
			case 10018:
				mPhotoPlayer.forceUpdatePhotoGallery();
				mPhotoPlayer.updateThumbGallery();
				break;
			case 10020:
				mPhotoPlayer.showToast(10020, (String)msg.obj);
				break;
			case 10021:
				mPhotoPlayer.showToast(10021, null);
				break;
			case 10019:
				if (menu != null) {
					menu.continueUpdateTimeline();
				}
				break;
				
			case 60004:
				if (menu != null) {
					PhotoPlayer.PlayToCallbackInfo fullinfo = (PhotoPlayer.PlayToCallbackInfo) msg.obj;
					// Position and duration are multiplied by 1000 and truncated to long, so a
					// position of 2.5 becomes 2500.
					menu.updateTimeline((long)(fullinfo.position*1000.0),
							(long)(fullinfo.duration*1000.0), 0, true);
					switch(fullinfo.playerState){
					case 30017:
						menu.setVideoPlayButton(true);
						break;
					case 30019:
						menu.setVideoPlayButton(false);
						// Returning here skips super.handleMessage, unlike the other player-state
						// cases, which break.
						return;
					case 30021:
						menu.setVideoPlayButton(false);
						break;
					}
				}
				break;
			case 60005:
				if (menu != null) {
					PhotoPlayer.PlayToCallbackInfo fullinfo = (PhotoPlayer.PlayToCallbackInfo) msg.obj;
					menu.setVolumeProgress((int)fullinfo.volume);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	private class PSNHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6300:
			case 6301: {
				// Both codes pass their code and obj unchanged to the player, and this handler
				// keeps running after onStop.
				mPhotoPlayer.checkNeedToReLunch(msg.what,msg.obj);
				break;
			}
			}
			super.handleMessage(msg);

		}
	}

}
