// Stand-in for the UPnP stack (org.cybergarage.upnp.device): hears the devices' own announcements.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface NotifyListener {
    void deviceNotifyReceived(SSDPPacket ssdpPacket);
}
