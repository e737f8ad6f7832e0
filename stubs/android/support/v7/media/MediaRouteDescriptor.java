// Stand-in for the support-v7 MediaRouter (android.support.v7.media): the description of one route a provider publishes.
package android.support.v7.media;

import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the support library's MediaRouteDescriptor, which keeps its values in a Bundle behind
 * public getters such as getId and asBundle, this stub holds package-private fields, so only code
 * in its own package can read them.
 */
public final class MediaRouteDescriptor {
    final String mId;
    final String mName;
    final String mDescription;
    final int mPlaybackType;
    final int mVolumeHandling;
    final int mVolumeMax;
    final List<IntentFilter> mControlFilters;
    final Bundle mExtras;
    /** Id of the presentation display that shows this route, or -1. */
    final int mPresentationDisplayId;

    private MediaRouteDescriptor(Builder b) {
        mId = b.mId;
        mName = b.mName;
        mDescription = b.mDescription;
        mPlaybackType = b.mPlaybackType;
        mVolumeHandling = b.mVolumeHandling;
        mVolumeMax = b.mVolumeMax;
        mControlFilters = Collections.unmodifiableList(new ArrayList<IntentFilter>(b.mControlFilters));
        mExtras = b.mExtras;
        mPresentationDisplayId = b.mPresentationDisplayId;
    }

    @Override
    public String toString() {
        return "MediaRouteDescriptor{ id=" + mId + ", name=" + mName + ", description=" + mDescription
                + ", playbackType=" + mPlaybackType + ", volumeHandling=" + mVolumeHandling
                + ", volumeMax=" + mVolumeMax + ", presentationDisplayId=" + mPresentationDisplayId + " }";
    }

    public static final class Builder {
        private final String mId;
        private final String mName;
        private String mDescription;
        private int mPlaybackType;
        private int mVolumeHandling;
        private int mVolumeMax;
        private final List<IntentFilter> mControlFilters = new ArrayList<IntentFilter>();
        private Bundle mExtras;
        private int mPresentationDisplayId = -1;

        public Builder(String id, String name) {
            if (id == null) {
                throw new IllegalArgumentException("id must not be null");
            }
            mId = id;
            mName = name;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setPlaybackType(int playbackType) {
            mPlaybackType = playbackType;
            return this;
        }

        public Builder setVolumeHandling(int volumeHandling) {
            mVolumeHandling = volumeHandling;
            return this;
        }

        public Builder setVolumeMax(int volumeMax) {
            mVolumeMax = volumeMax;
            return this;
        }

        public Builder addControlFilter(IntentFilter filter) {
            if (filter == null) {
                throw new IllegalArgumentException("filter must not be null");
            }
            if (!mControlFilters.contains(filter)) {
                mControlFilters.add(filter);
            }
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        Builder setPresentationDisplayId(int displayId) {
            mPresentationDisplayId = displayId;
            return this;
        }

        public MediaRouteDescriptor build() {
            return new MediaRouteDescriptor(this);
        }
    }
}
