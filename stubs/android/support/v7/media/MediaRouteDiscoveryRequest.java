// Stand-in for the support-v7 MediaRouter (android.support.v7.media): what the router asks its providers to discover.
package android.support.v7.media;

public final class MediaRouteDiscoveryRequest {
    private final MediaRouteSelector mSelector;

    public MediaRouteDiscoveryRequest(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        mSelector = selector;
    }

    /** The categories of every callback that asked for discovery. */
    public MediaRouteSelector getSelector() {
        return mSelector;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteDiscoveryRequest
                && mSelector.equals(((MediaRouteDiscoveryRequest) o).mSelector);
    }

    @Override
    public int hashCode() {
        return mSelector.hashCode();
    }

    @Override
    public String toString() {
        return "DiscoveryRequest{ selector=" + mSelector + " }";
    }
}
