/*
 * Static helpers over the platform AudioManager for reading and setting stream volume, mute and
 * ringer mode. Each call gets the service from the given context, so nothing is kept between
 * calls.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.Context;
import android.media.AudioManager;

public class StreamVolMgr {
	/**
	 * Default stream for callers: music.
	 */
	public static final int VOLUME_LEVEL = AudioManager.STREAM_MUSIC;
    /**
     * Match the names of the platform's volume-changed broadcast action and of its stream type and
     * value extras.
     */
    public static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    public static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";

    public static int getStreamVolume(Context context, int streamType){
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
		int volume = am.getStreamVolume(streamType);
    	return volume;
    }
    
    public static int getStreamMaxVolume(Context context, int streamType){
    	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
		int volume = am.getStreamMaxVolume(streamType);
    	return volume;
    }
    
    /**
     * flag is passed to AudioManager unchanged; 0 changes the volume without showing any UI.
     */
    public static void setStreamVolume(Context context, int streamType, int volume, int flag){
    	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
    	am.setStreamVolume(streamType, volume, flag);//FLAG_SHOW_UI to show system volume dialog
    }
    
    public static void setStreamMute(Context context, int streamType, boolean state){
    	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
    	am.setStreamMute(streamType, state);
    }
    
    public static void setRingerMode(Context context, int mode){
    	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
    	am.getRingerMode();
    	am.setRingerMode(mode);
    }
    
    /**
     * True only for normal mode; silent and vibrate both give false.
     */
    public static boolean isNormalRingerMode(Context contex){
    	AudioManager am = (AudioManager) contex.getSystemService(Context.AUDIO_SERVICE); 
    	int mode = am.getRingerMode();
    	if (mode == AudioManager.RINGER_MODE_NORMAL)
    		return true;
    	else
    		return false;
    }
}
