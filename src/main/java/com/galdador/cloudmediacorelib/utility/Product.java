/*
 * Resolves device-specific media folders and the integer ids derived from them. Album names come
 * from the manufacturer and model reported by Build, with a fallback when the brand folder is
 * absent. Paths are built from external storage, DCIM and download roots. Each id is the hashCode
 * of the lowercased path with one trailing slash removed, so ids computed for the same folder
 * always match regardless of case or a trailing slash.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.CcdSdkDefines;

import java.io.File;
import java.util.ArrayList;

public final class Product
{	
	public static final String MODEL_NAME_A5		= "S300";
	public static final String MODEL_NAME_C6 		= "E320";
	
	public final static String BRAND_NAME_LENOVO	= "Lenovo";
	public static final String BRAND_NAME_SONY 		= "Sony";
	public static final String BRAND_NAME_ACER 		= "Acer";
	public static final String BRAND_NAME_HTC 		= "HTC";
	public static final String BRAND_NAME_LG 		= "LGE";
	public static final String BRAND_NAME_NIKON 	= "NIKON";
	
	public final static String SKU_NAME_CUS3		= "custom3";
	
	private static final String MODEL_LENOVO_IDEAPAD_K1 = "K1";
	private static final String MODEL_SONY_R800i = "R800i";
	private static final String MODEL_SONY_SGPT12 = "SGPT12";
	
	public static final String CAMERA_ALB_DEFAULT_NAME 		= "Camera";
	public static final String CAMERA_ALB_DEFAULT_NAME_HTC 	= "100MEDIA";
	public static final String CAMERA_ALB_DEFAULT_NAME_LG 	= "100LGDSC";
	public static final String CAMERA_ALB_DEFAULT_NAME_NIKON 	= "100NIKON";
	public static final String CAMERA_ALB_DEFAULT_NAME_SONY 	= "100ANDRO";
	
	private static final String TAG = "Product";
	
	/**
     * To identify the SDK version
     *
     * @SDK_INT
     * The SDK version of the software currently running on this hardware device.
     *
     * SDK verison				VERSION_CODE
     * ICE_CREAM_SANDWICH		14
     * HONEYCOMB 				11 - 13
     * GINGERBREAD_MR1 			10
     * GINGERBREAD 				9
     * FROYO 					8
     * ECLAIR_MR1 				7
     * ECLAIR    				6
     * DONUT 					4
     * CUPCAKE 					3
     * BASE 					1
     */
	public static boolean isICSAbove() {
        return (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}
	
	/**
	 * Get default camera album name, falling back to the default name
	 * when the brand specific album folder does not exist.
	 */
	public static String getDefaultCameraAlbumName() {
		// Brands are matched with case-sensitive contains, so any manufacturer string that merely
		// includes a brand constant also matches.
		String brandName = android.os.Build.MANUFACTURER;
		String strDefaultCameraName = CAMERA_ALB_DEFAULT_NAME;

		// For the first brand constant, two listed models keep the generic name, one of them only
		// on API 14 or later. Every other model, and a null model, gets the brand folder.
		if(brandName.contains(BRAND_NAME_SONY)) {
			String deviceName = android.os.Build.MODEL.toString();
			if(deviceName != null){
				if(deviceName.equalsIgnoreCase(MODEL_SONY_SGPT12) && isICSAbove()) {
					strDefaultCameraName = CAMERA_ALB_DEFAULT_NAME;
				}else if(deviceName.equalsIgnoreCase(MODEL_SONY_R800i)){
					strDefaultCameraName = CAMERA_ALB_DEFAULT_NAME;
				}else {
					strDefaultCameraName = CAMERA_ALB_DEFAULT_NAME_SONY;
				}
			} else {
				strDefaultCameraName = CAMERA_ALB_DEFAULT_NAME_SONY;
			}

		}else if(brandName.contains(BRAND_NAME_HTC)) {
			strDefaultCameraName = CAMERA_ALB_DEFAULT_NAME_HTC;
		} else if(brandName.contains(BRAND_NAME_LG)) {
			strDefaultCameraName = CAMERA_ALB_DEFAULT_NAME_LG;
		} else if(brandName.contains(BRAND_NAME_NIKON)) {
			strDefaultCameraName = CAMERA_ALB_DEFAULT_NAME_NIKON;
		}

		// A brand-specific choice is kept only if that folder exists under DCIM on external
		// storage. Otherwise the generic name is returned, so the result never names a missing
		// brand folder.
		if(strDefaultCameraName != CAMERA_ALB_DEFAULT_NAME){
			File dir = new File(Environment.getExternalStorageDirectory().toString()+"/DCIM/"+strDefaultCameraName);
			if(!dir.exists()){
				Log.w(TAG, "the camera album name: " + strDefaultCameraName + " not exist, use default instead");
				strDefaultCameraName = CAMERA_ALB_DEFAULT_NAME;
			}
		}

		return strDefaultCameraName;
	}

	public static String getDefaultCameraAlbumPath() {
		String strPath = Environment.getExternalStorageDirectory()
				.toString()
				+ "/DCIM/" + getDefaultCameraAlbumName();
		return strPath;
	}

	public static int getDefaultCameraAlbumId() {
		// The id is only as distinct as String.hashCode, so two different paths can share an id.
		int iId = delTailSlash(getDefaultCameraAlbumPath()).toLowerCase().hashCode();
		return iId;
	}

	/**
	 * Get external sdcard default camera album paths
	 */
	public static ArrayList<String> getDefaultExtCameraAlbumPath(Context context) {
		// Each non-null entry of the list from CcdSdkDefines.getExtCameraFolder is replaced in
		// place with path + "/" + album name. A null or empty list is returned unchanged.
		ArrayList<String> arrExtCameraAlbumPath = CcdSdkDefines.getExtCameraFolder(context);
		int size;

		if(arrExtCameraAlbumPath != null && (size = arrExtCameraAlbumPath.size()) > 0){
			for(int i = 0; i < size; i++){
				String strPath = arrExtCameraAlbumPath.get(i);
				if(strPath != null){
					strPath += "/" + getDefaultCameraAlbumName();
					arrExtCameraAlbumPath.set(i, strPath);
				}
			}
		}
		Log.i(TAG, "getDefaultExtCameraAlbumPath() = " + arrExtCameraAlbumPath);
		return arrExtCameraAlbumPath;
	}

	public static String getDefaultExtCameraAlbumIds(Context context){
		// This value is returned when there are no external paths.
		String albumId = "'0'";
		ArrayList<String> arrExtCameraAlubmPath = getDefaultExtCameraAlbumPath(context);
		if(arrExtCameraAlubmPath != null && arrExtCameraAlubmPath.size() > 0) {
			StringBuilder ids = new StringBuilder("");

			for(String albumPath : arrExtCameraAlubmPath){
				// Each id is quoted and followed by a comma, and the final comma is removed below,
				// so ids 12 and -5 give '12','-5'.
				int id = delTailSlash(albumPath).toLowerCase().hashCode();
				ids.append("'");
				ids.append(id);
				ids.append("'");
				ids.append(",");
			}

			if (ids.length() > 0) {
				try {
					ids.deleteCharAt(ids.length() - 1);
					albumId = ids.toString();
				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}

		L.i("Product", "result = " + albumId);

		return albumId;
	}

	// get the screen short album path
	public static String getDefaultScreenShotsPath() {
		// Starts from /Pictures/Screenshots under external storage and switches the tail only for
		// three manufacturer cases running below API 14: one exact model, any model for a second
		// brand, and models containing the K1 constant for a third.
		String brandName = android.os.Build.MANUFACTURER;
		String strPath;
		strPath = Environment.getExternalStorageDirectory().toString();
		// The SCREEN_SHOT_* fields are declared below, but they are compile-time constants, so
		// they are already set when this runs.
		String tail = SCREEN_SHOT_PICTURES_SCREENSHOTS_PATH;
		// Next line, Samsung devices
		if (brandName.equalsIgnoreCase("samsung")) {
			// The manufacturer is compared exactly here, ignoring case, while the later branches
			// use case-insensitive contains.
			String deviceName = android.os.Build.MODEL;
			if (deviceName.equalsIgnoreCase("GT-I9100")
					&& isICSAbove() == false) {
				tail = SCREEN_SHOT_SCREENCAPTURE_PATH;
			}
		} else if (brandName.toLowerCase().contains(
				BRAND_NAME_SONY.toLowerCase())) {
			if(isICSAbove() == false) {
				tail = SCREEN_SHOT_PICTURES_PATH;
			}
		} else if (brandName.toLowerCase().contains(
				BRAND_NAME_LENOVO.toLowerCase())) {
			String deviceName = android.os.Build.MODEL;
			if (deviceName.toLowerCase().contains(
					MODEL_LENOVO_IDEAPAD_K1.toLowerCase()) && isICSAbove() == false) {
				tail = SCREEN_SHOT_CAPTURE_PATH;
			}
		}
		strPath += tail;
		return strPath;
	}

	public static int getDefaultScreenShotsId(){
		int iId = delTailSlash(getDefaultScreenShotsPath()).toLowerCase().hashCode();
		return iId;
	}
	
	// to check the /DCIM/Screenshots dir
	public final static String SCREEN_SHOT_DCIM_PATH = "/DCIM/Screenshots";
	public final static String SCREEN_SHOT_PICTURES_SCREENSHOTS_PATH = "/Pictures/Screenshots";
	public final static String SCREEN_SHOT_SCREENCAPTURE_PATH = "/ScreenCapture";
	public final static String SCREEN_SHOT_PICTURES_PATH = "/Pictures";
	public final static String SCREEN_SHOT_CAPTURE_PATH = "/capture";
	
	/**
	 * Always returns /DCIM/Screenshots under external storage, whatever the device, unlike
	 * getDefaultScreenShotsPath.
	 */
	public static String getDcimScreenShotsPath() {

		String strPath = Environment.getExternalStorageDirectory().toString();
		strPath += SCREEN_SHOT_DCIM_PATH;
		return strPath;
	}

	public static int getDcimScreenShotsId(){
		int iId = delTailSlash(getDcimScreenShotsPath()).toLowerCase().hashCode();
		return iId;
	}
	
	// share library path under the download folder
	public static String getDefaultShareLibraryPath(){
		// The path ends in a slash, which getDefaultShareLibraryId strips before hashing.
		String strPath = CcdSdkDefines.ACER_DOWNLOAD_PATH + "save/";
		return strPath;
	}
	
	public static int getDefaultShareLibraryId(){
		int iId = delTailSlash(getDefaultShareLibraryPath()).toLowerCase().hashCode();
		return iId;
	}
	
	public static String getSendToPicStreamPath(){
		// Uses the same download root as the share library path, with the same trailing-slash
		// handling for its id.
		String strPath = CcdSdkDefines.ACER_DOWNLOAD_PATH + "SendPicStream/";
		return strPath;
	}
	
	public static int getSendToPicStreamId(){
		int iId = delTailSlash(getSendToPicStreamPath()).toLowerCase().hashCode();
		return iId;
	}

	/**
	 * Removes only one trailing slash: "a/b/" becomes "a/b", "a/b//" becomes "a/b/", and null is
	 * returned as null.
	 */
	private static String delTailSlash(String path){
		if(path != null && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}



}
