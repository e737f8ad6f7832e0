// Stand-in for Google Cast (com.google.android.gms.cast): the media a sender asks the receiver to load.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private String mContentType;
    private int mStreamType;
    private MediaMetadata mMetadata;
    private JSONObject mCustomData;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    @Override
    public String toString() {
        return "MediaInfo{ contentId=" + mContentId + ", contentType=" + mContentType + ", streamType="
                + mStreamType + ", metadata=" + mMetadata + ", customData=" + mCustomData + " }";
    }

    public static final class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            if (contentId == null || contentId.length() == 0) {
                throw new IllegalArgumentException("contentId must not be empty");
            }
            mInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mInfo.mCustomData = customData;
            return this;
        }

        /**
         * Returns the info with no checks. The public build throws IllegalArgumentException when a
         * required field, such as the content type or stream type, was not set.
         */
        public MediaInfo build() {
            return mInfo;
        }
    }
}
