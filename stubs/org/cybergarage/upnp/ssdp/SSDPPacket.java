// Stand-in for the UPnP stack (org.cybergarage.upnp.ssdp): a discovery message (search response) from a device.
package org.cybergarage.upnp.ssdp;

public class SSDPPacket {
    private final String mUSN;
    private final String mST;

    public SSDPPacket(String usn, String st) {
        mUSN = usn;
        mST = st;
    }

    @Override
    public String toString() {
        return "SSDPPacket{ USN=" + mUSN + ", ST=" + mST + " }";
    }
}
