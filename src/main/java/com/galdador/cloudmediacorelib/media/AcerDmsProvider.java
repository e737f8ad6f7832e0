/*
 * Drives an external media server entirely through broadcast intents built from the DmsConfig
 * action and extra names. It also prepares local files for that server. The query, check, start
 * and stop calls each send one broadcast and return at once, so any reply must come through a
 * separately registered receiver. getAcerMediaServerUuid derives a stable id from the Wi-Fi
 * hardware address. copyTo stages a file under Config.PLAY_TO_TEMP_PATH and hands it to the media
 * scanner. No state is kept between calls.
 */
package com.galdador.cloudmediacorelib.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galdador.cloudbaselib.utility.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class AcerDmsProvider {
    
    public static boolean isAcerMediaServerInstalled(Context context) {
        // Fixed to false with no lookup, so callers that branch on it always take the
        // not-installed path.
        return false;
    }
    
    public static void queryAcerMediaServerContentUrl(Context context, String uri) {
        Intent intent =  new Intent();
        intent.setAction(DmsConfig.DLNA_INTERFACE_GET_URL);
        intent.putExtra(DmsConfig.DLNA_INTERFACE_VALUE_CONTENTS_URI, uri);
        // Only the request is sent; nothing is awaited or returned here.
        context.sendBroadcast(intent);
    }
    
    public static void checkAcerMediaServer(Context context) {
        Intent intent =  new Intent();
        intent.setAction(DmsConfig.DLNA_INTERFACE_GET_SHARE_CONTENTS);
        context.sendBroadcast(intent);
    }
    
    public static void startAcerMediaServer(Context context) {
        Intent intent =  new Intent();
        intent.setAction(DmsConfig.DLNA_INTERFACE_SET_SHARE_CONTENTS);
        // Start and stop share one action and differ only in this boolean extra: true here, false
        // in stopAcerMediaServer.
        intent.putExtra(DmsConfig.DLNA_INTERFACE_VALUE_SHARE_CONTENTS, true);
        context.sendBroadcast(intent);
    }
    
    public static void stopAcerMediaServer(Context context) {
        Intent intent =  new Intent();
        intent.setAction(DmsConfig.DLNA_INTERFACE_SET_SHARE_CONTENTS);
        intent.putExtra(DmsConfig.DLNA_INTERFACE_VALUE_SHARE_CONTENTS, false);
        context.sendBroadcast(intent);
    }

    public static String getAcerMediaServerUuid(Context context) {
        String deviceId = "";
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if(wifiInfo != null) {
                String wifiMacAddress = wifiInfo.getMacAddress();
                if (wifiMacAddress != null && wifiMacAddress.length() > 0) {
                    // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same
                    // address always maps to the same id, formatted as "uuid:" plus the
                    // 36-character hyphenated form. With no Wi-Fi service, no connection info or
                    // an empty address, the initial empty string is returned.
                    deviceId = "uuid:" + UUID.nameUUIDFromBytes(wifiMacAddress.getBytes()).toString();
                }
            }
        }
        return deviceId;
    }
    
    public static boolean copyTo(Context context, String sourceFilePath, OnScanCompletedListener listener) {
        String destinationFilePath;
        boolean result = true;
        
        // Takes the text after the last '/'. For example, "/sdcard/Music/a.mp3" gives "a.mp3", and
        // a path with no '/' gives lastIndexOf -1 + 1 = 0, which is the whole string.
        String fileName = sourceFilePath.substring(sourceFilePath.lastIndexOf('/') + 1);
        // This is plain concatenation, so PLAY_TO_TEMP_PATH must end with a separator for the copy
        // to land inside that directory.
        destinationFilePath = Config.PLAY_TO_TEMP_PATH + fileName;
        File file = new File(destinationFilePath);
        // An existing destination is reused as is: no copy happens, result stays true, and the
        // file is still scanned below.
        if (!file.exists()) {
            File dir = new File(Config.PLAY_TO_TEMP_PATH);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    result = false;
                }
            }
            if (true == result) {
                try {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[1024];
                    FileInputStream inf = null;
                    FileOutputStream outf = null;
                    try {
                        inf = new FileInputStream(sourceFilePath);
                        outf = new FileOutputStream(destinationFilePath);
                        int len = 0;
                        while ((len = inf.read(buffer)) > 0) {
                            outf.write(buffer, 0, len);
                        }
                        
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        result = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = false;
                    } finally {
                        if (inf != null) {
                            inf.close();
                        }
                        if (outf != null) {
                            outf.flush();
                            outf.close();
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    result = false;
                }
                // Removes a partial or empty copy, so a later call does not find it, skip copying
                // and treat it as complete.
                if (!result) {
                    file.delete();
                }
            }
        }
        if(true == result) {
            // Scanning is asynchronous and the listener fires when the scanner finishes. A true
            // return therefore means only that the file is in place and the scan was requested.
            MediaScannerConnection.scanFile(context, new String[] { destinationFilePath }, null, listener);
        }
        return result;
    }
}
