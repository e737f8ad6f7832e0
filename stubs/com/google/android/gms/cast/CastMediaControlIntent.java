// Stand-in for Google Cast (com.google.android.gms.cast): the MediaRouter control category of the Cast receivers that run a given receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    static final String CATEGORY_CAST_PREFIX = "com.google.android.gms.cast.CATEGORY_CAST/";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null || applicationId.length() == 0) {
            throw new IllegalArgumentException("applicationId must not be empty");
        }
        return CATEGORY_CAST_PREFIX + applicationId;
    }

    static boolean isCastCategory(String category) {
        return category != null && category.startsWith(CATEGORY_CAST_PREFIX);
    }
}
