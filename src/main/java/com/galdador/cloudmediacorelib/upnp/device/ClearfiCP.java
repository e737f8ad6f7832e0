package com.galdador.cloudmediacorelib.upnp.device;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The control point of DeviceAction. Besides discovery it keeps the list of AVTransport services
 * DeviceAction has subscribed to.
 */
public class ClearfiCP extends ControlPoint {

	private final DeviceAction mOwner;
	private final List<Service> mServiceList = new CopyOnWriteArrayList<Service>();

	public ClearfiCP(DeviceAction owner) {
		super();
		mOwner = owner;
	}

	public void addService(Service service) {
		if (service != null && !mServiceList.contains(service)) {
			mServiceList.add(service);
		}
	}

	public void removeService(Service service) {
		mServiceList.remove(service);
	}

	public void clearServiceList() {
		mServiceList.clear();
	}

	public List<Service> getServiceList() {
		return mServiceList;
	}

	/**
	 * Searches for devices. With clean, the devices already known are announced to the owner
	 * again, since it has just cleared its records of them; a search only reports new ones.
	 */
	public void refresh(boolean clean) {
		if (clean && mOwner != null) {
			for (Device dev : getDeviceList()) {
				mOwner.deviceAdded(dev);
			}
		}
		search();
	}
}
