// Stand-in for the UPnP stack (org.cybergarage.upnp): a service of a device (its type, actions and the control point's event subscription to it).
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class Service {
    private final Device mDevice;
    private final String mServiceType;
    private final List<Action> mActions = new ArrayList<Action>();
    private String mSID = "";
    private long mTimeout;

    public Service(Device device, String serviceType) {
        mDevice = device;
        mServiceType = serviceType;
    }

    public Device getDevice() {
        return mDevice;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public void addAction(Action action) {
        mActions.add(action);
    }

    /** Null when the service has no action of that name. */
    public Action getAction(String actionName) {
        for (Action action : mActions) {
            if (action.getName().equals(actionName)) {
                return action;
            }
        }
        return null;
    }

    /** The event subscription id, "" when not subscribed. */
    public String getSID() {
        return mSID;
    }

    /** The subscription's lifetime in seconds, as the device granted it. */
    public long getTimeout() {
        return mTimeout;
    }

    boolean isSubscribed() {
        return mSID.length() > 0;
    }

    void setSubscription(String sid, long timeout) {
        mSID = sid == null ? "" : sid;
        mTimeout = timeout;
    }

    @Override
    public String toString() {
        return mServiceType;
    }
}
