package com.galdador.cloudmediacorelib.service;

/**
 * Replies and notices of DlnaService. Command codes: 10000/10001 device added/removed,
 * 2xxxx media server (DMS) replies, 3xxxx renderer (DMR) replies and transport states;
 * 40000 means success.
 */
oneway interface IDlnaServiceCallback {
    void devNotifyReceived(int cmd, int deviceType, int errorCode);
    void dmsActionPerformed(int cmd, int total, int tableId, String uuid, int errorCode);
    void dmrActionPerformed(int cmd, String uuid, int errorCode);
}
