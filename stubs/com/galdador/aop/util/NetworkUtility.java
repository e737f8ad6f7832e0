// Stand-in for the cloud SDK's network helper: hands on to ConnectivityManager and the network interfaces.
package com.galdador.aop.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdador.aop.debug.L;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtility {

    private final Context mContext;

    public NetworkUtility(Context context) {
        mContext = context;
    }

    private ConnectivityManager manager() {
        return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = manager();
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** @param type a ConnectivityManager.TYPE_* value */
    public boolean isConnectivityEnabled(int type) {
        ConnectivityManager cm = manager();
        if (cm == null) {
            return false;
        }
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            if (info != null && info.getType() == type && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first non-loopback address of this device, or "" when there is none.
     * @param useIPv4 true for an IPv4 address, false for IPv6
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isV4 = addr instanceof Inet4Address;
                    if (useIPv4 && isV4) {
                        return addr.getHostAddress();
                    }
                    if (!useIPv4 && !isV4) {
                        String s = addr.getHostAddress();
                        int zone = s.indexOf('%');
                        return (zone < 0 ? s : s.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (SocketException e) {
            L.e("NetworkUtility", "getIPAddress", e);
        } catch (NullPointerException e) {
            // No interfaces at all.
        }
        return "";
    }
}
