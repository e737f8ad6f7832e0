package com.galdador.cloudmediacorelib.service;

import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;

/**
 * DLNA control point service: device discovery, media server browse and search into the DLNA
 * cache DB, and renderer control. The ...Async calls answer through IDlnaServiceCallback.
 */
interface IDlnaService {
    void registerCallback(IDlnaServiceCallback callback);
    void unregisterCallback(IDlnaServiceCallback callback);
    void searchDevices(boolean clear);
    void stopBrowserContent(int token);
    void browserContent(String devUuid, String containerId, int start, int count, String sortCriteria, int tableId);
    void searchContent(String devUuid, String containerId, String searchCriteria, int start, int count, String sortCriteria);
    void updateContainerAlbum(String devUuid, String albumId, int tableId);
    void attachDMRAsync(String dmsUuid, String dmrUuid);
    void detachDMRAsync(String dmrUuid);
    void openAsync(int mediaType, int cmd, String url, String title, String artist, String album, String albumArtUrl, String metaData, String protocolName, String dmrUuid);
    void playAsync(int cmd, String dmrUuid);
    void pauseAsync(int cmd, String dmrUuid);
    void stopAsync(int cmd, String dmrUuid);
    void avSeekToAsync(int position, String dmrUuid);
    void setAVVolumeAsync(int volume, String dmrUuid);
    void avPositionAsync(String dmrUuid);
    long avDuration(String dmrUuid);
    int getAVMaxVolume(String dmrUuid);
    int getAVMinVolume(String dmrUuid);
    int getAVCurrentVolume(String dmrUuid);
}
