/*
 * Gathers the app's shared constants in one final class that cannot be instantiated: intent and
 * extra keys, preference keys, numeric codes for sort types, photo sources, album flags, menu
 * items and messages, UI tuning values, and a few paths and bucket ids that depend on the product.
 * Those product-dependent fields are filled once, by the static initializer, from Product calls
 * when the class is first loaded. A few static helpers turn photo sources and album items into
 * short label strings. getOperationLabel classifies one item or a list of items and hands album
 * cases to getLabelByAlbum. getCategoryAccessLabel asks that same helper to also tell auto events
 * from private events by album name.
 */
package com.galdador.c5photo.util;

import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.cloudmediacorelib.utility.Product;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Centralized definition.
 */
public final class Def {
	/********************************************************************************
     *                                                                              *
     *                                                                              *
     *                             BASIC CONSTANT/DATA                              *
     *                                                                              *
     *                                                                              *
     ********************************************************************************/
    public static final String EXTRA_KEY_IS_SEARCH = "com.galdador.c5photo.extra.IS_SEARCH";
    /**
     * Keys for values passed between components. A sender and a receiver see the same value only
     * when both use the identical string. These short keys carry no package prefix, unlike the
     * EXTRA_ keys further down.
     */
    public static final String INTENT_KILL_SERVICE = "intent_kill_service";
    public static final String INTENT_SEL_CONTAINER_ID = "intent_sel_container_id";
    public static final String INTENT_ALBUM_NAME = "intent_album_name";
    public static final String INTENT_ALBUM_SOURCE = "intent_album_source";
    public static final String INTENT_ALBUM_ID = "intent_album_id";
    public static final String INTENT_ALBUM_FLAG = "intent_album_flag";
    public static final String INTENT_PHOTO_SOURCE = "intent_photo_source";
    public static final String INTENT_PHOTO_URL_LIST = "intent_photo_url_list";
    public static final String INTENT_CAMERAROLL_DIR = "intent_cameraroll_dir";
    public static final String INTENT_CAMERAROLL_PATH = "intent_cameraroll_path";
    public static final String INTENT_CAMERAROLL_FILELIST = "intent_cameraroll_filelist";
    public static final String INTENT_CLOUD_ID = "intent_cloud_id";
    /**
     * A pattern in SimpleDateFormat syntax. This one writes year, month and day together with no
     * separators, while CRS_DATE_TAKEN_FORMAT separates them with colons, the layout EXIF uses for
     * its date-time tags. A parser built from one pattern will not accept text written in the
     * other layout.
     */
    public static final String DATE_TAKEN_FORMAT = "yyyyMMdd HH:mm:ss";
    public static final String CRS_DATE_TAKEN_FORMAT = "yyyy:MM:dd HH:mm:ss";
    public static final String START_SUBMIT_LOG_ACTION = "com.galdador.c5photo.SUBMITLOG";
    /**
     * Sort types run from 1 to 11 with no gaps or repeats. A new type needs a fresh number so that
     * comparisons by value stay unambiguous.
     */
    public static final int SORT_TYPE_PHOTOS = 1;
    public static final int SORT_TYPE_EVENTS = 2;
    public static final int SORT_TYPE_PIC_STREAM = 3;
    public static final int SORT_TYPE_SECOND_LEVEL = 4;
    public static final int SORT_TYPE_REFRESH_LIST = 5;
    public static final int SORT_TYPE_SEARCH_RESULTS = 6;
    public static final int SORT_TYPE_SHARE_WITH_ME = 7;
    public static final int SORT_TYPE_SHARE_BY_ME = 8;
    public static final int SORT_TYPE_SETTGINS = 9;
    public static final int SORT_TYPE_HELP = 10;
    public static final int SORT_TYPE_PREMIUM = 11;
    public static final int REFRESH_TYPE_NORMAL = 0;
    public static final int REFRESH_TYPE_DELETED = 1;
    public static final int REFRESH_TYPE_DIRTY = 2;
    /**
     * getImageDownloadSource compares against the bare numbers 1, 2, 4 and 6 rather than these
     * names, so renumbering LOCAL, CLOUD, CLEARFI or CAMERAROLL would silently change its mapping.
     * getOperationLabel, by contrast, refers to LOCAL, CLEARFI and CAMERAROLL by name.
     */
    public static final int PHOTO_SOURCE_LOCAL = 1;
    public static final int PHOTO_SOURCE_CLOUD = 2;
    public static final int PHOTO_SOURCE_LOCAL_CLOUD = 3;
    public static final int PHOTO_SOURCE_CLEARFI = 4;
    public static final int PHOTO_SOURCE_CAMERA = 5;
    public static final int PHOTO_SOURCE_CAMERAROLL = 6;
    /**
     * The DIRECTION_ values 10003 and 10004 follow ORIENT_PORTRAIT and ORIENT_LANDSCAPE (10001 and
     * 10002) without overlapping them, so all four can be told apart when compared by value.
     */
    public static final int DIRECTION_SOUTH_NORTH = 10003;
    public static final int DIRECTION_EAST_WEST = 10004;
    public static final String EXTRA_APP_SHOW_SIGN_IN_LATER = "com.galdador.c5photo.EXTRA_APP_SHOW_SIGN_IN_LATER";
    public static final String KEY_IS_SIGN_IN = "com.galdador.c5photo.KEY_IS_SIGN_IN";
    public static final String EXTRA_IS_LOAD_COMPLETE = "com.galdador.c5photo.extra.EXTRA_IS_LOAD_COMPLETE";
    public static final String EXTRA_FETCH_OPER = "com.galdador.c5photo.extra.FETCH_OPER";
    public static final String EXTRA_ACCOUNT_PHOTO = "com.galdador.c5photo.EXTRA_ACCOUNT_PHOTO";
    public static final String EXTRA_IS_CHANGE_RECIPIENTS = "com.galdador.c5photo.EXTRA_IS_CHANGE_RECIPIENTS";
    public static final String EXTRA_IS_SHARING_PHOTOS = "com.galdador.c5photo.EXTRA_IS_SHARING_PHOTOS";
    public static final String EXTRA_SHARED_ALBUM_ID = "com.galdador.c5photo.EXTRA_SHARED_ALBUM_ID";
    public static final String EXTRA_SHOW_SIGN_IN = "com.galdador.c5photo.EXTRA_SHOW_SIGN_IN";
    public static final String EXTRA_ALBUM_SORT_BY = "com.galdador.c5photo.extra.ALBUM_SORT_BY";
    public static final String EXTRA_ALBUM_PHOTO_COUNT = "com.galdador.c5photo.extra.ALBUM_PHOTO_COUNT";
    public static final String INTENT_IS_ALLPHOTO = "com.galdador.c5photo.extra.INTENT_IS_ALLPHOTO";
    public static final String EXTRA_PHOTO_WITH_SOUND = "com.galdador.c5photo.extra.PHOTO_WITH_SOUND";
    public static final String EXTRA_MPO_FREE_FOCUS = "com.galdador.c5photo.extra.MPO_FREE_FOCUS";
    public static final String EXTRA_MPO_MAV = "com.galdador.c5photo.extra.MPO_MAV";
    public static final String EXTRA_SHOW_ACRIVE_USER_GUIDE = "com.galdador.c5photo.EXTRA_SHOW_ACRIVE_USER_GUIDE";
    public static final String PREFERENCE_CURRENT_VERSION_CODE = "com.galdador.c5photo.PREFERENCE_CURRENT_VERSION_CODE";
    public static final String PREFERENCE_PHOTO_SIGNED_IN = "com.galdador.c5photo.PREFERENCE_PHOTO_SIGNED_IN";
    public static final String PREFERENCE_LAUNCH_ACER_SHARED_WIZARD = "com.galdador.c5photo.PREFERENCE_LAUNCH_ACER_SHARED_WIZARD";
    public static final String PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL = "com.galdador.c5photo.PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL";
    public static final String PREFERENCE_PICSTREAM_LAST_UPLOAD_DATE = "com.galdador.c5photo.PREFERENCE_PICSTREAM_LAST_UPLOAD_DATE";
    public static final String PREFERENCE_COUNTRY_CODE = "com.galdador.c5photo.PREFERENCE_COUNTRY_CODE";
    /**
     * These six keys have no package prefix, unlike their neighbours. A value already stored under
     * a key is found again only with the identical string, so changing either form loses what was
     * saved before.
     */
    public static final String PREFERENCE_PRIME_EXPIRATION = "PREFERENCE_PRIME_EXPIRATION";
    public static final String PREFERENCE_PRIME_UPGRADE_STATUS = "PREFERENCE_PRIME_UPGRADE_STATUS";
    public static final String PREFERENCE_PREMIUM_EXPIRE_REMINDER_TIME = "PREFERENCE_PREMIUM_EXPIRE_REMINDER_TIME";
    public static final String PREFERENCE_PREMIUM_EXPIRE_REFERENCE_ID = "PREFERENCE_PREMIUM_EXPIRE_REFERENCE_ID";
    public static final String PREFERENCE_PREMIUM_REFERENCE_ID = "PREFERENCE_PREMIUM_REFERENCE_ID";
    public static final String PREFERENCE_PREMIUM_SHOW_DIALOG = "PREFERENCE_PREMIUM_SHOW_DIALOG";
    public static final String PREFERENCE_PREMIUM_BETA_TO_FREE_TRIAL = "com.galdador.c5photo.PREFERENCE_PREMIUM_BETA_TO_FREE_TRIAL";
    public static final String PREFERENCE_PREMIUM_NON_BETA_TO_FREE_TRIAL = "com.galdador.c5photo.PREFERENCE_PREMIUM_NON_BETA_TO_FREE_TRIAL";
    public static final String PREFERENCE_PREMIUM_FREE_TRIAL_ABOUT_TO_EXPIRE_7DAYS = "com.galdador.c5photo.PREFERENCE_PREMIUM_FREE_TRIAL_ABOUT_TO_EXPIRE_7DAYS";
    public static final String PREFERENCE_PREMIUM_FREE_TRIAL_ABOUT_TO_EXPIRE_3DAYS = "com.galdador.c5photo.PREFERENCE_PREMIUM_FREE_TRIAL_ABOUT_TO_EXPIRE_3DAYS";
    public static final String PREFERENCE_PREMIUM_FREE_TRIAL_EXPIRED = "com.galdador.c5photo.PREFERENCE_PREMIUM_FREE_TRIAL_EXPIRED";
    public static final String PREFERENCE_PREMIUM_PURCHASE_ABOUT_TO_EXPIRE_7DAYS = "com.galdador.c5photo.PREFERENCE_PREMIUM_PURCHASE_ABOUT_TO_EXPIRE_7DAYS";
    public static final String PREFERENCE_PREMIUM_PURCHASE_ABOUT_TO_EXPIRE_3DAYS = "com.galdador.c5photo.PREFERENCE_PREMIUM_PURCHASE_ABOUT_TO_EXPIRE_3DAYS";
    public static final String PREFERENCE_PREMIUM_PURCHASE_EXPIRED = "com.galdador.c5photo.PREFERENCE_PREMIUM_PURCHASE_EXPIRED";

    public static final String PHOTO_NAME = "PhotoName";
    public static final String PHOTO_BMP = "PhotoBmp";
    public static final String PHOTO_ID = "PhotoId";
    public static final String PHOTO_THUMBNAIL = "PhotoThumbnail";
    public static final String PHOTO_URL = "PhotoUrl";
    public static final String LIB_CHECK = "LibCheck";
    public static final String HASHKEY_FOR_URI = "hashkeyForUri";
    /**
     * Album flags that getLabelByAlbum compares against album.flag; the value 2 is not among them.
     * They are numbered separately from the POSITION_ values below, where screenshots is 2 rather
     * than 3, so one set must not stand in for the other.
     */
    public static final int FLAG_CAMERA = 0;
    public static final int FLAG_LIBRARY = 1;
    public static final int FLAG_SCREEN_SHOTS = 3;
    public static final int FLAG_SHARE_LIBRARY = 4;
    public static final int FLAG_OTHER_ALBUM = 5;
    public static final int FLAG_ALL_PHOTOS = 6;
    public static final int FLAG_MY_ALBUMS = 7;
    public static final int FLAG_SHARE_WITH_ME = 8;
    public static final int FLAG_SHARE_BY_ME = 9;
    public static final String SHARE_WITH_ME = "ShareWithMe";
    public static final int POSITION_CAMERA = 0;
    public static final int POSITION_LIBRARY = 1;
    public static final int POSITION_SCREENSHOTS = 2;
    public static final int POSITION_SHARE_LIBRARY = 3;
    public static final String ALBUM_NAME = "AlbumName";
    public static final String ALBUM_NAME_CAMERA = "Camera";
    public static final String ALBUM_NAME_LIBRARY = "Library";
    public static final String ALBUM_NAME_SHARE_LIBRARY = "Share library";
    public static final String ALBUM_NAME_CRS = "PicStream";
    public static final String ALBUM_PHOTO_COUNTS = "AlbumPhotoCounts";
    public static final String ALBUM_THUMBNAIL = "AlbumThumbnail";
    public static final String ALBUM_ID = "AlbumId";
    public static final String ALBUM_SHARE_EMAIL = "AlbumEmail";
    public static final String ALBUM_SOURCE = "AlbumSource";
    public static final int ACTIVITY_RESULT_SETTINGS = 0x0001;
    public static final int ACTIVITY_RESULT_SYNCSETTINGS = 0x0000;
	public static final int QUERY_COUNT = 30;
    /**
     * COUNT(_id) is an SQL aggregate that can be given as a projection column. A query using it
     * returns one row whose single column holds the number of rows with a non-null _id.
     */
    public static final String PROJECT_COUNT_ID = "COUNT(_id)";

    public static final String MEDIADATA_NAME = "media_name";
    public static final String MEDIADATA_CONTAINERID = "media_containerid";
    public static final String MEDIADATA_DBID = "media_dbid";
    public static final String MEDIADATA_ICONURL = "media_iconurl";
    public static final String MEDIADATA_THUMBNAILURL = "media_thumbnail_url";
    public static final String OPS_SERVICE_ID_PARAM = "OPS";
    /**
     * Kept as a String so that its leading zeros survive; a numeric literal would drop them.
     */
    public static final String OPS_PHOTO_PURCHASED_TITLEID = "0006000380010001";
    /**
     * These API paths have no leading slash, so they are meant to be joined onto a base address.
     */
    public static final String OPS_API_GET_PURCHASE_INFO = "json/getPurchaseInfo";
    public static final String OPS_API_GET_APPLICATITON_UPGRADE_STATUS = "json/getApplicationUpgradeStatus";
    public static final String OPS_API_HANDLE_APP_PURCHASE = "json/handleAppPurchase";

    /**
     * Serves only as a namespace for the delete-action codes 0 to 4; it holds no instance state.
     */
    public static class DeleteAction {
        public static final int DEFAULT = 0;
        public static final int ALL_PHOTO = 1;
        public static final int ALBUM = 2;
        public static final int ALBUM_2ND_LEVEL = 3;
        public static final int SHARE_WITH_ME = 4;
    }
    // Acer Premium Constants START
    public static final String PREMIUM_PREFRERNCES_FILE_NAME = "com.galdador.c5photo.PREMIUM_PREFRERNCES";
    public static final String PREMIUM_SERVICE_ID_PARAM       = "serviceIdParam";


    // ---- Acer Premium auth token response related START --------//
    public static final String PREMIUM_ACCOUNT_ID = "accountId";
    // ---- Acer Premium auth token response related END --------//

    // ---- Acer Premium getPurchaseInfo response related START --------//
    public static final String PREMIUM_TID             = "titleIdentificationNumber";
    public static final String PREMIUM_TITLE_ID        = "titleId";
    public static final String PREMIUM_COUNTRY_CODE    = "countryCode";
    public static final String PREMIUM_LIMITS          = "limits";
    public static final String PREMIUM_ITEM_ID         = "itemId";
    public static final String PREMIUM_PAYMENT         = "payment";
    public static final String PREMIUM_APPLICATION_ID  = "applicationId";
    // ---- Acer Premium getPurchaseInfo response related END --------//

    // Acer Premium Constants End

    public static final String KEY_REMARK = "remark";
    public static final String KEY_FILE_FORMAT = "fileFormat";
    public static final String KEY_DELETE_PROCESS_TIME = "DeleteProcessTime";

    public static final String KEY_PHOTO_AMOUNT_TOTAL = "photoAmountTotal";
    public static final String KEY_PHOTO_AMOUNT_MPO = "photoAmountMPO";
    public static final String KEY_PHOTO_AMOUNT_CLOUD = "photoAmountCloud";
    public static final String KEY_PHOTO_AMOUNT_LOCAL = "photoAmountLocal";
    public static final String KEY_PHOTO_UPLOAD_VOLUME = "photoUploadVolume";
    public static final String KEY_VIDEO_AMOUNT_TOTAL = "videoAmountTotal";
    public static final String KEY_VIDEO_AMOUNT_CLOUD = "videoAmountCloud";
    public static final String KEY_VIDEO_AMOUNT_LOCAL = "videoAmountLocal";
    public static final String KEY_BRAND = "deviceBrand";
    public static final String KEY_ACER_SHARE_VOLUME = "acerShareVolume";
    public static final String KEY_ALBUM_AMOUNT = "albumAmount";
    public static final String KEY_ACER_SHARE_ACCOUNT_NAME = "acerShareAccountName";
    public static final String KEY_PCS_ENABLED = "PCSEnabled";
    public static final String KEY_AUTO_ARCHIVE_ENABLED = "autoArchiveEnabled";
    public static final String KEY_PLAY_TO_AMOUNT = "playToAmount";
    public static final String KEY_PLAY_TO_DURATION = "playToDuration";
    public static final String KEY_TARGET_DEVICE_ID = "targetDeviceId";
    public static final String KEY_SLIDESHOW_DURATION = "slideShowDuration";

    public static final int SWIPE_MAX_OFF_PATH = 125;
    public static final int SWIPE_MIN_DISTANCE = 80;
    public static final int SWIPE_THRESHOLD_VELOCITY = 80;
    /**
     * This field is not final, so unlike DMS_SAVE_FROM_BUCKET_ID it can be reassigned after the
     * static initializer sets it. A reader may therefore see a value other than the one Product
     * supplied.
     */
    public static String DEFAULT_SCREEN_SHOTS_PATH;

    public static int DEFAULT_SCREEN_SHOTS_BUCKET_ID;

    
    /**
     * A blank final. Java requires it to be assigned exactly once, which the static initializer
     * does from Product, and it cannot change afterwards.
     */
    public static final int DMS_SAVE_FROM_BUCKET_ID;
    
    public static final int DMS_SEND_TO_PICSTREAM_ID;

    public static final String DCIM_SCREEN_SHOTS_BUCKIT_PATH;

    /**
     * Not final, while the path on the line above is final. The id can be replaced at run time
     * while the path stays fixed.
     */
    public static int DCIM_SCREEN_SHOTS_BUCKIT_ID;

    /**
     * Built by appending "PicStream/" to the SDK's download path. The trailing slash lets a file
     * name be appended directly.
     */
    public static final String ACERCLOUD_PICSTREAM_FOLDER = CcdSdkDefines.ACER_DOWNLOAD_PATH + "PicStream/";

    public static final String THUMB_CALLBACK = "ThumbnailCallBack";
    
    /**
     * Compiled once and shared; each matcher() call creates its own Matcher, so concurrent callers
     * don't interfere. The first alternative matches four digits, a hyphen, two digits, a space
     * and "PicStream", such as "1234-56 PicStream". Because getLabelByAlbum uses find(), a match
     * anywhere in the name counts, so "Trip 1234-56 PicStream" matches too. The other alternative
     * is a fixed literal.
     */
    private static final Pattern EVENT_MATCHER = Pattern.compile("\\d{4}-\\d{2} PicStream|\uffb7\uffd3\uffa4\ufff9\uffa7\uffd6",
            Pattern.UNICODE_CASE);

    
    // Product-specific bucket ids and paths
    static {
        // Runs once when the class is initialized, after the field initializers above it, in text
        // order. Every value depends only on what Product returns. If any of these calls throws,
        // class initialization fails and later uses of Def fail as well.
        DMS_SAVE_FROM_BUCKET_ID = Product.getDefaultShareLibraryId();

        DMS_SEND_TO_PICSTREAM_ID = Product.getSendToPicStreamId();

        DCIM_SCREEN_SHOTS_BUCKIT_PATH = Product.getDcimScreenShotsPath();

        DCIM_SCREEN_SHOTS_BUCKIT_ID = Product.getDcimScreenShotsId();

        DEFAULT_SCREEN_SHOTS_PATH = Product.getDefaultScreenShotsPath();

        DEFAULT_SCREEN_SHOTS_BUCKET_ID = Product.getDefaultScreenShotsId();
    }

    /**
     * The private constructor means no instance is ever created; every member is static.
     */
    private Def() {}

    // Maps a photo source to its download source
    public static int getImageDownloadSource(int src, int mediaType) {
        // Maps by value: 2 stays 2, 1 becomes 3, 4 becomes 1, 6 becomes 7, and both 9 and 10
        // become 6. Any other src, including PHOTO_SOURCE_LOCAL_CLOUD (3) and PHOTO_SOURCE_CAMERA
        // (5), leaves downloadSrc at 0. For example, a PHOTO_SOURCE_CLEARFI item (4) yields 1.
        int downloadSrc = 0;
        if (src == 2) {
            downloadSrc = 2;
        } else if (src == 1) {
            downloadSrc = 3;
        } else if (src == 4) {
            downloadSrc = 1;
        } else if (src == 6) {
            downloadSrc = 7;
        } else if (src == 10 || src == 9) {
            downloadSrc = 6;
        }
        return downloadSrc;
    }

    /**
     * Returns null for a null album. The four fixed flags (camera, library, screenshots, share
     * library) each get their own label, and FLAG_SHARE_LIBRARY maps to "upload". Every other
     * flag, such as FLAG_OTHER_ALBUM, gives "cloud" when checkAutoEvent is false. When it is true,
     * the name is tested with EVENT_MATCHER: a match gives "auto_event", and a null or unmatched
     * name gives "private_event".
     */
    private static final String getLabelByAlbum(AdapterAlbumItem album, boolean checkAutoEvent) {
        return album == null ? null : (album.flag == FLAG_CAMERA ? "camera"
                    : album.flag == FLAG_LIBRARY ? "library"
                    : album.flag == FLAG_SCREEN_SHOTS ? "screenshots"
                    : album.flag == FLAG_SHARE_LIBRARY ? "upload"
                    : !checkAutoEvent ? "cloud"
                    : album.name != null && EVENT_MATCHER.matcher(album.name).find() ?
                            "auto_event" : "private_event");
    }
    
    /**
     * The only caller that passes true, so it alone can yield "auto_event" or "private_event".
     * getOperationLabel passes false and gets "cloud" for those same albums.
     */
    public static String getCategoryAccessLabel(AdapterAlbumItem album) {
        return getLabelByAlbum(album, true);
    }

    /**
     * Returns null for a null or empty list. It also returns null when no item produced a label,
     * because the builder then stays empty.
     */
    public static String getOperationLabel(ArrayList<? extends AdapterItem> items) {
        String label = null;
        if (items == null) {
            // Nothing to do...
        } else {
            final int count = items.size();
            if (count <= 0) {
                // do nothing
            } else {
                final StringBuilder labelBuilder = new StringBuilder();
                String tmpLabel;
                // Each element resolves to the single-item overload. Null labels are skipped, so
                // they leave no empty slot between separators; for example, labels "local", null
                // and "dlna" build "local, dlna, ".
                for (int i = 0; i < count; i++) {
                    tmpLabel = getOperationLabel(items.get(i));
                    if (tmpLabel != null) {
                        labelBuilder.append(tmpLabel).append(", ");
                    }
                }
                // Construct output without the trailing separator
                final int bufferLength = labelBuilder.length();
                if (bufferLength > 0) {
                    // Drops the final ", " (two characters). Every append adds that separator, so
                    // a positive length is always at least 2 and the subtraction cannot go
                    // negative. For example, "local, dlna, " (13 characters) becomes "local,
                    // dlna".
                    label = labelBuilder.substring(0, bufferLength - 2);
                }
            }
        }
        return label;
    }

    /**
     * Decides by source first: CLEARFI gives "dlna" and CAMERAROLL gives "picstream", whatever the
     * item's type. Otherwise an album item is labelled by its own flag and a photo item by its
     * parent album's flag. An item that is neither an album nor a photo gets null.
     */
    public static String getOperationLabel(AdapterItem item) {
        String label = null;
        if (item == null) {
            // Nothing to do...
        } else if (item.source == PHOTO_SOURCE_CLEARFI) {
            label = "dlna";
        } else if (item.source == PHOTO_SOURCE_CAMERAROLL) {
            label = "picstream";
        } else {
            AdapterAlbumItem album = null;
            if (item instanceof AdapterAlbumItem) {
                album = (AdapterAlbumItem) item;
            } else if (item instanceof AdapterPhotoItem) {
                album = ((AdapterPhotoItem) item).parent;
                if (album == null) {
                    // A photo with no parent album falls back to its source alone.
                    // PHOTO_SOURCE_LOCAL gives "local", and every other source, including
                    // PHOTO_SOURCE_LOCAL_CLOUD, gives "cloud".
                    label = item.source == PHOTO_SOURCE_LOCAL ? "local" : "cloud";
                }
            }
            if (album != null) {
                // Passes false, so album flags outside the four fixed ones all give "cloud" here
                // and never an event label.
                label = getLabelByAlbum(album, false);
            }
        }
        return label;
    }
    
    /**
     * Codes 0 to 3 each have their own label and are tested in the order 0, 1, 3, 2. Any other
     * code, for example -1 or 7, falls back to the same label as code 0.
     */
    public static String getPlayToRouteTypeLabel(int routeType) {
        return routeType == 0 ? "chromecast"
                : routeType == 1 ? "miracast"
                : routeType == 3 ? "cloud"
                : routeType == 2 ? "dmr" : "chromecast";
    }


    /********************************************************************************
     *                                                                              *
     *                                                                              *
     *                                   FEATURE                                    *
     *                                                                              *
     *                                                                              *
     ********************************************************************************/
    public static final int MENU_ITEM_PLAY_TO = 24;
    /**
     * MENU_ITEM_PLAY_TO (24) and MENU_ITEM_PROGRESS (25) share one number range with the
     * MENU_ITEM_ ids further down. A new id must be checked against both groups, because a
     * repeated value would make two menu items indistinguishable.
     */
    public static final int MENU_ITEM_PROGRESS = 25;
    public static final int ANIMATION_DELTA_X = 5;
    public static final int ANIMATION_DELTA_Y = 30;
    /**
     * The leading dot marks the directory as hidden under the usual Unix naming convention.
     */
    public static final String SYNC_HIDDEN_DIR_NAME = ".sync_temp";
    public static final int GRIDVIEW_RAW_ITEM_COUNT_PORT = 3;
    public static final int GRIDVIEW_RAW_ITEM_COUNT_LAND = 5;

    public static final int PLAYER_START = 0;
    public static final int PLAYER_PLAY_NEXT = 1;
    public static final int PLAYER_PLAY_PREVIOUS = 2;
    public static final int PLAYER_PLAY_SLIDESHOW = 4;

    // Slide show start
    public static final int SLIDESHOW_START = 5001;
    /**
     * The DOUBLE, HALF and TIMEOUT values derive from this base, giving 10000, 2500 and 30000, so
     * changing the base moves all three. Halving uses integer division, so an odd base such as
     * 5001 would still give 2500.
     */
    public static final int SLIDESHOW_DELAY = 5000;
    public static final int SLIDESHOW_DELAY_DOUBLE = Def.SLIDESHOW_DELAY * 2;
    public static final int SLIDESHOW_DELAY_HALF = Def.SLIDESHOW_DELAY / 2;
    public static final int SLIDESHOW_DELAY_TIMEOUT = Def.SLIDESHOW_DELAY * 6;
    // Slide show end

    // Fling start
    public static final float THRESHOLD_MOVING_VEL = 0;
    // Fling end

    public static final int HANDLER_CALLBACK_COMMON = 10001;
    /**
     * The two handler callbacks use 10001 and 10002, the same numbers as ORIENT_PORTRAIT and
     * ORIENT_LANDSCAPE. A value can be read correctly only by knowing which set it came from.
     */
    public static final int HANDLER_CALLBACK_REFRESH_CONTAINER = 10002;
    public static final String INTENT_ACTION_VIEW_PHOTO = "com.galdador.c5photo.action.VIEW";

    // Check frequency: 2 seconds
    public static final int CHECK_BK_FETCHLIST_DELAY = 2000;

    /**
     * Equal in value to SLIDESHOW_DELAY but a separate constant, so tuning one does not move the
     * other.
     */
    public static final int MENU_HIDE_DELAY = 5000;

    /********************************************************************************
     *                                                                              *
     *                                                                              *
     *                                   STATIC VALUE                               *
     *                                                                              *
     *                                                                              *
     ********************************************************************************/
    public static final float SCALE_MAX = 5.2f;
    /**
     * SCALE_MIN (0.8) and SCALE_MAX (5.2) bracket every other factor here: the animation bounds 1
     * and 4.333333, the slideshow bound 1.2 and DOUBLE_TAP_SCALE 2.5. Keep that ordering when
     * changing any of them.
     */
    public static final float SCALE_MIN = 0.8f;
    public static final float SCALE_ANIM_MAX = 4.333333f;
    public static final float SCALE_ANIM_MIN = 1f;
    public static final float SCALE_SLIDESHOW_ANIM_MAX = 1.2f;
    public static final float DOUBLE_TAP_SCALE = 2.5f;

    /********************************************************************************
     *                                                                              *
     *                                                                              *
     *                                    MESSAGE                                   *
     *                                                                              *
     *                                                                              *
     ********************************************************************************/
    public static final int MSG_REFRESH_ADAPTER = 600001;
    /**
     * Message codes lie in 600001 to 600019, and each one is distinct. The numbers skip 600012 to
     * 600015 and 600017, so a new code only has to avoid every value already listed.
     */
    public static final int MSG_MENU_ACTION_SAVE_CRS_PHOTO = 600002;
    public static final int MSG_QUERY_ACER_MEDIA_SERVER_CONTENT_URL = 600003;
    public static final int MSG_DELETE_PHOTO_COMPLETE = 600004;
    public static final int MSG_CREATE_LIST_DUMMY = 600005;
    public static final int MSG_UPDATE_LIST_CONTENT = 600006;
    public static final int MSG_FILEOBSERVER_CHANGE = 600007;
    public static final int MSG_UPDATE_PIN_ITEM = 600008;
    public static final int MSG_UPDATE_EXT_CAMERA_BID = 600009;
    public static final int MSG_PICSTREAM_CONSERVATION_CHANGE = 600010;
    public static final int MSG_REMOVE_ACCOUNT = 600011;
    public static final int MSG_NEW_CAMERA_PICTURE = 600016;
    public static final int MSG_DEVICE_IS_UNLINKED = 600018;
    public static final int MSG_SBM_DATA_CHANGED = 600019;

    public static final int ORIENT_PORTRAIT = 10001;
    public static final int ORIENT_LANDSCAPE = 10002;

    /********************************************************************************
     *                                                                              *
     *                                                                              *
     *                                  MUST-BE-ADDED                               *
     *                                                                              *
     *                                                                              *
     ********************************************************************************/
    public static final int MENU_ITEM_NONE = -1;
    /**
     * MENU_ITEM_NONE (-1) lies outside the range used by real items, which start at 0.
     */
    public static final int MENU_ITEM_DOWNLOAD = 0;
    public static final int MENU_ITEM_SIGN_IN = 1;

    public static final int MENU_ITEM_SETTINGS = 5;

    public static final int MENU_ITEM_REFRESH = 6;
    public static final int MENU_ITEM_SHARE = 7;
    public static final int MENU_ITEM_CONFIRM_DELETE = 8;
    public static final int MENU_ITEM_CANCEL_DELETE = 9;
    public static final int MENU_ITEM_SLIDESHOW = 11;
    public static final int MENU_ITEM_DETAILS = 12;
    public static final int MENU_ITEM_DELETE = 13;
    public static final int MENU_ITEM_SAVE_FROM = 15;
    public static final int MENU_ITEM_SET_AS = 16;
    public static final int MENU_ITEM_SEL_ITEMS = 17;
    public static final int MENU_ITEM_SLIDESHOW_DROPDOWN = 18;
    public static final int MENU_ITEM_REMOVE_CACHE = 19;

    /**
     * Declared out of numeric order. Menu ids need not be sequential, only distinct.
     */
    public static final int MENU_ITEM_RENAME = 30;
    
    public static final int MENU_ITEM_COPY = 20;
    public static final int MENU_ITEM_DOWNLOAD_QUEUE = 21;
    public static final int MENU_ITEM_DOWNLOAD_PAUSE_RESUME = 22;

    public static final int MENU_ITEM_ADD_TO_MYALBUM = 26;
    public static final int MENU_ITEM_CREATE_ALBUM = 27;
    public static final int MENU_ITEM_HELP = 28;
    public static final int MENU_ITEM_SET_FILTER = 29;

    public static final int MENU_ITEM_ACER_SHARE = 31;
    // photo
    public static final int MENU_ITEM_ADD_TO_NEW_ALBUM = 32;
    public static final int MENU_ITEM_EDIT_SHARE_ALBUM_RECIPIENTS = 34;

    // cloud view
    public static final int MENU_ITEM_IMPORT = 36;
    public static final int MENU_ITEM_OLD_TO_NEW_FILTER = 37;
    public static final int MENU_ITEM_NEW_TO_OLD_FILTER = 38;
    public static final int MENU_ITEM_SAVE_SHARE_WITH_ME = 39;
    public static final int MENU_ITEM_HIDE = 40;

    /**
     * Label strings used exactly as written. Renaming a constant leaves its value unchanged, while
     * editing the text changes what every user of it receives.
     */
    public static final String ACTION_LOG_IN_ACER_ID = "log in_Acer_ID";
    public static final String ACTION_LOG_IN_SKIP = "log_in_skip";
    public static final String ACTION_LOG_IN_FACEBOOK = "log_in_facebook";
    public static final String ACTION_LOG_IN_GOOGLE = "log_in_google";
    public static final String ACTION_LOG_IN_CREATE_ACER_ID = "log_in_create_Acer_ID";
    public static final String ACTION_LOG_IN_CREATE_ACER_ID_COMPLETE = "log in_create_Acer_ID_complete";
    public static final String ACTION_INVITE_SUCCESS = "Invite_success";
    public static final String ACTION_ACER_SHARE = "acer_share";
    public static final String ACTION_ACER_SHARE_CONTACT = "acer_share_contact";
    public static final String ACTION_AUTO_ARCHIVE_UPLOAD = "auto_archive_upload";
    public static final String ACTION_PHOTO_UPLOAD = "photo_upload";
    public static final String ACTION_SHARE_IN = "share_in";
    public static final String ACTION_SHARE_OUT = "share_out";
    public static final String ACTION_PLAY_TO_LOCAL = "play_to_local";
    public static final String ACTION_PLAY_TO_MAIN = "play_to_main";
    public static final String ACTION_PLAY_TO_DEVICE = "play to_device";
    public static final String ACTION_PLAY_TO_STOP = "play_to_stop";
    public static final String ACTION_PLAY_SLIDE_SHOW = "play_slide_show";
    public static final String ACTION_PLAY_SLIDE_SHOW_STOP = "play_slide_show_stop";
    public static final String ACTION_ALBUM_DELETE = "album_delete";
    public static final String ACTION_ALBUM_CREATE = "album_create";
    public static final String ACTION_ALBUM_VIEW = "album_view";
    public static final String ACTION_SLIDING_PHOTO_VIEW = "sliding_photo_view";
    public static final String ACTION_SLIDING_INSIDE_ALBUM = "sliding_inside_album";
    public static final String ACTION_SLIDING_MY_ALBUM = "sliding_my_album";
    public static final String ACTION_SLIDING_ALL_PHOTO = "sliding_all_photo";
    public static final String ACTION_SLIDING_SHARE_BY_ME = "sliding_share_by_me";
    public static final String ACTION_SLIDING_SHARE_WITH_ME = "Sliding_share_with_me";
    public static final String ACTION_FILTER_CLOUD_ALL = "filter_cloud_all";
    public static final String ACTION_FILTER_CLOUD_LOCAL = "filter_cloud_local";
    public static final String ACTION_FILTER_CLOUD_CLOUD = "filter_cloud_cloud";
    public static final String ACTION_FILTER_DATE = "filter_date";
    public static final String ACTION_DELETE_PHOTO_LOCAL = "delete_photo_local";
    public static final String ACTION_DELETE_PHOTO_CLOUD = "delete_photo_cloud";
    public static final String ACTION_DELETE_VIDEO_LOCAL = "delete_video_local";
    public static final String ACTION_DELETE_VIDEO_CLOUD = "delete_video_cloud";
    
    public static final String ACTION_LAUNCH_PLAYER_PHOTO_LOCAL = "launch_player_photo_local";
    public static final String ACTION_LAUNCH_PLAYER_VIDEO_LOCAL = "launch_player_video_local";
    public static final String ACTION_LAUNCH_PLAYER_PHOTO_CLOUD = "launch_player_photo_cloud";
    public static final String ACTION_LAUNCH_PLAYER_VIDEO_CLOUD = "launch_player_video_cloud";
    
    public static final String ACTION_FEEDBACK = "feedback";
    public static final String ACTION_FEEDBACK_SEND = "feedback_send";
    public static final String ACTION_FAQ1 = "faq1";
    public static final String ACTION_FAQ2 = "faq2";
    public static final String ACTION_FAQ3 = "faq3";
    public static final String ACTION_FAQ_MAIN = "faq_main";

    /********************************************************************************
     *                                                                              *
     *                                                                              *
     *                                    LIMITATION                                *
     *                                                                              *
     *                                                                              *
     ********************************************************************************/
    public static final byte MAX_BUFFERED_PHOTO = 3;
    /**
     * MAX_BUFFERED_PHOTO is a byte, so whatever it is raised to must stay at or below 127.
     */
    public static final int INIT_BACKGROUND_PLAYING_PLAY_TO_ITEM_SIZE = 1024;
    public static final int THUMB_CACHE_CAPACITY_FOR_PLAYER = 50;
    public static final int MAX_THUMB_GALLERY_COUNTS = 24;
    public static final int LOAD_TARGET_IMAGE_DELAY = 500;
    public static final int SCALED_NEW_SIZE = 1000;

    /**
     * Declared long, so an int multiplied by it is computed in long arithmetic. For example,
     * 3000000 * MS_UNIT gives 3000000000 instead of overflowing an int.
     */
    public static final long MS_UNIT = 1000;
    public static final float DEFAULT_DEGREE = 3600f;
    public static final int MAX_CACHE_IMAGE_SIDE = 2000;

    /**
     * A compile-time constant false. Such constants are copied into the classes that read them, so
     * changing it takes effect only in code recompiled afterwards, and the same holds for every
     * static final primitive and string above.
     */
    public static final boolean DEBUG_PRINT_MATRIX = false;

    // Debug
    public static boolean sDebugMode = false;

}
