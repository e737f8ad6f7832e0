/*
 * Discovers media routes through MediaRouter and, when a Cast route is selected, runs a Google
 * Play services Cast session that launches a receiver app and plays media on it. The constructor
 * builds a route selector from the categories allowed by the app type and by Play services
 * availability. onCreate registers or republishes the DMR and cloud-PC providers and starts
 * discovery with the router callback. On a Cast selection, setDevice connects a GoogleApiClient,
 * onConnected launches the receiver, and the launch callback sets the volume, attaches the
 * RemoteMediaPlayer channel and only then marks the application started. Playback controls pass
 * through isReadyToCast, and a failed connection, a stopped receiver or an unselected Cast route
 * all end in teardown.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.ProviderInfo;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.Cast.ApplicationConnectionResult;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the connection callback and the failure listener of each GoogleApiClient built in
 * setDevice, so the three overrides below always react to the current Cast client.
 */
public class PlayToRouteManager implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = PlayToRouteManager.class.getSimpleName();

	/**
	 * Passed to changeCallbackMode to re-register the router callback without flags; any other
	 * value is handed to MediaRouter as the flag set.
	 */
	public static final int CALLBACK_FLAG_NONE = -1;
	/**
	 * Route classes returned by getRouteType; DEVICE_TYPE_DEFAULT covers both the router's default
	 * route and a null route.
	 */
	public final static int DEVICE_TYPE_DEFAULT = -2;
	public final static int DEVICE_TYPE_REMOTE_AUDIO_DEVICE = -1;
	public final static int DEVICE_TYPE_CHROME_CAST = 0;
	public final static int DEVICE_TYPE_MIRA_CAST = 1;
	public final static int DEVICE_TYPE_DMR = 2;
	public final static int DEVICE_TYPE_CLOUD_PC = 3;

	/**
	 * Keys of the customData JSON attached to every MediaInfo; each key is written only when its
	 * value is present (orientation above zero, type non-empty).
	 */
	private static final String LOAD_MSG_METADATA_KEY_CONTENT_TYPE = "content_type";
	private static final String LOAD_MSG_METADATA_KEY_ORIENTATION = "orientation";

	/**
	 * Type values that instantiateCastMedia recognises; any other type leaves mChromecastMedia as
	 * it was.
	 */
	public static final String CAST_MEDIA_TYPE_PHOTO = "photo";
	public static final String CAST_MEDIA_TYPE_VIDEO = "video";
	public static final String CAST_MEDIA_TYPE_MUSIC = "music";

	/**
	 * Carries Sys.getAppType of the sending package in the pause-playback broadcast.
	 */
	public static final String EXTRA_APP_TYPE = "com.galdador.cloudmediacore.EXTRA_APP_TYPE";
	public static final String EXTRA_MEDIA_ROUTE_ID = "com.galdador.cloudmediacore.MEDIA_ROUTE_ID";
	
	/**
	 * Receiver application id used both for the Cast discovery category and for launchApplication,
	 * so discovered devices and the launched app match.
	 */
	private static final String APP_ID = "YOUR_CAST_APP_ID";

	/**
	 * Step added or subtracted by increaseVolume/decreaseVolume on the Cast 0.0–1.0 scale, e.g.
	 * 0.40 becomes 0.45.
	 */
	private static final double VOLUME_INCREMENT = 0.05;

	private Handler mHandler;
	private Context mContext;

	private CloudPCMediaProvider mCloudPCMediaProvider;
	private MediaRouter.Callback mMediaRouterCallback;
	private MediaRouter mMediaRouter;
	private DMRMediaRouteProvider mDMRMediaRouteProvider;
	private MediaRouteSelector mMediaRouteSelector;
	private CustomMediaRouteListener mAppMediaRouteListener;
	/**
	 * One shared instance filled by the status listener and by getCurrentStatus; callers receive
	 * this same object, so later updates overwrite what they hold.
	 */
	private StatusHolder mCurrentStatus = new StatusHolder();
	private Toast mToast;

	// google cast
	private CastDevice mSelectedCastDevice;
	private GoogleApiClient mApiClient;
	private Cast.Listener mCastListener;

	/**
	 * Set by onConnectionSuspended and cleared by the next onConnected or by teardown; while true,
	 * isReadyToCast returns false and every control call is ignored.
	 */
	private boolean mWaitingForReconnect;
	/**
	 * Becomes true only after a successful launch and after the media channel is attached; cleared
	 * by teardown and by onApplicationDisconnected.
	 */
	private boolean mApplicationStarted;
	private MediaInfo mChromecastMedia;
	private RemoteMediaPlayer mRemoteMediaPlayer;

	/**
	 * Id requested through setRouteById before that route was discovered; onRouteAdded selects the
	 * matching route and resets this to empty, which means nothing is queued.
	 */
	private String mQueuedId = "";
	private AudioManager mAudioManager;
	/**
	 * Maximum index of the music stream, used to turn the local volume index into the Cast 0.0–1.0
	 * scale on launch.
	 */
	private int virtualVolumeMax;
	
	private int mAppType;
	/**
	 * Route that was selected when this object was constructed; selectDefaultRoute returns to it
	 * while A2DP is on, and onRouteSelected uses it to detect leaving a bluetooth route.
	 */
	private RouteInfo mLastRoute;
	
	/**
	 * Snapshot of remote playback: duration and position as reported by RemoteMediaPlayer
	 * (milliseconds), a MediaStatus player state and the Cast volume.
	 */
	public class StatusHolder {
		public long streamDuration;
		public long streamPosition;
		public int playerState;
		public double volume;
	}

	public PlayToRouteManager(Context context, Handler handler) {
		mContext = context;
		mAppType = Sys.getAppType(mContext.getPackageName());

		mMediaRouter = MediaRouter.getInstance(mContext);
		
		// Configure Cast device discovery
		MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
		// Live audio is discovered only for app type 0, so bluetooth-style audio routes appear
		// only for that app.
		if (mAppType == 0) {
			builder.addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);
		}
		
		// Cast categories are added only when Play services reports SUCCESS; otherwise Cast
		// devices never match the selector.
		if (isSupportGoogleCast()) {
			builder.addControlCategory(
					CastMediaControlIntent.categoryForCast(APP_ID))
					.addControlCategory(
							MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
		}

		// Live video, DMR and cloud-PC categories are always added; the selector matches a route
		// that supports any one of the accumulated categories.
		mMediaRouteSelector = builder
				.addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
				.addControlCategory(
						DMRMediaRouteProvider
								.getDmrRouteCategory(context))
				.addControlCategory(
						CloudPCMediaProvider
								.getCloudRouteCategory(context)).build();

		mHandler = handler;
		mMediaRouterCallback = new CloudMediaRouterCallback();

		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		virtualVolumeMax = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		mLastRoute = mMediaRouter.getSelectedRoute();
	}

	/**
	 * Must run before routes are expected, since discovery starts here. Looks through the router's
	 * registered providers so that a second manager reuses an existing DMR or cloud-PC provider
	 * instead of adding a duplicate.
	 */
	public void onCreate() {
		List<ProviderInfo> providerList = mMediaRouter.getProviders();
		for (ProviderInfo pInfo : providerList) {
			if (pInfo != null) {
				MediaRouteProvider provider = pInfo.getProviderInstance();
				if ((provider != null) && (provider instanceof DMRMediaRouteProvider)) {
					mDMRMediaRouteProvider = (DMRMediaRouteProvider) provider;
				}
				if ((provider != null) && (provider instanceof CloudPCMediaProvider)) {
					mCloudPCMediaProvider = (CloudPCMediaProvider) provider;
				}
			}
		}

		// Reuse an already registered provider by republishing its routes
		if (mDMRMediaRouteProvider == null) {
			mDMRMediaRouteProvider = new DMRMediaRouteProvider(mContext);
			mMediaRouter.addProvider(mDMRMediaRouteProvider);
		} else {
			mDMRMediaRouteProvider.publishRoutes();
		}

		if (mCloudPCMediaProvider == null) {
			mCloudPCMediaProvider = new CloudPCMediaProvider(mContext);
			mMediaRouter.addProvider(mCloudPCMediaProvider);
		} else {
			mCloudPCMediaProvider.publishRoutes();
		}

		// CALLBACK_FLAG_REQUEST_DISCOVERY keeps the router actively scanning while this callback
		// is registered; changeCallbackMode can replace these flags later.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
				MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	/**
	 * Stops the receiver app, drops the media namespace callback, disconnects and forgets the
	 * client, then returns to the default route. mApiClient is nulled before selectRoute, so the
	 * onRouteUnselected that this selection triggers re-enters teardown and only resets the device
	 * and reconnect fields.
	 */
	private void teardown() {
		L.i(TAG, "teardown");
		if (mApiClient != null) {
			if (mApplicationStarted) {
				try {
					L.i(TAG, "stopApplication");
					Cast.CastApi.stopApplication(mApiClient);
					if (mRemoteMediaPlayer != null) {
						Cast.CastApi.removeMessageReceivedCallbacks(
								mApiClient, mRemoteMediaPlayer.getNamespace());
						mRemoteMediaPlayer = null;
					}
				} catch (IOException e) {
					L.e(TAG, "Exception while removing application", e);
				}
				// Cleared even when stopApplication throws, so isReadyToCast is false afterwards
				// either way.
				mApplicationStarted = false;
			}
			if (mApiClient.isConnected()) {
				mApiClient.disconnect();
				L.i(TAG, "disconnect api client");
			}
			mApiClient = null;

			if (mMediaRouter != null) {
				mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
			}
		}
		mSelectedCastDevice = null;
		mWaitingForReconnect = false;
	}

	/**
	 * Counterpart to onCreate: ends any Cast session and stops receiving router events.
	 */
	public void onDestroy() {
		teardown();
		mMediaRouter.removeCallback(mMediaRouterCallback);
	}

	public void setAppMediaRouteListener(CustomMediaRouteListener listener) {
		mAppMediaRouteListener = listener;
	}

	/**
	 * Marks media that setMedia built while a non-default route was selected but the session was
	 * not ready; attachMediaChannel loads it once and clears this.
	 */
	private boolean mIsPreSetMedia;

	/**
	 * Always rebuilds mChromecastMedia first. If the session is ready, the media is loaded at
	 * once; if not and a non-default route is selected (for example, Cast chosen but the launch
	 * still pending), loading is deferred to attachMediaChannel. On the default route the media is
	 * only stored.
	 */
	public void setMedia(String title, String url, String artUrl, int photoOrientation, String type) {
		L.i(TAG, "url: " + url + ", title: " + title + ", artUrl: " + artUrl +", photoOrientation: "+photoOrientation+ ", type: " + type
				+ ", this: " + this);
		
		instantiateCastMedia(title, url, artUrl, photoOrientation, type);
		
		if (mRemoteMediaPlayer == null || !isReadyToCast()) {
			L.i(TAG, "RemoteMediaPlayer is null or not ready");

			RouteInfo route = mMediaRouter.getSelectedRoute();
			L.i(TAG, "selected route: " + route.getName() + ", isDefault: "
					+ route.isDefault());
			if (!route.isDefault()) {
				// device not changed, pre-set
				mIsPreSetMedia = true;
			}
		} else {
			loadMedia();
		}
	}

	private void instantiateCastMedia(String title, String url, String imageUrl,int photoOrientation,
			String type) {
		JSONObject contentInfo = new JSONObject();
		try {
			// Orientation is written only when positive, so 0 or a negative value sends no
			// orientation key.
			if(photoOrientation>0)contentInfo.put(LOAD_MSG_METADATA_KEY_ORIENTATION,photoOrientation);
			if(!TextUtils.isEmpty(type))contentInfo.put(LOAD_MSG_METADATA_KEY_CONTENT_TYPE, type);
		} catch (JSONException e) {
			e.printStackTrace();
			L.e(TAG, "compose JSON error");
		}
		
		// Music is always sent as audio/mp3 with a title and an optional cover image.
		if (type.equals(CAST_MEDIA_TYPE_MUSIC)) {
			MediaMetadata musicMetadata = new MediaMetadata(
					MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
			musicMetadata.putString(MediaMetadata.KEY_TITLE, title);
			if (imageUrl != null)
				musicMetadata.addImage(new WebImage(Uri.parse(imageUrl)));

			mChromecastMedia = new MediaInfo.Builder(url)
					.setContentType("audio/mp3").setCustomData(contentInfo)
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setMetadata(musicMetadata).build();
		} else if (type.equals(CAST_MEDIA_TYPE_VIDEO)) {
			MediaMetadata movieMetadata = new MediaMetadata(
					MediaMetadata.MEDIA_TYPE_MOVIE);
			if (title == null)
				title = "video";
			movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
			String ext = null;
			// The text after the last dot is looked up in MimeTypeMap, e.g. "clip.mkv" gives
			// "mkv"; a URL ending in a dot or an extension MimeTypeMap does not know keeps
			// video/mp4.
			int index = url.lastIndexOf(".");
			if (index < url.length() - 1)
				ext = url.substring(index + 1);
			String mimeType = "video/mp4";
			String extMimeType = null;
			if (ext != null)
				extMimeType = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(ext);
			if (extMimeType != null)
				mimeType = extMimeType;
			L.w(TAG, "video file mimeType = " + mimeType);
			mChromecastMedia = new MediaInfo.Builder(url)
					.setContentType(mimeType).setCustomData(contentInfo)
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setMetadata(movieMetadata).build();
		} else if (type.equals(CAST_MEDIA_TYPE_PHOTO)) {
			MediaMetadata photoMetadata = new MediaMetadata(
					MediaMetadata.MEDIA_TYPE_PHOTO);
			if (title == null)
				title = "photo";
			photoMetadata.putString(MediaMetadata.KEY_TITLE, title);
			
			String ext = null;
			int index = url.lastIndexOf(".");
			if (index < url.length() - 1)
				ext = url.substring(index + 1);
			// Photos are always sent as image/jpg, whatever the URL's extension.
			String mimeType = "image/jpg";
			L.w(TAG, "photo file mimeType = " + mimeType);
			mChromecastMedia = new MediaInfo.Builder(url)
					.setContentType(mimeType).setCustomData(contentInfo)
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setMetadata(photoMetadata).build();
		}
	}
	/**
	 * A null route or missing router is ignored; a real selection reaches
	 * CloudMediaRouterCallback.onRouteSelected.
	 */
	public void setSelectedRoute(RouteInfo route) {
		if (mMediaRouter != null && route != null) {
			mMediaRouter.selectRoute(route);
		}
	}

	public List<RouteInfo> getRoutes() {
		return mMediaRouter == null ? null : mMediaRouter.getRoutes();
	}
	
	/**
	 * Returns the default route plus every route matching the selector's categories, wrapped for
	 * parceling; returns null only when there is no router.
	 */
	public List<PacrelableRouteInfo> getPacrelableRoutes() {
		List<PacrelableRouteInfo> routeInfos = null;
		if (mMediaRouter == null) {
			return routeInfos;
		} else {
			 routeInfos = new ArrayList<PacrelableRouteInfo>();
			 for(RouteInfo info:mMediaRouter.getRoutes()){
				if (info.isDefault()
						|| mMediaRouteSelector.matchesControlFilters(info
								.getControlFilters())) {
					PacrelableRouteInfo routeInfo = new PacrelableRouteInfo(
							info);
					routeInfos.add(routeInfo);
				}
			}
			 return routeInfos;
		}
	}

	public void clearMedia() {
		mChromecastMedia = null;
	}

	/**
	 * Counts every router route without the selector filter, so it can be larger than the size of
	 * getPacrelableRoutes.
	 */
	public int getRouteCount() {
		return mMediaRouter.getRoutes().size();
	}

	/**
	 * Reads the receiver's current volume and passes it plus one step to onSetVolume; no change is
	 * requested once the volume has reached 1.0.
	 */
	public void increaseVolume() {
		if (!isReadyToCast()) {
			return;
		}
		if (mRemoteMediaPlayer != null) {
			double currentVolume = Cast.CastApi.getVolume(mApiClient);
			L.v(TAG, "Volume up from " + currentVolume);
			if (currentVolume < 1.0) {
				L.v(TAG, "New volume: " + (currentVolume + VOLUME_INCREMENT));
				onSetVolume(currentVolume + VOLUME_INCREMENT);
			}
		} else {
			L.e(TAG, "volume up - mMessageStream == null");
		}
	}

	/**
	 * Mirror of increaseVolume: one step down, requested only while the volume is above 0.
	 */
	public void decreaseVolume() {
		if (!isReadyToCast()) {
			return;
		}
		if (mRemoteMediaPlayer != null) {
			double currentVolume = Cast.CastApi.getVolume(mApiClient);
			L.v(TAG, "Volume down from: " + currentVolume);
			if (currentVolume > 0) {
				L.v(TAG, "New volume: " + (currentVolume - VOLUME_INCREMENT));
				onSetVolume(currentVolume - VOLUME_INCREMENT);
			}
		} else {
			L.e(TAG, "volume down - mMessageStream == null");
		}
	}

	public RouteInfo getDefaultRoute() {
		return mMediaRouter.getDefaultRoute();
	}

	/**
	 * True when the router's default route supports at least one category in this manager's
	 * selector.
	 */
	public boolean isDefaultValid() {
		return mMediaRouter.getDefaultRoute().matchesSelector(
				mMediaRouteSelector);
	}

	public MediaRouter.RouteInfo getSelectedRoute() {
		return mMediaRouter.getSelectedRoute();
	}
	
	public String getSelectedRouteId() {
		return mMediaRouter.getSelectedRoute().getId();
	}

	/**
	 * IllegalStateException from RemoteMediaPlayer, such as no active media session, is printed
	 * and swallowed.
	 */
	public void play() {
		if (!isReadyToCast()) {
			return;
		}
		if (mRemoteMediaPlayer != null) {
			try {
				mRemoteMediaPlayer.play(mApiClient);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			L.w(TAG, "RemoteMediaPlayer is null");
		}
	}

	/**
	 * Resumes by seeking to the current approximate position with RESUME_STATE_PLAY, so the
	 * receiver continues from where it stopped in one request.
	 */
	public void resume() {
		if (!isReadyToCast()) {
			return;
		}
		if (mRemoteMediaPlayer != null) {
			mRemoteMediaPlayer.seek(mApiClient,
					mRemoteMediaPlayer.getApproximateStreamPosition(),
					RemoteMediaPlayer.RESUME_STATE_PLAY);
		} else {
			L.w(TAG, "RemoteMediaPlayer is null");
		}
	}

	/**
	 * A seek to exactly the cached position is skipped; the cache is refreshed by the status
	 * listener and getCurrentStatus. The fractional part of position is dropped by the cast to
	 * long.
	 */
	public void seekTo(double position) {
		if (!isReadyToCast()) {
			return;
		}
		if (mRemoteMediaPlayer != null) {
			try {
				if (mCurrentStatus.streamPosition != position) {
					mRemoteMediaPlayer.seek(mApiClient, (long) position);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			L.w(TAG, "RemoteMediaPlayer is null");
		}
	}

	public void pause() {
		if (!isReadyToCast()) {
			return;
		}
		if (mRemoteMediaPlayer != null) {
			try {
				mRemoteMediaPlayer.pause(mApiClient);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			L.w(TAG, "RemoteMediaPlayer is null");
		}
	}

	/**
	 * When the session is not ready, the last cached values are returned unchanged. When ready,
	 * only position and volume are refreshed here; duration and player state come from the status
	 * listener.
	 */
	public StatusHolder getCurrentStatus() {
		if (!isReadyToCast()) {
			return mCurrentStatus;
		}
		if (mRemoteMediaPlayer != null) {
			mCurrentStatus.streamPosition = mRemoteMediaPlayer
					.getApproximateStreamPosition();
			mCurrentStatus.volume = Cast.CastApi.getVolume(mApiClient);
		} else {
			L.w(TAG, "RemoteMediaPlayer is null");
		}
		return mCurrentStatus;
	}

	public void setMute(boolean isMute) {
		if (!isReadyToCast()) {
			return;
		}
		if (mRemoteMediaPlayer != null) {
			mRemoteMediaPlayer.setStreamMute(mApiClient, isMute);
		} else {
			L.w(TAG, "RemoteMediaPlayer is null");
		}
	}

	/**
	 * With A2DP on, this reselects the route captured at construction rather than the router's
	 * default, keeping audio on the headset.
	 */
	public void selectDefaultRoute() {
		if (mAudioManager.isBluetoothA2dpOn() && mLastRoute != null) {
			mLastRoute.select();
		} else {
			RouteInfo defaultRoute = mMediaRouter.getDefaultRoute();
			if (defaultRoute != null) {
				defaultRoute.select();
				if (mHandler != null) {
				}
			} else {
				L.w(TAG, "Default route doesn't exist.");
			}
		}
	}

	/**
	 * Does its own Cast and bluetooth handling, then forwards each event to the app listener if
	 * one is set.
	 */
	private class CloudMediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
			L.i(TAG, "route: " + route.getName());

			// The CastDevice travels in the route's extras; setDevice then starts the Play
			// services connection for it.
			if (getRouteType(route) == DEVICE_TYPE_CHROME_CAST) {
				mSelectedCastDevice = CastDevice.getFromBundle(route
						.getExtras());
				setDevice();
			}

			// Switching to the default route while the construction-time route was bluetooth
			// broadcasts a pause so local playback stops too.
			if (getRouteType(route) == DEVICE_TYPE_DEFAULT) {
				if (mLastRoute != null
						&& isBlueTooth(mLastRoute)) {
					// Only sync bluetooth
					sendPausePlaybackBroadcast(mContext);
				}
			}
			
			if (mAppMediaRouteListener != null) {
				mAppMediaRouteListener.onRouteSelected(route);
			}
		}

		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
			L.i(TAG, "route: " + route.getName() + ", enabled: "
					+ route.isEnabled() + ", route id: " + route.getId()
					+ ", mQueuedId: " + mQueuedId);
			// A route that setRouteById asked for before discovery is selected as soon as it
			// appears, and the queue is cleared so it is selected only once.
			if (!TextUtils.isEmpty(mQueuedId) && mQueuedId.equals(route.getId())) {
				L.i(TAG, "found the route with the wanted id: " + route.getId());
				// queue ID exists and found
				mQueuedId = "";
				mMediaRouter.selectRoute(route);
			}
			if (mAppMediaRouteListener != null) {
				mAppMediaRouteListener.onRouteAdded(route);
			}
		}

		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
			L.i(TAG, "route removed: " + route.getName());
			if (mAppMediaRouteListener != null) {
				mAppMediaRouteListener.onRouteRemoved(route);
			}
		}

		@Override
		public void onRouteChanged(MediaRouter router, RouteInfo route) {
			L.i(TAG, "route: " + route.getName());
			if (mAppMediaRouteListener != null) {
				mAppMediaRouteListener.onRouteChanged(route);
			}
		}

		@Override
		public void onRoutePresentationDisplayChanged(MediaRouter router,
				RouteInfo route) {
			L.i(TAG, "route: " + route.getName());
			if (mAppMediaRouteListener != null) {
				mAppMediaRouteListener.onRoutePresentationDisplayChanged(route);
			}
		}

		@Override
		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
			L.i(TAG, "route: " + route.getName());
			if (mAppMediaRouteListener != null) {
				mAppMediaRouteListener.onRouteUnselected(route);
			}

			// The listener is told first; then the Cast media and session are dropped so a later
			// Cast selection starts from a fresh connection.
			if (getRouteType(route) == DEVICE_TYPE_CHROME_CAST) {
				clearMedia();
				teardown();
			}
		}

		@Override
		public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
			if (mAppMediaRouteListener != null) {
				mAppMediaRouteListener.onRouteVolumeChanged(route);
			}
		}
	

	}

	/**
	 * Reuses one Toast so repeated failures replace its text instead of stacking new toasts.
	 */
	private void showToast(int string) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, string, Toast.LENGTH_SHORT);
		}
		mToast.setText(string);
		mToast.show();
	}

	/**
	 * Requires mRemoteMediaPlayer, mApiClient and mChromecastMedia to be set; autoplay is true, so
	 * playback starts on load. The result is only logged.
	 */
	private void loadMedia() {
		L.i(TAG, "load media");
		mRemoteMediaPlayer.load(mApiClient, mChromecastMedia, true)
				.setResultCallback(mResultCallback);
	}

	private ResultCallback<RemoteMediaPlayer.MediaChannelResult> mResultCallback = new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
		@Override
		public void onResult(MediaChannelResult result) {
			L.e(TAG, "load media result code : "
					+ result.getStatus().getStatusCode() + ", isSuccess() : "
					+ result.getStatus().isSuccess());
		}
	};

	/**
	 * Republishes the DMR provider's routes so the router sees any device changes; does nothing
	 * before onCreate.
	 */
	public void refreshDmr() {
		if (mDMRMediaRouteProvider != null) {
			L.i(TAG, "refreshDmr");
			mDMRMediaRouteProvider.publishRoutes();
		}
	}

	/**
	 * Checks run in a fixed order, and Cast is the fallback. Examples: a route with only live
	 * audio gives DEVICE_TYPE_REMOTE_AUDIO_DEVICE; one with a DMR category gives DEVICE_TYPE_DMR;
	 * one with live video and no earlier match gives DEVICE_TYPE_MIRA_CAST; any other non-default
	 * route counts as DEVICE_TYPE_CHROME_CAST.
	 */
	public static int getRouteType(final RouteInfo route) {
		int deviceType = DEVICE_TYPE_DEFAULT;
		if (route == null) {
			L.e(TAG,"getRouteType() error input! routeInfo  is null, return DEVICE_TYPE_DEFAULT");
		}else if (!route.isDefault()) {
			if (isBlueTooth(route)) {
				deviceType = DEVICE_TYPE_REMOTE_AUDIO_DEVICE;
			}else if (isDMRDevice(route)) {
				deviceType = DEVICE_TYPE_DMR;
			} else if (isCloudPC(route)) {
				deviceType = DEVICE_TYPE_CLOUD_PC;
			} else if (route.supportsControlCategory((MediaControlIntent.CATEGORY_LIVE_VIDEO))) {
				deviceType = DEVICE_TYPE_MIRA_CAST;
			} else {
				deviceType = DEVICE_TYPE_CHROME_CAST;
			}
		}
		return deviceType;
	}
	
	/**
	 * True when the route supports any of the three per-app DMR categories.
	 */
	private static boolean isDMRDevice(final RouteInfo routeInfo) {
		return routeInfo
				.supportsControlCategory("com.galdador.c5music.CATEGORY_DMR_ROUTE")
				|| routeInfo.supportsControlCategory("com.galdador.c5video.CATEGORY_DMR_ROUTE")
				|| routeInfo.supportsControlCategory("com.galdador.c5photo.CATEGORY_DMR_ROUTE");
	}
	
	/**
	 * Empty category strings are skipped; filters {LIVE_AUDIO, LIVE_VIDEO} return false at once,
	 * and a route with no categories ends in the final check, which is then false.
	 */
	private static boolean isBlueTooth(final RouteInfo routeInfo) {
		// A route counts as bluetooth only if live audio is its sole control category
		for (IntentFilter f : routeInfo.getControlFilters()) {
			if (f == null)
				continue;

			Iterator<String> it = f.categoriesIterator();
			if (it == null)
				continue;

			while (it.hasNext()) {
				String category = it.next();

				if (TextUtils.isEmpty(category)) {
					continue;
				}
				if (MediaControlIntent.CATEGORY_LIVE_AUDIO.equals(category)) {
					continue;
				} else {
					return false;
				}

			}
		}
		// default
		return routeInfo
				.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);
	
	}
	

	/**
	 * True when the route supports any of the three per-app cloud-PC categories.
	 */
	private static boolean isCloudPC(final RouteInfo routeInfo) {
		return routeInfo
				.supportsControlCategory("com.galdador.c5video.CATEGORY_CLOUDPC_ROUTE")
				|| routeInfo.supportsControlCategory("com.galdador.c5music.CATEGORY_CLOUDPC_ROUTE")
				|| routeInfo.supportsControlCategory("com.galdador.c5photo.CATEGORY_CLOUDPC_ROUTE");
	}

	public int getSelectRouteType() {
		RouteInfo route = getSelectedRoute();
		return getRouteType(route);
	}

	/**
	 * Builds a fresh GoogleApiClient for the selected CastDevice, with this object as its
	 * callbacks. If the receiver app later stops, the listener clears the started flag and tears
	 * down. Any exception during setup is only logged.
	 */
	private void setDevice() {
		try {
			mCastListener = new Cast.Listener() {
				@Override
				public void onApplicationDisconnected(int errorCode) {
					L.d(TAG, "application has stopped");
					mApplicationStarted = false;
					teardown();
				}
			};
			// Connect to Google Play services
			Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(
					mSelectedCastDevice, mCastListener);
			Cast.CastOptions castOptions = apiOptionsBuilder.build();

			mApiClient = new GoogleApiClient.Builder(mContext)
					.addApi(Cast.API, castOptions)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();

			mApiClient.connect();
		} catch (Exception e) {
			L.e(TAG, "Failed launchReceiver", e);
		}
	}

	/**
	 * Forwards the value to the Cast device volume; IllegalArgumentException,
	 * IllegalStateException and IOException are printed and swallowed, so a failed change is not
	 * reported to the caller.
	 */
	public void onSetVolume(double newVolume) {
		if (!isReadyToCast()) {
			return;
		}
		if (mRemoteMediaPlayer != null) {
			try {
				L.i(TAG, "set mCurrentStatus.volume : " + newVolume);
				Cast.CastApi.setVolume(mApiClient, newVolume);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			L.w(TAG, "RemoteMediaPlayer is null");
		}
	}

	/**
	 * Returns true only when the id matches a route that is already known; otherwise the id is
	 * queued for onRouteAdded, replacing any earlier queued id. An empty id returns false and
	 * leaves the queue unchanged.
	 */
	public boolean setRouteById(String id) {
		boolean isSuccess = false;
		if (TextUtils.isEmpty(id)) {
			L.w(TAG, "id is empty");
		} else {
			RouteInfo route = null;
			List<RouteInfo> routes = mMediaRouter.getRoutes();
			if (routes != null) {
				for (RouteInfo ri : routes) {
					if (id.equals(ri.getId())) {
						route = ri;
						break;
					}
				}
			}

			if (route != null) {
				isSuccess = true;
				route.select();
			} else {
				L.v(TAG, "cannot find the route");
				mQueuedId = id;
			}
		}
		return isSuccess;
	}

	/**
	 * Removes and re-adds the same callback so the new flags replace the old ones rather than
	 * being merged with them.
	 */
	public void changeCallbackMode(int mode) {
		L.i(TAG, "changeMode to " + mode);
		mMediaRouter.removeCallback(mMediaRouterCallback);
		if (mode == CALLBACK_FLAG_NONE) {
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback);
		} else {
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
					mode);
		}
	}

	/**
	 * Requires Play services to report SUCCESS; any other status, or a missing context, disables
	 * Cast discovery in the constructor.
	 */
	private boolean isSupportGoogleCast() {	
		boolean bSupport = false;
	
		if (mContext == null) {
			L.e(TAG, "isSupportGoogleCast() error, mContext is null");
		}else{
			int googlePlayServicesCheck = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(mContext);
			
			L.i(TAG, "googlePlayServicesCheck : " + googlePlayServicesCheck);
			
			if ( googlePlayServicesCheck == ConnectionResult.SUCCESS ) {
				L.i(TAG, "isSupportGoogleCast() : true");
				bSupport = true;
			}
	  	}
		
		return bSupport;
	}
	
			
	
	/**
	 * Static so it can be sent without a manager instance; receivers can use the app-type extra to
	 * tell which app asked for the pause.
	 */
	public static void sendPausePlaybackBroadcast(Context context) {
		Intent i = new Intent();
		i.setAction(ACTION_PAUSE_PLAYBACK);
		i.putExtra(EXTRA_APP_TYPE, Sys.getAppType(context.getPackageName()));
		context.sendBroadcast(i);
	}

	public static final String ACTION_PAUSE_PLAYBACK = "com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK";
	
	/**
	 * Creates the RemoteMediaPlayer only once per session, so a reconnect reuses it. Each call
	 * re-registers its namespace on the current client and then loads any media that setMedia
	 * deferred.
	 */
	private void attachMediaChannel() {
		L.i(TAG, "attachMedia(), this: "+ this);
		if (mRemoteMediaPlayer == null) {
			mRemoteMediaPlayer = new RemoteMediaPlayer();
			mRemoteMediaPlayer
					.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
						@Override
						public void onStatusUpdated() {
							L.i(TAG,
									"RemoteMediaPlayer::onStatusUpdated() is reached, this : "
											+ PlayToRouteManager.this);

							// teardown may have nulled the player before a late status update
							// arrives.
							if (mRemoteMediaPlayer != null) {
								try {
									mCurrentStatus.playerState = mRemoteMediaPlayer
											.getMediaStatus().getPlayerState();
									mCurrentStatus.streamDuration = mRemoteMediaPlayer
											.getStreamDuration();
									mCurrentStatus.streamPosition = mRemoteMediaPlayer
											.getApproximateStreamPosition();
									mCurrentStatus.volume = Cast.CastApi
											.getVolume(mApiClient);
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							} else {
								L.w(TAG, "RemoteMediaPlayer is null");
							}
						}
					});
			mRemoteMediaPlayer
					.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
						@Override
						public void onMetadataUpdated() {
							String contentID = null;
							if (mRemoteMediaPlayer.getMediaInfo() != null) {
								contentID = mRemoteMediaPlayer.getMediaInfo()
										.getContentId();
							}
							L.i(TAG,
									"RemoteMediaPlayer::onMetadataUpdated() is reached, contentID : "
											+ contentID + ", this : "
											+ PlayToRouteManager.this);
						}
					});
		}

		try {
			L.i(TAG, "Registering MediaChannel namespace");
			Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
					mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);

			if (mIsPreSetMedia) {
				loadMedia();
				mIsPreSetMedia = false;
			}
		} catch (Exception e) {
			L.e(TAG, "Failed to set up media channel", e);
		}
	}

	private boolean isReadyToCast() {
		// Application launched, not waiting to reconnect, api client connected
		return (mApplicationStarted && !mWaitingForReconnect && mApiClient != null && mApiClient
				.isConnected());
	}

	/**
	 * With a pending reconnect, this either tears down or re-attaches the channel; on a first
	 * connection it launches the receiver app. Exceptions are only logged.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		L.d(TAG, "onConnected");
		if (mApiClient == null) {
			L.d(TAG, "api client is null");
		} else {
			try {
				// After a suspension, the hint tells whether the receiver app survived; if it did,
				// only the media channel has to be registered again.
				if (mWaitingForReconnect) {
					mWaitingForReconnect = false;
					if ((connectionHint != null)
							&& connectionHint
									.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
						L.d(TAG, "App  is no longer running");
						teardown();
					} else {
						attachMediaChannel();
					}
				} else {
					L.d(TAG, "launchApplication");
					Cast.CastApi
							.launchApplication(mApiClient, APP_ID, true)
							.setResultCallback(mApplicationConnectionResult);

				}
			} catch (Exception e) {
				L.e(TAG, "Failed to launch application", e);
			}
		}
	}

	/**
	 * Blocks all controls through isReadyToCast until onConnected clears the flag.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		L.d(TAG, "onConnectionSuspended");
		mWaitingForReconnect = true;

	}

	/**
	 * Ends the session and tells the user the play-to attempt failed.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		L.e(TAG, "onConnectionFailed ");
		teardown();
		showToast(R.string.toast_playto_fail);
	}

	/**
	 * On success, copies the local music volume to the receiver, attaches the channel and then
	 * marks the app started; on failure, tears down and shows the failure toast.
	 */
	private ResultCallback<Cast.ApplicationConnectionResult> mApplicationConnectionResult = new ResultCallback<Cast.ApplicationConnectionResult>() {
		@Override
		public void onResult(ApplicationConnectionResult result) {
			Status status = result.getStatus();
			L.d(TAG,
					"ApplicationConnectionResultCallback.onResult: statusCode : "
							+ status.getStatusCode() + ", this : "
							+ PlayToRouteManager.this);
			if (status.isSuccess()) {
				double currentVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);

				// Scales the index to 0.0–1.0, e.g. index 9 of a maximum of 15 gives 0.6.
				currentVolume = currentVolume / virtualVolumeMax;
				L.e(TAG, "set volume: " + currentVolume);

				try {
					Cast.CastApi.setVolume(mApiClient, currentVolume);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				L.i(TAG, "launchApplication() -> success result");
				// attachMediaChannel may load pre-set media before mApplicationStarted is set;
				// loadMedia does not consult isReadyToCast, so the load still goes out.
				attachMediaChannel();
				mApplicationStarted = true;
			} else {
				L.i(TAG, "launchApplication() -> failure result");
				teardown();
				showToast(R.string.toast_playto_fail);
			}
		}
	};

}
