package com.galdador.cloudbaselib.utility;

import android.app.Activity;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;

import java.io.File;
import java.util.Locale;

/**
 * One row of the transfer (download / upload) queue. Besides the item fields it holds the row's
 * texts and sizes. status: 2 in progress, 4 waiting, 8 finished, 16 failed.
 */
public class QueueItem extends ImageDLItem {

    public String title;
    public String albumName;
    public String albumArtist;
    public String albumId;
    /** Length in ms (music and video). */
    public long duration;
    public long fileSize;
    /** Bytes transferred so far. */
    public long downloadSize;
    public String thumbHash;

    public QueueItem() {
        super();
    }

    /**
     * Takes the transferred size from the partial local copy: its length, or 0 when there is none.
     */
    public void parseDownloadSize() {
        downloadSize = 0;
        if (localCopyPath != null && localCopyPath.length() > 0) {
            File file = new File(localCopyPath);
            if (file.isFile()) {
                downloadSize = file.length();
            }
        }
    }

    /**
     * Transferred part in percent (0 to 100); 0 when the file size is unknown.
     */
    public int calDownloadPercent() {
        if (fileSize <= 0 || downloadSize <= 0) {
            return 0;
        }
        long percent = downloadSize * 100 / fileSize;
        return (int) Math.min(100, percent);
    }

    /**
     * The status text of the row. While everything is paused (resumeAll), waiting rows read as
     * paused.
     */
    public String createStatus(Activity activity, boolean resumeAll) {
        switch (status) {
            case 2:
                return Sys.getSizeString(activity, downloadSize) + " / "
                        + Sys.getSizeString(activity, fileSize);
            case 4:
                if (resumeAll) {
                    return activity.getString(R.string.queue_status_paused);
                }
                if (downloadSize > 0) {
                    return Sys.getSizeString(activity, downloadSize) + " / "
                            + Sys.getSizeString(activity, fileSize);
                }
                return activity.getString(R.string.queue_status_waiting);
            case 16:
                return activity.getString(R.string.failed);
            default:
                return Sys.getSizeString(activity, fileSize);
        }
    }

    /**
     * The second line of the row for the app type (0 music, 1 video, 2 photo): the artist of a
     * song, the length of a video, the album of a photo.
     */
    public String createSubtitle(int appType) {
        String subtitle;
        switch (appType) {
            case 0:
                subtitle = (albumArtist != null && albumArtist.length() > 0) ? albumArtist : albumName;
                break;
            case 1: {
                long totalSeconds = duration / 1000;
                long hours = totalSeconds / 3600;
                long minutes = (totalSeconds % 3600) / 60;
                long seconds = totalSeconds % 60;
                if (hours > 0) {
                    subtitle = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
                } else {
                    subtitle = String.format(Locale.US, "%d:%02d", minutes, seconds);
                }
                break;
            }
            default:
                subtitle = albumName;
                break;
        }
        return subtitle == null ? "" : subtitle;
    }
}
