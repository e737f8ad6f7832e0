// Stand-in for the UPnP stack (org.cybergarage.upnp): the error a device answered to a control action (UPnP error code and text).
package org.cybergarage.upnp;

public class UPnPStatus {
    public static final int INVALID_ACTION = 401;
    public static final int INVALID_ARGS = 402;

    private int mCode;
    private String mDescription;

    public UPnPStatus() {
    }

    public UPnPStatus(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return mCode + " " + mDescription;
    }
}
