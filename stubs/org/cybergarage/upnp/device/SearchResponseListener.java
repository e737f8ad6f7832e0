// Stand-in for the UPnP stack (org.cybergarage.upnp.device): hears the devices' answers to a search.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface SearchResponseListener {
    void deviceSearchResponseReceived(SSDPPacket ssdpPacket);
}
