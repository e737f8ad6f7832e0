// Stand-in for the UPnP stack (org.cybergarage.upnp): the in-process network, with no sockets: the stand-in devices present on it and the running control points that hear them come and go.
package org.cybergarage.upnp;

import org.cybergarage.upnp.standin.StandInMediaRenderer;
import org.cybergarage.upnp.standin.StandInMediaServer;

import java.util.ArrayList;
import java.util.List;

public final class LocalNetwork {
    private static final List<Device> sDevices = new ArrayList<Device>();
    private static final List<ControlPoint> sControlPoints = new ArrayList<ControlPoint>();

    static {
        // The devices are on the network from the start, as a TV and a home server left on would be.
        sDevices.add(StandInMediaRenderer.getInstance().getDevice());
        sDevices.add(StandInMediaServer.getInstance().getDevice());
    }

    private LocalNetwork() {
    }

    public static synchronized List<Device> getDevices() {
        return new ArrayList<Device>(sDevices);
    }

    static synchronized boolean isPresent(Device device) {
        return sDevices.contains(device);
    }

    /** A device comes on the network and announces itself to the running control points. */
    public static void announce(Device device) {
        List<ControlPoint> listeners;
        synchronized (LocalNetwork.class) {
            if (sDevices.contains(device)) {
                return;
            }
            sDevices.add(device);
            listeners = new ArrayList<ControlPoint>(sControlPoints);
        }
        for (ControlPoint controlPoint : listeners) {
            controlPoint.onDeviceAnnounced(device);
        }
    }

    /** A device says goodbye and leaves the network. */
    public static void leave(Device device) {
        List<ControlPoint> listeners;
        synchronized (LocalNetwork.class) {
            if (!sDevices.remove(device)) {
                return;
            }
            listeners = new ArrayList<ControlPoint>(sControlPoints);
        }
        for (ControlPoint controlPoint : listeners) {
            controlPoint.onDeviceLeft(device);
        }
    }

    static synchronized void join(ControlPoint controlPoint) {
        if (!sControlPoints.contains(controlPoint)) {
            sControlPoints.add(controlPoint);
        }
    }

    static synchronized void quit(ControlPoint controlPoint) {
        sControlPoints.remove(controlPoint);
    }
}
