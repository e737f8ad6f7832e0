// Stand-in for the UPnP stack (org.cybergarage.upnp): a UPnP device as the control point sees it (description fields and services); an in-process device answers its actions through its ActionListener.
package org.cybergarage.upnp;

import org.cybergarage.upnp.control.ActionListener;

import java.util.ArrayList;
import java.util.List;

public class Device {
    private final String mUDN;
    private final String mDeviceType;
    private String mFriendlyName;
    private String mManufacture;
    private String mManufactureURL;
    private String mModelName;
    private final List<Service> mServices = new ArrayList<Service>();
    private ActionListener mActionListener;

    public Device(String udn, String deviceType) {
        mUDN = udn;
        mDeviceType = deviceType;
    }

    public String getUDN() {
        return mUDN;
    }

    /** e.g. "urn:schemas-upnp-org:device:MediaRenderer:1". */
    public String getDeviceType() {
        return mDeviceType;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getManufacture() {
        return mManufacture;
    }

    public void setManufacture(String manufacture) {
        mManufacture = manufacture;
    }

    public String getManufactureURL() {
        return mManufactureURL;
    }

    public void setManufactureURL(String manufactureURL) {
        mManufactureURL = manufactureURL;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public void addService(Service service) {
        mServices.add(service);
    }

    public List<Service> getServiceList() {
        return new ArrayList<Service>(mServices);
    }

    /** Null when the device has no service of that type. */
    public Service getService(String serviceType) {
        for (Service service : mServices) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }

    public ActionListener getActionListener() {
        return mActionListener;
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    /** True while the device is on the network. */
    public boolean isReachable() {
        return LocalNetwork.isPresent(this);
    }

    @Override
    public String toString() {
        return mFriendlyName + " (" + mDeviceType + ", " + mUDN + ")";
    }
}
