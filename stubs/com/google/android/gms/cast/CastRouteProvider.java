// Stand-in for Google Cast (com.google.android.gms.cast): publishes the stand-in Cast receiver as a MediaRouter route once the app discovers a Cast category.
package com.google.android.gms.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Public Cast finds receivers on the local network through Google Play services; this provider
 * finds none and publishes the one in-process receiver as a route as soon as any Cast control
 * category is requested.
 */
public final class CastRouteProvider extends MediaRouteProvider {
    private final List<String> mCastCategories = new ArrayList<String>();
    private final Bundle mExtras = new Bundle();

    private CastRouteProvider(Context context) {
        super(context);
        StandInCastReceiver.getInstance().getDevice().putInBundle(mExtras);
    }

    /** Adds the provider to the app's router unless it is there already. */
    public static void addToRouter(Context context) {
        MediaRouter router = MediaRouter.getInstance(context);
        for (MediaRouter.ProviderInfo info : router.getProviders()) {
            if (info.getProviderInstance() instanceof CastRouteProvider) {
                return;
            }
        }
        router.addProvider(new CastRouteProvider(context.getApplicationContext() != null
                ? context.getApplicationContext() : context));
    }

    /**
     * The receiver answers every receiver-app category that was searched for; once found, the
     * route stays when discovery stops.
     */
    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request == null) {
            return;
        }
        boolean changed = false;
        for (String category : request.getSelector().getControlCategories()) {
            if (CastMediaControlIntent.isCastCategory(category) && !mCastCategories.contains(category)) {
                mCastCategories.add(category);
                changed = true;
            }
        }
        if (changed) {
            publishRoute();
        }
    }

    private void publishRoute() {
        IntentFilter filter = new IntentFilter();
        for (String category : mCastCategories) {
            filter.addCategory(category);
        }
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        CastDevice device = StandInCastReceiver.getInstance().getDevice();
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder(device.getDeviceId(), device.getFriendlyName())
                        .setDescription("Chromecast")
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                        .addControlFilter(filter)
                        .setExtras(mExtras)
                        .build())
                .build());
    }
}
