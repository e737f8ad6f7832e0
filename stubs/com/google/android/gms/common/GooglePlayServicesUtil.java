// Stand-in for Google Play services (com.google.android.gms.common): Play services count as installed, and they publish the stand-in Cast receiver's route to the app's MediaRouter.
package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.cast.CastRouteProvider;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * Always SUCCESS. As on a device with Play services, Cast routes then reach the app's router:
     * the Cast route provider is added to it here once.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        CastRouteProvider.addToRouter(context);
        return ConnectionResult.SUCCESS;
    }
}
