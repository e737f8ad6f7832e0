package com.galdador.c5photo.service;

import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;

/**
 * Route list changes reported by PlayToService to its clients.
 */
oneway interface IMediaRouteCallback {
    void onRouteAdded(in PacrelableRouteInfo route);
    void onRouteChanged(in PacrelableRouteInfo route);
    void onRouteRemoved(in PacrelableRouteInfo route);
    void onRouteSelected(in PacrelableRouteInfo route);
    void onRouteUnselected(in PacrelableRouteInfo route);
    void onGetRouteListFromService(in List<PacrelableRouteInfo> routeList);
}
