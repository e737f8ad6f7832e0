/*
 * Publishes at most one remote-playback media route, standing for the user's cloud PC, to the
 * support MediaRouter. The constructor starts asynchronous SDK initialisation through CcdiClient.
 * A successful callback stores the LocalPlayToManager, loads the device name and calls
 * publishRoutes. publishRoutes checks the stored device id, the connection state and a trial
 * remote launch on a background thread, then sets or clears the provider descriptor on the main
 * thread. Every change to the discovery request repeats that publish, and the route name is kept
 * in a static field shared by all instances.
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
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.LocalPlayToManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;

public class CloudPCMediaProvider extends MediaRouteProvider {
    private static String TAG = CloudPCMediaProvider.class.getSimpleName();
    public static final String ROUTEINFO_CLOUD_ROUTE_ID = "fake.cloudpc.render";
    /**
     * Null until the SDK init callback first succeeds. publishRoutes reads it only after
     * isLegalRemoteExecutionToCloudPC has passed, and that check needs mLocalPlayToManager, which
     * is assigned in the same callback.
     */
    public static String ROUTEINFO_CLOUD_NAME;
    public static String ROUTEINFO_CLOUD_DESC = "";


    public static final String CATEGORY_MUSIC_CLOUD_PROVIDER =
            "com.galdador.c5music.CATEGORY_CLOUDPC_ROUTE";
    public static final String CATEGORY_VIDEO_CLOUD_PROVIDER =
            "com.galdador.c5video.CATEGORY_CLOUDPC_ROUTE";
    public static final String CATEGORY_PHOTO_CLOUD_PROVIDER =
            "com.galdador.c5photo.CATEGORY_CLOUDPC_ROUTE";

    private Context mContext;
    private CcdiClient mCcdiClient;
    private LocalPlayToManager mLocalPlayToManager;
    /**
     * Rewritten by hasCloudPCRender on every publish and then read by
     * isLegalRemoteExecutionToCloudPC. The left-to-right && in publishRoutes guarantees the id is
     * loaded before the remote call uses it.
     */
    private long mCloudPCId;
    private IntentFilter mIntentFilter;

    public CloudPCMediaProvider(Context context) {
        super(context);
        mContext = context;
        mCcdiClient = new CcdiClient(mContext.getApplicationContext());
        initInstancesWithCcdiClient();
        mIntentFilter = new IntentFilter();
        // The route's control filter carries the category for this app's type, so only requests
        // for that category match the cloud route.
        mIntentFilter.addCategory(getCloudRouteCategory(mContext));
    }

    private void initInstancesWithCcdiClient() {
        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int nResult) {
                    L.d(TAG, "initial ccdiclient result: " + nResult);
                    // Only a result of -1 counts as failure; any other value proceeds to fetch the
                    // manager and publish.
                    if (nResult != -1) {
                        try {
                            mLocalPlayToManager = mCcdiClient.getLocalPlayToManager();

                            // Reads the stored device name from global shared preferences, falling
                            // back to the localized "my cloud PC" string.
                            ROUTEINFO_CLOUD_NAME = Sys.getCloudPCInfoInGlobalSP(mContext,
                                    "cloud_pc_device_name", mContext.getString(R.string.my_cloud_pc));

                            publishRoutes();
                        } catch (AcerCloudIllegalStateException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // initialization failed, try again
                        try {
                            // Re-initialises with the same anonymous listener ("this"), so every
                            // further -1 result triggers another retry.
                            mCcdiClient.initSDK(this, false);
                        } catch (AcerCloudIllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (AcerCloudIllegalStateException e) {
                            e.printStackTrace();
                        }
                        L.d(TAG, "initial ccdiclient again, the result is: " + nResult);
                    }
                }
            }, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }
    /**
     * True only when a device id other than -1 is stored and getCloudState returns 2. As a side
     * effect it caches that id in mCloudPCId.
     */
    private boolean hasCloudPCRender() {
        mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mContext,
                "cloud_pc_device_id", -1L);
        L.d(TAG, "mCloudPCId is " + mCloudPCId + ", #getCloudState is " + getCloudState());
        if (mCloudPCId == -1L
                || getCloudState() != 2) {
            return false;
        }
        return true;
    }

    /**
     * Returns 1 whenever there is no network or no-sync mode is on. Otherwise it returns the
     * stored connection state, defaulting to 2: a connected device with nothing stored yields 2,
     * which hasCloudPCRender accepts.
     */
    public final int getCloudState() {
        NetworkUtility networkUtil = new NetworkUtility(mContext);
        // network status.
        boolean isNetworkConnected = networkUtil.isNetworkConnected();
        boolean isApInfaMode = Sys.isNoSyncMode(mContext);
        if (!isNetworkConnected || isApInfaMode) {
            return 1;
        }
        return Sys.getCloudPCInfoInGlobalSP(mContext,
                "cloud_pc_device_connection_state", 2);
    }

    /**
     * Maps app type 0, 1 and 2 to the music, video and photo categories; any other value gives
     * null.
     */
    public static String getCloudRouteCategory(int appType) {
        String result;
        switch (appType) {
            case 0:
                result = CATEGORY_MUSIC_CLOUD_PROVIDER;
                break;
            case 1:
                result = CATEGORY_VIDEO_CLOUD_PROVIDER;
                break;
            case 2:
                result = CATEGORY_PHOTO_CLOUD_PROVIDER;
                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * Returns null for a null context; otherwise it derives the app type from the application info
     * and maps it with the int overload.
     */
    public static String getCloudRouteCategory(Context context) {
        if (context == null) {
            return null;
        }

        int appType = Sys.getAcerCloudAppType(context.getApplicationInfo());
        String category = getCloudRouteCategory(appType);

        return category;
    }

    /**
     * The checks run off the main thread because isLegalRemoteExecutionToCloudPC makes an HTTP
     * request. A null builder, returned when any check fails, makes onPostExecute call
     * setDescriptor(null), which withdraws the route.
     */
    public final void publishRoutes() {
        new AsyncTask<Void, Void, MediaRouteProviderDescriptor.Builder>() {
            @Override
            protected MediaRouteProviderDescriptor.Builder doInBackground(Void... params) {
                MediaRouteProviderDescriptor.Builder routeDescriptorBuilder = null;
                if (hasCloudPCRender() && isLegalRemoteExecutionToCloudPC()) {
                    // If the name still equals the localized default, the preferences are read
                    // again, so a real device name stored after init replaces the placeholder.
                    if (ROUTEINFO_CLOUD_NAME.compareTo(mContext.getString(R.string.my_cloud_pc)) == 0) {
                        ROUTEINFO_CLOUD_NAME = Sys.getCloudPCInfoInGlobalSP(mContext,
                                "cloud_pc_device_name", mContext.getString(R.string.my_cloud_pc));
                    }

                    routeDescriptorBuilder = new MediaRouteProviderDescriptor.Builder();
                    MediaRouteDescriptor descriptor = new MediaRouteDescriptor.Builder
                            (ROUTEINFO_CLOUD_ROUTE_ID, ROUTEINFO_CLOUD_NAME)
                            .setDescription(ROUTEINFO_CLOUD_DESC)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                            .addControlFilter(mIntentFilter)
                            .build();
                    routeDescriptorBuilder.addRoute(descriptor);
                }

                return routeDescriptorBuilder;
            }

            @Override
            protected void onPostExecute(MediaRouteProviderDescriptor.Builder routeDescriptorBuilder) {
                super.onPostExecute(routeDescriptorBuilder);

                if (routeDescriptorBuilder == null) {
                    setDescriptor(null);
                } else {
                    setDescriptor(routeDescriptorBuilder.build());
                }
            }
        }.execute();
    }

    // checks whether the local play application can be run on the cloud PC
    private boolean isLegalRemoteExecutionToCloudPC() {
        String param = "--command ";
        String cmd = null;
        String appName = null;
        boolean isLegalExecution = true;

        if (mLocalPlayToManager == null) {
            L.d(TAG, "#isLegalRemoteExecutionToCloudPC: mLocalPlayToManager is null");
            return false;
        } else {
            // Types 0 and 1 both use the media launcher and type 2 the photo launcher. Any other
            // type is refused without contacting the PC.
            int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
            switch (appType) {
                case 0:
                case 1:
                    cmd = "LocalPlayMedia";
                    appName = "LocalPlayMedia.exe";
                    break;
                case 2:
                    cmd = "LocalPlayPhoto";
                    appName = "LocalPlayPhoto.exe";
                    break;
                default:
                    return false;
            }

            CcdiClient.HttpBaseResponse response = null;
            try {
                // Asks the cloud PC to execute the launcher with "--command". An exception leaves
                // response null, which yields false below.
                response = mLocalPlayToManager.execute(mCloudPCId, cmd, "0", param, appName);
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }

            if(response != null) {
                Log.i(TAG, param + " responseCode: " + response.httpResponseCode + ", response: "
                        + response.httpResponse);
                // Only 404, 500 and 412 mark the launch as illegal. Every other code, not just
                // 2xx, counts as success: a 200 returns true, and so would a 403.
                switch (response.httpResponseCode){
                    // invalid requests
                    case 404: //NotFound
                    case 500: //InternalError
                    case 412: //PreconditionFailed
                        return false;
                    default:
                        break;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        super.onDiscoveryRequestChanged(request);

        // Re-runs the full check so the route appears or disappears to match the current cloud PC
        // state.
        publishRoutes();
    }
}
