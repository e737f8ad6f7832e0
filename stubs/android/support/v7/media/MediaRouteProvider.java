// Stand-in for the support-v7 MediaRouter (android.support.v7.media): base of a source of routes; publishes them with setDescriptor.
package android.support.v7.media;

import android.content.Context;

public abstract class MediaRouteProvider {
    private final Context mContext;
    private MediaRouteProviderDescriptor mDescriptor;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    /** The router this provider was added to, or null. */
    MediaRouter mRouter;

    public MediaRouteProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return mDescriptor;
    }

    /**
     * Replaces every route this provider published; null withdraws them all.
     */
    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        mDescriptor = descriptor;
        MediaRouter router = mRouter;
        if (router != null) {
            router.onProviderDescriptorChanged(this);
        }
    }

    final void setDiscoveryRequest(MediaRouteDiscoveryRequest request) {
        if (request == null ? mDiscoveryRequest == null : request.equals(mDiscoveryRequest)) {
            return;
        }
        mDiscoveryRequest = request;
        onDiscoveryRequestChanged(request);
    }

    /**
     * Called when the callbacks that ask for discovery change; null means nobody asks.
     */
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }
}
