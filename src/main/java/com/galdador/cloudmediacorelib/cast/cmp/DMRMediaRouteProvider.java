/*
 * Publishes one remote-playback media route for each DLNA renderer stored in the local DBManager
 * cache. The constructor builds the app-specific control filter, then publishes immediately, and
 * any change to the discovery request publishes again. Each publish reads the device count and
 * rows of type 2 on a background thread. onPostExecute then builds the route descriptors on the
 * main thread and passes them to setDescriptor.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;

public class DMRMediaRouteProvider extends MediaRouteProvider {
    private static String TAG = DMRMediaRouteProvider.class.getSimpleName();

    private Context mContext;
    private DBManager mDBManager;
    private IntentFilter mIntentFilter;

    public static final String CATEGORY_MUSIC_DMR_PROVIDER =
            "com.galdador.c5music.CATEGORY_DMR_ROUTE";
    public static final String CATEGORY_VIDEO_DMR_PROVIDER =
            "com.galdador.c5video.CATEGORY_DMR_ROUTE";
    public static final String CATEGORY_PHOTO_DMR_PROVIDER =
            "com.galdador.c5photo.CATEGORY_DMR_ROUTE";

    public DMRMediaRouteProvider(Context context) {
        super(context);
        mContext = context;
        mDBManager = new DBManager(context);
        mIntentFilter = new IntentFilter();
        // The filter must exist before publishRoutes runs, because every route descriptor built in
        // onPostExecute adds mIntentFilter as its control filter.
        mIntentFilter.addCategory(getDmrRouteCategory(mContext));
        publishRoutes();
    }

    public void publishRoutes() {
        new AsyncTask<Void, Integer, DlnaDevice[]>() {
            @Override
            protected DlnaDevice[] doInBackground(Void... params) {
                if (mDBManager == null) {
                    return null;
                }

                int count = 0;
                L.i(TAG, "start to query dmr");
                DlnaDevice[] DMRs = null;
                // device type 2 is DMR
                count = (int) mDBManager.getDeviceCount(2);
                // A zero or negative count leaves DMRs null, so onPostExecute clears the
                // descriptor instead of publishing an empty list.
                if (count > 0) {
                    DMRs = mDBManager.getDevicesByPos(0, count, 2);
                }
                L.i(TAG, "dmr count is " + count);

                return DMRs;
            }

            @Override
            protected void onPostExecute(DlnaDevice[] result) {
                MediaRouteProviderDescriptor.Builder routeDescriptorBuilder =
                        new MediaRouteProviderDescriptor.Builder();
                if (result != null) {
                    for (DlnaDevice DMR : result) {
                        // Null array entries are skipped. A non-null array whose entries are all
                        // null still yields a descriptor with zero routes.
                        if (DMR != null) {
                            L.i(TAG, "dmr name: " + DMR.getDeviceName() + " uuid: " + DMR.getUuid());
                            // The device UUID serves as both the route id and its description,
                            // while the device name is the label users see.
                            MediaRouteDescriptor descriptor = new MediaRouteDescriptor.Builder
                                    (DMR.getUuid(), DMR.getDeviceName())
                                    .setDescription(DMR.getUuid())
                                    .addControlFilter(mIntentFilter)
                                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                                    .build();
                            routeDescriptorBuilder.addRoute(descriptor);
                        }
                    }
                    setDescriptor(routeDescriptorBuilder.build());
                } else {
                    // A null result, from a missing DBManager or zero devices, withdraws every
                    // route this provider published.
                    setDescriptor(null);
                }
            }
        }.execute();
    }

    /**
     * Maps app type 0, 1 and 2 to the music, video and photo DMR categories; any other value gives
     * null.
     */
    public static String getDmrRouteCategory(int appType) {
        String result;
        switch (appType) {
            case 0:
                result = CATEGORY_MUSIC_DMR_PROVIDER;
                break;
            case 1:
                result = CATEGORY_VIDEO_DMR_PROVIDER;
                break;
            case 2:
                result = CATEGORY_PHOTO_DMR_PROVIDER;
                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * Returns null for a null context; otherwise it maps the app type read from the application
     * info.
     */
    public static String getDmrRouteCategory(Context context) {
        if (context == null) {
            return null;
        }

        int appType = Sys.getAcerCloudAppType(context.getApplicationInfo());
        String category = getDmrRouteCategory(appType);

        return category;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        super.onDiscoveryRequestChanged(request);

        // Re-queries the database so the published renderer list follows any devices added to or
        // removed from the cache.
        publishRoutes();
    }
}
