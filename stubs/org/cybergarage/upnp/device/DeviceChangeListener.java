// Stand-in for the UPnP stack (org.cybergarage.upnp.device): hears of devices appearing on and leaving the network.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device dev);

    void deviceRemoved(Device dev);
}
