/*
 * Holds integer codes for play-to states, pending actions, playback direction and service
 * messages, plus a check of whether a renderer's manufacturer code supports playlists.
 */
package com.galdador.c5photo.dmc;

public class MediaDmcUtils {

    public static final int AV_DMC_STATE_ENABLE = 20000;
    public static final int AV_DMC_STATE_PLAY = 20001;
    public static final int AV_DMC_STATE_PAUSE = 20002;
    public static final int AV_DMC_STATE_STOP = 20003;

	public static final int AV_DMC_ACTION_NONE	= 0;
	public static final int AV_DMC_ACTION_PLAY	= 1;
	public static final int AV_DMC_ACTION_WAIT_PLAY	= 2;
	public static final int AV_DMC_ACTION_WAIT_SEEK	= 3;

    public static final int AV_PLAYBACK_FROM_PLAYLIST = 21000;
    public static final int AV_PLAYBACK_NEXT = 21001;
    public static final int AV_PLAYBACK_PREV = 21002;

    public static final int AV_POPSITION_UPDATE_WAIT_CB = -100;
    
    public static final int MSG_DLNASERVICE_CONNECTED = 10001;
    public static final int MSG_DLNASERVICE_DMR_CALLBACK = 10002;
    public static final int MSG_DLNASERVICE_DMS_CALLBACK = 10003;
    
    /**
     * Package-private; only codes 3 and 4 return true, so 3 gives true and 5 gives false.
     * DLNAController calls it with its stored manufacturer code.
     */
    static boolean isDmrSupportPlaylist(int manufacturer) {
        boolean ret = false;
        
        if (manufacturer == 3 || manufacturer == 4)
            ret = true;

        return ret;
    }
}
