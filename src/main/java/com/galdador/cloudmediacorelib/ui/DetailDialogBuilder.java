/*
 * Shows an Android dialog that lists details of one item or collection as pairs of label and value
 * rows. A caller builds the dialog, fills a DetailDialogInfo and passes it to setInfo, which picks
 * a row layout by the info's type. Every branch of setInfo follows the same order. A find method
 * binds the layout's numbered title and content slots to per-field members, sets their labels and
 * makes them visible. The branch then writes the values, and a hide method hides each row or marks
 * it unknown. The view members are shared and rebound on each call, and the OK button dismisses
 * the dialog.
 */
package com.galdador.cloudmediacorelib.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.cloudmediacorelib.R;

/**
 * All rows live on the one detail_dialog layout, whose numbered slots detail_title_itemN and
 * detail_content_itemN mean something different for each type. setInfo returns the dialog itself
 * so calls can be chained.
 */
public class DetailDialogBuilder extends Dialog {
    /**
     * Values for DetailDialogInfo.type. setInfo's switch maps them onto six branches, two of which
     * share the album layout. TYPE_NONE or any unlisted value matches no case and leaves the
     * dialog as it was.
     */
    public final static int TYPE_NONE              = -1;
    public final static int TYPE_PHOTO             =  0;
    public final static int TYPE_VIDEO             =  1;
    public final static int TYPE_MUSIC             =  2;
    public final static int TYPE_PHOTO_ALBUM       =  3;
    public final static int TYPE_DLNA_CONTAINER_ALBUM = 4;
    public final static int TYPE_DLNA_CONTAINER_ARTIST = 5;
    public final static int TYPE_DLNA_CONTAINER_GENRE  = 6;
    public final static int TYPE_DLNA_PHOTO_ALBUM = 7;
    public final static int TYPE_DLNA_VIDEO_ALBUM = 8;
    public final static int TYPE_COLLECTION = 9;
    
    /**
     * Used to reformat dateTaken in the photo branch. Each 'T' becomes a space and each '-' is
     * removed, so a value shaped like YYYY-MM-DDThh:mm:ss is shown as YYYYMMDD hh:mm:ss.
     */
    private final static String TIME_FORMAT_NULL  = "";
    private final static String TIME_FORMAT_DASH  = "-";
    private final static char   TIME_FORMAT_SPACE = ' ';
    private final static char   TIME_FORMAT_T     = 'T';

    /*
     * config
     */
    private Context mContext;

    /*
     * ui
     */
    private TextView mTextFileName         = null;
    /**
     * Label views of the rows. Each stays null until the current type's find method binds it, and
     * one member can point at different slots for different types: mTextAlbum is slot 2 for photo
     * and video, slot 5 for music and slot 1 for containers.
     */
    private TextView mTextTitle            = null;
    private TextView mTextFormat           = null;
    private TextView mTextDateTaken        = null;
    private TextView mTextAlbum            = null;
    private TextView mTextResolution       = null;
    private TextView mTextArtist           = null;
    private TextView mTextAlbumArtist      = null;
    private TextView mTextDuration         = null;
    private TextView mTextGenre            = null;
    private TextView mTextTrack            = null;
    private TextView mTextFileSize         = null;
    private TextView mTextYear             = null;
    private TextView mTextComposer         = null;
    private TextView mTextDiscNumber       = null;
    private TextView mTextItemCount        = null;
    private TextView mTextPhotoCount       = null;
    private TextView mTextVideoCount       = null;
    private TextView mTextSender           = null;
    
    /*
     * ui title content
     */
    private TextView mTextTitleContent         = null;
    /**
     * Value views paired with the labels. They are bound by the same find methods, written by
     * setInfo and then checked by controlItemVisible.
     */
    private TextView mTextFormatContent        = null;
    private TextView mTextDateTakenContent     = null;
    private TextView mTextAlbumContent         = null;
    private TextView mTextResolutionContent    = null;
    private TextView mTextArtistContent        = null;
    private TextView mTextAlbumArtistContent   = null;
    private TextView mTextDurationContent      = null;
    private TextView mTextGenreContent         = null;
    private TextView mTextTrackContent         = null;
    private TextView mTextFileSizeContent      = null;
    private TextView mTextYearContent          = null;
    private TextView mTextComposerContent      = null;
    private TextView mTextDiscNumberContent    = null;
    private TextView mTextItemCountContent     = null;
    private TextView mTextPhotoCountContent    = null;
    private TextView mTextVideoCountContent    = null;
    private TextView mTextSenderContent        = null;

    /**
     * The OK button, bound once in initial(). Its listener closes the dialog.
     */
    private Button    mButton              = null;

    /**
     * Plain holder the caller fills before setInfo; which fields are read depends on type. The
     * music branch reads title, duration, album, artist, genre, track, fileSize, albumArtist,
     * year, composer and disc, while the album branches read filename, the counts and fileSize.
     */
    public static class DetailDialogInfo {
        /**
         * Sentinel string: a field holding exactly this value makes controlItemVisible hide the
         * whole row. A null or empty field keeps the row and shows the unknown text instead.
         */
        public static final String UNKNOWN = "unknownFlag";
        
        /**
         * Defaults to TYPE_NONE, which matches no case in setInfo, so an info whose type is never
         * set changes nothing.
         */
        public int type               = TYPE_NONE;
        public String filename        = "";
        public String title           = "";
        public String format          = "";
        public String dateTaken       = "";
        public String duration        = "";
        public String album           = "";
        public String artist          = "";
        public String albumArtist     = "";
        public String genre           = "";
        public String track           = "";
        public String fileSize        = "";
        public String resolution      = "";
        public String startDate       = "";
        public String endDate         = "";
        public String year            = "";
        public String composer        = "";
        public String disc            = "";
        /**
         * A negative count means the count is absent. The album branches then hide that row, while
         * the music-container branch shows the unknown text for a negative itemCount.
         */
        public int photoCount         = -1;
        public int videoCount         = -1;
        public int folderCount        = -1;
        public int itemCount          = -1;
        /**
         * When true, the photo, video and local album branches add a sender row filled from
         * sender. The DLNA album branch does not read this flag.
         */
        public boolean isSWM          = false;
        public String sender;

        /**
         * String resource ids for the row labels of the music and music-container layouts, passed
         * to Context.getString. They default to 0, so the caller must set every id the chosen
         * layout reads to an existing string before setInfo.
         */
        public int songTitleRes          = 0;
        public int artistTitleRes        = 0;
        public int trackTitleRes         = 0;
        public int albumTitleRes         = 0;
        public int genreTitleRes         = 0;
        public int fileSizeTitleRes      = 0;
        public int totalSizeTitleRes     = 0;
        public int albumArtistRes        = 0;
        public int yearRes               = 0;
        public int composerRes           = 0;
        public int discNumberRes         = 0;
        public int itemCountTitleRes     = 0;
    }

    /**
     * Closes the dialog when the OK button is clicked.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * initial() sets the content view and then looks up the button, so it runs only after super
     * has built the dialog with the borderless style.
     */
    public DetailDialogBuilder(Context context) {
        super(context, R.style.dialog_noborder);
        mContext = context;
        initial();
    }

    /**
     * Fills the dialog from info and returns this. A null info returns at once with no change. The
     * dialog can be filled again: each call rebinds the view members and sets its rows back to
     * visible before hiding the ones its info marks.
     */
    public DetailDialogBuilder setInfo(DetailDialogInfo info) {
        if (info == null) {
            return this;
        }

        // Hiding must come after the values are set. controlItemVisible writes the unknown text
        // into a row whose value is null or empty, and a setText that ran after it would wipe that
        // text out.
        switch (info.type) {
        case TYPE_PHOTO: {
            findPhotoViews(info.isSWM);

            /* set common text */
            mTextFileName.setText(mContext.getResources().getString(R.string.details_title));
            /* update information */
            mTextTitleContent.setText(info.title);
            mTextFormatContent.setText(info.format);
            // dateTaken stays null when the field is null. setText(null) shows nothing until
            // hidePhotoViews, which checks the raw field, writes the unknown text.
            String dateTaken = null;
            if (info.dateTaken != null) {
                dateTaken = info.dateTaken.replace(TIME_FORMAT_T, TIME_FORMAT_SPACE);
                dateTaken = dateTaken.replace(TIME_FORMAT_DASH, TIME_FORMAT_NULL);
            }
            mTextDateTakenContent.setText(dateTaken);
            mTextAlbumContent.setText(info.album);
            mTextResolutionContent.setText(info.resolution);
            mTextFileSizeContent.setText(info.fileSize);
            if (info.isSWM) {
                mTextSenderContent.setText(info.sender);
            }
            
            // The sender row is checked only when isSWM, because findPhotoViews binds mTextSender
            // only in that case. Otherwise the member may be null or point at a slot from an
            // earlier call.
            hidePhotoViews(info);
        }
            break;
        // Video uses at most four slots: title, album (labelled as a collection name), file size
        // and the optional sender. No format, date or resolution row is filled.
        case TYPE_VIDEO: {
            findVideoViews(info.isSWM);

            /* set common text */
            mTextFileName.setText(mContext.getResources().getString(R.string.details_title));
            /* update information */
            mTextTitleContent.setText(info.title);
            String dateTaken = null;
            if (info.dateTaken != null) {
                dateTaken = info.dateTaken.replace(TIME_FORMAT_T, TIME_FORMAT_SPACE);
                dateTaken = dateTaken.replace(TIME_FORMAT_DASH, TIME_FORMAT_NULL);
            }
            mTextAlbumContent.setText(info.album);
            mTextFileSizeContent.setText(info.fileSize);
            if (info.isSWM) {
                mTextSenderContent.setText(info.sender);
            }
            
            hideVideoViews(info);
        }
            break;
        // findMusicViews takes the whole info rather than a flag because most of its labels come
        // from the info's resource-id fields.
        case TYPE_MUSIC: {
            findMusicViews(info);
            
            /* set common text */
            mTextFileName.setText(mContext.getResources().getString(R.string.details_title));
            /* update information */
            mTextTitleContent.setText(info.title);
            mTextDurationContent.setText(info.duration);
            mTextAlbumContent.setText(info.album);
            mTextArtistContent.setText(info.artist);
            mTextGenreContent.setText(info.genre);
            mTextTrackContent.setText(info.track);
            mTextFileSizeContent.setText(info.fileSize);
            mTextAlbumArtistContent.setText(info.albumArtist);
            mTextYearContent.setText(info.year);
            mTextComposerContent.setText(info.composer);
            mTextDiscNumberContent.setText(info.disc);
            
            hideMusicViews(info);
        }
            break;
        // The three container types share one layout. filename is shown in the first row, labelled
        // with albumTitleRes, and the size row is labelled with totalSizeTitleRes.
        case TYPE_DLNA_CONTAINER_ALBUM:
        case TYPE_DLNA_CONTAINER_ARTIST:
        case TYPE_DLNA_CONTAINER_GENRE: {
            findMusicAlbumViews(info);
            
            /* set common text */
            mTextFileName.setText(mContext.getResources().getString(R.string.details_title));
            /* update information */
            mTextAlbumContent.setText(info.filename);
            mTextArtistContent.setText(info.artist);
            mTextDurationContent.setText(info.duration);
            // A missing count of -1 is written as "-1" here. hideMusicAlbumViews then passes null
            // for any negative count, so the row ends up showing the unknown text.
            mTextItemCountContent.setText(String.valueOf(info.itemCount));
            mTextYearContent.setText(info.year);
            mTextFileSizeContent.setText(info.fileSize);
            
            hideMusicAlbumViews(info);
        }
            break;
        // The title row's label comes from getAlbumTitleId: the album title for TYPE_PHOTO_ALBUM
        // and the collection name for TYPE_COLLECTION.
        case TYPE_PHOTO_ALBUM:
        case TYPE_COLLECTION: {
            // isSWM decides whether slot 6 is bound and shown as the sender row.
            findAlbumViews(info.type, info.isSWM);

            /* set common text */
            mTextFileName.setText(mContext.getResources().getString(R.string.details_title));
            /* update information */
            mTextTitleContent.setText(info.filename);
            mTextItemCountContent.setText(String.valueOf(info.itemCount));
            // Counts are written even when negative. hideAlbumViews then hides any row whose count
            // is below zero. For example, photoCount -1 becomes the UNKNOWN sentinel and both of
            // its views go GONE, while 0 stays visible as "0".
            mTextPhotoCountContent.setText(String.valueOf(info.photoCount));
            mTextVideoCountContent.setText(String.valueOf(info.videoCount));
            // String.valueOf turns a null fileSize into the text "null". hideAlbumViews checks
            // info.fileSize itself, though, so a null still ends up showing the unknown text.
            mTextFileSizeContent.setText(String.valueOf(info.fileSize));
            if (info.isSWM) {
                mTextSenderContent.setText(info.sender);
            }
            
            hideAlbumViews(info);
        }
            break;
        case TYPE_DLNA_PHOTO_ALBUM:
        case TYPE_DLNA_VIDEO_ALBUM: {
            // isSWM is passed as false, so DLNA albums never get a sender row. The title, counts and
            // total size are filled here. Photo and video counts left at -1 are hidden by
            // hideAlbumViews.
            findAlbumViews(info.type, false);
            
            /* set common text */
            mTextFileName.setText(mContext.getResources().getString(R.string.details_title));
            mTextTitleContent.setText(info.filename);
            mTextItemCountContent.setText(String.valueOf(info.itemCount));
            mTextPhotoCountContent.setText(String.valueOf(info.photoCount));
            mTextVideoCountContent.setText(String.valueOf(info.videoCount));
            mTextFileSizeContent.setText(info.fileSize);
            
            hideAlbumViews(info);
        }
            break;
        // TYPE_NONE and unlisted values land here. No view is bound or changed.
        default:
            break;
        }
        
        return this;
    }

    /**
     * Inflates detail_dialog and wires the OK button once. The row views are looked up later, on
     * each setInfo call, by the find methods.
     */
    private void initial() {
        setContentView(R.layout.detail_dialog);

        mButton = (Button) findViewById(R.id.dialog_pl_button_ok);
        mButton.setOnClickListener(listener);
    }

    /**
     * Binds the photo layout. Slots 1 to 6 hold title, album, format, date taken, resolution and
     * file size, with resolution in slot 5 and file size in slot 6. Slot 7 holds the sender when
     * isSWM. Every bound view is made VISIBLE so that rows hidden by an earlier call come back.
     */
    private void findPhotoViews(boolean isSWM) {
        mTextFileName         = (TextView) findViewById(R.id.detail_filename);
        mTextTitle            = (TextView) findViewById(R.id.detail_title_item1);
        mTextAlbum            = (TextView) findViewById(R.id.detail_title_item2);
        mTextFormat           = (TextView) findViewById(R.id.detail_title_item3);
        mTextDateTaken        = (TextView) findViewById(R.id.detail_title_item4);
        mTextFileSize         = (TextView) findViewById(R.id.detail_title_item6);
        mTextResolution       = (TextView) findViewById(R.id.detail_title_item5);

        mTextTitle       .setText(R.string.dialog_detail_title_name);
        mTextFormat      .setText(R.string.dialog_detail_format);
        mTextDateTaken   .setText(R.string.dialog_detail_datetaken);
        mTextAlbum       .setText(R.string.album_detail_title);
        mTextFileSize    .setText(R.string.dialog_detail_filesize);
        mTextResolution  .setText(R.string.dialog_detail_resolution);
        
        mTextTitle       .setVisibility(View.VISIBLE);
        mTextFormat      .setVisibility(View.VISIBLE);
        mTextDateTaken   .setVisibility(View.VISIBLE);
        mTextAlbum       .setVisibility(View.VISIBLE);
        mTextFileSize    .setVisibility(View.VISIBLE);
        mTextResolution  .setVisibility(View.VISIBLE);

        mTextTitleContent         = (TextView) findViewById(R.id.detail_content_item1);
        // A TextView runs a marquee only while selected, so this lets a long title scroll if the
        // layout turns on marquee ellipsizing.
        mTextTitleContent.setSelected(true);
        mTextAlbumContent         = (TextView) findViewById(R.id.detail_content_item2);
        mTextFormatContent        = (TextView) findViewById(R.id.detail_content_item3);
        mTextDateTakenContent     = (TextView) findViewById(R.id.detail_content_item4);
        mTextFileSizeContent      = (TextView) findViewById(R.id.detail_content_item6);
        mTextResolutionContent    = (TextView) findViewById(R.id.detail_content_item5);

        mTextTitleContent         .setVisibility(View.VISIBLE);
        mTextFormatContent        .setVisibility(View.VISIBLE);
        mTextDateTakenContent     .setVisibility(View.VISIBLE);
        mTextAlbumContent         .setVisibility(View.VISIBLE);
        mTextFileSizeContent      .setVisibility(View.VISIBLE);
        mTextResolutionContent    .setVisibility(View.VISIBLE);

        // The sender views are bound only here. When isSWM is false, mTextSender and
        // mTextSenderContent keep whatever they held before, possibly null.
        if (isSWM) {
            mTextSender = (TextView) findViewById(R.id.detail_title_item7);
            mTextSender.setVisibility(View.VISIBLE);
            mTextSender.setText(R.string.sender);
            mTextSenderContent = (TextView) findViewById(R.id.detail_content_item7);
            mTextSenderContent.setVisibility(View.VISIBLE);
        }
    } 

    /**
     * Checks each row against its raw info field rather than the reformatted date, so a null
     * dateTaken shows the unknown text and the sentinel hides the row.
     */
    private void hidePhotoViews(DetailDialogInfo info) {
        /* hide if configured */
        controlItemVisible(info.title      , mTextTitle         , mTextTitleContent       );
        controlItemVisible(info.format     , mTextFormat        , mTextFormatContent      );
        controlItemVisible(info.dateTaken  , mTextDateTaken     , mTextDateTakenContent   );
        controlItemVisible(info.album      , mTextAlbum         , mTextAlbumContent       );
        controlItemVisible(info.fileSize   , mTextFileSize      , mTextFileSizeContent    );
        controlItemVisible(info.resolution , mTextResolution    , mTextResolutionContent  );
        if (info.isSWM) {
            controlItemVisible(info.sender, mTextSender, mTextSenderContent);
        }
    }

    /**
     * Checks only the three video rows, plus the sender row that findVideoViews binds when isSWM.
     */
    private void hideVideoViews(DetailDialogInfo info) {
        /* hide if configured */
        controlItemVisible(info.title      , mTextTitle         , mTextTitleContent       );
        controlItemVisible(info.album      , mTextAlbum         , mTextAlbumContent       );
        controlItemVisible(info.fileSize   , mTextFileSize      , mTextFileSizeContent    );
        if (info.isSWM) {
            controlItemVisible(info.sender, mTextSender, mTextSenderContent);
        }
    }

    /**
     * Checks all eleven music rows. Their order does not matter because each call touches only its
     * own pair of views.
     */
    private void hideMusicViews(DetailDialogInfo info) {
        /* hide if configured */
        controlItemVisible(info.title      , mTextTitle         , mTextTitleContent       );
        controlItemVisible(info.artist     , mTextArtist        , mTextArtistContent      );
        controlItemVisible(info.genre      , mTextGenre         , mTextGenreContent       );
        controlItemVisible(info.track      , mTextTrack         , mTextTrackContent       );
        controlItemVisible(info.duration   , mTextDuration      , mTextDurationContent    );
        controlItemVisible(info.album      , mTextAlbum         , mTextAlbumContent       );
        controlItemVisible(info.fileSize   , mTextFileSize      , mTextFileSizeContent    );
        controlItemVisible(info.year       , mTextYear          , mTextYearContent        );
        controlItemVisible(info.composer   , mTextComposer      , mTextComposerContent    );
        controlItemVisible(info.disc       , mTextDiscNumber    , mTextDiscNumberContent  );
        controlItemVisible(info.albumArtist, mTextAlbumArtist   , mTextAlbumArtistContent );
    }
    
    /**
     * Counts have no empty form, so a negative value is passed as the UNKNOWN sentinel and its row
     * is hidden. An itemCount of 12 becomes "12", which is neither the sentinel nor empty, so that
     * row stays. fileSize follows the usual null-or-empty rule.
     */
    private void hideAlbumViews(DetailDialogInfo info) {
        /* hide if configured */
        controlItemVisible(((info.itemCount < 0) ? DetailDialogInfo.UNKNOWN
                : String.valueOf(info.itemCount)), mTextItemCount, mTextItemCountContent);
        controlItemVisible(((info.photoCount < 0) ? DetailDialogInfo.UNKNOWN
                : String.valueOf(info.photoCount)), mTextPhotoCount, mTextPhotoCountContent);
        controlItemVisible(((info.videoCount < 0) ? DetailDialogInfo.UNKNOWN
                : String.valueOf(info.videoCount)), mTextVideoCount, mTextVideoCountContent);
        controlItemVisible(info.fileSize, mTextFileSize, mTextFileSizeContent);
    }

    /**
     * Unlike hideAlbumViews, a negative itemCount is passed as null, so the row stays visible with
     * the unknown text instead of being hidden.
     */
    private void hideMusicAlbumViews(DetailDialogInfo info) {
        /* hide if configured */
        controlItemVisible(info.artist, mTextArtist, mTextArtistContent);
        controlItemVisible(info.duration, mTextDuration, mTextDurationContent);
        controlItemVisible(
                info.itemCount < 0 ? null : String.valueOf(info.itemCount),
                mTextItemCount, mTextItemCountContent);
        controlItemVisible(info.year, mTextYear, mTextYearContent);
        controlItemVisible(info.fileSize, mTextFileSize, mTextFileSizeContent);
    }
    
    /**
     * Decides one row from its raw value. The UNKNOWN sentinel sets both views GONE, and null or
     * "" keeps them and writes the unknown string into the value view. Any other text leaves the
     * row as it is. It never sets a view back to VISIBLE, which is why every find method does that
     * first.
     */
    private void controlItemVisible(String itemText, TextView item, TextView itemContent) {
        // equals is called on the constant, so a null itemText fails this test without throwing
        // and falls through to the null check.
        if (DetailDialogInfo.UNKNOWN.equals(itemText)) {
            item.setVisibility(View.GONE);
            itemContent.setVisibility(View.GONE);
        } else if (itemText == null || itemText.equals("")) {
            itemContent.setText(R.string.unknown);
        }
    }

    /**
     * Binds the video layout. Slot 1 holds the title, slot 2 is labelled as a collection name but
     * held in mTextAlbum, slot 3 holds the file size and slot 4 the sender when isSWM.
     */
    private void findVideoViews(boolean isSWM) {
        mTextFileName  = (TextView) findViewById(R.id.detail_filename);
        mTextTitle     = (TextView) findViewById(R.id.detail_title_item1);
        mTextAlbum     = (TextView) findViewById(R.id.detail_title_item2);
        mTextFileSize  = (TextView) findViewById(R.id.detail_title_item3);
        
        mTextTitle       .setText(R.string.dialog_detail_title_name);
        mTextAlbum       .setText(R.string.dialog_detail_collection_name);
        mTextFileSize    .setText(R.string.dialog_detail_filesize);

        mTextTitle       .setVisibility(View.VISIBLE);
        mTextAlbum       .setVisibility(View.VISIBLE);
        mTextFileSize    .setVisibility(View.VISIBLE);

        mTextTitleContent         = (TextView) findViewById(R.id.detail_content_item1);
        mTextAlbumContent         = (TextView) findViewById(R.id.detail_content_item2);
        mTextFileSizeContent      = (TextView) findViewById(R.id.detail_content_item3);

        mTextTitleContent         .setVisibility(View.VISIBLE);
        mTextAlbumContent         .setVisibility(View.VISIBLE);
        mTextFileSizeContent      .setVisibility(View.VISIBLE);

        // As in findPhotoViews, the sender views are bound only when isSWM, and hideVideoViews
        // touches them only under the same flag.
        if (isSWM) {
            mTextSender = (TextView) findViewById(R.id.detail_title_item4);
            mTextSender.setVisibility(View.VISIBLE);
            mTextSender.setText(R.string.sender);
            mTextSenderContent = (TextView) findViewById(R.id.detail_content_item4);
            mTextSenderContent.setVisibility(View.VISIBLE);
        }
    }
    

    /**
     * Binds the eleven music slots in this order: title, artist, duration, track, album, album
     * artist, composer, year, disc number, genre and file size. Every label except duration is
     * read from a resource id in info, so all ten of those ids must name existing strings.
     */
    private void findMusicViews(DetailDialogInfo info) {
        mTextFileName      = (TextView) findViewById(R.id.detail_filename);
        mTextTitle         = (TextView) findViewById(R.id.detail_title_item1);
        mTextArtist        = (TextView) findViewById(R.id.detail_title_item2);
        mTextDuration      = (TextView) findViewById(R.id.detail_title_item3);
        mTextTrack         = (TextView) findViewById(R.id.detail_title_item4);
        mTextAlbum         = (TextView) findViewById(R.id.detail_title_item5);
        mTextAlbumArtist   = (TextView) findViewById(R.id.detail_title_item6);
        mTextComposer      = (TextView) findViewById(R.id.detail_title_item7);
        mTextYear          = (TextView) findViewById(R.id.detail_title_item8);
        mTextDiscNumber    = (TextView) findViewById(R.id.detail_title_item9);
        mTextGenre         = (TextView) findViewById(R.id.detail_title_item10);
        mTextFileSize      = (TextView) findViewById(R.id.detail_title_item11);

        mTextTitle       .setVisibility(View.VISIBLE);
        mTextArtist      .setVisibility(View.VISIBLE);
        mTextDuration    .setVisibility(View.VISIBLE);
        mTextTrack       .setVisibility(View.VISIBLE);
        mTextAlbum       .setVisibility(View.VISIBLE);
        mTextAlbumArtist .setVisibility(View.VISIBLE);
        mTextComposer    .setVisibility(View.VISIBLE);
        mTextYear        .setVisibility(View.VISIBLE);
        mTextDiscNumber  .setVisibility(View.VISIBLE);
        mTextGenre       .setVisibility(View.VISIBLE);
        mTextFileSize    .setVisibility(View.VISIBLE);

        mTextTitleContent        = (TextView) findViewById(R.id.detail_content_item1);
        mTextArtistContent       = (TextView) findViewById(R.id.detail_content_item2);
        mTextDurationContent     = (TextView) findViewById(R.id.detail_content_item3);
        mTextTrackContent        = (TextView) findViewById(R.id.detail_content_item4);
        mTextAlbumContent        = (TextView) findViewById(R.id.detail_content_item5);
        mTextAlbumArtistContent  = (TextView) findViewById(R.id.detail_content_item6);
        mTextComposerContent     = (TextView) findViewById(R.id.detail_content_item7);
        mTextYearContent         = (TextView) findViewById(R.id.detail_content_item8);
        mTextDiscNumberContent   = (TextView) findViewById(R.id.detail_content_item9);
        mTextGenreContent        = (TextView) findViewById(R.id.detail_content_item10);
        mTextFileSizeContent     = (TextView) findViewById(R.id.detail_content_item11);

        mTextTitleContent        .setVisibility(View.VISIBLE);
        mTextArtistContent       .setVisibility(View.VISIBLE);
        mTextDurationContent     .setVisibility(View.VISIBLE);
        mTextTrackContent        .setVisibility(View.VISIBLE);
        mTextAlbumArtistContent  .setVisibility(View.VISIBLE);
        mTextComposerContent     .setVisibility(View.VISIBLE);
        mTextYearContent         .setVisibility(View.VISIBLE);
        mTextDiscNumberContent   .setVisibility(View.VISIBLE);
        mTextGenreContent        .setVisibility(View.VISIBLE);
        mTextAlbumContent        .setVisibility(View.VISIBLE);
        mTextFileSizeContent     .setVisibility(View.VISIBLE);

        // Context.getString throws Resources.NotFoundException for an id that names no string, so
        // a field left at its default 0 fails here.
        mTextTitle.setText(mContext.getString(info.songTitleRes));
        mTextArtist.setText(mContext.getString(info.artistTitleRes));
        mTextDuration.setText(R.string.dialog_detail_duration);
        mTextTrack.setText(mContext.getString(info.trackTitleRes));
        mTextGenre.setText(mContext.getString(info.genreTitleRes));
        mTextAlbum.setText(mContext.getString(info.albumTitleRes));
        mTextFileSize.setText(mContext.getString(info.fileSizeTitleRes));
        mTextAlbumArtist.setText(mContext.getString(info.albumArtistRes));
        mTextComposer.setText(mContext.getString(info.composerRes));
        mTextYear.setText(mContext.getString(info.yearRes));
        mTextDiscNumber.setText(mContext.getString(info.discNumberRes));
    }
    
    /**
     * Binds the six container slots: album name, artist, duration, item count, year and total
     * size. Their labels come from albumTitleRes, artistTitleRes, itemCountTitleRes, yearRes and
     * totalSizeTitleRes, while duration uses a fixed string. This layout has no sender row.
     */
    private void findMusicAlbumViews(DetailDialogInfo info) {
        mTextFileName       = (TextView) findViewById(R.id.detail_filename);
        mTextAlbum          = (TextView) findViewById(R.id.detail_title_item1);
        mTextArtist         = (TextView) findViewById(R.id.detail_title_item2);
        mTextDuration       = (TextView) findViewById(R.id.detail_title_item3);
        mTextItemCount      = (TextView) findViewById(R.id.detail_title_item4);
        mTextYear           = (TextView) findViewById(R.id.detail_title_item5);
        mTextFileSize       = (TextView) findViewById(R.id.detail_title_item6);
        
        mTextAlbumContent       = (TextView) findViewById(R.id.detail_content_item1);
        mTextArtistContent      = (TextView) findViewById(R.id.detail_content_item2);
        mTextDurationContent    = (TextView) findViewById(R.id.detail_content_item3);
        mTextItemCountContent   = (TextView) findViewById(R.id.detail_content_item4);
        mTextYearContent        = (TextView) findViewById(R.id.detail_content_item5);
        mTextFileSizeContent    = (TextView) findViewById(R.id.detail_content_item6);

        mTextAlbum       .setVisibility(View.VISIBLE);
        mTextArtist      .setVisibility(View.VISIBLE);
        mTextDuration    .setVisibility(View.VISIBLE);
        mTextItemCount   .setVisibility(View.VISIBLE);
        mTextYear        .setVisibility(View.VISIBLE);
        mTextFileSize    .setVisibility(View.VISIBLE);
        
        mTextAlbumContent        .setVisibility(View.VISIBLE);
        mTextArtistContent       .setVisibility(View.VISIBLE);
        mTextDurationContent     .setVisibility(View.VISIBLE);
        mTextItemCountContent    .setVisibility(View.VISIBLE);
        mTextYearContent         .setVisibility(View.VISIBLE);
        mTextFileSizeContent     .setVisibility(View.VISIBLE);
        
        mTextAlbum.setText(mContext.getString(info.albumTitleRes));
        mTextArtist.setText(mContext.getString(info.artistTitleRes));
        mTextDuration.setText(R.string.dialog_detail_duration);
        mTextItemCount.setText(mContext.getString(info.itemCountTitleRes));
        mTextYear.setText(mContext.getString(info.yearRes));
        mTextFileSize.setText(mContext.getString(info.totalSizeTitleRes));
    }
    
    /**
     * Binds the album layout shared by local and DLNA albums: name, item count, photo count, video
     * count and total size, with slot 6 for the sender when isSWM. Only the name label depends on
     * type, and the other labels are fixed strings.
     */
    private void findAlbumViews(int type, boolean isSWM) {
        mTextFileName       = (TextView) findViewById(R.id.detail_filename);
        mTextTitle          = (TextView) findViewById(R.id.detail_title_item1);
        mTextItemCount      = (TextView) findViewById(R.id.detail_title_item2);
        mTextPhotoCount     = (TextView) findViewById(R.id.detail_title_item3);
        mTextVideoCount     = (TextView) findViewById(R.id.detail_title_item4);
        mTextFileSize       = (TextView) findViewById(R.id.detail_title_item5);
        
        mTextTitle       .setVisibility(View.VISIBLE);
        mTextItemCount   .setVisibility(View.VISIBLE);
        mTextPhotoCount  .setVisibility(View.VISIBLE);
        mTextVideoCount  .setVisibility(View.VISIBLE);
        mTextFileSize    .setVisibility(View.VISIBLE);

        mTextTitleContent       = (TextView) findViewById(R.id.detail_content_item1);
        mTextItemCountContent   = (TextView) findViewById(R.id.detail_content_item2);
        mTextPhotoCountContent  = (TextView) findViewById(R.id.detail_content_item3);
        mTextVideoCountContent  = (TextView) findViewById(R.id.detail_content_item4);
        mTextFileSizeContent    = (TextView) findViewById(R.id.detail_content_item5);

        mTextTitleContent       .setVisibility(View.VISIBLE);
        mTextItemCountContent   .setVisibility(View.VISIBLE);
        mTextPhotoCountContent  .setVisibility(View.VISIBLE);
        mTextVideoCountContent  .setVisibility(View.VISIBLE);
        mTextFileSizeContent    .setVisibility(View.VISIBLE);

        mTextTitle.setText(getAlbumTitleId(type));
        mTextItemCount   .setText(R.string.dialog_detail_itemcount);
        mTextPhotoCount  .setText(R.string.dialog_detail_photocount);
        mTextVideoCount  .setText(R.string.dialog_detail_videocount);
        mTextFileSize    .setText(R.string.details_total_size);
        
        if (isSWM) {
            mTextSender = (TextView) findViewById(R.id.detail_title_item6);
            mTextSender.setVisibility(View.VISIBLE);
            mTextSender.setText(R.string.sender);
            mTextSenderContent = (TextView) findViewById(R.id.detail_content_item6);
            mTextSenderContent.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Picks the label for the album-name row from the type. Photo albums get the album title,
     * video albums and collections get the collection name, and any other type, including the
     * three container types, keeps the generic title name set as the initial value.
     */
    private int getAlbumTitleId(int type) {
        int res = R.string.dialog_detail_title_name;
        switch (type) {
        case TYPE_DLNA_CONTAINER_ALBUM:
            res = R.string.dialog_detail_title_name;
            break;
        case TYPE_DLNA_CONTAINER_ARTIST:
            res = R.string.dialog_detail_title_name;
            break;
        case TYPE_DLNA_CONTAINER_GENRE:
            res = R.string.dialog_detail_title_name;
            break;
        case TYPE_DLNA_PHOTO_ALBUM:
        case TYPE_PHOTO_ALBUM:
            res = R.string.album_detail_title;
            break;
        case TYPE_DLNA_VIDEO_ALBUM:
        case TYPE_COLLECTION:
            res = R.string.dialog_detail_collection_name;
            break;
        default:
            break;
        }

        return res;
    }
    
    
}
