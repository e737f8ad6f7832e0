// Stand-in for the UPnP stack (org.cybergarage.upnp): the in-process network, with no sockets: the stand-in devices present on it.
package org.cybergarage.upnp;

import org.cybergarage.upnp.standin.StandInMediaRenderer;
import org.cybergarage.upnp.standin.StandInMediaServer;

import java.util.ArrayList;
import java.util.List;

public final class LocalNetwork {
    private static final List<Device> sDevices = new ArrayList<Device>();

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
}
