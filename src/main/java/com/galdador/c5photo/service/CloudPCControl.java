/*
 * Drives media playback on a paired PC by sending text commands such as "--command play" through a
 * local play-to manager and reading back JSON replies. Every command goes through
 * sendCommandToCloudPC, which runs the request on its own thread and waits up to 20 seconds for a
 * reply whose ErrorCode is 0. Seek, volume and position polling are queued on a Handler so that
 * repeated requests collapse into one pending message. Play, pause and stop run on worker threads
 * and set mPlayerState at once, putting back the earlier value if the command fails. The manager
 * and PC id must be obtained through onInitWithCcdiClient before any command can be sent.
 */
package com.galdador.c5photo.service;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.LocalPlayToManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudPCControl extends PlayToDeviceControl{
   
    private static final String sAppKey = "LocalPlayPhoto";
    private static final String sMinimumVersion = "0";
    private static final String sExecutable = "LocalPlayPhoto.exe";
    
    private static final int sMAX_VOLUME_CLOUDPC = 100;
    private static final int sMIN_VOLUME_CLOUDPC = 0;
    private static final int sRANGE_VOLUME_CLOUDPC = (sMAX_VOLUME_CLOUDPC - sMIN_VOLUME_CLOUDPC);
    private static final int sSTEP_VOLUME_CLOUDPC = 10;
    
    /**
     * Stays -1 until onInitWithCcdiClient reads the stored PC id; it is passed with every command.
     */
    private long mCloudPCId = -1;
    /* CCDI members */
    private CcdiClient mCcdiClient = null;
    private LocalPlayToManager mLocalPlayToManager = null;

    private static final String TAG = "CloudPCControl";
    /**
     * Set once the manager lookup has been attempted on a bound client, so later init calls do
     * nothing.
     */
    private boolean isInitedWithCcdiClient = false;
    
    private static final int MSG_SEEK_TO = 100;
    private static final int MSG_VOLUME_SET = 101;
    private static final int MSG_STREAMING_POSITION_UPDATE = 102;
    
    /**
     * isPlaying treats 2 as playing; play and seekTo set 2, pause and stopPlay set 3,
     * loadMediaContent sets 0.
     */
    private int mPlayerState;
    private long mStreamDuration;
    private long mStreamPosition;
    
    /**
     * Upper wait for a command reply, and also for stopPlay's worker; a stop can therefore hold
     * its caller for up to this long.
     */
    private static final long latchAwaitSecond = 20L;
    
     /**
      * Created without a Looper argument, so messages run on the constructing thread, and each
      * case blocks that thread while sendCommandToCloudPC waits for a reply.
      */
     private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SEEK_TO:
                    try {
                        // arg1 carries the target position, already cut to an int by seekTo.
                        final int position = msg.arg1;
                        String execArgument = "--command seek --position " + position;
                        
                        JSONObject JObjectRet = sendCommandToCloudPC(execArgument);

                        if (JObjectRet != null) {
                            if (JObjectRet.has("ErrorCode") && JObjectRet.getInt("ErrorCode") == 0) {
                                Log.d(TAG, "seekTo " + position + " successful");
                                // The cached position changes only when the PC confirms the seek,
                                // so updateStatusHolder keeps showing the old value until then.
                                mStreamPosition = position;
                            }
                        }
                        

                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    break;
                case MSG_VOLUME_SET:
                    try {
                    	// Converted here, at handling time, so the latest mVolumeByAndroidUnit is
                    	// sent even if it changed after the message was queued.
                    	mVolumeForCloudPC = convertAndroidUnitVolumeToCloudPCVolumeUnit();
                        
                        String execArgument = "--command setStreamVolume --volume " + mVolumeForCloudPC;
                        JSONObject JObjectRet = sendCommandToCloudPC(execArgument);

                        if (JObjectRet != null) {
                            if (JObjectRet.has("ErrorCode") && JObjectRet.getInt("ErrorCode") == 0) {
                                Log.d(TAG, "setVolume to " + mVolumeForCloudPC + " successful");
                            }
                        }
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_STREAMING_POSITION_UPDATE:
                    try {
                    	// Polls only while playing and once a duration is known; a failed
                    	// getStreamDuration leaves the duration at 0, which turns polling off.
                    	if((isPlaying() && mStreamDuration > 0)){
                            String execArgument = "--command getStreamPosition";
                            JSONObject JObjectRet = sendCommandToCloudPC(execArgument);
                            
                            if (JObjectRet != null) {
                                if (JObjectRet.has("ErrorCode") && JObjectRet.getInt("ErrorCode") == 0) {
                                    Log.d(TAG, "getStreamPosition successful");
                                    mStreamPosition = JObjectRet.getInt("Position");
                                    // Reaching the duration counts as the end of the item:
                                    // playback is stopped and the service is asked to move to the
                                    // next item.
                                    if(mStreamPosition >= mStreamDuration){
                                        stopPlay();
                                        mService.playNext(false);
                                    }
                                }
                            }
                    	}
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }       
    };
    
    /**
     * Takes the CCDI client from the service and tries to set up the manager at once; if the
     * client is not bound yet, setMedia tries again later.
     */
    public CloudPCControl(PlayToService service, PlayToRouteManager playToRouteManager,
            Handler handler) {
        super(service, playToRouteManager, handler);

        mCcdiClient = service.getCcdiClient();
        onInitWithCcdiClient();
    }

    @Override
    public int getDeviceType() {
        return 3;
    }
    
	@Override
	public void setMedia(PlayToItem playToItem, String uuId) {
		mPlayToItem = playToItem;

	    // With no object id nothing can be sent, so only the error path runs.
	    if (mPlayToItem.mObjectID == null){
	        showError(0, "setMedia");
	    }
        else{

            // Retries setup so a client that was bound after construction can still supply the
            // manager.
            onInitWithCcdiClient();
            
            loadMediaContent(mPlayToItem);
        }

	}

	@Override
	public void loadMediaContent(PlayToItem playToItem) {
		if (mLocalPlayToManager == null) {
			showError(0, "loadMediaContent#mLocalPlayToManager null");
		} else {
            if (playToItem.mObjectID == null)
            {
                showError(0, "loadMediaContent#mObjectID null");
            }
            else
            {
                L.i(TAG, "loadMediaContent:" + playToItem.mObjectID);
                
                mPlayToItem = playToItem;
                
                final String objectId = mPlayToItem.mObjectID;

                // Runs load, then getStreamDuration, then a volume push, one after another off the
                // caller's thread; each step can wait up to 20 seconds.
                Thread LoadMediaContentThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        boolean rumError = false;
                        try {
                            String execArgument = "--command load --type Video --objectId " + objectId;
                            JSONObject JObjectRet = sendCommandToCloudPC(execArgument);

                            if (JObjectRet != null) {
                                if (JObjectRet.has("ErrorCode") && JObjectRet.getInt("ErrorCode") == 0) {
                                    Log.d(TAG, "loadMediaContent#load successful");
                                } else {
                                    rumError = true;
                                }
                            } else {
                                rumError = true;
                            }

                            execArgument = "--command getStreamDuration";
                            JObjectRet = sendCommandToCloudPC(execArgument);

                            // The duration read here is what the position poll and
                            // updateStatusHolder compare and report against.
                            if (JObjectRet != null && JObjectRet.has("ErrorCode") && JObjectRet.getInt("ErrorCode") == 0) {
                                mStreamDuration = JObjectRet.getInt("Duration");
                                Log.d(TAG, "loadMediaContent#getStreamDuration successful");
                            } else {
                                rumError = true;
                            }
                            
                            // Sends the current Android-unit volume to the PC so a new item starts
                            // at the local level.
                            setVolume(mVolumeByAndroidUnit);
                            
                        } catch (AcerCloudException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                       

                        // Playback starts only if load and duration both succeeded; an exception
                        // ends the try block early but keeps whatever rumError value was already
                        // set.
                        if (rumError == false) {
                            play();
                        }
                    }
                };
                LoadMediaContentThread.start();
                
                // Runs right after the thread starts, before any reply; mPlayerState is reset to 0
                // here, and play later sets it to 2.
                mService.OnMediaHasShowOnOtherDisplay(true);
                mPlayerState = 0;
                }

		}

	}
	
	/**
	 * Returns the parsed reply only when the HTTP code is 200, the body is non-empty and ErrorCode
	 * is 0; otherwise it returns null, so callers can treat any non-null result as success.
	 */
	private JSONObject sendCommandToCloudPC(final String command) throws AcerCloudException {
	    
		 // A one-element array lets the anonymous worker thread hand its result back to this
		 // method.
		 JSONObject[] RetJSONObject = new JSONObject[1];
		 
          try {
              
              final CountDownLatch latch = new CountDownLatch(1);
              
              Thread ProcessCommand = new Thread(){
                  @Override
                  public void run() {
                      super.run();
                      try {
                          
                          // The same app key, minimum version and executable name go with every
                          // command; only the argument string changes.
                          CcdiClient.HttpBaseResponse JObjectRet = mLocalPlayToManager.execute(mCloudPCId, sAppKey, sMinimumVersion, command, sExecutable);
                          
                          if(JObjectRet != null) {
                                  Log.d(TAG, command + " responseCode: " + JObjectRet.httpResponseCode + ", response: " + JObjectRet.httpResponse);
                                  if(JObjectRet.httpResponseCode == 200 && !TextUtils.isEmpty(JObjectRet.httpResponse)) {

                                  JSONObject JObject = new JSONObject(JObjectRet.httpResponse);
                                  
                                  if (JObject.has("ErrorCode") && JObject.getInt("ErrorCode") == 0) {
                                      RetJSONObject[0] = JObject;
                                      latch.countDown();
                                      return;
                                  }       
                              }
                          }
                      } catch (JSONException e) {
                          e.printStackTrace();
                      } catch (AcerCloudException e) {
                          e.printStackTrace();
                      }
                      // Every failure path clears the slot and releases the latch, so the caller
                      // waits for a full timeout only when the request itself hangs.
                      RetJSONObject[0] = null;
                      latch.countDown();
                  }
              };
              ProcessCommand.start();

              // After a timeout the method returns whatever is in the slot, which is null unless
              // the worker has written a result by then.
              latch.await(latchAwaitSecond, TimeUnit.SECONDS);

          } catch (InterruptedException e) {
              e.printStackTrace();
          }
          // An interrupt also lands here and returns the current slot content.
          return RetJSONObject[0];

    }
	
	@Override
	public double getDeviceVoulme(double data) {
		// PC volume is mapped back to the local scale the same way in both directions of this
		// interface.
		return getAndroidVoulme(data);
	}

	@Override
	public double getAndroidVoulme(double data) {
		int min = sMIN_VOLUME_CLOUDPC;
        int max = sMAX_VOLUME_CLOUDPC;

        // Double division over the 0–100 PC range: with a local maximum of 15, a PC volume of 50
        // gives 50/100*15 = 7.5, which rounds to 8.
        return Math.round((data - min) / (max - min) * sLocalMaxVolume);
	}
	
	@Override
	public void updateStatusHolder(PlayToService.StatusHolder status) {
        // Polling is triggered only while playing; the refresh is asynchronous, so the status
        // reports the position from the previous poll.
        if (isPlaying()) {
            status.playerState = 30017;
            UpdateStreamPosition();
        } else {
            status.playerState = 30021;
        }
        status.streamDuration = mStreamDuration;
        status.streamPosition = mStreamPosition;
        status.volume = mVolumeForCloudPC;
    }

	@Override
	protected void bitmapLoaded(Bitmap bitmap) {
		
	}

	
    @Override
    public void increaseVolume() {
        // Ignored while a volume message is still pending, so quick repeated presses do not build
        // up; it also stops at the local maximum.
        if(!mHandler.hasMessages(MSG_VOLUME_SET) && (mVolumeByAndroidUnit + 1) <= sLocalMaxVolume)
            setVolume(mVolumeByAndroidUnit + 1);
    }

    @Override
    public void decreaseVolume() {
        // Same pending check as increaseVolume, with a floor of 0.
        if(!mHandler.hasMessages(MSG_VOLUME_SET) && (mVolumeByAndroidUnit - 1) >= 0)
            setVolume(mVolumeByAndroidUnit - 1);
    }
    
    /**
     * Maps the local scale onto 0–100 and truncates: with a local maximum of 15, volume 7 gives
     * (int)46.67 = 46.
     */
    private int convertAndroidUnitVolumeToCloudPCVolumeUnit() {

        int vol = (int) ((double)mVolumeByAndroidUnit / sLocalMaxVolume * 100);
        
        return vol;
    }
    
    /**
     * Both volumes start at the middle of their scales.
     */
    private int mVolumeForCloudPC = (sMIN_VOLUME_CLOUDPC + sMAX_VOLUME_CLOUDPC)/2;
    private int mVolumeByAndroidUnit = sLocalMaxVolume/2;
    
    /**
     * Keeps both values inside their ranges; if either one is out of range, both are set to the
     * matching bound, so the pair stays consistent.
     */
    private void adjustVolumeValue() {
        if ( mVolumeForCloudPC > sMAX_VOLUME_CLOUDPC || mVolumeByAndroidUnit > sLocalMaxVolume ) {
            mVolumeForCloudPC = sMAX_VOLUME_CLOUDPC;
            mVolumeByAndroidUnit = sLocalMaxVolume;

        }
        if ( mVolumeForCloudPC < 0 || mVolumeByAndroidUnit < 0 ) {
            mVolumeForCloudPC = 0;
            mVolumeByAndroidUnit = 0;
        }
    }

    @Override
    public void setVolume(int volume)
    {
    	if (mLocalPlayToManager == null) {
            showError(0, "setVolume#mLocalPlayToManager null");
        } else {
        	// Only the local value is stored; the PC value is worked out when the handler sends
        	// the command.
        	mVolumeByAndroidUnit = volume;
        	adjustVolumeValue();

        	// Removing first means at most one volume message is queued, and it carries the newest
        	// value.
        	mHandler.removeMessages(MSG_VOLUME_SET);
        	mHandler.sendEmptyMessage(MSG_VOLUME_SET);
        }
    }

    @Override
	public void play() {

        if (mLocalPlayToManager == null) {
            showError(0, "play#mLocalPlayToManager null");
        } else { 
        	
        	// Saved so a failed play can put back the state that came before the optimistic change
        	// to 2.
        	final int lastPlayState = mPlayerState;

            Thread play = new Thread() {
                @Override
                public void run() {
                    super.run();
                    int tryCounter = 0;
                    try {

                        String execArgument = "--command play";

                        // Up to three attempts, each able to wait 20 seconds, so a PC that never
                        // answers keeps this thread busy for about a minute.
                        while (tryCounter < 3) {
                            JSONObject JObjectRet = sendCommandToCloudPC(execArgument);

                            if (JObjectRet != null) {
                                if (JObjectRet.has("ErrorCode") && JObjectRet.getInt("ErrorCode") == 0) {
                                    Log.d(TAG, "play successful");
                                    onMediaContentOpened();
                                    return;
                                }
                            }
                            tryCounter++;
                        }
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached only when every attempt failed or an exception ended the loop.
                    mPlayerState = lastPlayState;
                }
            };
            play.start();
            // Set right after the thread starts so isPlaying and playPause respond before the PC
            // confirms.
            mPlayerState = 2;
        }
	}

	@Override
	public void resume() {
		// Resuming sends the same play command as a first start.
		play();
	}

	@Override
	public void pause() {
        if (mLocalPlayToManager == null) {
            showError(0, "pause#mLocalPlayToManager null");
        } else {
        	
        	// Same optimistic pattern as play: the state becomes 3 at once and is put back if the
        	// PC does not confirm.
        	final int lastPlayState = mPlayerState;
        	Thread pause = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        String execArgument = "--command pause";

                        JSONObject JObjectRet = sendCommandToCloudPC(execArgument);

                        if (JObjectRet != null) {
                            if (JObjectRet.has("ErrorCode") && JObjectRet.getInt("ErrorCode") == 0) {
                                Log.d(TAG, "pause successful");
                                return;
                            }
                        } 

                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mPlayerState = lastPlayState;
                }
            };
            pause.start();
            mPlayerState = 3;
        }
	}

	@Override
	public void onRouteUnselected(MediaRouter.RouteInfo route) {
	    
	    super.onRouteUnselected(route);
	    
		// Stops remote playback whenever another route is chosen; this can block the caller while
		// the PC replies.
		stopPlay();

	}

	/**
	 * Unlike the other commands this waits for its worker thread, so by the time it returns the PC
	 * has confirmed the stop or the wait has timed out.
	 */
	public void stopPlay() {
        if (mLocalPlayToManager == null) {
            Log.d(TAG, "stop#mLocalPlayToManager null");
        } else {
            
            // Kept so the state can go back to its earlier value if the stop fails.
            final int lastPlayState = mPlayerState;
            final CountDownLatch latch = new CountDownLatch(1);

            Thread stop = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        String execArgument = "--command stop";

                        JSONObject JObjectRet = sendCommandToCloudPC(execArgument);

                        if (JObjectRet != null) {
                            if (JObjectRet.has("ErrorCode") && JObjectRet.getInt("ErrorCode") == 0) {
                                Log.d(TAG, "stop successful");
                            
                                latch.countDown();
                                return;
                            }
                        } 

                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mPlayerState = lastPlayState;
                    latch.countDown();
                }
            };
            stop.start();
            // Position and state are reset before the reply arrives, so the status shows a stopped
            // item even while the wait is still running.
            mStreamPosition = 0;
            mPlayerState = 3;

            try {
                latch.await(latchAwaitSecond, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

	@Override
	public void seekTo(double position) {
        if (mLocalPlayToManager == null) {
            showError(0, "seekTo#mLocalPlayToManager null");
        } else {
            // Marked as playing at once; the seek itself is sent through the handler.
            mPlayerState = 2;
            Message msg = mHandler.obtainMessage(MSG_SEEK_TO, (int)position, 0, null);
            // Drops any seek still pending so only the latest target is sent.
            mHandler.removeMessages(MSG_SEEK_TO);
            mHandler.sendMessage(msg);
        }
	}

	@Override
	public void onNotificationClosed() {
        Log.d(TAG, "onNotificationClosed");
        // The item is cleared before stopping so nothing keeps the closed item.
        mPlayToItem = null;

        stopPlay();
        
        // Switching back to the default route also hands playback off from the PC.
        mPlayToRouteManager.selectDefaultRoute();
	}

	@Override
	public boolean playPause() {
		// Pauses when playing and resumes otherwise; the result is true when playback was resumed.
		if (mPlayerState == 2){
			pause();
			return false;
		} else {
			resume();
			return true;
		}
	}

	@Override
	public boolean isPlaying() {
        return (mPlayerState == 2);
	}

    /**
     * Does nothing until the client is bound; a failed manager lookup still sets the flag, which
     * leaves the manager null so the commands report errors.
     */
    private void onInitWithCcdiClient() {

        if (!isInitedWithCcdiClient) {
            if(mCcdiClient != null && mCcdiClient.isBound()){
                try {
                    mLocalPlayToManager = mCcdiClient.getLocalPlayToManager();
                
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
                // Reads the stored PC id from the global shared preferences, with -1 when none has
                // been saved.
                mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mService, "cloud_pc_device_id", -1L);
                isInitedWithCcdiClient = true;
            }
        }
    }
    
    private void UpdateStreamPosition() {
        Message msg = mHandler.obtainMessage(MSG_STREAMING_POSITION_UPDATE);
        // Removing before sending keeps at most one poll queued however often status is requested.
        mHandler.removeMessages(MSG_STREAMING_POSITION_UPDATE);
        mHandler.sendMessage(msg);        
    }
    
    /**
     * errCode is only logged; the service is told that the media is no longer shown elsewhere.
     */
    private void showError(int errCode, String message) {

    	mService.OnMediaHasShowOnOtherDisplay(false);

        Log.w(TAG, "Error code = " + errCode + ", command:" + message);

    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Only a playing item is stopped; a paused or stopped one is left as it is on the PC.
    	if(isPlaying())
    		stopPlay();
    }
}
