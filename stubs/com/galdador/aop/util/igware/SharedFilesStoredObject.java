// Stand-in for the cloud SDK's handle of a file stored for sharing in the local cloud store.
package com.galdador.aop.util.igware;

public class SharedFilesStoredObject {

    private final long compId;
    private final String storedName;

    public SharedFilesStoredObject(long compId, String storedName) {
        this.compId = compId;
        this.storedName = storedName;
    }

    public long getCompId() {
        return compId;
    }

    public String getStoredName() {
        return storedName;
    }
}
