/*
 * Builds a read-only details dialog for a photo, a video or an album from a DetailDialogInfo, for
 * items the user owns or items shared with them (info.isSWM). The constructor runs in a fixed
 * order: it inflates one layout of generic numbered label/value slots, then calls a find method
 * that binds the fields to slots and sets their labels. It then fills the values, and for most
 * cases finishes with a hide method. That method hides rows whose value is the marker
 * "unknownFlag" and shows an "unknown" text for empty values. The caller then uses show, dismiss
 * and isShowing.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;

public class DetailDialog {
    private static final String       TAG = DetailDialog.class.getSimpleName();
    /**
     * These four constants drive the date clean-up in the constructor: each 'T' in the date text
     * becomes a space and each '-' is removed.
     */
    private static final String       TIME_FORMAT_NULL  = "";
    private static final String       TIME_FORMAT_DASH  = "-";
    private static final char         TIME_FORMAT_T     = 'T';
    private static final char         TIME_FORMAT_SPACE = ' ';
    /**
     * Each row pairs a label view (mTextX) with a value view (mTextXContent). Which numbered slot
     * a pair points at depends on the find method that ran, so the same field refers to different
     * slots for photos, videos and albums. Fields not bound for the chosen case stay null.
     */
    private TextView                  mTextTitle;
    private TextView                  mTextTitleContent;
    private TextView                  mTextSender;
    private TextView                  mTextSenderContent;
    private TextView                  mTextItemCount;
    private TextView                  mTextItemCountContent;
    private TextView                  mTextPhotoCount;
    private TextView                  mTextPhotoCountContent;
    private TextView                  mTextVideoCount;
    private TextView                  mTextVideoCountContent;
    private TextView                  mTextFormat;
    private TextView                  mTextFormatContent;
    private TextView                  mTextDateTaken;
    private TextView                  mTextDateTakenContent;
    private TextView                  mTextAlbum;
    private TextView                  mTextAlbumContent;
    private TextView                  mTextResolution;
    private TextView                  mTextResolutionContent;
    private TextView                  mTextFileSize;
    private TextView                  mTextFileSizeContent;
    private AlertDialog               mDialog;
    /**
     * Inflated once without a parent; every find method looks up its slots inside this view.
     */
    private View                      mRootView;

    public DetailDialog(Context context, DetailDialogBuilder.DetailDialogInfo info) {
        // Wrapping the caller's context applies the AppCompat light theme to both the dialog and
        // the inflated layout, whatever theme the caller runs with.
        Context themeContext = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light);
        mDialog = new AlertDialog.Builder(themeContext).create();
        mRootView = LayoutInflater.from(themeContext).inflate(R.layout.dialog_detail, null);
        mDialog.setTitle(R.string.details_title);
        mDialog.setView(mRootView);
        // Touches outside do not close the dialog; the OK button and the back key still do.
        mDialog.setCanceledOnTouchOutside(false);
        // With a null info no find method runs, so the dialog shows the layout as inflated, with
        // only the title and the OK button added.
        if (info != null) {
            int type = info.type;
            boolean isSwm = info.isSWM;
            // info.type chooses the set of rows: 0 for a photo, 1 for a video, 3 for an album; any
            // other value leaves every row unbound and unfilled.
            switch (type) {
                // photo
                case 0:
                    // The find call must come before the setText calls below, because it binds the
                    // fields they use; without it those fields would still be null.
                    findPhotoViews(isSwm);
                    mTextTitleContent.setText(info.title);
                    mTextFormatContent.setText(info.format);
                    String dateTakenStr = null;
                    // Example: "12-34T56" becomes "12-34 56" after the first replace and "1234 56"
                    // after the second. Every 'T' in the text is replaced, not only a date/time
                    // separator.
                    if (info.dateTaken != null) {
                        dateTakenStr = info.dateTaken.replace(TIME_FORMAT_T, TIME_FORMAT_SPACE).replace(TIME_FORMAT_DASH, TIME_FORMAT_NULL);
                    }
                    mTextDateTakenContent.setText(dateTakenStr);
                    mTextFileSizeContent.setText(info.fileSize);
                    // Shared photos show the sender in place of album and resolution, and skip
                    // hidePhotoViews, so an empty value there is shown empty rather than as
                    // "unknown".
                    if (isSwm) {
                        mTextSenderContent.setText(info.sender);
                    } else {
                        mTextAlbumContent.setText(info.album);
                        mTextResolutionContent.setText(info.resolution);
                        // Runs after all values are set, so the "unknown" text it may write for an
                        // empty value is not overwritten by a later setText.
                        hidePhotoViews(info);
                    }
                    break;
                // video
                case 1:
                    // Videos always get name, collection and size rows. The sender row is bound
                    // only for shared items, and hideVideoViews runs in both cases.
                    findVideoViews(isSwm);
                    mTextTitleContent.setText(info.title);
                    String dateTakenStrVid = null;
                    if (info.dateTaken != null) {
                        dateTakenStrVid = info.dateTaken.replace(TIME_FORMAT_T, TIME_FORMAT_SPACE).replace(TIME_FORMAT_DASH, TIME_FORMAT_NULL);
                    }
                    mTextAlbumContent.setText(info.album);
                    mTextFileSizeContent.setText(info.fileSize);
                    if (isSwm) {
                        mTextSenderContent.setText(info.sender);
                    }
                    hideVideoViews(info);
                    break;
                // album
                case 3:
                    // For albums the name comes from info.filename, not info.title. Counts are
                    // turned into text here, so a count of -1 shows as "-1" unless hideAlbumViews
                    // later hides its row, which only happens for albums that are not shared.
                    findAlbumViews(type, isSwm);
                    mTextTitleContent.setText(info.filename);
                    mTextPhotoCountContent.setText(String.valueOf(info.photoCount));
                    mTextFileSizeContent.setText(String.valueOf(info.fileSize));
                    if (isSwm) {
                        mTextSenderContent.setText(info.sender);
                    } else {
                        // The item and video count rows exist only in the non-shared album layout;
                        // in the shared case their fields are never bound.
                        mTextItemCountContent.setText(String.valueOf(info.itemCount));
                        mTextVideoCountContent.setText(String.valueOf(info.videoCount));
                        hideAlbumViews(info);
                    }
                    break;
                default:
                    break;
            }
        }
        // The only button is OK, and it simply closes the dialog; no result is reported to the
        // caller.
        mDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialog.dismiss();
                }
            });
    }
    /**
     * associate the views under this dialog
     * @param isSwm
     */
    private void findPhotoViews(boolean isSwm) {
        // Non-shared photos use six slots, in display order: name, album, format, date taken,
        // resolution, size. The shared variant uses five.
        if (isSwm) {
            findShareWithMePhotoViews();
        } else {
            mTextTitle = (TextView) mRootView.findViewById(R.id.detail_title_item1);
            mTextAlbum = (TextView) mRootView.findViewById(R.id.detail_title_item2); 
            mTextFormat = (TextView) mRootView.findViewById(R.id.detail_title_item3);
            mTextDateTaken = (TextView) mRootView.findViewById(R.id.detail_title_item4);
            mTextResolution = (TextView) mRootView.findViewById(R.id.detail_title_item5);
            mTextFileSize = (TextView) mRootView.findViewById(R.id.detail_title_item6);
            
            // Labels are written in code rather than taken from the layout, because the same slot
            // carries a different label for each kind of item.
            mTextTitle.setText(R.string.detail_name);
            mTextFormat.setText(R.string.dialog_detail_format);
            mTextDateTaken.setText(R.string.taken_any_date);
            mTextAlbum.setText(R.string.album_detail_title);
            mTextFileSize.setText(R.string.detail_size);
            mTextResolution.setText(R.string.dialog_detail_resolution);
            
            // Every used slot is made visible explicitly; slots past the sixth keep whatever
            // visibility the layout gives them.
            mTextTitle.setVisibility(View.VISIBLE);
            mTextFormat.setVisibility(View.VISIBLE);
            mTextDateTaken.setVisibility(View.VISIBLE);
            mTextAlbum.setVisibility(View.VISIBLE);
            mTextFileSize.setVisibility(View.VISIBLE);
            mTextResolution.setVisibility(View.VISIBLE);
            
            mTextTitleContent = (TextView) mRootView.findViewById(R.id.detail_content_item1);
            mTextTitleContent.setSelected(true);
            mTextAlbumContent = (TextView) mRootView.findViewById(R.id.detail_content_item2);
            mTextFormatContent = (TextView) mRootView.findViewById(R.id.detail_content_item3);
            mTextDateTakenContent = (TextView) mRootView.findViewById(R.id.detail_content_item4);
            mTextResolutionContent = (TextView) mRootView.findViewById(R.id.detail_content_item5);
            mTextFileSizeContent = (TextView) mRootView.findViewById(R.id.detail_content_item6);
            
            mTextTitleContent.setVisibility(View.VISIBLE);
            mTextFormatContent.setVisibility(View.VISIBLE);
            mTextDateTakenContent.setVisibility(View.VISIBLE);
            mTextAlbumContent.setVisibility(View.VISIBLE);
            mTextFileSizeContent.setVisibility(View.VISIBLE);
            mTextResolutionContent.setVisibility(View.VISIBLE);
        }
    }
    /**
     * associate the views under "Share with me" photo dialog
     */
    private void findShareWithMePhotoViews() {
        // Five slots: name, owner, format, date taken, size. The owner label takes the album's
        // place and there is no resolution row.
        mTextTitle = (TextView) mRootView.findViewById(R.id.detail_title_item1);
        mTextSender = (TextView) mRootView.findViewById(R.id.detail_title_item2);
        mTextFormat = (TextView) mRootView.findViewById(R.id.detail_title_item3);
        mTextDateTaken = (TextView) mRootView.findViewById(R.id.detail_title_item4);
        mTextFileSize = (TextView) mRootView.findViewById(R.id.detail_title_item5);
        
        mTextTitle.setText(R.string.detail_name);
        mTextSender.setText(R.string.detail_owner);
        mTextFormat.setText(R.string.dialog_detail_format);
        mTextDateTaken.setText(R.string.taken_any_date);
        mTextFileSize.setText(R.string.detail_size);
        
        mTextTitle.setVisibility(View.VISIBLE);
        mTextSender.setVisibility(View.VISIBLE);
        mTextFormat.setVisibility(View.VISIBLE);
        mTextDateTaken.setVisibility(View.VISIBLE);
        mTextFileSize.setVisibility(View.VISIBLE);
        
        mTextTitleContent = (TextView) mRootView.findViewById(R.id.detail_content_item1);
        mTextTitleContent.setSelected(true);
        mTextSenderContent = (TextView) mRootView.findViewById(R.id.detail_content_item2);
        mTextFormatContent = (TextView) mRootView.findViewById(R.id.detail_content_item3);
        mTextDateTakenContent = (TextView) mRootView.findViewById(R.id.detail_content_item4);
        mTextFileSizeContent = (TextView) mRootView.findViewById(R.id.detail_content_item5);
        
        mTextTitleContent.setVisibility(View.VISIBLE);
        mTextSenderContent.setVisibility(View.VISIBLE);
        mTextFormatContent.setVisibility(View.VISIBLE);
        mTextDateTakenContent.setVisibility(View.VISIBLE);
        mTextFileSizeContent.setVisibility(View.VISIBLE);
    }
    /**
     * associate the views under this video dialog
     * @param isSwm
     */
    private void findVideoViews(boolean isSwm) {
        // Video rows occupy slots 1 to 3 (name, collection, size) in every case. The second label
        // is the collection-name string, not the album label the photo layout uses.
        mTextTitle = (TextView) mRootView.findViewById(R.id.detail_title_item1);
        mTextAlbum = (TextView) mRootView.findViewById(R.id.detail_title_item2);
        mTextFileSize = (TextView) mRootView.findViewById(R.id.detail_title_item3);
        
        mTextTitle.setText(R.string.detail_name);
        mTextAlbum.setText(R.string.dialog_detail_collection_name);
        mTextFileSize.setText(R.string.detail_size);
        
        mTextTitle.setVisibility(View.VISIBLE);
        mTextAlbum.setVisibility(View.VISIBLE);
        mTextFileSize.setVisibility(View.VISIBLE);
        
        mTextTitleContent = (TextView) mRootView.findViewById(R.id.detail_content_item1);
        mTextAlbumContent = (TextView) mRootView.findViewById(R.id.detail_content_item2);
        mTextFileSizeContent = (TextView) mRootView.findViewById(R.id.detail_content_item3);
        
        mTextTitleContent.setVisibility(View.VISIBLE);
        mTextAlbumContent.setVisibility(View.VISIBLE);
        mTextFileSizeContent.setVisibility(View.VISIBLE);
        
        // Shared videos add the owner as a fourth slot. Only its label is set here; the
        // constructor fills its value.
        if (isSwm) {
            mTextSender = (TextView) mRootView.findViewById(R.id.detail_title_item4);
            mTextSender.setVisibility(View.VISIBLE);
            mTextSender.setText(R.string.detail_owner);
            mTextSenderContent = (TextView) mRootView.findViewById(R.id.detail_content_item4);
            mTextSenderContent.setVisibility(View.VISIBLE);
        }
    }
    /**
     * associate the views under this dialog
     * @param type
     * @param isSwm
     */
    private void findAlbumViews(int type, boolean isSwm) {
        if (isSwm) {
            findShareWithMeAlbumViews();
        } else {
            // Five slots: album name, item count, photo count, video count, total size.
            mTextTitle = (TextView) mRootView.findViewById(R.id.detail_title_item1);
            mTextItemCount = (TextView) mRootView.findViewById(R.id.detail_title_item2);
            mTextPhotoCount = (TextView) mRootView.findViewById(R.id.detail_title_item3);
            mTextVideoCount = (TextView) mRootView.findViewById(R.id.detail_title_item4);
            mTextFileSize = (TextView) mRootView.findViewById(R.id.detail_title_item5);

            mTextTitle.setVisibility(View.VISIBLE);
            mTextItemCount.setVisibility(View.VISIBLE);
            mTextPhotoCount.setVisibility(View.VISIBLE);
            mTextVideoCount.setVisibility(View.VISIBLE);
            mTextFileSize.setVisibility(View.VISIBLE);

            // The first label here is the album label rather than the generic name label, and size
            // uses the total-size string because the row describes a whole album.
            mTextTitle.setText(R.string.album_detail_title);
            mTextItemCount.setText(R.string.dialog_detail_itemcount);
            mTextPhotoCount.setText(R.string.dialog_detail_photocount);
            mTextVideoCount.setText(R.string.dialog_detail_videocount);
            mTextFileSize.setText(R.string.details_total_size);

            mTextTitleContent = (TextView) mRootView.findViewById(R.id.detail_content_item1);
            mTextItemCountContent = (TextView) mRootView.findViewById(R.id.detail_content_item2);
            mTextPhotoCountContent = (TextView) mRootView.findViewById(R.id.detail_content_item3);
            mTextVideoCountContent = (TextView) mRootView.findViewById(R.id.detail_content_item4);
            mTextFileSizeContent = (TextView) mRootView.findViewById(R.id.detail_content_item5);

            mTextTitleContent.setVisibility(View.VISIBLE);
            mTextItemCountContent.setVisibility(View.VISIBLE);
            mTextPhotoCountContent.setVisibility(View.VISIBLE);
            mTextVideoCountContent.setVisibility(View.VISIBLE);
            mTextFileSizeContent.setVisibility(View.VISIBLE);
        }
    }
    /**
     * associate the views under share with me album dialog
     */
    private void findShareWithMeAlbumViews() {
        // Shared albums use four slots: name, owner, photo count and total size.
        mTextTitle = (TextView) mRootView.findViewById(R.id.detail_title_item1);
        mTextSender = (TextView) mRootView.findViewById(R.id.detail_title_item2);
        mTextPhotoCount = (TextView) mRootView.findViewById(R.id.detail_title_item3);
        mTextFileSize = (TextView) mRootView.findViewById(R.id.detail_title_item4);
        
        mTextTitle.setVisibility(View.VISIBLE);
        mTextSender.setVisibility(View.VISIBLE);
        mTextPhotoCount.setVisibility(View.VISIBLE);
        mTextFileSize.setVisibility(View.VISIBLE);
        
        mTextTitle.setText(R.string.detail_name);
        mTextSender.setText(R.string.detail_owner);
        mTextPhotoCount.setText(R.string.dialog_detail_photocount);
        mTextFileSize.setText(R.string.details_total_size);
        
        mTextTitleContent = (TextView) mRootView.findViewById(R.id.detail_content_item1);
        mTextSenderContent = (TextView) mRootView.findViewById(R.id.detail_content_item2);
        mTextPhotoCountContent = (TextView) mRootView.findViewById(R.id.detail_content_item3);
        mTextFileSizeContent = (TextView) mRootView.findViewById(R.id.detail_content_item4);
        
        mTextTitleContent.setVisibility(View.VISIBLE);
        mTextSenderContent.setVisibility(View.VISIBLE);
        mTextPhotoCountContent.setVisibility(View.VISIBLE);
        mTextFileSizeContent.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the row for items flagged unknown, shows "unknown" for empty values
     */
    private void controlItemVisible(String itemText, TextView item, TextView itemContent) {
        // "unknownFlag" is a marker, not display text: it hides both label and value, which
        // removes the row. Null or empty text keeps the row and writes the unknown string over the
        // value. Any other text leaves the value as the constructor set it.
        if ("unknownFlag".equals(itemText)) {
            item.setVisibility(View.GONE);
            itemContent.setVisibility(View.GONE);
        } else if(itemText == null || (itemText.equals(""))) {
            itemContent.setText(R.string.unknown);
        }
    }

    /**
     * Checks the raw info values, not the displayed text. For the date, that means the test sees
     * the string before its 'T' and '-' clean-up, so a marker in dateTaken is still recognized.
     */
    private void hidePhotoViews(DetailDialogBuilder.DetailDialogInfo info) {
        // title
        controlItemVisible(info.title, mTextTitle, mTextTitleContent);
        // format
        controlItemVisible(info.format, mTextFormat, mTextFormatContent);
        // date taken
        controlItemVisible(info.dateTaken, mTextDateTaken, mTextDateTakenContent);
        // album
        controlItemVisible(info.album, mTextAlbum, mTextAlbumContent);
        // file size
        controlItemVisible(info.fileSize, mTextFileSize, mTextFileSizeContent);
        // resolution
        controlItemVisible(info.resolution, mTextResolution, mTextResolutionContent);
        // sender
        if (info.isSWM) {
            controlItemVisible(info.sender, mTextSender, mTextSenderContent);
        }
    }

    /**
     * Every field used here was bound by findVideoViews. The sender check reads the same isSWM
     * flag that decided whether the sender slot was bound, so it never touches an unbound field.
     */
    private void hideVideoViews(DetailDialogBuilder.DetailDialogInfo info) {
        // title
        controlItemVisible(info.title, mTextTitle, mTextTitleContent);
        // album
        controlItemVisible(info.album, mTextAlbum, mTextAlbumContent);
        // file size
        controlItemVisible(info.fileSize, mTextFileSize, mTextFileSizeContent);
        // sender
        if (info.isSWM) {
            controlItemVisible(info.sender, mTextSender, mTextSenderContent);
        }
    }

    private void hideAlbumViews(DetailDialogBuilder.DetailDialogInfo info) {
        // item count
        String itemCount = (info.itemCount < 0) ? "unknownFlag" : String.valueOf(info.itemCount);
        controlItemVisible(itemCount, mTextItemCount, mTextItemCountContent);
        // photo count
        String photoCount = (info.photoCount < 0) ? "unknownFlag" : String.valueOf(info.photoCount);
        controlItemVisible(photoCount, mTextPhotoCount, mTextPhotoCountContent);
        // video count
        String videoCount = (info.videoCount < 0) ? "unknownFlag" : String.valueOf(info.videoCount);
        controlItemVisible(videoCount, mTextVideoCount, mTextVideoCountContent);
        // file size
        controlItemVisible(info.fileSize, mTextFileSize, mTextFileSizeContent);
    }
    /**
     * Show dialog
     */
    public void show() {
        // The null checks in these three methods let them be called without a guard; each one
        // delegates to the AlertDialog built in the constructor.
        if (mDialog != null) {
            mDialog.show();
        }
    }
    /**
     * Dismiss dialog
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        // Returns false instead of throwing when no dialog exists.
        return mDialog != null ? mDialog.isShowing() : false;
    }
}
