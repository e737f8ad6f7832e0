/*
 * Holds shared constants: a multiplier of 1000, an intent string and three service action names.
 * The private constructor prevents instances.
 */
package com.galdador.cloudmediacorelib.utility;

public final class Def{

	public final static long MS_UNIT = 1000;
	public final static String INTENT_KILL_SERVICE = "intent_kill_service";

	public final static String ACTION_DLNA_SERVICE_MUSIC = "com.galdador.c5music.service.DlnaService";
	public final static String ACTION_DLNA_SERVICE_PHOTO = "com.galdador.c5photo.service.DlnaService";
	public final static String ACTION_DLNA_SERVICE_VIDEO = "com.galdador.c5video.service.DlnaService";
	
	private Def(){
	}
}
