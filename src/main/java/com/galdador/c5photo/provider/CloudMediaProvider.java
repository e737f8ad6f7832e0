package com.galdador.c5photo.provider;

/**
 * The photo app's cloud media provider, authority
 * com.galdador.c5photo.provider.CloudMediaProvider (cloudMedia.db). Its per-psn tables are named
 * with the "photo_" prefix that the app's raw queries use with
 * {@link CloudMediaManager.PsnMediaTable#getTableName}.
 */
public class CloudMediaProvider extends CloudMediaProviderBase {
    private static final String TABLE_PREFIX = "photo_";
    private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galdador.c5photo.cloudmedia";

    @Override
    public boolean onCreate() {
        setApplicationData(TABLE_PREFIX, CONTENT_TYPE);
        return super.onCreate();
    }
}
