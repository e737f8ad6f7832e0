package com.galdador.c5photo.service;

import com.galdador.c5photo.service.BasePlayToItem;
import com.galdador.c5photo.service.IMediaRouteCallback;
import com.galdador.c5photo.service.IPlayToStatusCallback;
import com.galdador.c5photo.service.PlayToItem;

/**
 * Play-to control implemented by PlayToService.
 */
interface IPlayToService {
    void increaseVolume();
    void decreaseVolume();
    void setVolume(int volume);
    void play();
    void resume();
    void pause();
    void seekTo(double position);
    void setMedia(in PlayToItem playToItem, String dmsUuid, boolean isMirrorMode);
    void registerPlayToStatusCallback(IPlayToStatusCallback playToStatusCallback);
    void unregisterPlayToStatusCallback(IPlayToStatusCallback playToStatusCallback);
    void registerMediaRouteCallback(IMediaRouteCallback mediaRouteCallback);
    void unregisterMediaRouteCallback(IMediaRouteCallback mediaRouteCallback);
    void setPlayToItems(in List<PlayToItem> playToItems, int selectIndex, boolean isSlideShow);
    void setBasePlayToItems(in List<BasePlayToItem> basePlayToItems, int selectIndex, boolean isSlideShow, boolean isSortByDateDESC);
    void playPause();
    void setSelectedRouteId(String selectedRouteId);
    int getNowPlayingIndex();
    List<PlayToItem> getPlayToItems();
    List<BasePlayToItem> getBasePlayToItems();
    boolean getNowPlayingState();
    void updateRouteInfo();
    void changeMediaRouteCallbackMode(int mode);
    boolean isSortByDateDESC();
    void clearMedia();
    void changeToMirrorMode();
}
