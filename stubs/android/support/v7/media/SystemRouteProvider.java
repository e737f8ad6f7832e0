// Stand-in for the support-v7 MediaRouter (android.support.v7.media): the system's own routes, the default "Phone" route and one per presentation display (from DisplayManager).
package android.support.v7.media;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Display;

final class SystemRouteProvider extends MediaRouteProvider implements DisplayManager.DisplayListener {
    static final String DEFAULT_ROUTE_ID = "DEFAULT_ROUTE";
    private static final String DISPLAY_ROUTE_ID_PREFIX = "DISPLAY_ROUTE_";
    /**
     * This stub uses a fixed name. The support library takes the system route's name from the
     * platform or from a localized resource.
     */
    private static final String DEFAULT_ROUTE_NAME = "Phone";

    private final DisplayManager mDisplayManager;
    private final AudioManager mAudioManager;

    SystemRouteProvider(Context context, Handler handler) {
        super(context);
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mDisplayManager != null) {
            // This stub listens to displays itself. The support library's system provider builds
            // its routes from android.media.MediaRouter instead.
            mDisplayManager.registerDisplayListener(this, handler);
        }
        publishRoutes();
    }

    /**
     * The phone itself plays audio and video live; a presentation display shows video live.
     */
    private void publishRoutes() {
        // Only the maximum volume is published here. The support library's system route also
        // reports the current music stream volume.
        int volumeMax = mAudioManager == null ? 0 : mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();

        IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);
        phoneFilter.addCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO);
        builder.addRoute(new MediaRouteDescriptor.Builder(DEFAULT_ROUTE_ID, DEFAULT_ROUTE_NAME)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(volumeMax)
                .addControlFilter(phoneFilter)
                .build());

        if (mDisplayManager != null) {
            for (Display display : mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
                IntentFilter displayFilter = new IntentFilter();
                displayFilter.addCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO);
                builder.addRoute(new MediaRouteDescriptor.Builder(
                        DISPLAY_ROUTE_ID_PREFIX + display.getDisplayId(), display.getName())
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                        .setVolumeMax(volumeMax)
                        .setPresentationDisplayId(display.getDisplayId())
                        .addControlFilter(displayFilter)
                        .build());
            }
        }
        setDescriptor(builder.build());
    }

    @Override
    public void onDisplayAdded(int displayId) {
        publishRoutes();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        publishRoutes();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        publishRoutes();
    }
}
