/*
 * Keeps one ongoing foreground notification for playback on another device, with a compact layout
 * and, from API 16, an expanded one, and mirrors the same title, artwork and play/pause state into
 * a lock-screen RemoteControlClient when that class can be used. createNotification must run
 * first: it builds the RemoteViews, wires their buttons to broadcasts, registers the remote
 * control client and puts the service in the foreground. The updateNotificationView overloads then
 * only rewrite views on the stored Notification and re-post it under NOTIFICATION_ID.
 * cancelNotification removes it, gives up audio focus and the registrations, and leaves the
 * foreground state.
 */
package com.galdador.c5photo.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.widget.RemoteViews;

import com.galdador.c5photo.R;
import com.galdador.c5photo.media.PhotoPlayer;
import com.galdador.c5photo.receiver.MediaButtonIntentReceiver;
import com.galdador.cloudbaselib.utility.Sys;

@SuppressLint("NewApi")
public class PlayToServiceNotificationManager {
	/**
	 * Selects which RemoteViews of mNotification a helper works on: TYPE_NORMAL is contentView,
	 * TYPE_BIG is bigContentView.
	 */
	private static final int TYPE_NORMAL = 1;
	private static final int TYPE_BIG = 2;
	/**
	 * Shared by startForeground, notify and cancel, so every post replaces the same notification.
	 */
	public static final int NOTIFICATION_ID = 1;
	private Service mService = null;
	private Notification mNotification = null;
	private NotificationManager mNotificationManager;

	// RemoteControlClient
	private boolean mHasRemoteControlClientClass;
	private String mPackageName;
	private AudioManager mAudioManager;
	private ComponentName mComponentName;
	/**
	 * Created lazily by initRemoteControlClient and reused; stays null until createNotification
	 * runs with mHasRemoteControlClientClass true.
	 */
	private RemoteControlClient mRemoteControlClient;
	
	/**
	 * Ignores every focus change; the instance serves as the key that requestAudioFocus and
	 * abandonAudioFocus must share.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};
	

	public PlayToServiceNotificationManager(Service service) {
		mService = service;

		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_chromecast_white;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		final Intent intent = new Intent();
		intent.setClass(mService, PhotoPlayer.class);
		intent.putExtra("com.galdador.c5photo.service.intent", true);
		// SINGLE_TOP reuses a PhotoPlayer activity already on top instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT with request code 0 makes a later PendingIntent for the same intent
		// replace the extras of the existing one.
		mNotification.contentIntent = PendingIntent.getActivity(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// When Sys.getAppType reports 2 the lock-screen client is turned off outright; otherwise
		// the class is probed by name, so on platforms without RemoteControlClient (before API 14)
		// the flag stays false and no client call is made.
		if (Sys.getAppType(service.getPackageName()) == 2) 
		{
			mHasRemoteControlClientClass = false;
		} 
		else 
		{
			try 
			{
				mService.getClassLoader().loadClass("android.media.RemoteControlClient");				
				mHasRemoteControlClientClass = true;
			} 
			catch (ClassNotFoundException e) 
			{
				mHasRemoteControlClientClass = false;
				
			}
		}		
	}

	public void createNotification(String mediaTitle, String deviceName, Bitmap bmp, boolean backgroundPlayingState) {
		// Each view is created once per manager and then reused, so its button intents are wired
		// only on the first call.
		if (mNotification.contentView == null) {
			RemoteViews rv = new RemoteViews(mService.getPackageName(), R.layout.notification_normal);
			mNotification.contentView = rv;
			setPendingIntent(rv, TYPE_NORMAL);
		}
		updateNotificationViewBase(TYPE_NORMAL, mediaTitle, deviceName, bmp, backgroundPlayingState);		

		// Runs on every createNotification call, so registration and audio focus are requested
		// again each time.
		if (mHasRemoteControlClientClass) {
			initRemoteControlClient(backgroundPlayingState);
			updateRemoteControl(mediaTitle, bmp, backgroundPlayingState);
		}		
		
		// bigContentView only exists from API 16.
		if (Build.VERSION.SDK_INT >= 16) {
			if (mNotification.bigContentView == null) {
				RemoteViews rv = new RemoteViews(mService.getPackageName(), R.layout.notification_big);
				mNotification.bigContentView = rv;
				setPendingIntent(rv, TYPE_BIG);
			}
			updateNotificationViewBase(TYPE_BIG, mediaTitle, deviceName, bmp, backgroundPlayingState);
		}
		mService.startForeground(NOTIFICATION_ID, mNotification);
	}

	/**
	 * Assumes createNotification ran first, because mAudioManager and mRemoteControlClient are
	 * only set there.
	 */
	public void cancelNotification() {
		mNotificationManager.cancel(NOTIFICATION_ID);
		if (mHasRemoteControlClientClass) {
			mAudioManager.abandonAudioFocus(mAudioFocusListener);
			mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
			mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
		}
		// true also removes the notification tied to the foreground state.
		mService.stopForeground(true);
	}

	public void updateNotificationView(String mediaTitle, String deviceName, Bitmap bmp, boolean backgroundPlayingState) {
		updateNotificationViewBase(TYPE_NORMAL, mediaTitle, deviceName, bmp, backgroundPlayingState);
		if (Build.VERSION.SDK_INT >= 16) {
			updateNotificationViewBase(TYPE_BIG, mediaTitle, deviceName, bmp, backgroundPlayingState);
		}
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		updateRemoteControl(mediaTitle, bmp, backgroundPlayingState);
	}

	/**
	 * Null or empty title and device name both fall back to dialog_detail_unknown; the device name
	 * is then wrapped by playto_on_other_device, e.g. "" becomes that format applied to the
	 * unknown text. A null or recycled bitmap is replaced by a black thumbnail, and the pause icon
	 * shows while playing, the play icon while paused.
	 */
	private void updateNotificationViewBase(int type, String mediaTitle, String deviceName, Bitmap bmp, boolean backgroundPlayingState) {
		RemoteViews rv;
		if (type == TYPE_BIG) {
			rv = mNotification.bigContentView;
		} else {
			rv = mNotification.contentView;
		}
		
		rv.setTextViewText(R.id.mediaTitle, (mediaTitle != null 
				&& mediaTitle.length() != 0) ? mediaTitle 
						: mService.getString(R.string.dialog_detail_unknown));
		
		deviceName = (deviceName == null 
				|| deviceName.length() == 0) 
				? mService.getString(R.string.dialog_detail_unknown) 
				: deviceName;
		
		deviceName = mService.getResources().getString(R.string.playto_on_other_device, deviceName);
		rv.setTextViewText(R.id.playToRouteName, deviceName);				
				
		if (bmp == null || bmp.isRecycled()) {
			rv.setImageViewResource(R.id.album_thumb_frame, android.R.color.black);
		} else {			
			rv.setImageViewBitmap(R.id.album_thumb_frame, bmp);
		}
		rv.setImageViewResource(R.id.btn_pause,				
				backgroundPlayingState 
				? R.drawable.sel_widget_btn_pause 
						: R.drawable.sel_widget_btn_play);
	}

	/**
	 * Close and play/pause go on both layouts; next and previous exist only in the expanded
	 * layout.
	 */
	private void setPendingIntent(RemoteViews remoteViews, int type) {
		setBtnIntent(remoteViews, R.id.btn_close, "stop");
		
		if (TYPE_NORMAL == type) {
			setBtnIntent(remoteViews, R.id.btn_pause, "togglepause");
		} else {
			setBtnIntent(remoteViews, R.id.btn_next, "next");
			setBtnIntent(remoteViews, R.id.btn_pause, "togglepause");
			setBtnIntent(remoteViews, R.id.btn_prev, "previous");
		}
	}

	private void setBtnIntent(RemoteViews remoteViews, int viewId, String action) {
		// The action names the command and the category is PlayToService's class name; since
		// intent equality compares action and categories, each button keeps its own PendingIntent
		// despite the shared request code 0.
		Intent intent = new Intent(action);
		intent.addCategory(PlayToService.class.getName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
	}

	/**
	 * Touches only the play/pause icons; both branches map playing to the pause icon and paused to
	 * the play icon.
	 */
	public void updateNotificationView(boolean backgroundPlayingState) {
		RemoteViews rv = mNotification.contentView;
		rv.setImageViewResource(R.id.btn_pause,				
				backgroundPlayingState 
				? R.drawable.sel_widget_btn_pause 
						: R.drawable.sel_widget_btn_play);
		if (Build.VERSION.SDK_INT >= 16) {
			rv = mNotification.bigContentView;
			rv.setImageViewResource(R.id.btn_pause, 
					!backgroundPlayingState 
					? R.drawable.sel_widget_btn_play 
							:R.drawable.sel_widget_btn_pause);			
		}
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		updateRemoteControl(backgroundPlayingState);
	}
	
	private void updateRemoteControl(boolean backgroundPlayingState) {
		if (mHasRemoteControlClientClass) {
			mRemoteControlClient.setPlaybackState(backgroundPlayingState 
					? RemoteControlClient.PLAYSTATE_PLAYING 
							: RemoteControlClient.PLAYSTATE_PAUSED);
		}
	}
	
	/**
	 * Artwork-only edit: editMetadata(false) keeps the existing title. The bitmap is copied before
	 * handing it to the client, and a recycled one becomes null, which clears the artwork.
	 */
	private void updateRemoteControl(Bitmap bmp) {
		if (mHasRemoteControlClientClass) {					
			if (bmp != null) {
				bmp = bmp.isRecycled() ? null : bmp.copy(bmp.getConfig(), true);
			}			
			mRemoteControlClient.editMetadata(false)
			.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp)			
			.apply();
		}
	}

	private void updateRemoteControl(String mediaTitle, Bitmap bmp, boolean backgroundPlayingState) {
		if (mHasRemoteControlClientClass) {
			if (bmp != null) {
				bmp = bmp.isRecycled() ? null : bmp.copy(bmp.getConfig(), true);
			}
			mRemoteControlClient.setPlaybackState(backgroundPlayingState 
					? RemoteControlClient.PLAYSTATE_PLAYING 
							: RemoteControlClient.PLAYSTATE_PAUSED);
			// editMetadata(true) drops earlier metadata before title and artwork are put in.
			mRemoteControlClient.editMetadata(true)
			.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mediaTitle)
			.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp)			
			.apply();

		}
	}

	/**
	 * Swaps only the thumbnail in both layouts, re-posts, then updates the client artwork.
	 */
	public void updateNotificationView(Bitmap bmp) {
		RemoteViews rv = mNotification.contentView;		
		
		if (bmp == null || bmp.isRecycled()) {			
			rv.setImageViewResource(R.id.album_thumb_frame, android.R.color.black);
		} else {			
			rv.setImageViewBitmap(R.id.album_thumb_frame, bmp);
		}
		
		if (Build.VERSION.SDK_INT >= 16) {
			rv = mNotification.bigContentView;
			
			if (bmp == null || bmp.isRecycled()) {			
				rv.setImageViewResource(R.id.album_thumb_frame, android.R.color.black);
			} else {			
				rv.setImageViewBitmap(R.id.album_thumb_frame, bmp);
			}
		}
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		updateRemoteControl(bmp);
	}
	
	/**
	 * Each object is created once and kept. Media button receiver and client registration, transport
	 * flags and the focus request repeat on every call.
	 */
	private void initRemoteControlClient(boolean backgroundPlayingState) {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
		}
		if (mPackageName == null) {
			mPackageName = mService.getPackageName();
		}
		if (mComponentName == null) {
			mComponentName = new ComponentName(mPackageName, MediaButtonIntentReceiver.class.getName());
		}
		// Registered again on every call, not just when the component is first created.
		mAudioManager.registerMediaButtonEventReceiver(mComponentName);
		if (mRemoteControlClient == null) {
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mComponentName);
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mService, 0, mediaButtonIntent, 0);
			mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);					
		}			
		mAudioManager.registerRemoteControlClient(mRemoteControlClient);
		// Playing is set here, but createNotification right away calls updateRemoteControl with
		// the real state.
		mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
				| RemoteControlClient.FLAG_KEY_MEDIA_PLAY
				| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
				| RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
		mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
}
