/*
 * Runs a bound, sticky Android service that casts photos and videos to an external route and keeps
 * a play list, a slideshow timer and a notification in step with it. onCreate builds the route
 * manager, four device controls, a command receiver and a display listener. Route listener
 * callbacks choose mCurrentControl from mControlList by the selected route type and forward each
 * route event to remote IMediaRouteCallback clients. Clients call the IPlayToService stub, whose
 * methods mostly post Runnables to mHandler so shared fields change on the handler's thread; the
 * handler also drives status polling, slideshow steps, thumbnail results and URL results. Items
 * arrive either as ready PlayToItems or as BasePlayToItems, which FetchDataTask resolves with a
 * content query before they are shown or played.
 */
package com.galdador.c5photo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.media.MediaRouter;
import android.view.Display;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.MediaStoreAccess;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.CustomMediaRouteListener;
import com.galdador.cloudmediacorelib.cast.cmp.MiniDmsHttpClient;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;
import com.galdador.cloudmediacorelib.utility.DlnaInterfaceResultReceiver;
import com.google.android.gms.cast.ApplicationMetadata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PlayToService extends Service {
    private static final String TAG = "PlayToService";
    public static final String PLAYTOSERVICE_PHOTO_INTENT = "com.galdador.c5photo.service.intent";
    public static final String PLAYTOSERVICE_VIDEO_INTENT = "com.galdador.c5video.service.intent";
    // The index value means INVALID
    public static final int INVVLID_INDEX = -1;

    // play next item in play list
    public static final int PLAY_NEXT = 1;
    // play Prev item in play list
    public static final int PLAY_PREV = -1;

    // The message about redraw status data.
    public final static int MSG_UPDATE_STATUS = 1;
    // The message about playing next slideshow item.
    public final static int MSG_SLIDESHOW_NEXT = 2;
    /**
     * Posted from the dismissNotification worker thread once stream power mode is off; the handler
     * then tears down the SDK only if onDestroy has already set mIsDestory.
     */
    public final static int MSG_DESTORY_CCD_SDK = 9898;

    /**
     * Delay between slideshow steps, 5 * 1000 = 5000 ms, used each time MSG_SLIDESHOW_NEXT is
     * queued.
     */
    private static final int SLIDESHOW_FREQUENCY = 5 * 1000;
    /**
     * Interval of the status poll, 1000 ms; the handler re-queues MSG_UPDATE_STATUS at this rate
     * for as long as the player state is not 30013.
     */
    private static final int UPDATE_STATUS_FREQUENCY = 1 * 1000;
    public static final String PLAYTOITEM_FIELD_DEFAULT = "";
    /**
     * Remote clients that receive playback status and set-media results; RemoteCallbackList drops
     * clients whose process dies, and each beginBroadcast must be paired with finishBroadcast.
     */
    private final RemoteCallbackList<IPlayToStatusCallback> mPlayToStatusCallback = new RemoteCallbackList<IPlayToStatusCallback>();
    /**
     * Remote clients that receive route add, remove, change and selection events; its size also
     * decides when the SDK is initialised again and when route callbacks are switched to mode -1.
     */
    private final RemoteCallbackList<IMediaRouteCallback> mMediaRouteCallback = new RemoteCallbackList<IMediaRouteCallback>();

    /**
     * Route discovery and selection; created in onCreate, handed to every control, and its
     * selected route type chooses the control.
     */
    private PlayToRouteManager mPlayToRouteManager;

    /**
     * Control for the selected route, taken from mControlList; null when the route type is -1 or
     * -2, and while null most commands do nothing.
     */
    private PlayToDeviceControl mCurrentControl;
    /**
     * Holds four controls at fixed positions 0 to 3, filled by initController; the route type from
     * the manager is used directly as an index into it.
     */
    private ArrayList<PlayToDeviceControl> mControlList;
    /**
     * Ready-to-play list from setPlayToItems; setting it clears mBasePlayToItems and the reverse,
     * and playItem prefers this list when both have items.
     */
    private List<PlayToItem> mPlayToItems;
    /**
     * Lightweight list from setBasePlayToItems; each entry must be resolved to a PlayToItem by
     * FetchDataTask before it can be shown.
     */
    private List<BasePlayToItem> mBasePlayToItems;
    private boolean mIsSortByDateDESC;
    /**
     * Position in whichever list is active, INVVLID_INDEX after clearMedia; thumbnail downloads
     * are tagged with it so results for other positions can be discarded.
     */
    private int mPlayingIndex = INVVLID_INDEX;
    /**
     * True while images advance on their own every SLIDESHOW_FREQUENCY ms; a video item never arms
     * the timer.
     */
    private boolean mIsSlideShow = false;
    private CmdBroadcastReceiver mCmdBroadcastReceiver;
    /**
     * Item now shown on the route; its mUrl is compared to avoid reloading the same media, and its
     * media type decides whether the current item counts as video.
     */
    private PlayToItem mLastPlayToItem;
    /**
     * Created lazily by createNotification and set back to null by dismissNotification, so null
     * means no notification is shown.
     */
    private PlayToServiceNotificationManager mPlayerNotificationManager;
    private ImageDownloader mImageDownloader;
    private CcdiClient mCcdiClient;
    /**
     * Route id a client asked for through setSelectedRouteId; onRouteUnselected reads it to tell a
     * requested switch from a dropped route, then clears it.
     */
    private String mDestinationRouteId = null;
    /**
     * Set by onDestroy so that the MSG_DESTORY_CCD_SDK message, sent after stream power mode is
     * turned off, only tears down the SDK when the service is ending.
     */
    private boolean mIsDestory = false;

    private DisplayManager mDisplayManager;
    private DisplayManager.DisplayListener mDisplayListener;

    private MediaStoreAccess mMediaStoreAccess;
    private MiniDmsHttpClient mMiniDmsHttpClient;

    /**
     * Created in onCreate with the default constructor; route manager, controls, display listener
     * and binder calls all post to it.
     */
    private Handler mHandler;

    /**
     * Reused buffer the current control fills with position, duration, volume and player state on
     * each status poll.
     */
    private StatusHolder mStatusHolder;

    /**
     * Notification fetches and next-item fetches are kept in separate fields, so a new request of
     * one kind terminates only the older task of that kind.
     */
    private FetchDataTask mFetchNotifyTask;
    private FetchDataTask mFetchNextTask;
    /**
     * Created once on demand with mHandler by registerDlnaResultReceiver and unregistered in
     * onDestroy.
     */
    private DlnaInterfaceResultReceiver mResultReceiver;
    /**
     * When SDK initialisation reports back, route callbacks are switched to mode 4 whatever the
     * result code; the result itself is only logged.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            mPlayToRouteManager.changeCallbackMode(4);
            L.i(TAG, "initial ccdiclient result:" + result);
        }
    };
    @Override
    public void onDestroy() {
        L.i(TAG, "Destory PlayToService");
        if (mPlayToRouteManager != null) {
            mPlayToRouteManager.onDestroy();
        }
        mIsDestory = true;
        dismissNotification();
        if (mResultReceiver != null)
            unregisterReceiver(mResultReceiver);
        if (mCmdBroadcastReceiver != null)
            unregisterReceiver(mCmdBroadcastReceiver);
        if (mDisplayManager != null && mDisplayListener != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
        for (PlayToDeviceControl control : mControlList) {
            control.onDestroy();
        }
        // Dropping queued messages keeps a pending slideshow step or status poll from reaching
        // controls that were just destroyed.
        mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
        mHandler.removeMessages(MSG_UPDATE_STATUS);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // The handler has to exist before the route manager and controls, since each of them is
        // constructed with it.
        mStatusHolder = new StatusHolder();
        mHandler = new PlayToServiceHandler();
        mPlayToRouteManager = new PlayToRouteManager(getApplicationContext(), mHandler);
        MyCustomMediaRouteListener routeListener = new MyCustomMediaRouteListener();
        mPlayToRouteManager.setAppMediaRouteListener(routeListener);
        mPlayToRouteManager.onCreate();
        mCcdiClient = new CcdiClient(getApplicationContext());
        try {
            // Initialisation failures are logged and creation carries on, so the service still
            // comes up without the SDK.
            mCcdiClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            L.e(TAG, "ccdiClient initSDK has AcerCloudIllegalArgumentException");
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "ccdiClient initSDK has AcerCloudIllegalStateException");
            e.printStackTrace();
        }

        // The list must be filled before route selection uses the route type as an index into it;
        // each control's onCreate runs once here.
        mControlList = new ArrayList<PlayToDeviceControl>();
        initController();
        for (PlayToDeviceControl control : mControlList) {
            control.onCreate();
        }
        // Accepts the four command actions that CmdBroadcastReceiver handles.
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("stop");
        commandFilter.addAction("togglepause");
        commandFilter.addAction("next");
        commandFilter.addAction("previous");
        commandFilter.addCategory(PlayToService.class.getName());
        mCmdBroadcastReceiver = new CmdBroadcastReceiver();
        registerReceiver(mCmdBroadcastReceiver, commandFilter);
        int appId = Sys.getAppType(getPackageName());
        mImageDownloader = new ImageDownloader(getApplicationContext(), true, appId);

        mImageDownloader.setCcdiClient(getCcdiClient());
        // Thumbnail size is in pixels: 148 dp on phones and 180 dp otherwise, times density; at
        // density 2.0 a phone asks for 296 x 296.
        float density = Graphic.getDensity(this);
        if (Sys.isPhone(this)) {
            mImageDownloader.setThumbResolutionSize((int)(148 * density), (int)(148 * density));
        } else {
            mImageDownloader.setThumbResolutionSize((int)(180 * density), (int)(180 * density));
        }
        // DisplayManager exists from API 17; below that mDisplayManager stays null and
        // updatePresentationDisplay always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {// register DisplayListener for presentation only higher than 4.2
            mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (mDisplayListener == null) {
                mDisplayListener = new DisplayManager.DisplayListener() {

                    @Override
                    public void onDisplayRemoved(int displayId) {
                        updatePresentationDisplay();
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {

                    }

                    @Override
                    public void onDisplayAdded(int displayId) {
                        updatePresentationDisplay();
                    }
                };
            }
            // Listener callbacks run on mHandler, and the direct call right after picks up a
            // presentation display that is already attached.
            mDisplayManager.registerDisplayListener(mDisplayListener, mHandler);
            updatePresentationDisplay();
        }
        super.onCreate();
    }

    /**
     * Switches to the miracast control when a presentation display exists.
     * 
     * @return true if a presentation display is available
     */
    private boolean updatePresentationDisplay() {
        if (mDisplayManager == null) {
            return false;
        }
        // Only the first presentation display is used when several exist.
        Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays != null && displays.length > 0) {
            // The control switch and route selection run only when the current control is not
            // device type 1, so repeated display events do not reselect the route.
            if (mCurrentControl == null || mCurrentControl.getDeviceType() != 1) {
                mCurrentControl = mControlList.get(1);
                mCurrentControl.onRouteSelected(mPlayToRouteManager.getSelectedRoute());
            }
            // With nothing played yet, the control is switched but no media and no display are
            // handed over.
            if (mLastPlayToItem == null) {
                return true;
            }
            mCurrentControl.setMedia(mLastPlayToItem, null);
            mCurrentControl.onRoutePresentationDisplayChanged(displays[0]);
            return true;
        } else {
            // With no presentation display, the control at index 1 is told to drop its display
            // even when it is not the current control.
            mControlList.get(1).onRoutePresentationDisplayChanged(null);
            return false;
        }
    }

    private void initController() {
        // Order matters: route type values and the presentation path's fixed index 1 address
        // controls by position in this list.
        mControlList.add(0, new ChromeCastControl(this, mPlayToRouteManager,
                mHandler));
        mControlList.add(1, new MiraCastControl(this, mPlayToRouteManager, mHandler));
        mControlList.add(2, new DmrControl(this, mPlayToRouteManager, mHandler));
        mControlList.add(3, new CloudPCControl(this, mPlayToRouteManager, mHandler));
    }

    public CcdiClient getCcdiClient() {
        return mCcdiClient;
    }

    /**
     * Keeps mCurrentControl in step with the selected route and forwards each route event, wrapped
     * in PacrelableRouteInfo, to every registered IMediaRouteCallback.
     */
    private class MyCustomMediaRouteListener implements CustomMediaRouteListener {

        @Override
        public void onRouteVolumeChanged(MediaRouter.RouteInfo route) {
            L.i(TAG, route.toString());
        }

        @Override
        public void onRouteUnselected(MediaRouter.RouteInfo route) {
            L.i(TAG, route.toString());
            if (mCurrentControl != null) {
                mCurrentControl.onRouteUnselected(route);
            }
            // A RemoteException from one client is printed and the loop carries on to the rest.
            int n = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteUnselected(new PacrelableRouteInfo(route));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();
            // Falls back to the default route when no switch was requested, or the request was for
            // the default route itself, and isDefaultValid reports false; a switch to another
            // route is left to that route's own onRouteSelected.
            if ((mDestinationRouteId == null || mPlayToRouteManager.getDefaultRoute().getId().equals(mDestinationRouteId))
                    && !mPlayToRouteManager.isDefaultValid()) {// unselected
                                                               // route is not
                                                               // selected by
                                                               // query pick
                                                               // picker or the
                                                               // route has been
                                                               // switch to
                                                               // default
                onRouteSelected(mPlayToRouteManager.getDefaultRoute());
            }
            // The request is consumed whichever branch ran, so a later drop without a request is
            // treated as unrequested.
            mDestinationRouteId = null;
        }

        @Override
        public void onRouteSelected(MediaRouter.RouteInfo route) {
            // A type of -1 or -2 means no control serves the route: item, slideshow, timers and
            // notification are cleared and the service stops itself. Any other value is an index
            // into mControlList.
            int type = getRouteType();
            L.i(TAG, route.toString() + ":" + type);

            if (type == -2 || type == -1) {
                mCurrentControl = null;
                mLastPlayToItem = null;
                mIsSlideShow = false;
                mHandler.removeMessages(MSG_UPDATE_STATUS);
                mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
                dismissNotification();
                stopSelf();
            } else {
                mCurrentControl = mControlList.get(type);
                mCurrentControl.onRouteSelected(route);
                // Replaying the last item on the new control keeps the same media showing after a
                // device switch.
                if (mLastPlayToItem != null) {
                    mCurrentControl.setMedia(mLastPlayToItem, null);
                }
            }
            int n = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteSelected(new PacrelableRouteInfo(route));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();
        }

        @Override
        public void onRouteRemoved(MediaRouter.RouteInfo route) {
            L.i(TAG, route.toString());
            int n = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteRemoved(new PacrelableRouteInfo(route));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter.RouteInfo route) {
            L.i(TAG, route.toString());
        }

        @Override
        public void onSessionStarted(ApplicationMetadata applicationMetadata) {
        }

        @Override
        public void onRouteChanged(MediaRouter.RouteInfo route) {
            L.i(TAG, route.toString());
            int n = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteChanged(new PacrelableRouteInfo(route));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();
        }

        @Override
        public void onRouteAdded(MediaRouter.RouteInfo route) {
            L.i(TAG, route.toString());
            int n = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteAdded(new PacrelableRouteInfo(route));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();
        }
    }

    /**
     * Shows the item on the route if its URL differs from the last one, then shows or refreshes
     * the notification, keeps stream power mode on, fetches the thumbnail and rearms the slideshow
     * timer for images.
     */
    private void createNotification(PlayToItem playToItem) {
        if (playToItem == null) {
            L.w(TAG, "createNotification fail for playToItem is null");
            return;
        }
        if (mPlayerNotificationManager == null) {
            mPlayerNotificationManager = new PlayToServiceNotificationManager(this);
        }
        MediaRouter.RouteInfo routeInfo = mPlayToRouteManager.getSelectedRoute();
        if (mLastPlayToItem == null || !mLastPlayToItem.mUrl.equals(playToItem.mUrl)) {// avoid
                                                                 // blink
                                                                 // presentation
            mLastPlayToItem = playToItem;
            // mLastPlayToItem is already updated before this check, so a later route selection
            // replays it even when no control exists yet.
            if (mCurrentControl == null) {
                L.w(TAG, "createNotification fail for mCurrentControl is null");
                return;
            }
            // A device type 1 control gets the item through updatePresentationDisplay, which also
            // hands over the presentation display.
            if (mCurrentControl.getDeviceType() == 1) {
                updatePresentationDisplay();
            } else {
                mCurrentControl.setMedia(mLastPlayToItem, null);
            }
        }
        // The notification starts without an image; the thumbnail is filled in when the 3003
        // download message arrives.
        mPlayerNotificationManager.createNotification(playToItem.mTitile, routeInfo.getName(), null,
                isPlaying());
        try {
            mCcdiClient.updateStreamPowerMode(true);
        } catch (AcerCloudException e) {
            L.e(TAG, "updateStreamPowerMode error: " + e.getMessage());
        }
        // The download is tagged with mPlayingIndex, which the 3003 case compares when the result
        // comes back.
        triggerdownload(mPlayingIndex, playToItem);
        // Removing before sending keeps at most one slideshow step pending.
        if (mIsSlideShow && !isCurrentItemVideo()) {
            mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
            mHandler.sendEmptyMessageDelayed(MSG_SLIDESHOW_NEXT, SLIDESHOW_FREQUENCY);
        }
    }

    /**
     * Refreshes title, route name, image and play state only while a notification exists; it never
     * creates one.
     */
    public void updateNotification(String mediaTitle, Bitmap bitmap, boolean isPlaying) {
        MediaRouter.RouteInfo routeInfo = mPlayToRouteManager.getSelectedRoute();
        if (mPlayerNotificationManager != null) {
            mPlayerNotificationManager.updateNotificationView(mediaTitle, routeInfo.getName(), bitmap, isPlaying);
        }
    }

    public void updateNotification(boolean isPlaying) {
        if (mPlayerNotificationManager != null) {
            mPlayerNotificationManager.updateNotificationView(isPlaying);
        }
    }

    /**
     * Built lazily once the SDK client exists; returns null while mCcdiClient is null.
     */
    public MiniDmsHttpClient getMiniDmsHttpClient() {
        if (mMiniDmsHttpClient == null && mCcdiClient != null) {
            mMiniDmsHttpClient = new MiniDmsHttpClient(mCcdiClient);
        }
        return mMiniDmsHttpClient;
    }

    public MediaStoreAccess getMediaStoreAccess() {
        if (mMediaStoreAccess == null) {
            mMediaStoreAccess = new MediaStoreAccess(this);
        }
        return mMediaStoreAccess;
    }

    public ImageDownloader getImageDownloader() {
        return mImageDownloader;
    }

    /**
     * Registers at most once; later calls do nothing while mResultReceiver is set.
     */
    public void registerDlnaResultReceiver() {
        if (mResultReceiver == null) {
            mResultReceiver = new DlnaInterfaceResultReceiver(mHandler);
            registerReceiver(mResultReceiver, mResultReceiver.getIntentFilter());
            L.i(TAG, "DlnaInterfaceResultReceiver");
        }

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same stub instance.
        return mPlayToService;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service stops when a client unbinds unless a control is selected and a list is
        // cached, which lets slideshow and notification keep running unbound.
        if (mCurrentControl == null || !hasBgpCache()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    private int getRouteType() {
        return mPlayToRouteManager.getSelectRouteType();
    }

    /**
     * Sends one status to every status client and returns how many were called; playItem uses that
     * count.
     */
    public int onMediaStatusChanged(double streamPosition, double streamDuration, double volume, int playerState) {
        int n = mPlayToStatusCallback.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mPlayToStatusCallback.getBroadcastItem(i).onStatusChanged(streamPosition, streamDuration, volume,
                        playerState);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        mPlayToStatusCallback.finishBroadcast();
        return n;
    }

    /**
     * isTransit true is what the slideshow timer passes and skips non-image items; false steps to
     * the neighbouring item whatever its type.
     */
    public boolean playNext(boolean isTransit) {
        return playItem(PLAY_NEXT, isTransit);
    }

    public boolean playPrev(boolean isTransit) {
        return playItem(PLAY_PREV, isTransit);
    }

    /***
     * 
     * @param isTransit
     *        false if the operation is issued by user, transit images if true
     *        and transit all medias otherwise.
     */
    private boolean playItem(int isNext, boolean isTransit) {
        // Pending steps and polls are cancelled first so none can fire in the middle of the item
        // change.
        mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
        mHandler.removeMessages(MSG_UPDATE_STATUS);
        if (mCurrentControl == null) {
            return false;
        }
        // onMediaStatusChanged returns how many status callbacks it reached. A client on screen
        // steps its own slideshow, so an automatic step stops here; with nothing cached the
        // service stops.
        int clientCount = onMediaStatusChanged(0, 0, 0, 30013);
        if (!hasBgpCache()) {// exception handle
            stopSelf();
            return false;
        }
        if (clientCount > 0 && isTransit) {
            return false;
        }

        // The current item is paused before the next one is chosen.
        mCurrentControl.pause();
        int cacheSize = 0;
        int playingIndex;
        int mediaType;
        boolean isPlayToCache = false;
        PlayToItem nextPlayToItem = null;
        BasePlayToItem nextBaseIem = null;

        List<PlayToItem> playToItems = mPlayToItems;
        List<BasePlayToItem> basePlayToItems = mBasePlayToItems;
        // The ready list wins when both lists have items; with neither, nothing is played and
        // false is returned.
        if (playToItems != null && playToItems.size() > 0) {
            isPlayToCache = true;
            cacheSize = playToItems.size();
        } else if (basePlayToItems != null && basePlayToItems.size() > 0) {
            isPlayToCache = false;
            cacheSize = basePlayToItems.size();
        } else {
            L.w(TAG, "abnormal playto cache is empty");
            return false;
        }
        playingIndex = mPlayingIndex;
        nextPlayToItem = null;
        nextBaseIem = null;
        // At most cacheSize steps are taken; a transit step skips non-image items until it finds
        // an image or comes back to the start. For [image, video, video] starting at 0, PLAY_NEXT
        // checks 1 and 2, then stops back at 0.
        for (int i = 0; i < cacheSize; i++) {
            // Adding cacheSize keeps the sum non-negative: with 5 items, index 0 and PLAY_PREV
            // give (0 + 5 - 1) % 5 = 4, and the initial INVVLID_INDEX with PLAY_NEXT gives (-1 + 5
            // + 1) % 5 = 0.
            playingIndex = (playingIndex + cacheSize + isNext) % cacheSize;
            if (isPlayToCache) {
                nextPlayToItem = playToItems.get(playingIndex);
                mediaType = nextPlayToItem.mMediaType;
            } else {
                nextBaseIem = basePlayToItems.get(playingIndex);
                mediaType = nextBaseIem.mMediaType;
            }
            // media type 0 is image
            if (!isTransit || mediaType == 0 || playingIndex == mPlayingIndex) {
                break;
            }
        }
        // Coming back to the start means no other candidate, which also happens with a one-item
        // list: a video is reloaded, while an image ends the slideshow and the notification shows
        // paused.
        if (playingIndex == mPlayingIndex) {
            if (isCurrentItemVideo()) {
                mCurrentControl.setMedia(mLastPlayToItem, null);
                return false;
            } else {
                if (mLastPlayToItem != null) {
                    mIsSlideShow = false;
                    updateNotification(false);
                    return false;
                }
            }

        }
        // A resolved item plays at once; a base item is first fetched on a background thread,
        // terminating any older next-item fetch still running.
        mPlayingIndex = playingIndex;
        if (nextPlayToItem != null) {
            startPlayNext(nextPlayToItem);
        } else if (nextBaseIem != null) {
            if (mFetchNextTask != null) {
                mFetchNextTask.terminate();
            }
            mFetchNextTask = new FetchDataTask(FetchDataTask.ACTION_PLAY_NEXT);
            mFetchNextTask.execute(nextBaseIem);
        }
        return true;
    }

    /**
     * Fetches the thumbnail, records the item, updates the notification and sends the item to the
     * current control; a video shows as paused, an image shows the slideshow state.
     */
    private void startPlayNext(PlayToItem playToItem) {
        if (playToItem == null) {
            L.w(TAG, "startPlayNext fail for playToItem is null");
            return;
        }

        triggerdownload(mPlayingIndex, playToItem);
        mLastPlayToItem = playToItem;
        if (isCurrentItemVideo()) {
            updateNotification(playToItem.mTitile, null, false);
        } else {
            updateNotification(playToItem.mTitile, null, mIsSlideShow);
        }
        mCurrentControl.setMedia(mLastPlayToItem, null);
    }

    /**
     * True when either list holds at least one item.
     */
    private boolean hasBgpCache() {
        return (mPlayToItems != null && mPlayToItems.size() > 0)
                || (mBasePlayToItems != null && mBasePlayToItems.size() > 0);
    }

    private void dismissNotification() {
        // Stream power mode is switched off on a new thread, and only when that succeeds is
        // MSG_DESTORY_CCD_SDK posted; the notification is cancelled at once on the calling thread.
        new Thread() {
            public void run() {
                try {
                    mCcdiClient.updateStreamPowerMode(false);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DESTORY_CCD_SDK));
                } catch (AcerCloudException e) {
                    L.e(TAG, "updateStreamPowerMode error: " + e.getMessage());
                }
            }
        }.start();

        if (mPlayerNotificationManager != null) {
            mPlayerNotificationManager.cancelNotification();
            mPlayerNotificationManager = null;
        }
    }

    /**
     * Runs status polling, slideshow steps, thumbnail results, result URLs and the SDK teardown on
     * the service's handler thread.
     */
    private class PlayToServiceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_STATUS:
                    // Each poll refreshes mStatusHolder from the control; in state 30013 no status
                    // is sent and the poll is not re-queued, so polling stays off until
                    // MSG_UPDATE_STATUS is sent again.
                    if (mCurrentControl != null) {
                        mCurrentControl.updateStatusHolder(mStatusHolder);
                        int playerState = mStatusHolder.playerState;
                        if (playerState != 30013) {
                            // Volume is passed through the control's getAndroidVoulme before
                            // clients see it.
                            double volume = mCurrentControl.getAndroidVoulme(mStatusHolder.volume);
                            double streamPosition = mStatusHolder.streamPosition;
                            double streamDuration = mStatusHolder.streamDuration;
                            onMediaStatusChanged(streamPosition, streamDuration, volume, playerState);
                            mHandler.removeMessages(MSG_UPDATE_STATUS);
                            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, UPDATE_STATUS_FREQUENCY);
                        }
                        // The notification's play state is refreshed on every poll, including the
                        // one that stops polling.
                        updateNotification(isPlaying());
                    }
                    break;
                case MSG_SLIDESHOW_NEXT:
                    // A step runs only while the slideshow is on, a non-default route is selected
                    // and a list is cached.
                    if (mIsSlideShow && mPlayToRouteManager != null
                            && !mPlayToRouteManager.getSelectedRoute().isDefault() && hasBgpCache()) {
                        playNext(true);
                    }
                    break;
                case 3003:
                    // arg1 carries the position the thumbnail was requested for; if that is no
                    // longer mPlayingIndex the bitmap is recycled and dropped, so a late download
                    // cannot replace the current image.
                    ImageDLItem dlItem = (ImageDLItem) msg.obj;
                    if (mPlayingIndex != msg.arg1) {
                        if (dlItem.bitmap != null && !dlItem.bitmap.isRecycled()) {
                            dlItem.bitmap.recycle();
                        }
                        break;
                    }
                    if(dlItem.bitmap == null || dlItem.bitmap.isRecycled()){
                        L.i(TAG, "recycled bitmap");
                        break;
                    }
                    // Without a notification one is created for the last item, which starts a
                    // fresh download whose result then fills in the image.
                    if (mPlayerNotificationManager != null) {
                        mPlayerNotificationManager.updateNotificationView(dlItem.bitmap);
                    } else {
                        if (mLastPlayToItem != null) {
                            createNotification(mLastPlayToItem);
                        }
                    }
                    break;
                case 7001:
                    L.i(TAG, "[PlayTo] MSG_DLNA_INTERFACE_NOTIFY_GET_URL");
                    // The URL comes from an intent extra; the literal string "file no exist"
                    // counts as no result.
                    Intent intent = (Intent) msg.obj;
                    String resultUrl = null;
                    if (intent != null) {
                        resultUrl = intent.getStringExtra("com.galdador.AcerDLNAInterface.VALUE_RESULT_URL");
                    }
                    // URL-encode the part of the url that follows "/res/"
                    if (resultUrl != null && !resultUrl.equals("file no exist")) {
                        // Everything after the first "/res/" is URL-encoded and joined back to the
                        // prefix: for "x/res/a b.jpg", nStart is 1 + 5 = 6, the tail "a b.jpg"
                        // encodes to "a+b.jpg" and mTransUrl becomes "x/res/a+b.jpg". Without
                        // "/res/", indexOf gives -1 and nStart is 4.
                        int nStart = resultUrl.indexOf("/res/") + "/res/".length();
                        int nEnd = resultUrl.lastIndexOf('.');
                        String urlLimite = "";
                        if (nStart > nEnd) {
                            nEnd = resultUrl.length();
                        }
                        try {
                            urlLimite = URLEncoder.encode(resultUrl.substring(nStart), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            urlLimite = null;
                            L.e(TAG, "UnsupportedEncodingException:" + resultUrl);
                        }
                        // The encoded URL is loaded only when a control and a last item exist;
                        // otherwise the result is dropped.
                        if (urlLimite != null && mCurrentControl != null && mLastPlayToItem != null) {
                            mLastPlayToItem.mTransUrl = resultUrl.substring(0, nStart) + urlLimite;
                            mCurrentControl.loadMediaContent(mLastPlayToItem);
                        }
                    }
                    break;
                case MSG_DESTORY_CCD_SDK:
                    // Teardown happens only after onDestroy set mIsDestory; a dismissal during a
                    // route change or a new setMedia leaves the SDK running.
                    if (mCcdiClient != null && mIsDestory) {
                        L.i(TAG, "ccd deInitSDK after doing dismissNotification()");
                        try {
                            mCcdiClient.deInitSDK();
                        } catch (AcerCloudIllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    L.w(TAG, msg.what + ":" + msg.toString());
                    break;
            }
        }
    };

    /**
     * Binder entry points for clients. They run on binder threads, so most wrap their work in a
     * Runnable posted to mHandler; the getters, the status callback calls, clearMedia and the
     * first checks of the list setters touch fields directly.
     */
    private final IPlayToService.Stub mPlayToService = new IPlayToService.Stub() {

        @Override
        public void increaseVolume() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.increaseVolume();
                    }
                }

            });
        }

        @Override
        public void decreaseVolume() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.decreaseVolume();
                    }
                }

            });
        }

        @Override
        public void setVolume(final int volume) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.setVolume(volume);
                        L.i(TAG, "CHANGE VOLUME" + volume + " , translate=:"
                                + mCurrentControl.getDeviceVoulme(volume));
                    }
                }
            });
        }

        @Override
        public void play() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.play();
                    }
                }
            });
        }

        @Override
        public void resume() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.resume();
                    }
                }
            });
        }

        @Override
        public void pause() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.pause();
                    }

                }
            });
        }

        @Override
        public void seekTo(final double position) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.seekTo(position);
                    }
                }
            });
        }

        @Override
        public void setMedia(final PlayToItem playToItem, final String dmsUuid, final boolean isMirrorMode)
                throws RemoteException {
            L.i(TAG, "setMedia:" + playToItem.mUrl);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    MediaRouter.RouteInfo routeInfo = mPlayToRouteManager.getSelectedRoute();
                    // Ignored when no route other than the default is selected, no control exists
                    // or the item has no URL.
                    if (routeInfo == null || routeInfo.isDefault() || mCurrentControl == null || playToItem == null
                            || playToItem.mUrl == null) {
                        return;
                    }

                    // Any notification is cleared first; this path never creates a new one.
                    dismissNotification();
                    // user operates another service
                    if (isMirrorMode && mCurrentControl.getDeviceType() == 1) {// selected
                                                                                      // "presentation"
                        // has shown on other display service
                        mLastPlayToItem = null;
                        // The presentation is cleared, mLastPlayToItem is null, and clients are
                        // still told the media is ready.
                        mCurrentControl.onRoutePresentationDisplayChanged(null);
                        OnMediaHasShowOnOtherDisplay(true);
                    } else {
                        // Same URL as the last item: nothing is reloaded; clients hear it is ready
                        // only if it already finished loading, and a video control is told its
                        // content is open.
                        if (mLastPlayToItem != null && mLastPlayToItem.mUrl.equals(playToItem.mUrl)) {
                            if (mLastPlayToItem.mIsLoadingCompleted) {
                                OnMediaHasShowOnOtherDisplay(true);
                            }
                            if(isCurrentItemVideo()){
                                mCurrentControl.onMediaContentOpened();
                            }
                        } else {
                            // A new item starts as not loaded; it goes through the presentation
                            // display when one exists, otherwise straight to the control with
                            // dmsUuid.
                            mLastPlayToItem = playToItem;
                            mLastPlayToItem.mIsLoadingCompleted = false;
                            if (!updatePresentationDisplay()) {
                                mCurrentControl.setMedia(playToItem, dmsUuid);
                            }
                        }
                    }
                }

            });
        }

        @Override
        public void registerPlayToStatusCallback(IPlayToStatusCallback playToStatusCallback) throws RemoteException {
            mPlayToStatusCallback.register(playToStatusCallback);
            L.i(TAG, "register IPlayToStatusCallback");
            // Registering a status client while a device type 1 control is current also sends the
            // route manager's pause-playback broadcast.
            if (mCurrentControl != null && mCurrentControl.getDeviceType() == 1) {
                PlayToRouteManager.sendPausePlaybackBroadcast(PlayToService.this);
            }
        }

        @Override
        public void unregisterPlayToStatusCallback(IPlayToStatusCallback playToStatusCallback) throws RemoteException {
            mPlayToStatusCallback.unregister(playToStatusCallback);
            L.i(TAG, "unregister IPlayToStatusCallback");
        }

        @Override
        public void registerMediaRouteCallback(final IMediaRouteCallback mediaRouteCallback) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    L.i(TAG, "register IMediaRouteCallback");
                    mMediaRouteCallback.register(mediaRouteCallback);
                    // An empty begin/finish pair reads the client count; only when this is the
                    // first client (count 1) is the SDK initialised again with true, whose
                    // listener then switches callbacks to mode 4.
                    int n = mMediaRouteCallback.beginBroadcast();
                    mMediaRouteCallback.finishBroadcast();
                    if (n == 1) {
                        try {
                            mCcdiClient.initSDK(mSDKIniListener, true);
                        } catch (AcerCloudIllegalArgumentException e) {
                            L.e(TAG, "mCcdiClient has AcerCloudIllegalArgumentException!");
                            e.printStackTrace();
                        } catch (AcerCloudIllegalStateException e) {
                            L.e(TAG, "mCcdiClient has AcerCloudIllegalStateException!");
                            e.printStackTrace();
                        }
                    }
                }

            });

        }

        @Override
        public void unregisterMediaRouteCallback(final IMediaRouteCallback mediaRouteCallback) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    L.i(TAG, "unregister IMediaRouteCallback");
                    mMediaRouteCallback.unregister(mediaRouteCallback);
                    int n = mMediaRouteCallback.beginBroadcast();
                    mMediaRouteCallback.finishBroadcast();
                    // When the last route client leaves, route callbacks are switched to mode -1.
                    if (n == 0) {
                        mPlayToRouteManager.changeCallbackMode(-1);
                    }
                }

            });
        }

        @Override
        public void setPlayToItems(List<PlayToItem> playToItems, final int selectIndex, boolean isSlideShow)
                throws RemoteException {
            L.i(TAG, "selectIndex" + selectIndex + ", items:" + (playToItems == null ? "null" : playToItems.size())
                    + ",playingState" + isSlideShow);
            // A null or empty list keeps the previous list, index and slideshow flag, but the base
            // list is cleared either way.
            if (playToItems != null && playToItems.size() > 0) {
                mPlayToItems = playToItems;
                mPlayingIndex = selectIndex;
                mIsSlideShow = isSlideShow;
            }
            mBasePlayToItems = null;
            // The notification is built only when selectIndex fits the list and a control is
            // selected.
            if (mPlayToItems == null || mPlayToItems.size() <= selectIndex || mCurrentControl == null) {
                return;
            }
            // Dropping the pending step lets createNotification arm a fresh 5000 ms delay for the
            // new item.
            mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    List<PlayToItem> playToItems = mPlayToItems;
                    if(playToItems == null){
                        L.i(TAG, "playToItemList is null");
                        return;
                    }
                    PlayToItem playToItem = playToItems.get(selectIndex);
                    createNotification(playToItem);
                }
            });
        }

        @Override
        public void setBasePlayToItems(List<BasePlayToItem> basePlayToItems, int selectIndex, boolean isSlideShow,
                boolean isSortByDateDESC) throws RemoteException {
            L.i(TAG, (basePlayToItems == null ? "null" : basePlayToItems.size()) + ":" + selectIndex + ":"
                    + isSlideShow);
            // mIsSortByDateDESC is only stored here for clients to read back through
            // isSortByDateDESC.
            if (basePlayToItems != null && basePlayToItems.size() > 0) {
                mBasePlayToItems = basePlayToItems;
                mPlayingIndex = selectIndex;
                mIsSlideShow = isSlideShow;
                mIsSortByDateDESC = isSortByDateDESC;
            }
            mPlayToItems = null;
            if (mBasePlayToItems == null || mBasePlayToItems.size() <= selectIndex || mCurrentControl == null) {
                return;
            }
            mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // An older notification fetch is terminated so only the newest selection
                    // creates the notification.
                    if (mFetchNotifyTask != null) {
                        mFetchNotifyTask.terminate();
                    }
                    List<BasePlayToItem> baseItems = mBasePlayToItems;
                    if (baseItems != null) {
                        mFetchNotifyTask = new FetchDataTask(FetchDataTask.ACTION_CREATE_NOTIFICATION);
                        mFetchNotifyTask.execute(baseItems.get(mPlayingIndex));
                    }
                }
            });
        }

        @Override
        public void playPause() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPlayPauseCmd();
                }
            });
        }

        @Override
        public void setSelectedRouteId(final String selectedRouteId) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A request for the route already selected is ignored, so mDestinationRouteId
                    // is only set when a switch will follow.
                    if (mPlayToRouteManager == null || selectedRouteId == null
                            || selectedRouteId.equals(mPlayToRouteManager.getSelectedRouteId())) {
                        return;
                    }
                    mDestinationRouteId = selectedRouteId;
                    mPlayToRouteManager.setRouteById(selectedRouteId);
                }
            });
        }

        @Override
        public int getNowPlayingIndex() throws RemoteException {
            return mPlayingIndex;
        }

        @Override
        public List<PlayToItem> getPlayToItems() throws RemoteException {
            // Without a ready list, clients get a new list holding just the last item, or an empty
            // one; null is never returned.
            if (mPlayToItems != null && mPlayToItems.size() > 0) {
                return mPlayToItems;
            } else {
                ArrayList<PlayToItem> noLabelList = new ArrayList<PlayToItem>();
                if (mLastPlayToItem != null) {
                    noLabelList.add(mLastPlayToItem);
                }
                return noLabelList;
            }
        }

        @Override
        public List<BasePlayToItem> getBasePlayToItems() throws RemoteException {
            return mBasePlayToItems != null ? mBasePlayToItems : new ArrayList<BasePlayToItem>();
        }

        @Override
        public boolean getNowPlayingState() throws RemoteException {
            // Reports the slideshow flag, and false whenever the current item is a video.
            return !isCurrentItemVideo() && mIsSlideShow;
        }

        @Override
        public void updateRouteInfo() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    int n = mMediaRouteCallback.beginBroadcast();
                    // Every early return still calls finishBroadcast, which has to follow each
                    // beginBroadcast.
                    if (n < 1) {
                        mMediaRouteCallback.finishBroadcast();
                        return;
                    }
                    List<PacrelableRouteInfo> lists = mPlayToRouteManager.getPacrelableRoutes();
                    if (lists == null) {
                        mMediaRouteCallback.finishBroadcast();
                        return;
                    }
                    for (int i = 0; i < n; i++) {
                        try {
                            mMediaRouteCallback.getBroadcastItem(i).onGetRouteListFromService(lists);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    mMediaRouteCallback.finishBroadcast();
                }

            });
        }

        @Override
        public void changeMediaRouteCallbackMode(final int mode) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mPlayToRouteManager.changeCallbackMode(mode);
                }
            });
        }

        @Override
        public boolean isSortByDateDESC() throws RemoteException {
            return mIsSortByDateDESC;
        }

        @Override
        public void clearMedia() throws RemoteException {
            // Clears both lists and the index without touching the control or notification; the
            // next playItem then finds no cache and stops the service.
            mBasePlayToItems = null;
            mPlayToItems = null;
            mPlayingIndex = INVVLID_INDEX;
        }

        @Override
        public void changeToMirrorMode() throws RemoteException {
            // Checked on the binder thread and again on mHandler, since the control can change in
            // between.
            if (mCurrentControl == null || mCurrentControl.getDeviceType() != 1) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentControl != null
                            && mCurrentControl.getDeviceType() == 1) {
                        mLastPlayToItem = null;
                        mCurrentControl.onRoutePresentationDisplayChanged(null);
                    }
                }

            });
        }
    };

    /**
     * Resolves one BasePlayToItem to a PlayToItem with a content query chosen by media source,
     * then either creates the notification or plays the item, according to the action it was built
     * with.
     */
    private class FetchDataTask extends AsyncTask<BasePlayToItem, Void, PlayToItem> {
        public static final int ACTION_PLAY_NEXT = 0;
        public static final int ACTION_CREATE_NOTIFICATION = 1;
        private int mAction;
        private boolean mIsTerminated = false;

        public FetchDataTask(int action) {
            super();
            mAction = action;
        }

        /**
         * Sets a flag as well as cancelling; doInBackground checks it once at the start and
         * onPostExecute drops the result when it is set.
         */
        public void terminate() {
            L.i(TAG, "FetchDataTask terminated");
            mIsTerminated = true;
            this.cancel(true);
        }

        @Override
        protected PlayToItem doInBackground(BasePlayToItem... params) {
            L.i(TAG, "FetchDataTask begin, action = " + mAction + " " + this);
            PlayToItem nextPlayToItem = null;
            if (mIsTerminated) {
                L.i(TAG, "FetchDataTask end for being terminated: " + this);
                return null;
            }
            if (params == null || params.length <= 0 || params[0] == null) {
                L.i(TAG, "FetchDataTask end for bad arguments");
                return null;
            }
            BasePlayToItem playToItem = params[0];
            // Sources 2, 6 and 1 are queried; any other source returns null and nothing is shown.
            switch (playToItem.mMediaSource) {
                case 2:
                    nextPlayToItem = queryCloud(playToItem);
                    break;
                case 6:
                    nextPlayToItem = queryPicStream(playToItem);
                    break;
                case 1:
                    nextPlayToItem = queryLocal(playToItem);
                    break;
            }

            return nextPlayToItem;
        }

        @Override
        protected void onPostExecute(PlayToItem result) {
            L.i(TAG, "FetchDataTask onPostExecute result: " + (result!=null?result.toString():"null"));
            if (mIsTerminated) {
                return;
            }
            if (result != null) {
                switch (mAction) {
                    case ACTION_CREATE_NOTIFICATION:
                        createNotification(result);
                        break;
                    case ACTION_PLAY_NEXT:
                        startPlayNext(result);
                        break;
                }
            }
        }

        private PlayToItem queryPicStream(BasePlayToItem playToItem) {
            PlayToItem result = null;
            // The device id comes from shared settings with -1 as default; CloudMediaManager
            // builds the table URI from it, and a null URI yields no item.
            long psnId = Sys.getCloudPCInfoInGlobalSP(PlayToService.this, "cloud_pc_device_id",
                    -1L);
            Uri uri = CloudMediaManager.getMediaTableUri(PlayToService.this, psnId);
            if (uri == null) {
                return result;
            }
            Cursor cursor = null;
            try {
                // Selects the row whose _id equals the item's mDBid; only the first row is parsed,
                // and any exception yields null.
                cursor = getContentResolver().query(uri, DataManager.PROJECTION_PICSTREAM_PLAYTO_ITEM,
                        "_id=?", new String[] { String.valueOf(playToItem.mDBid) }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = DataManager.parsePicStreamToPlayToItem(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        private PlayToItem queryCloud(BasePlayToItem playToItem) {
            PlayToItem result = null;
            long psnId = Sys.getCloudPCInfoInGlobalSP(PlayToService.this, "cloud_pc_device_id",
                    -1L);
            Uri uri = CloudMediaManager.getMediaTableUri(PlayToService.this, psnId);
            if (uri == null) {
                return result;
            }
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, DataManager.PROJECTION_CLOUD_PHOTO_PLAYTO_ITEM,
                        "_id=?", new String[] { String.valueOf(playToItem.mDBid) }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The id is passed as 16 zero-padded lowercase hex digits: 255 becomes
                    // "00000000000000ff" and -1 becomes "ffffffffffffffff".
                    result = DataManager.parseCloudToPlayToItem(cursor, String.format("%016x", psnId),
                            10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }

        private PlayToItem queryLocal(BasePlayToItem playToItem) {
            PlayToItem result = null;
            Uri uri = null;
            // Media type 0 reads the image table and every other type the video table; the parsed
            // item then takes the base item's media type.
            if (playToItem.mMediaType == 0) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, DataManager.PROJECTION_LOCAL_PLAYTO_ITEM,
                        "_id=?", new String[] { String.valueOf(playToItem.mDBid) }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = DataManager.parseLocalPlayToItem(cursor);
                    result.mMediaType = playToItem.mMediaType;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }

    }

    /**
     * Starts a thumbnail download whose callback reports to mHandler tagged with position; the
     * media source picks the download type and which key is passed.
     */
    public void triggerdownload(int position, PlayToItem playToItem) {
        int mediaType = playToItem.mMediaType;
        int mediaSource = playToItem.mMediaSource;
        long timeToken = System.currentTimeMillis();
        ImageDLItem dlItem = new ImageDLItem();
        String objectId = null;
        long dbId = -1;
        int dlType;

        // Source 1 passes the database id with a type chosen by image or video; source 2 passes
        // object id and orientation and changes type when the thumbnail path starts with "/mnt";
        // sources 4, 6 and 8 pass only the URL; any other source downloads nothing.
        switch (mediaSource) {
            case 1:
                dbId = playToItem.mDbid;
                dlType = (mediaType == 0) ? 4
                        : 5;
                break;
            case 2:
                objectId = playToItem.mObjectID;
                dlItem.orientation = playToItem.mOrientation;
                dlType = 2;
                if (playToItem.mThumbUrl.startsWith("/mnt")) {
                    dlType = 3;
                }
                break;
            case 4:
                dlType = 1;
                break;
            case 6:
            case 8:
                dlType = 3;
                break;
            default:
                return;
        }

        ImageDLCallback callback = new ImageDLCallback(dlItem, position, timeToken, mHandler);
        callback.setIgnoreToken(true);
        mImageDownloader.download(playToItem.mThumbUrl, objectId, dbId, callback, dlType);
    }

    /**
     * false selects the default route and ends the slideshow; true marks the last item loaded.
     * Either way clients receive onSetMediaResult, and an image in a running slideshow gets its
     * next step 5000 ms later.
     */
    public void OnMediaHasShowOnOtherDisplay(boolean isReady) {
        if (!isReady) {
            mPlayToRouteManager.selectDefaultRoute();
            mIsSlideShow = false;
        } else if (mLastPlayToItem != null) {
            mLastPlayToItem.mIsLoadingCompleted = true;
        }
        mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
        int n = mPlayToStatusCallback.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mPlayToStatusCallback.getBroadcastItem(i).onSetMediaResult(isReady);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mPlayToStatusCallback.finishBroadcast();
        if (mIsSlideShow && !isCurrentItemVideo()) {
            mHandler.sendEmptyMessageDelayed(MSG_SLIDESHOW_NEXT, SLIDESHOW_FREQUENCY);
        }
    }

    private void onPlayPauseCmd() {
        // A video toggles on the control and takes the state it returns; an image flips the
        // slideshow flag and schedules a step when it turns on; with no control or item the
        // notification simply shows paused.
        mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
        boolean newPlayingState = mIsSlideShow;
        if (mCurrentControl == null || mLastPlayToItem == null) {
            newPlayingState = false;
        } else if (isCurrentItemVideo()) {
            newPlayingState = mCurrentControl.playPause();
        } else {
            mIsSlideShow = !mIsSlideShow;
            newPlayingState = mIsSlideShow;
            if (mIsSlideShow) {
                if (mCurrentControl.getDeviceType() == 1) {
                    // in miracast mode, only presentation will
                    // send to the second screen, player state has
                    // paused, setMedia will clear buffer of video, will
                    // trigger load image again
                    mCurrentControl.play();
                }
                mHandler.sendEmptyMessageDelayed(MSG_SLIDESHOW_NEXT, SLIDESHOW_FREQUENCY);
            }
        }
        updateNotification(newPlayingState);
    }

    private boolean isPlaying() {
        // Images report the slideshow flag, videos the control's own playing state.
        if (!isCurrentItemVideo()) {
            return mIsSlideShow;
        } else {
            if (mCurrentControl == null) {
                return false;
            } else {
                return mCurrentControl.isPlaying();
            }
        }
    }

    public boolean isCurrentItemVideo() {
        // Any media type other than 0 counts as video; with no last item this is false.
        return mLastPlayToItem != null && (mLastPlayToItem.mMediaType != 0);
    }

    public void stopSlideShow() {
        // Cancels the pending step and clears the flag, without touching the notification.
        mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
        mIsSlideShow = false;

    }

    /**
     * Mutable fields a control writes in updateStatusHolder; one instance is reused for every
     * poll.
     */
    public class StatusHolder {
        public double streamDuration;
        public double streamPosition;
        public double volume;
        public int playerState;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("streamDuration:").append(streamDuration);
            builder.append(",streamPosition:").append(streamPosition);
            builder.append(",volume:").append(volume);
            builder.append(",playerState:").append(playerState);
            return builder.toString();
        }
    }

    /**
     * Sends one status snapshot like the poll does, but neither re-queues a poll nor updates the
     * notification.
     */
    public void notifyPlayerStop() {
        if (mCurrentControl != null) {
            mCurrentControl.updateStatusHolder(mStatusHolder);
            int playerState = mStatusHolder.playerState;
            if (playerState != 30013) {
                double volume = mCurrentControl.getAndroidVoulme(mStatusHolder.volume);
                double streamPosition = mStatusHolder.streamPosition;
                double streamDuration = mStatusHolder.streamDuration;
                onMediaStatusChanged(streamPosition, streamDuration, volume, playerState);
            }
        }
    }

    /**
     * next and previous end the slideshow and step with isTransit false, so videos are not
     * skipped; stop clears the item, tells the control, cancels timers, dismisses the notification
     * and stops the service. Every action is ignored while no control is selected.
     */
    public class CmdBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.i(TAG, "mIntentReceiver.onReceive() action= " + action);
            if (action != null && mCurrentControl != null) {
                if ("next".equals(action)) {
                    mIsSlideShow = false;
                    updateNotification(false);
                    playItem(PLAY_NEXT, false);
                } else if ("previous".equals(action)) {
                    mIsSlideShow = false;
                    updateNotification(false);
                    playItem(PLAY_PREV, false);
                } else if ("togglepause".equals(action)) {
                    onPlayPauseCmd();
                } else if ("stop".equals(action)) {
                    mIsSlideShow = false;
                    mLastPlayToItem = null;
                    mCurrentControl.onNotificationClosed();
                    mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
                    mHandler.removeMessages(MSG_UPDATE_STATUS);
                    dismissNotification();
                    stopSelf();
                }
            }
        }
    }
}
