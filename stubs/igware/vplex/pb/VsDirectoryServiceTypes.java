// Stand-in for the SDK's directory-service message types: read-only records filled by the local cloud store.
package igware.vplex.pb;

public final class VsDirectoryServiceTypes {

    private VsDirectoryServiceTypes() {
    }

    public enum DatasetType {
        USER,
        MEDIA_METADATA
    }

    /** A storage node of the user (the cloud PC). */
    public static final class UserStorage {
        private final long storageClusterId;
        private final boolean featureMediaServerEnabled;

        public UserStorage(long storageClusterId, boolean featureMediaServerEnabled) {
            this.storageClusterId = storageClusterId;
            this.featureMediaServerEnabled = featureMediaServerEnabled;
        }

        public long getStorageClusterId() {
            return storageClusterId;
        }

        public boolean getFeatureMediaServerEnabled() {
            return featureMediaServerEnabled;
        }
    }

    /** A dataset on a storage cluster. */
    public static final class DatasetDetail {
        private final long clusterId;
        private final long datasetId;
        private final String datasetName;
        private final String contentType;
        private final DatasetType datasetType;

        /**
         * The fields hold what is passed, so getDatasetName(), getContentType() and
         * getDatasetType() can give null, where protobuf getters give "" or a default value for an
         * unset field.
         */
        public DatasetDetail(long clusterId, long datasetId, String datasetName, String contentType,
                DatasetType datasetType) {
            this.clusterId = clusterId;
            this.datasetId = datasetId;
            this.datasetName = datasetName;
            this.contentType = contentType;
            this.datasetType = datasetType;
        }

        public long getClusterId() {
            return clusterId;
        }

        public long getDatasetId() {
            return datasetId;
        }

        public String getDatasetName() {
            return datasetName;
        }

        public String getContentType() {
            return contentType;
        }

        public DatasetType getDatasetType() {
            return datasetType;
        }
    }
}
