// Stand-in for Google Play services (com.google.android.gms.common.api): a status code; 0 is success.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0;

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        // Only 0 succeeds here. In the public class, every code of 0 or less counts as success.
        return mStatusCode == SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{ statusCode=" + mStatusCode + " }";
    }
}
