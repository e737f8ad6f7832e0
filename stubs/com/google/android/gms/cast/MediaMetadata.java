// Stand-in for Google Cast (com.google.android.gms.cast): the title and images sent along with Cast media.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final int MEDIA_TYPE_PHOTO = 4;

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mMediaType;
    private final Bundle mValues = new Bundle();
    private final List<WebImage> mImages = new ArrayList<WebImage>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    /**
     * Accepts any key. The public class rejects an empty key, or a predefined key whose type is
     * not string.
     */
    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }

    @Override
    public String toString() {
        return "MediaMetadata{ mediaType=" + mMediaType + ", title=" + mValues.getString(KEY_TITLE)
                + ", images=" + mImages + " }";
    }
}
