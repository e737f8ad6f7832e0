// Stand-in for the support-v7 MediaRouter (android.support.v7.media): keeps the added providers and the routes they publish, answers selectors, selects routes and calls the callbacks.
package android.support.v7.media;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One router per application. It always holds the system provider (the default "Phone" route and
 * one route per presentation display). State changes at once; the callbacks are posted to the
 * main thread in the order the changes happened.
 */
public final class MediaRouter {
    private static final String TAG = "MediaRouter";

    /** Asks the providers to look for routes that match the callback's selector. */
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static final int MSG_ROUTE_ADDED = 1;
    private static final int MSG_ROUTE_REMOVED = 2;
    private static final int MSG_ROUTE_CHANGED = 3;
    private static final int MSG_ROUTE_VOLUME_CHANGED = 4;
    private static final int MSG_ROUTE_PRESENTATION_DISPLAY_CHANGED = 5;
    private static final int MSG_ROUTE_SELECTED = 6;
    private static final int MSG_ROUTE_UNSELECTED = 7;

    private static MediaRouter sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ProviderInfo> mProviders = new ArrayList<ProviderInfo>();
    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final List<CallbackRecord> mCallbackRecords = new ArrayList<CallbackRecord>();
    private final SystemRouteProvider mSystemProvider;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;

    private MediaRouter(Context context) {
        mContext = context;
        mSystemProvider = new SystemRouteProvider(context, mHandler);
        addProvider(mSystemProvider);
    }

    /**
     * This stub takes calls from any thread. The support library requires the main thread and
     * throws IllegalStateException otherwise. It does the same for adding providers and callbacks,
     * removing callbacks and selecting routes.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new MediaRouter(appContext);
        }
        return sInstance;
    }

    public void addProvider(MediaRouteProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("provider must not be null");
        }
        if (findProviderInfo(provider) != null) {
            return;
        }
        ProviderInfo info = new ProviderInfo(this, provider);
        mProviders.add(info);
        provider.mRouter = this;
        Log.i(TAG, "provider added: " + provider.getClass().getName());
        updateProviderRoutes(info);
        provider.setDiscoveryRequest(mDiscoveryRequest);
    }

    public List<ProviderInfo> getProviders() {
        return new ArrayList<ProviderInfo>(mProviders);
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(mRoutes);
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /**
     * A callback added again keeps one record, with the union of its selectors and flags.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null) {
            throw new IllegalArgumentException("selector and callback must not be null");
        }
        CallbackRecord record = findCallbackRecord(callback);
        if (record == null) {
            mCallbackRecords.add(new CallbackRecord(callback, selector, flags));
        } else {
            record.mSelector = new MediaRouteSelector.Builder().addSelector(record.mSelector)
                    .addSelector(selector).build();
            record.mFlags |= flags;
        }
        updateDiscoveryRequest();
    }

    public void removeCallback(Callback callback) {
        // A null callback finds no record here and nothing happens, whereas the support library
        // throws IllegalArgumentException.
        CallbackRecord record = findCallbackRecord(callback);
        if (record != null) {
            mCallbackRecords.remove(record);
            updateDiscoveryRequest();
        }
    }

    /**
     * Selecting the selected route does nothing. Listeners hear of the old route's unselection
     * first, then of the new selection.
     */
    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (!mRoutes.contains(route)) {
            Log.w(TAG, "Ignoring attempt to select removed route: " + route);
            return;
        }
        if (!route.isEnabled()) {
            Log.w(TAG, "Ignoring attempt to select disabled route: " + route);
            return;
        }
        setSelectedRoute(route);
    }

    /**
     * No provider hears of the selection in this stub. The support library asks the route's
     * provider for a route controller and calls its select and unselect methods.
     */
    private void setSelectedRoute(RouteInfo route) {
        if (mSelectedRoute == route) {
            return;
        }
        RouteInfo oldRoute = mSelectedRoute;
        mSelectedRoute = route;
        Log.i(TAG, "route selected: " + route);
        if (oldRoute != null) {
            dispatch(MSG_ROUTE_UNSELECTED, oldRoute);
        }
        dispatch(MSG_ROUTE_SELECTED, route);
    }

    void onProviderDescriptorChanged(final MediaRouteProvider provider) {
        // A descriptor set on the main thread is applied before setDescriptor returns. The support
        // library's provider posts the change and delivers it later through its handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ProviderInfo info = findProviderInfo(provider);
            if (info != null) {
                updateProviderRoutes(info);
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onProviderDescriptorChanged(provider);
                }
            });
        }
    }

    private void updateProviderRoutes(ProviderInfo info) {
        MediaRouteProviderDescriptor descriptor = info.mProvider.getDescriptor();
        List<MediaRouteDescriptor> published = descriptor == null
                ? Collections.<MediaRouteDescriptor>emptyList() : descriptor.mRoutes;
        List<RouteInfo> kept = new ArrayList<RouteInfo>();
        for (MediaRouteDescriptor routeDescriptor : published) {
            RouteInfo route = info.findRoute(routeDescriptor.mId);
            if (route != null && kept.contains(route)) {
                Log.w(TAG, "Ignoring route with a repeated id: " + routeDescriptor);
                continue;
            }
            if (route == null) {
                route = new RouteInfo(info, routeDescriptor.mId);
                route.update(routeDescriptor);
                info.mRoutes.add(route);
                mRoutes.add(route);
                kept.add(route);
                if (info.mProvider == mSystemProvider
                        && SystemRouteProvider.DEFAULT_ROUTE_ID.equals(routeDescriptor.mId)) {
                    mDefaultRoute = route;
                }
                Log.i(TAG, "route added: " + route);
                dispatch(MSG_ROUTE_ADDED, route);
            } else {
                kept.add(route);
                int changes = route.update(routeDescriptor);
                if ((changes & RouteInfo.CHANGE_GENERAL) != 0) {
                    dispatch(MSG_ROUTE_CHANGED, route);
                }
                if ((changes & RouteInfo.CHANGE_VOLUME) != 0) {
                    dispatch(MSG_ROUTE_VOLUME_CHANGED, route);
                }
                if ((changes & RouteInfo.CHANGE_PRESENTATION_DISPLAY) != 0) {
                    dispatch(MSG_ROUTE_PRESENTATION_DISPLAY_CHANGED, route);
                }
            }
        }
        Iterator<RouteInfo> it = info.mRoutes.iterator();
        while (it.hasNext()) {
            RouteInfo route = it.next();
            if (!kept.contains(route)) {
                it.remove();
                if (route == mSelectedRoute && mDefaultRoute != null && mDefaultRoute != route) {
                    setSelectedRoute(mDefaultRoute);
                }
                mRoutes.remove(route);
                Log.i(TAG, "route removed: " + route);
                dispatch(MSG_ROUTE_REMOVED, route);
            }
        }
        if (mSelectedRoute == null && mDefaultRoute != null) {
            setSelectedRoute(mDefaultRoute);
        }
    }

    private void updateDiscoveryRequest() {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        for (CallbackRecord record : mCallbackRecords) {
            if ((record.mFlags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0) {
                builder.addSelector(record.mSelector);
            }
        }
        MediaRouteSelector selector = builder.build();
        MediaRouteDiscoveryRequest request = selector.isEmpty() ? null
                : new MediaRouteDiscoveryRequest(selector);
        if (request == null ? mDiscoveryRequest == null : request.equals(mDiscoveryRequest)) {
            return;
        }
        mDiscoveryRequest = request;
        Log.i(TAG, "discovery request: " + request);
        for (ProviderInfo info : new ArrayList<ProviderInfo>(mProviders)) {
            info.mProvider.setDiscoveryRequest(request);
        }
    }

    /**
     * Tells the callbacks registered when the event is delivered, so that a callback removed and
     * added again in between still hears of it.
     */
    private void dispatch(final int what, final RouteInfo route) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbackRecords)) {
                    // Every event is filtered by the record's selector here. The support library
                    // also has a callback flag that delivers events for routes the selector does
                    // not match.
                    if (!route.matchesSelector(record.mSelector)) {
                        continue;
                    }
                    Callback callback = record.mCallback;
                    switch (what) {
                        case MSG_ROUTE_ADDED:
                            callback.onRouteAdded(MediaRouter.this, route);
                            break;
                        case MSG_ROUTE_REMOVED:
                            callback.onRouteRemoved(MediaRouter.this, route);
                            break;
                        case MSG_ROUTE_CHANGED:
                            callback.onRouteChanged(MediaRouter.this, route);
                            break;
                        case MSG_ROUTE_VOLUME_CHANGED:
                            callback.onRouteVolumeChanged(MediaRouter.this, route);
                            break;
                        case MSG_ROUTE_PRESENTATION_DISPLAY_CHANGED:
                            callback.onRoutePresentationDisplayChanged(MediaRouter.this, route);
                            break;
                        case MSG_ROUTE_SELECTED:
                            callback.onRouteSelected(MediaRouter.this, route);
                            break;
                        case MSG_ROUTE_UNSELECTED:
                            callback.onRouteUnselected(MediaRouter.this, route);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    private ProviderInfo findProviderInfo(MediaRouteProvider provider) {
        for (ProviderInfo info : mProviders) {
            if (info.mProvider == provider) {
                return info;
            }
        }
        return null;
    }

    private CallbackRecord findCallbackRecord(Callback callback) {
        for (CallbackRecord record : mCallbackRecords) {
            if (record.mCallback == callback) {
                return record;
            }
        }
        return null;
    }

    private static final class CallbackRecord {
        final Callback mCallback;
        MediaRouteSelector mSelector;
        int mFlags;

        CallbackRecord(Callback callback, MediaRouteSelector selector, int flags) {
            mCallback = callback;
            mSelector = selector;
            mFlags = flags;
        }
    }

    /**
     * Route events; each method does nothing unless overridden. A callback hears only of routes
     * that match its selector.
     */
    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * One provider added to the router, with the routes it currently publishes.
     */
    public static final class ProviderInfo {
        final MediaRouter mRouter;
        final MediaRouteProvider mProvider;
        final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();

        ProviderInfo(MediaRouter router, MediaRouteProvider provider) {
            mRouter = router;
            mProvider = provider;
        }

        public MediaRouteProvider getProviderInstance() {
            return mProvider;
        }

        public String getPackageName() {
            return mProvider.getContext().getPackageName();
        }

        RouteInfo findRoute(String descriptorId) {
            for (RouteInfo route : mRoutes) {
                if (route.mDescriptorId.equals(descriptorId)) {
                    return route;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "ProviderInfo{ packageName=" + getPackageName() + ", provider="
                    + mProvider.getClass().getName() + " }";
        }
    }

    /**
     * A route as the router knows it. Its id is unique across providers: the provider's package
     * and class, then the id the provider gave it.
     */
    public static class RouteInfo {
        public static final int PLAYBACK_TYPE_LOCAL = 0;
        public static final int PLAYBACK_TYPE_REMOTE = 1;
        public static final int PLAYBACK_VOLUME_VARIABLE = 1;

        static final int CHANGE_GENERAL = 1;
        static final int CHANGE_VOLUME = 2;
        static final int CHANGE_PRESENTATION_DISPLAY = 4;

        private final ProviderInfo mProvider;
        final String mDescriptorId;
        private final String mUniqueId;
        private MediaRouteDescriptor mDescriptor;

        RouteInfo(ProviderInfo provider, String descriptorId) {
            mProvider = provider;
            mDescriptorId = descriptorId;
            mUniqueId = provider.getPackageName() + "/" + provider.mProvider.getClass().getName()
                    + ":" + descriptorId;
        }

        int update(MediaRouteDescriptor descriptor) {
            int changes = 0;
            MediaRouteDescriptor old = mDescriptor;
            if (old == null) {
                changes = CHANGE_GENERAL | CHANGE_VOLUME | CHANGE_PRESENTATION_DISPLAY;
            } else {
                if (!equal(old.mName, descriptor.mName)
                        || !equal(old.mDescription, descriptor.mDescription)
                        || old.mPlaybackType != descriptor.mPlaybackType
                        || !sameCategories(old.mControlFilters, descriptor.mControlFilters)
                        || !equal(old.mExtras, descriptor.mExtras)) {
                    changes |= CHANGE_GENERAL;
                }
                if (old.mVolumeHandling != descriptor.mVolumeHandling
                        || old.mVolumeMax != descriptor.mVolumeMax) {
                    changes |= CHANGE_GENERAL | CHANGE_VOLUME;
                }
                if (old.mPresentationDisplayId != descriptor.mPresentationDisplayId) {
                    changes |= CHANGE_GENERAL | CHANGE_PRESENTATION_DISPLAY;
                }
            }
            mDescriptor = descriptor;
            return changes;
        }

        private static boolean sameCategories(List<IntentFilter> a, List<IntentFilter> b) {
            if (a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                if (a.get(i).countCategories() != b.get(i).countCategories()) {
                    return false;
                }
                for (int c = 0; c < a.get(i).countCategories(); c++) {
                    if (!b.get(i).hasCategory(a.get(i).getCategory(c))) {
                        return false;
                    }
                }
            }
            return true;
        }

        private static boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }

        public String getId() {
            return mUniqueId;
        }

        public String getName() {
            return mDescriptor.mName;
        }

        public String getDescription() {
            return mDescriptor.mDescription;
        }

        public ProviderInfo getProvider() {
            return mProvider;
        }

        /** Every published route can be selected. */
        public boolean isEnabled() {
            // This stub always returns true. The support library returns the enabled flag of the
            // route's descriptor, so there a disabled route is refused by selectRoute.
            return true;
        }

        /** Routes connect when selected, so none is ever half-way. */
        public boolean isConnecting() {
            // This stub always returns false. The support library returns the connecting flag of
            // the route's descriptor.
            return false;
        }

        public boolean isDefault() {
            return mProvider.mRouter.mDefaultRoute == this;
        }

        public boolean isSelected() {
            return mProvider.mRouter.mSelectedRoute == this;
        }

        public boolean supportsControlCategory(String category) {
            for (IntentFilter filter : mDescriptor.mControlFilters) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        public List<IntentFilter> getControlFilters() {
            return mDescriptor.mControlFilters;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchesControlFilters(mDescriptor.mControlFilters);
        }

        public void select() {
            mProvider.mRouter.selectRoute(this);
        }

        public Bundle getExtras() {
            return mDescriptor.mExtras;
        }

        public int getVolumeMax() {
            return mDescriptor.mVolumeMax;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ uniqueId=" + mUniqueId + ", name=" + getName()
                    + ", description=" + getDescription() + ", playbackType=" + mDescriptor.mPlaybackType
                    + ", volumeMax=" + getVolumeMax() + ", presentationDisplayId="
                    + mDescriptor.mPresentationDisplayId + ", selected=" + isSelected()
                    + ", default=" + isDefault() + " }";
        }
    }
}
