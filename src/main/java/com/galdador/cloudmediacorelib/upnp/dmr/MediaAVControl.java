/*
 * Controls timed media on a renderer device. Each query builds a new AVTAction on mDevice and
 * reads one reply argument for mInstanceID. position and duration read RelTime and TrackDuration
 * from GetPositionInfo. isPlaying reads CurrentTransportState from GetTransportInfo. seekTo checks
 * the target against duration() before sending a REL_TIME seek.
 */
package com.galdador.cloudmediacorelib.upnp.dmr;

import com.galdador.cloudmediacorelib.upnp.action.AVTAction;
import com.galdador.cloudmediacorelib.upnp.util.UpnpTool;

import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;

/**
 * Get media position/duration and determine if isPlaying.
 * 
 *
 */
public class MediaAVControl extends MediaBaseControl {

	public MediaAVControl(Device dev, int InstanceID) {
		super(dev, InstanceID);
	}

	@Override
	public boolean seekTo(int pos) 
	{
    	AVTAction avt = new AVTAction(mDevice);
    	
    	boolean bSet;
    	if(avt==null)
        {
        	bSet = false;
        }
    	else
    	{
    		// This costs its own GetPositionInfo round trip. When the reply or TrackDuration is
    		// missing, duration is -1, every non-negative pos exceeds it, and the seek is refused.
    		long duration = duration();
    		if(pos > duration)
    			bSet=false;
    		else
    		{
    			// pos is in seconds: 3725 gives hour 1, minute (3725-3600)/60 = 2 and second 5,
    			// sent as 1:02:05.
    			long hour = pos/3600;
    			long minute = (pos - hour*3600)/60;
    			long second = pos % 60;
    			// Target time in H:MM:SS form
    			StringBuffer sb = new StringBuffer();
    			sb.append(hour);
    			sb.append(":");
    			// Minutes and seconds are padded to two digits; hours are not.
    			if(minute < 10)
    			{
    				sb.append("0");
    				sb.append(minute);
    			}
    			else
    				sb.append(minute);
    			sb.append(":");
    			if(second < 10)
    			{
    				sb.append("0");
    				sb.append(second);
    			}
    			else
    				sb.append(second);
    			bSet= avt.seek(mInstanceID, "REL_TIME", sb.toString());
    		}    		
    	}     	
		return bSet;
	}
	
	@Override
	public int getBufferPercentage() {
		// Always reports 0, with no query sent to the device.
		return 0;
	}

	@Override
	public long position() {
		long position = -1;
		AVTAction avt = new AVTAction(mDevice);
    	ArgumentList outp = null;
    	if(avt != null)
        	outp =avt.getPositionInfo(mInstanceID);	    	
    				
    	// Without a reply or a RelTime argument the result stays -1; otherwise UpnpTool turns the
    	// time string into seconds.
    	if(outp != null)
    	{
    		Argument arg = outp.getArgument("RelTime");
    		if(arg != null)
    			position = UpnpTool.getTimeSecond(arg.getValue());
    	}    		
		return position;
	}

	@Override
	public long duration() {
		long duration = -1;
		AVTAction avt = new AVTAction(mDevice);
    	ArgumentList outp = null;
    	if(avt != null)
        	outp =avt.getPositionInfo(mInstanceID);		    		    	
    	
    	if(outp != null)
    	{
    		Argument arg = outp.getArgument("TrackDuration");
    		if(arg != null)
    			duration = UpnpTool.getTimeSecond(arg.getValue());
    	}     		
		return duration;
	}

	@Override
	public boolean isPlaying() {
		boolean playing = false;
		AVTAction avt = new AVTAction(mDevice);
    	ArgumentList outp = null;
    	if(avt != null)
        	outp =avt.getTransportInfo(mInstanceID);	    	
    				
    	if(outp != null)
    	{
    		Argument arg = outp.getArgument("CurrentTransportState");
    		if(arg != null)
    		{
    			// Upper-casing makes the match case-insensitive, so any other state, such as
    			// PAUSED_PLAYBACK, gives false.
    			String status = arg.getValue().toUpperCase();
    			if(status.equals("PLAYING"))
    				playing = true;
    		}
    	}    		
		return playing;
	}

}
