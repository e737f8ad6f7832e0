package com.galdador.c5photo.service;

/**
 * Playback status reported by PlayToService to the player screen.
 */
oneway interface IPlayToStatusCallback {
    void onStatusChanged(double position, double duration, double volume, int playerState);
    void onVolumeChanged(double volume);
    void onSetMediaResult(boolean isSuccess);
}
