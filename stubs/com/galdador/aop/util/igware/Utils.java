// Stand-in for the cloud SDK's helper that tells whether the separate portal app hosts the daemon.
package com.galdador.aop.util.igware;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Utils {

    /** Package of the separate portal app. */
    public static final String PORTAL_PACKAGE = "com.galdador.ccd";

    private Utils() {
    }

    /** True when the portal app is installed; else this app's own CcdiService is the daemon. */
    public static boolean isUsePortal(Context context) {
        if (context == null || PORTAL_PACKAGE.equals(context.getPackageName())) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(PORTAL_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
