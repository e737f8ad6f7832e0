// Stand-in for the support-v7 MediaRouter (android.support.v7.media): the route control categories the app asks for.
package android.support.v7.media;

public final class MediaControlIntent {
    /** Routes that play audio live from this device, such as bluetooth speakers. */
    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    /** Routes that show this device's video live, such as a second (presentation) display. */
    public static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
    /** Routes that fetch and play media themselves, such as a Cast receiver. */
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

    private MediaControlIntent() {
    }
}
