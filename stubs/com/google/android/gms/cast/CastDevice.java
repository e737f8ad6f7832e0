// Stand-in for Google Cast (com.google.android.gms.cast): identifies a Cast receiver; travels in its MediaRouter route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

    private final String mDeviceId;
    private final String mFriendlyName;

    CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /** Null when the bundle (a route's extras) names no Cast device. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
            return null;
        }
        // Only the id and friendly name travel in the bundle here. The public CastDevice is a
        // Parcelable with further fields, such as its IP address and model name, which this stub
        // lacks.
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME));
    }

    void putInBundle(Bundle extras) {
        extras.putString(EXTRA_DEVICE_ID, mDeviceId);
        extras.putString(EXTRA_FRIENDLY_NAME, mFriendlyName);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CastDevice && mDeviceId.equals(((CastDevice) o).mDeviceId);
    }

    @Override
    public int hashCode() {
        return mDeviceId.hashCode();
    }

    @Override
    public String toString() {
        return "CastDevice{ id=" + mDeviceId + ", name=" + mFriendlyName + " }";
    }
}
