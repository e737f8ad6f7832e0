// Stand-in for Google Play services (com.google.android.gms.common.images): an image at a URL, attached to Cast media metadata.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }
        mUrl = url;
    }

    @Override
    public String toString() {
        return mUrl.toString();
    }
}
