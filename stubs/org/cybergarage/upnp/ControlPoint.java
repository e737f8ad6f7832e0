// Stand-in for the UPnP stack (org.cybergarage.upnp): a control point on the in-process network (LocalNetwork): finds devices, tells its listeners, and subscribes to their services' events.
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Discovery answers arrive on the calling thread: start() and search() have told the listeners
 * of every device on the network when they return.
 */
public class ControlPoint {
    /** The longest event subscription the devices grant, in seconds. */
    private static final long MAX_SUBSCRIPTION_SECONDS = 1800;

    private final List<Device> mDevices = new ArrayList<Device>();
    private final List<DeviceChangeListener> mDeviceChangeListeners = new CopyOnWriteArrayList<DeviceChangeListener>();
    private final List<SearchResponseListener> mSearchResponseListeners = new CopyOnWriteArrayList<SearchResponseListener>();
    private boolean mRunning;

    public ControlPoint() {
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        mDeviceChangeListeners.add(listener);
    }

    public void addSearchResponseListener(SearchResponseListener listener) {
        mSearchResponseListeners.add(listener);
    }

    /** Starts and searches the network. */
    public boolean start() {
        synchronized (this) {
            if (mRunning) {
                return true;
            }
            mRunning = true;
        }
        search();
        return true;
    }

    /**
     * Stops and forgets its devices and subscriptions, without telling the listeners; a later
     * start() finds the devices again.
     */
    public boolean stop() {
        synchronized (this) {
            if (!mRunning) {
                return true;
            }
            mRunning = false;
            for (Device device : mDevices) {
                for (Service service : device.getServiceList()) {
                    service.setSubscription(null, 0);
                }
            }
            mDevices.clear();
        }
        return true;
    }

    /** Every device on the network answers; the ones not yet known are added. */
    public void search() {
        synchronized (this) {
            if (!mRunning) {
                return;
            }
        }
        for (Device device : LocalNetwork.getDevices()) {
            SSDPPacket response = new SSDPPacket(device.getUDN() + "::" + device.getDeviceType(),
                    device.getDeviceType());
            for (SearchResponseListener listener : mSearchResponseListeners) {
                listener.deviceSearchResponseReceived(response);
            }
            addDevice(device);
        }
    }

    private void addDevice(Device device) {
        synchronized (this) {
            if (!mRunning || mDevices.contains(device)) {
                return;
            }
            mDevices.add(device);
        }
        for (DeviceChangeListener listener : mDeviceChangeListeners) {
            listener.deviceAdded(device);
        }
    }

    public synchronized List<Device> getDeviceList() {
        return new ArrayList<Device>(mDevices);
    }

    /** Null when no known device has that UDN. */
    public synchronized Device getDevice(String udn) {
        for (Device device : mDevices) {
            if (device.getUDN().equals(udn)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Asks for the service's events for timeout seconds; the device grants at most
     * MAX_SUBSCRIPTION_SECONDS. False when the device is not on the network.
     */
    public boolean subscribe(Service service, long timeout) {
        if (service == null || !service.getDevice().isReachable()) {
            return false;
        }
        long granted = timeout <= 0 ? MAX_SUBSCRIPTION_SECONDS : Math.min(timeout, MAX_SUBSCRIPTION_SECONDS);
        String sid = service.isSubscribed() ? service.getSID() : "uuid:" + UUID.randomUUID();
        service.setSubscription(sid, granted);
        return true;
    }

    public boolean unsubscribe(Service service) {
        if (service == null || !service.isSubscribed()) {
            return false;
        }
        service.setSubscription(null, 0);
        return true;
    }

    /** Renews every subscription of every known device. */
    public void renewSubscriberService(long timeout) {
        for (Device device : getDeviceList()) {
            renewSubscriberService(device, timeout);
        }
    }

    /** A subscription whose device has left the network lapses. */
    public void renewSubscriberService(Device device, long timeout) {
        for (Service service : device.getServiceList()) {
            if (service.isSubscribed() && !subscribe(service, timeout)) {
                service.setSubscription(null, 0);
            }
        }
    }
}
