// Stand-in for the SDK's daemon RPC message types: read-only records filled by the local cloud store.
package igware.gvm.pb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CcdiRpc {

    private CcdiRpc() {
    }

    /** Photo fields of one PicStream item. */
    public static final class PicStreamItemFields {
        private final String title;
        private final String identifier;
        private final String albumName;
        private final long dateTime;
        private final long fileSize;

        /**
         * The getters give back whatever the constructor got, null included, whereas protobuf
         * string getters give "" for a field that was never set.
         */
        public PicStreamItemFields(String title, String identifier, String albumName, long dateTime,
                long fileSize) {
            this.title = title;
            this.identifier = identifier;
            this.albumName = albumName;
            this.dateTime = dateTime;
            this.fileSize = fileSize;
        }

        public String getTitle() {
            return title;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getAlbumName() {
            return albumName;
        }

        public long getDateTime() {
            return dateTime;
        }

        public long getFileSize() {
            return fileSize;
        }
    }

    /** The content-directory part of a PicStream item. */
    public static final class PicStreamContentObject {
        private final String compId;
        private final PicStreamItemFields picstreamItem;

        public PicStreamContentObject(String compId, PicStreamItemFields picstreamItem) {
            this.compId = compId;
            this.picstreamItem = picstreamItem;
        }

        public String getCompId() {
            return compId;
        }

        public boolean hasPicstreamItem() {
            return picstreamItem != null;
        }

        /**
         * Gives null when no item was passed, whereas a protobuf message getter gives the default
         * instance for an unset field, so check hasPicstreamItem() first.
         */
        public PicStreamItemFields getPicstreamItem() {
            return picstreamItem;
        }
    }

    /** One PicStream item with its three URLs. */
    public static final class PicStreamQueryObject {
        private final String fullResUrl;
        private final String lowResUrl;
        private final String thumbnailUrl;
        private final PicStreamContentObject pcdo;

        public PicStreamQueryObject(String fullResUrl, String lowResUrl, String thumbnailUrl,
                PicStreamContentObject pcdo) {
            this.fullResUrl = fullResUrl;
            this.lowResUrl = lowResUrl;
            this.thumbnailUrl = thumbnailUrl;
            this.pcdo = pcdo;
        }

        public boolean hasFullResUrl() {
            return fullResUrl != null;
        }

        public String getFullResUrl() {
            return fullResUrl == null ? "" : fullResUrl;
        }

        public boolean hasLowResUrl() {
            return lowResUrl != null;
        }

        public String getLowResUrl() {
            return lowResUrl == null ? "" : lowResUrl;
        }

        public boolean hasThumbnailUrl() {
            return thumbnailUrl != null;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl == null ? "" : thumbnailUrl;
        }

        public boolean hasPcdo() {
            return pcdo != null;
        }

        /**
         * Null when no content object was passed, unlike the default instance a protobuf getter
         * returns; hasPcdo() tells which.
         */
        public PicStreamContentObject getPcdo() {
            return pcdo;
        }
    }

    /** One shared file, by me or with me. */
    public static final class SharedFilesQueryObject {
        private final long compId;
        private final String name;
        private final String contentUrl;
        private final String previewUrl;
        private final String opaqueMetadata;
        private final List<String> recipientList;

        public SharedFilesQueryObject(long compId, String name, String contentUrl, String previewUrl,
                String opaqueMetadata, List<String> recipientList) {
            this.compId = compId;
            this.name = name;
            this.contentUrl = contentUrl;
            this.previewUrl = previewUrl;
            this.opaqueMetadata = opaqueMetadata;
            this.recipientList = Collections.unmodifiableList(new ArrayList<String>(recipientList));
        }

        public long getCompId() {
            return compId;
        }

        public String getName() {
            return name;
        }

        public String getContentUrl() {
            return contentUrl;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public String getOpaqueMetadata() {
            return opaqueMetadata;
        }

        public List<String> getRecipientListList() {
            return recipientList;
        }

        public int getRecipientListCount() {
            return recipientList.size();
        }
    }

    /** A device linked to the user's account. */
    public static final class LinkedDeviceInfo {
        private final long deviceId;

        public LinkedDeviceInfo(long deviceId) {
            this.deviceId = deviceId;
        }

        public long getDeviceId() {
            return deviceId;
        }
    }
}
