/*
 * Builds detail-dialog data for DLNA images and containers, and reads the date and resolution of
 * local image files from EXIF. When EXIF gives no usable size, the resolution comes from decoding
 * only the image bounds.
 */
package com.galdador.c5photo.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterDlnaItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaImage;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder.DetailDialogInfo;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfoGenerator {

    private static SimpleDateFormat mDateFormat1 = new SimpleDateFormat("yyyy-M-d'T'H:m:s");
    private static SimpleDateFormat mDateFormat2 = new SimpleDateFormat("yyyy-M-d");

    /**
     * Joins width and height, so 640 and 480 become "640 X 480".
     */
    public static final String RESOLUTION_MIDDLE = " X ";

    /**
     * Looks up the image in table 0 and returns null when there is no manager or the lookup gives
     * null. If several images come back, the last one's fields remain. A size of 0 or less becomes
     * "unknownFlag". The date is split on "T" and each part is followed by two spaces, so
     * dateTtime becomes date, two spaces, time, two spaces; a null date gives an empty string.
     */
    public static DetailDialogInfo getDetailInfo(long key, DBManager dbManager, Context context) {
        DetailDialogInfo detailInfo = new DetailDialogInfo();
        long[] keyId = {
            key
        };

        DlnaImage[] items;
        if (null == dbManager) {
            detailInfo = null;
        } else if (null == (items = dbManager.getImages(keyId, 0))) {
            detailInfo = null;
        } else {
            for (int i = 0; i < items.length; i++) {
                DlnaImage item = items[i];
                
                detailInfo.filename = item.getTitle();
                detailInfo.album = "unknownFlag";
                detailInfo.title = item.getTitle();
                detailInfo.format = item.getFormat();
                
                Long fileSize = item.getFileSize();           
                if(fileSize <= 0){
                    detailInfo.fileSize = "unknownFlag";
                }
                else{
                    detailInfo.fileSize = Sys.getSizeString(context, item.getFileSize());
                }
                
                String dateTime = item.getDateTaken();
                String dateTimeStr = "";
                if (dateTime != null) {
                    String[] splitTime = dateTime.split("T");
                    for (int j = 0; j < splitTime.length; j++)
                        dateTimeStr += splitTime[j] + "  ";
                }
                detailInfo.dateTaken = dateTimeStr;
                detailInfo.resolution = item.getResolution(); 
                detailInfo.type = 0;
            }
        }

        return detailInfo;

    }

    /**
     * Container details use type 7 and carry the item count instead of a file size.
     */
    public static DetailDialogInfo getDmsContainerDetailInfo(AdapterDlnaItem item) {
        DetailDialogInfo detailInfo = new DetailDialogInfo();
        detailInfo.filename = item.name;        
        detailInfo.type = 7;
        detailInfo.itemCount = item.count;
        detailInfo.fileSize = "unknownFlag";       
        return detailInfo;
    }

    /**
     * Parses the EXIF DateTime in its colon-separated form with the US locale and formats it with
     * AdapterPhotoItem.DATE_FORMAT. Any exception gives null, which is replaced by the localized
     * unknown string when a context is given; with a null context the result can be null.
     */
    public static String getExifDate(Context c, String url) {

        String dateTaken = null;
        try {
            String info = new ExifInterface(url).getAttribute(ExifInterface.TAG_DATETIME);

            if (info != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                Date datetime = sdf.parse(info);
                dateTaken = AdapterPhotoItem.DATE_FORMAT.format(datetime);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dateTaken = null;
        }
        if (dateTaken == null && c != null) {
            dateTaken = c.getString(R.string.dialog_detail_unknown);
        }
        return dateTaken;
    }

    /**
     * A width or height that is missing or "0" counts as absent, and the size is then read from
     * the image header instead.
     */
    public static String getResolution(String url) {
        String resolution = null;

        try {
            ExifInterface exif = new ExifInterface(url);
            String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            if ((width != null && !width.equals("0")) && (height != null && !height.equals("0")))
                resolution = width + RESOLUTION_MIDDLE + height;
        } catch (IOException e) {
            e.printStackTrace();
            resolution = null;
        }

        if (resolution == null) {
            resolution = getHeaderResolution(url);
        }
        return resolution;
    }
    
    /**
     * Fills the item in place from one EXIF read. If date parsing fails, a resolution already read
     * is kept, and the header fallback runs only when the resolution is still null.
     */
    public static void getExifDateResolution(AdapterPhotoItem item) {

        if (item != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            try {
                ExifInterface exif = new ExifInterface(item.url);

                // Get Resolution
                String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
                String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                if ((width != null && !width.equals("0")) && (height != null && !height.equals("0")))
                    item.resolution = width + RESOLUTION_MIDDLE + height;

                // Get datetime
                String info = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (info != null) {
                    Date datetime = sdf.parse(info);
                    item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(datetime);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (item.resolution == null) {
                item.resolution = getHeaderResolution(item.url);
            }

        }
    }
    
    /**
     * inJustDecodeBounds makes decodeFile fill in only the dimensions without loading pixels. The
     * string is built from outWidth and outHeight even when decoding fails, so it is never null.
     */
    private static String getHeaderResolution(String url) {
        String resolution;
        BitmapFactory.Options getBound = new BitmapFactory.Options();
        getBound.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, getBound);
        resolution = getBound.outWidth + RESOLUTION_MIDDLE + getBound.outHeight;
        return resolution;
    }

}
