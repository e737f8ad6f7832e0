// Stand-in for the SDK's cloud media metadata message types: read-only records filled by the local cloud store.
package igware.cloud.media_metadata.pb;

public final class MediaMetadata {

    private MediaMetadata() {
    }

    /** Where a cloud media object came from. */
    public enum MediaSource {
        MEDIA_SOURCE_LIBRARY(1),
        MEDIA_SOURCE_MEDIA_SERVER(2);

        private final int number;

        MediaSource(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    /** Photo fields of one cloud-PC item. */
    public static final class ImageItemFields {
        private final String albumRef;
        private final String albumName;
        private final String title;
        private final String absolutePath;
        private final String compId;
        private final long dateTime;
        private final String dimensions;
        private final String fileFormat;
        private final long fileSize;
        private final int orientation;
        private final int specialFormatFlag;
        private final String thumbnail;

        public ImageItemFields(String albumRef, String albumName, String title, String absolutePath,
                String compId, long dateTime, String dimensions, String fileFormat, long fileSize,
                int orientation, int specialFormatFlag, String thumbnail) {
            this.albumRef = albumRef;
            this.albumName = albumName;
            this.title = title;
            this.absolutePath = absolutePath;
            this.compId = compId;
            this.dateTime = dateTime;
            this.dimensions = dimensions;
            this.fileFormat = fileFormat;
            this.fileSize = fileSize;
            this.orientation = orientation;
            this.specialFormatFlag = specialFormatFlag;
            this.thumbnail = thumbnail;
        }

        public String getAlbumRef() {
            return albumRef;
        }

        public String getAlbumName() {
            return albumName;
        }

        public String getTitle() {
            return title;
        }

        public String getAbsolutePath() {
            return absolutePath;
        }

        public String getCompId() {
            return compId;
        }

        public long getDateTime() {
            return dateTime;
        }

        public String getDimensions() {
            return dimensions;
        }

        public String getFileFormat() {
            return fileFormat;
        }

        public long getFileSize() {
            return fileSize;
        }

        public int getOrientation() {
            return orientation;
        }

        public int getSpecialFormatFlag() {
            return specialFormatFlag;
        }

        public String getThumbnail() {
            return thumbnail;
        }
    }

    /** The content-directory object of one cloud-PC item. */
    public static final class ContentDirectoryObject {
        private final String objectId;
        private final MediaSource source;
        private final ImageItemFields photoItem;

        public ContentDirectoryObject(String objectId, MediaSource source, ImageItemFields photoItem) {
            this.objectId = objectId;
            this.source = source;
            this.photoItem = photoItem;
        }

        public String getObjectId() {
            return objectId;
        }

        public MediaSource getSource() {
            return source;
        }

        public boolean hasPhotoItem() {
            return photoItem != null;
        }

        public ImageItemFields getPhotoItem() {
            return photoItem;
        }
    }

    /** One metadata record of the cloud PC's photo library. */
    public static final class MCAMetadataQueryObject {
        private final String collectionId;
        private final ContentDirectoryObject cdo;

        public MCAMetadataQueryObject(String collectionId, ContentDirectoryObject cdo) {
            this.collectionId = collectionId;
            this.cdo = cdo;
        }

        public String getCollectionId() {
            return collectionId;
        }

        public boolean hasCdo() {
            return cdo != null;
        }

        public ContentDirectoryObject getCdo() {
            return cdo;
        }
    }
}
