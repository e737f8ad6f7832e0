// Stand-in for Google Play services (com.google.android.gms.common.api): an API a GoogleApiClient connects, with the check that reaches its device.
package com.google.android.gms.common.api;

public final class Api<O> {
    /** Reaches the device behind an API; answers a ConnectionResult code. */
    public interface Connector<O> {
        int connect(O options);
    }

    private final String mName;
    private final Connector<O> mConnector;

    public Api(String name, Connector<O> connector) {
        mName = name;
        mConnector = connector;
    }

    int connect(O options) {
        return mConnector.connect(options);
    }

    @Override
    public String toString() {
        return mName;
    }
}
