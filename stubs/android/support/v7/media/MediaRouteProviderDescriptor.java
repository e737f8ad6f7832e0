// Stand-in for the support-v7 MediaRouter (android.support.v7.media): the full list of routes one provider publishes.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteProviderDescriptor {
    final List<MediaRouteDescriptor> mRoutes;

    private MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        mRoutes = Collections.unmodifiableList(routes);
    }

    @Override
    public String toString() {
        return "MediaRouteProviderDescriptor{ routes=" + mRoutes + " }";
    }

    public static final class Builder {
        private final List<MediaRouteDescriptor> mRoutes = new ArrayList<MediaRouteDescriptor>();

        public Builder() {
        }

        public Builder addRoute(MediaRouteDescriptor route) {
            if (route == null) {
                throw new IllegalArgumentException("route must not be null");
            }
            // The same descriptor added twice is kept twice in this stub; the support library's
            // builder throws IllegalArgumentException instead.
            mRoutes.add(route);
            return this;
        }

        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(new ArrayList<MediaRouteDescriptor>(mRoutes));
        }
    }
}
