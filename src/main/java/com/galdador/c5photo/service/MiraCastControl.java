/*
 * Shows images and video on a second display through a Presentation window and routes playback,
 * volume and status calls to it. Selecting a route registers a pause-playback receiver, and a
 * display change creates or tears down the Presentation with its ImageSwitcher and VideoView.
 * loadMediaContent sends images to a bitmap task whose result arrives in bitmapLoaded, and sends
 * videos to the VideoView, whose prepared callback starts or seeks playback. mPresentation,
 * mSecondDisplayImageView and mSecondDisplayVideoView are set together and cleared together, so
 * null checks on any one of them guard against a torn-down display.
 */
package com.galdador.c5photo.service;

import android.app.Dialog;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

public class MiraCastControl extends PlayToDeviceControl {
    /**
     * Delay in milliseconds before the transparent placeholder dialog in requestDisplayFocus is
     * dismissed.
     */
    private static final int FAKE_DIALOG_DISSMISSWD_DELAY = 10;
    private static final String TAG = "MiraCastControl";

    private BroadcastReceiver mPausePlayBackBroadcastReceiver;
    private android.media.AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private ImageSwitcher mSecondDisplayImageView = null;
    private VideoView mSecondDisplayVideoView = null;
    private Presentation mPresentation;
    /**
     * Size of the target display, filled when the presentation is created and passed to the bitmap
     * loader as the size to load images for.
     */
    private Point mOutSize = new Point();
    /**
     * Video position in milliseconds saved by pause; -1 means none, so onPrepared starts from the
     * beginning instead of seeking.
     */
    private int mLastPosition = -1;
    /**
     * Instance initializers run after the superclass constructor, so mService must already be
     * non-null when PlayToDeviceControl's constructor returns, or this line throws a
     * NullPointerException.
     */
    private AudioManager mAudioManager = 
            (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
    
    public MiraCastControl( PlayToService service, PlayToRouteManager prmanager, 
            Handler handler ) {
        super(service, prmanager, handler);
    }
    
    @Override
    public int getDeviceType() {
        return 1;
    }
    
    @Override
    public void onCreate() {
        // The prepared listener is attached to the VideoView only when the presentation is built,
        // so onCreate must run before onRoutePresentationDisplayChanged or the view gets a null
        // listener.
        mOnPreparedListener = new VideoOnPreparedListener();
    }
    
    @Override
    public void onRouteSelected(MediaRouter.RouteInfo route) {
        super.onRouteSelected(route);
        // Reselecting a route without an unselect in between keeps the existing receiver instead
        // of registering a second one.
        if (mPausePlayBackBroadcastReceiver != null) {
            return;
        }
        mPausePlayBackBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null || 
                        intent.getAction() != "com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK") {
                    return; // ignore others
                }
                // A missing extra defaults to 2, so broadcasts without an app type are ignored
                // just like those that send 2.
                int appType = intent.getIntExtra("com.galdador.cloudmediacore.EXTRA_APP_TYPE", 2);
                
                if ( appType == 2 ) {
                    return;
                }
                // Acts only while the presentation is visible. It pauses video, which saves the
                // position, and then dismisses the window but keeps the object, so a later show
                // reuses the same views.
                if ( mPresentation == null || !mPresentation.isShowing() ) {
                    return;
                }
                pause();
                mService.stopSlideShow();
                mService.updateNotification(false);
                mPresentation.dismiss();
            }
        };
        mService.registerReceiver(mPausePlayBackBroadcastReceiver, 
                new IntentFilter("com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK"));
    }
    
    @Override
    public void onRouteUnselected(MediaRouter.RouteInfo route) {
        super.onRouteUnselected(route);
        if (mPausePlayBackBroadcastReceiver != null) {
            // Clearing the field lets a later onRouteSelected register a fresh receiver.
            mService.unregisterReceiver(mPausePlayBackBroadcastReceiver);
            mPausePlayBackBroadcastReceiver = null;
        }
    }
    
    @Override
    public void onRoutePresentationDisplayChanged(Display display) {
        MediaRouter.RouteInfo routeInfo = mPlayToRouteManager.getSelectedRoute();
        L.i(TAG, "selected rout: " + routeInfo + ", display: " + display);
        
        // Tears down a presentation that sits on a different display, or any presentation when
        // display is null, and always releases audio focus.
        removeShowingView(display);
        
        // A presentation on the same display is kept as is; a new one is built only when none
        // exists and a display is given.
        if (mPresentation == null && display != null) {
            display.getSize(mOutSize);
            mPresentation = new Presentation(mService, display);
            mPresentation.setContentView(R.layout.presentation_imageview);
            mPresentation.setOnShowListener(new Dialog.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Every time the presentation becomes visible, the pause-playback broadcast is
                    // sent.
                    PlayToRouteManager.sendPausePlaybackBroadcast(mService);
                }
            });
            mSecondDisplayImageView = (ImageSwitcher) mPresentation
                    .findViewById(R.id.presentationImageView);
            // The factory builds the two ImageViews the switcher alternates between, each filling
            // the frame and fitting the image inside it.
            mSecondDisplayImageView.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    ImageView imageView = new ImageView(mPresentation.getContext());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(
                              FrameLayout.LayoutParams.MATCH_PARENT,
                              FrameLayout.LayoutParams.MATCH_PARENT));
                    return imageView;
                }
            });
            mSecondDisplayImageView.setInAnimation(
                    AnimationUtils.loadAnimation(mService, android.R.anim.fade_in));
            mSecondDisplayImageView.setOutAnimation(
                    AnimationUtils.loadAnimation(mService, android.R.anim.fade_out));
            
            mSecondDisplayVideoView = (VideoView) mPresentation
                    .findViewById(R.id.presentationVideoView);
            mSecondDisplayVideoView.setOnPreparedListener(mOnPreparedListener);
            mSecondDisplayVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Playback ended: pending handler messages with what 1 are dropped, audio
                    // focus is given back and the listener cleared so the next video registers a
                    // new one.
                    mHandler.removeMessages(1);
                    if (mAudioManager != null && mAudioFocusListener != null) {
                        mAudioManager.abandonAudioFocus(mAudioFocusListener);
                    }
                    mAudioFocusListener = null;
                    mService.updateNotification(false);
                    mService.notifyPlayerStop();
                }
            });
            mSecondDisplayVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    L.e(TAG, what +":"+ extra);
                    mHandler.removeMessages(1);
                    // Returning true marks the error handled, so MediaPlayer does not go on to
                    // call the completion listener; audio focus and the notification are left as
                    // they are here.
                    return true; // handled
                }
                
            });
            // The window is created from a service context with no activity token, so it needs a
            // system window type to be shown. From Android 11 on, the presentation makes its own
            // window context for this, and that context takes only presentation windows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                mPresentation.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            L.i(TAG, "Presentation created");
        }
    }

    /**
     * Compares Display objects by reference, and a null target never matches, so passing null
     * always removes an existing presentation.
     */
    private void removeShowingView(Display dismissTarget) {
        if (mPresentation != null) {
            if (mPresentation.getDisplay() != dismissTarget) {
                mPresentation.dismiss();
                if (mSecondDisplayVideoView != null && mSecondDisplayVideoView.isPlaying()) {
                    mSecondDisplayVideoView.stopPlayback();
                }
                // Nulling all three fields together keeps the rule that the views exist only while
                // mPresentation does.
                mSecondDisplayImageView = null;
                mSecondDisplayVideoView = null;
                mPresentation = null;
                L.i(TAG, "Presentation removed ");
            }
        }
        if (mAudioManager != null && mAudioFocusListener != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
        mAudioFocusListener = null;
    }
    
    @Override
    public void setMedia(final PlayToItem playToItem, String service) {
        // A new item starts from the beginning rather than from the previous item's pause
        // position.
        mLastPosition = -1;
        startLoadMediaUrlTask(playToItem);
    }

    @Override
    protected void bitmapLoaded(Bitmap bitmap) {
        // With no view or no bitmap, the service is told the media was not shown.
        if (mSecondDisplayImageView == null || bitmap == null || mService == null) {
            mService.OnMediaHasShowOnOtherDisplay(false);
            return;
        }
        
        // mOrientation is applied as degrees of rotation; for example, 90 turns a 4000x3000 bitmap
        // into 3000x4000, and 0 skips the copy.
        if (mOrientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(mOrientation);
            Bitmap newBM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // createBitmap can return the source itself, so the source is recycled only when a
            // distinct copy was made.
            if (newBM != bitmap) {
                bitmap.recycle();
            }
            bitmap = newBM;
        }
        // Passing false shows the presentation without taking audio focus, since images have no
        // sound.
        requestDisplayFocus(false);
        // Coming from video, the switcher is reset to black and made visible before the bitmap is
        // set, so the fade starts from black and not from an older image.
        if (mSecondDisplayImageView.getVisibility() != View.VISIBLE) {
            mSecondDisplayImageView.setImageResource(android.R.color.black);
            mSecondDisplayImageView.setVisibility(View.VISIBLE);
            mSecondDisplayVideoView.setVisibility(View.GONE);
        }
        mSecondDisplayImageView.setImageDrawable(
                new BitmapDrawable(mService.getResources(), bitmap));
        mService.OnMediaHasShowOnOtherDisplay(true);
    }

    @Override
    public double getAndroidVoulme(double volume) {
        MediaRouter.RouteInfo routeInfo = mPlayToRouteManager.getSelectedRoute();
        if (routeInfo != null) {
            int max = routeInfo.getVolumeMax();
            // A route that reports a maximum of 0 is treated as having 15 steps.
            if (max == 0) {
                max = 15;
            }
            
            // Scales route volume to the local range; for example, 10 on a 20-step route becomes
            // half of sLocalMaxVolume. With no selected route the value is returned unchanged.
            volume = (volume / max) * sLocalMaxVolume;
        }
        return volume;
    }

    @Override
    public double getDeviceVoulme(double volume) {
        MediaRouter.RouteInfo routeInfo = mPlayToRouteManager.getSelectedRoute();
        if (routeInfo != null) {
            int max = routeInfo.getVolumeMax();
            if (max == 0) {
                max = 15;
            }
            L.i(TAG, max + ":" +volume + ":" + sLocalMaxVolume);
            // Inverse of getAndroidVoulme; for example, half of sLocalMaxVolume becomes 10 on a
            // 20-step route.
            volume = (max * volume) / sLocalMaxVolume;
        }
        return volume;
    }

    @Override
    public void loadMediaContent(PlayToItem playToItem) {
        mPlayToItem = playToItem;
        // mTransUrl falls back to the plain URL when none was set.
        if (mPlayToItem.mTransUrl == null) {
            mPlayToItem.mTransUrl = mPlayToItem.mUrl;
        }
        // The item is still stored when no presentation exists, so later play and status calls see
        // it.
        if (mPresentation == null) {
            L.w(TAG, "skip load Media, mPresentation is null");
            return;
        }
        
        // Type 0 loads a bitmap asynchronously; the presentation is shown later in bitmapLoaded,
        // not here.
        if (mPlayToItem.mMediaType == 0) {
            startLoadBitmapTask(playToItem, mOutSize);
            return;
        }
        if (!mPresentation.isShowing()) {
            mPresentation.show();
        }
        if (mPlayToItem.mMediaType == 2) {
            mSecondDisplayImageView.setVisibility(View.GONE);
            mSecondDisplayVideoView.setVisibility(View.VISIBLE);
            // HTTP content is set as a URI and paused right away, local content by path; in both
            // cases playback begins from onPrepared.
            if (isHttpMediaContent(mPlayToItem.mUrl)) {
                mSecondDisplayVideoView.setVideoURI(Uri.parse(mPlayToItem.mUrl));
                mSecondDisplayVideoView.pause();
            } else {
                mSecondDisplayVideoView.setVideoPath(mPlayToItem.mUrl);
            }
        }
    }

    @Override
    public void updateStatusHolder(PlayToService.StatusHolder statusHolder) {
        if (mSecondDisplayVideoView == null || statusHolder == null) {
            return;
        }
        
        // Milliseconds are truncated to whole seconds; for example, 125900 ms becomes 125.
        statusHolder.streamPosition = mSecondDisplayVideoView.getCurrentPosition() / 1000;
        statusHolder.streamDuration = mSecondDisplayVideoView.getDuration() / 1000;
        // Volume is reported from the local music stream, not from the route.
        if (mAudioManager != null) {
            statusHolder.volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            statusHolder.volume = 0;
        }
        if (mSecondDisplayVideoView.isPlaying()) {
            statusHolder.playerState = 30017;
        } else {
            statusHolder.playerState = 30021;
        }
    }

    @Override
    public void increaseVolume() {
        // Volume changes apply to the local music stream and only once a video view exists; flags
        // 0 show no system volume UI.
        if (mSecondDisplayVideoView == null || mAudioManager == null) {
            return;
        }
        
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE,
                0);
    }

    @Override
    public void decreaseVolume() {
        if (mSecondDisplayVideoView == null || mAudioManager == null) {
            return;
        }
        
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER,
                0);
    }

    @Override
    public void setVolume(int volume) {
        if (mSecondDisplayVideoView == null || mAudioManager == null) {
            return;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                volume,
                0);
    }

    @Override
    public void play() {
        if (mPlayToItem == null || mPresentation == null) {
            return;
        }
        
        // Video starts and takes audio focus; an image only needs the presentation shown, which
        // requestDisplayFocus(false) does.
        if (mPlayToItem.mMediaType == 2 &&
                mSecondDisplayVideoView != null) {
            mSecondDisplayVideoView.start();
            requestDisplayFocus(true);
        } else if (mPlayToItem.mMediaType == 0 &&
                mSecondDisplayImageView != null) {
            requestDisplayFocus(false);
        }
    }

    @Override
    public void resume() {
        if (mSecondDisplayVideoView != null) {
            // VideoView.resume reopens the current video, so onPrepared runs again and seeks to
            // mLastPosition if a pause saved one.
            mSecondDisplayVideoView.resume();
        }
    }

    @Override
    public void pause() {
        if (mSecondDisplayVideoView != null &&
                mSecondDisplayVideoView.isPlaying()) {
            mSecondDisplayVideoView.pause();
            // The saved position makes the next onPrepared seek here instead of restarting.
            mLastPosition = mSecondDisplayVideoView.getCurrentPosition();
        }
    }

    @Override
    public void seekTo(double position) {
        if (mSecondDisplayVideoView != null) {
            // Seconds become milliseconds and are truncated; for example, 12.5 becomes 12500.
            mSecondDisplayVideoView.seekTo((int)(position * 1000));
        }
    }

    @Override
    public void onNotificationClosed() {
        // A null target makes removeShowingView dismiss and clear any existing presentation.
        removeShowingView(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPausePlayBackBroadcastReceiver != null) {
            mService.unregisterReceiver(mPausePlayBackBroadcastReceiver);
            mPausePlayBackBroadcastReceiver = null;
        }
    }

    @Override
    public boolean playPause() {
        // The result is true whenever play was called, even if play returned early without
        // starting anything.
        boolean isPlaying = false;
        if (mPresentation == null || mSecondDisplayVideoView == null) {
            return isPlaying;
        }
        if (mSecondDisplayVideoView.isPlaying()) {
            pause();
        } else {
            play();
            isPlaying = true;
        }
        return isPlaying;
    }

    @Override
    public boolean isPlaying() {
        return mSecondDisplayVideoView != null? mSecondDisplayVideoView.isPlaying() : false;
    }
    
    private void requestDisplayFocus(boolean isVideo) {
        if (mPresentation == null) {
            return;
        }
        
        if (!mPresentation.isShowing()) {
            // For images, a transparent system-alert dialog is shown and dismissed after
            // FAKE_DIALOG_DISSMISSWD_DELAY ms (10) before the presentation is shown. Video skips
            // this, and so does Android 11 and later, where the presentation's window context takes
            // only presentation windows.
            if (!isVideo && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                final Dialog dialog = new Dialog(mPresentation.getContext(), 
                        R.style.dialog_fake_transparent);
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    
                }, FAKE_DIALOG_DISSMISSWD_DELAY);
            }
            // Shows the presentation only if it is hidden; the audio focus steps below run either
            // way.
            mPresentation.show();
        }
        
        if (isVideo) {
            // The listener is built once and reused, and focus is requested again on every call
            // with the same listener.
            if (mAudioFocusListener == null) {
                mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
                    public void onAudioFocusChange(int focusChange) {
                        Log.i(TAG, "Audio focus change: " + focusChange);
                        if (mSecondDisplayVideoView == null) {
                            return ; // ignore when player is null
                        }
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                L.v(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
                                break;
                            // Every kind of focus loss pauses playback, which saves the position;
                            // regaining focus does not resume it.
                            case AudioManager.AUDIOFOCUS_LOSS:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                L.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                                pause();
                                updateNotification(false);
                                break;
                            default:
                                break;
                        }
                    }
                };
            }
            // Requests lasting focus on the music stream; the returned grant result is not
            // checked.
            mAudioManager.requestAudioFocus(mAudioFocusListener, 
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }
    
    @Override
    protected void onMediaContentOpened() {
        super.onMediaContentOpened();
        // Opening content always goes through the video path, so the presentation is shown and
        // audio focus requested.
        requestDisplayFocus(true);
    }
    
    private class VideoOnPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The views may have been torn down while the video was preparing; then pending what-1
            // messages are dropped and nothing starts.
            if (mSecondDisplayVideoView == null) {
                mHandler.removeMessages(1);
                return;
            } else {
                L.i(TAG, "Video is prepared");
            }
            mSecondDisplayVideoView.requestFocus();
            // With no saved position playback starts, otherwise it seeks to the saved point
            // without calling start, so a resumed video waits for play.
            if (mLastPosition == -1) {
                mSecondDisplayVideoView.start();
            } else {
                mSecondDisplayVideoView.seekTo(mLastPosition);
            }
            onMediaContentOpened();
	    mService.OnMediaHasShowOnOtherDisplay(true);
        }
    }
}
