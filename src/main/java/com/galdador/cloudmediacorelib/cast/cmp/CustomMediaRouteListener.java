/*
 * Callback contract for route lifecycle events from the support MediaRouter: added, changed,
 * presentation display changed, removed, selected, unselected and volume changed, each given the
 * affected RouteInfo. It also carries a Cast session-start notice with its ApplicationMetadata.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

public interface CustomMediaRouteListener {
    void onRouteAdded(MediaRouter.RouteInfo route);

    void onRouteChanged(MediaRouter.RouteInfo route);

    void onRoutePresentationDisplayChanged(MediaRouter.RouteInfo route);

    void onRouteRemoved(MediaRouter.RouteInfo route);

    void onRouteSelected(MediaRouter.RouteInfo route);

    void onRouteUnselected(MediaRouter.RouteInfo route);

    void onRouteVolumeChanged(MediaRouter.RouteInfo route);

    void onSessionStarted(ApplicationMetadata applicationMetadata);
}
