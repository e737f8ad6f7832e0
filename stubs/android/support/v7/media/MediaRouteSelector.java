// Stand-in for the support-v7 MediaRouter (android.support.v7.media): a set of control categories that routes are matched against.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = Collections.unmodifiableList(controlCategories);
    }

    public List<String> getControlCategories() {
        return mControlCategories;
    }

    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    /**
     * True when one of the filters names one of this selector's categories.
     */
    public boolean matchesControlFilters(List<IntentFilter> filters) {
        if (filters == null) {
            return false;
        }
        for (IntentFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            for (String category : mControlCategories) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector
                && mControlCategories.equals(((MediaRouteSelector) o).mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategories=" + mControlCategories + " }";
    }

    public static final class Builder {
        private final List<String> mControlCategories = new ArrayList<String>();

        public Builder() {
        }

        /**
         * A null category (an app type without a category) is left out; a repeated one is kept once.
         */
        public Builder addControlCategory(String category) {
            // A null category is skipped quietly in this stub, while the support library's builder
            // throws IllegalArgumentException for it.
            if (category != null && !mControlCategories.contains(category)) {
                mControlCategories.add(category);
            }
            return this;
        }

        public Builder addSelector(MediaRouteSelector selector) {
            // A null selector fails here with NullPointerException, whereas the support library
            // throws IllegalArgumentException.
            for (String category : selector.getControlCategories()) {
                addControlCategory(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(mControlCategories));
        }
    }
}
