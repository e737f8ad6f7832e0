/*
 * Wraps the RenderingControl:1 service of a UPnP renderer as plain Java calls, using the CyberLink
 * (org.cybergarage) control-point API. Each method follows the same path: it looks up the service
 * on mDevice by its URN, fetches the named action, fills the input arguments (InstanceID, plus
 * Channel or a desired value), posts the control request, and either logs the returned UPnPStatus
 * or reports success. Getters return the action's output ArgumentList, or null on any failure, and
 * setters return a boolean. Each call looks up the service and action again, so no state is shared
 * between calls except the device.
 */
package com.galdador.cloudmediacorelib.upnp.action;

import com.galdador.cloudmediacorelib.upnp.util.Logger;
import com.galdador.cloudmediacorelib.upnp.util.UpnpTool;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnPStatus;

/**
 * The methods do not depend on one another and can be called in any order. None of them does
 * anything unless the device describes a RenderingControl:1 service containing the named action.
 */
public class RCSAction extends BaseAction
{
	/**
	 * Tag passed to every Logger call so that messages from this class can be picked out.
	 */
	private static final String TAG = "RCSAction";
	
    /**
     * The device goes to BaseAction; every method below reads it back through mDevice.
     */
    public RCSAction(Device dev){
    	super(dev);
	}

    /**
     * Returns the GetBrightness output list, where the caller reads CurrentBrightness. It returns
     * null when the service or action is missing or the post fails, so callers must null-check
     * before reading values.
     */
    public ArgumentList getBrightness(int InstanceID)
    {
    	Logger.v(TAG, "getBrightness(" + InstanceID + ")");
    	ArgumentList outArgList = null;
    	
	    // getService returns null when the device description has no RenderingControl:1 service;
	    // the method then returns null having logged only the verbose entry line.
	    Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
	    if(dmsservice != null){
	    	Action action = dmsservice.getAction("GetBrightness");
	    	if(action != null){
	    		ArgumentList argumentList = action.getArgumentList();
	    		ArgumentList outputargumentlist;
	    		
				/* fill in the arguments */
				Argument param1 = argumentList.getArgument("InstanceID");
	            // InstanceID picks the service instance to act on; in the UPnP RenderingControl
	            // standard, 0 is the default instance.
	            param1.setValue(InstanceID);
	
	             /* invoke action */
				if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	outputargumentlist = action.getOutputArgumentList();
	            	
	            	// Logs the CurrentBrightness output for tracing; the same list is then handed
	            	// back so the caller can read the value itself.
	            	UpnpTool.printArgContent("SetStateVariables", outputargumentlist, "CurrentBrightness");
	            	
	            	outArgList = outputargumentlist;
	            }
            }
	    }
    	return outArgList;
    }
    
    /**
     * Sends SetBrightness and returns true only when postControlAction reports success. A missing
     * service or action, or a rejected request, all give false with no way to tell them apart
     * except from the log.
     */
    public boolean setBrightness(int InstanceID, short desiredBrightness)
    {
    	Logger.v(TAG, "setBrightness(" + InstanceID + "," + desiredBrightness + ")");
    	boolean result = false;
    	
    	Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
    	if(dmsservice != null){
    		Action action = dmsservice.getAction("SetBrightness");
    		if(action != null){
    			ArgumentList argumentList = action.getArgumentList();
    			
				Argument param1 = argumentList.getArgument("InstanceID");
        		param1.setValue(InstanceID);

        		Argument param2 = argumentList.getArgument("DesiredBrightness");
	            // The short is passed straight through; the value is not range-checked here, so an
	            // out-of-range level is left for the renderer to reject.
	            param2.setValue(desiredBrightness);
	            
	            if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	result = true;
	            }
			}
    	}
    	return result;
    }   

    /**
     * Example: getMute(0, "Master") posts GetMute with InstanceID=0 and Channel="Master", and on
     * success returns a list whose CurrentMute argument holds the renderer's mute state.
     */
    public ArgumentList getMute(int InstanceID, String channel)
    {
    	Logger.v(TAG, "getMute(" + InstanceID + "," + channel + ")");
    	ArgumentList outArgList = null;
    	
	    Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
	    if(dmsservice != null){
	    	Action action = dmsservice.getAction("GetMute");
	    	if(action != null){
	    		ArgumentList argumentList = action.getArgumentList();
	    		ArgumentList outputargumentlist;
	    		
				/* fill in the arguments */
				Argument param1 = argumentList.getArgument("InstanceID");
	            param1.setValue(InstanceID);

	            Argument param2 = argumentList.getArgument("Channel");
	            // The channel string is sent as given with no validation. A channel the renderer
	            // does not accept makes the post fail, and the method returns null.
	            param2.setValue(channel);

	             /* invoke action */
				if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	outputargumentlist = action.getOutputArgumentList();
	            	
	            	UpnpTool.printArgContent("GetMute", outputargumentlist, "CurrentMute");
	            	
	            	outArgList = outputargumentlist;
	            }
            }
	    }
    	return outArgList;
    }    

    /**
     * Sends SetMute for one channel and returns true only when the post succeeds; on failure the
     * status code and description are logged and false is returned.
     */
    public boolean setMute(int InstanceID, String channel, boolean desiredMute)
    {
    	Logger.v(TAG, "setMute(" + InstanceID + "," + channel + "," + desiredMute + ")");
    	boolean result = false;
		
		Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
		if(dmsservice != null){
		    Action action = dmsservice.getAction("SetMute");
		    if(action != null){
		    	ArgumentList argumentList = action.getArgumentList();
    		
			    /* fill in the arguments */
			    Argument param1 = argumentList.getArgument("InstanceID");
	    		param1.setValue(InstanceID);
	    	
	    		Argument param2 = argumentList.getArgument("Channel");
	            param2.setValue(channel);
	
	    		Argument param3 = argumentList.getArgument("DesiredMute");
	            // The boolean mute flag is handed to Argument.setValue as is; how it is written
	            // into the request is decided by the CyberLink Argument class.
	            param3.setValue(desiredMute);
	            
	             /* invoke action */
			    if(action.postControlAction() == false){
			    	UPnPStatus err = action.getControlStatus();
			    	Logger.e(TAG, "Error Code = " + err.getCode());
			    	Logger.e(TAG, "Error Desc = " + err.getDescription());
			    }else{
			    	result = true;
	            }
		    }        	
		}
		return result;
    }
    
    /**
     * Returns the GetVolumeDBRange output list, or null on any failure. The caller reads MinValue
     * and MaxValue from the same list to learn the channel's volume range in decibels.
     */
    public ArgumentList getVolumeDBRange(int InstanceID, String channel)
    {
    	Logger.v(TAG, "getVolumeDBRange(" + InstanceID + "," + channel + ")");
    	ArgumentList outArgList = null;
    	
	    Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
	    if(dmsservice != null){
	    	Action action = dmsservice.getAction("GetVolumeDBRange");
	    	if(action != null){
	    		ArgumentList argumentList = action.getArgumentList();
	    		ArgumentList outputargumentlist;
	    		
				/* fill in the arguments */
				Argument param1 = argumentList.getArgument("InstanceID");
	            param1.setValue(InstanceID);

	            Argument param2 = argumentList.getArgument("Channel");
	            param2.setValue(channel);

	             /* invoke action */
				if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	outputargumentlist = action.getOutputArgumentList();
	            	
	            	// Both outputs are logged because the range is only useful as a pair; neither
	            	// value is checked or converted here.
	            	UpnpTool.printArgContent("GetVolumeDBRange", outputargumentlist, "MinValue");
	            	UpnpTool.printArgContent("GetVolumeDBRange", outputargumentlist, "MaxValue");
	            	
	            	outArgList = outputargumentlist;
	            }
            }
	    }
    	return outArgList;
    }    

    /**
     * Returns the GetVolume output list holding CurrentVolume, or null. Unlike the other methods,
     * this one posts through AsyncPostControlAction.
     */
    public ArgumentList getVolume(int InstanceID, String channel)
    {
    	Logger.v(TAG, "getVolume(" + InstanceID + "," + channel + ")");
    	ArgumentList outArgList = null;
    	
	    Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
	    if(dmsservice != null){
	    	Action action = dmsservice.getAction("GetVolume");
	    	if(action != null){
	    		ArgumentList argumentList = action.getArgumentList();
	    		ArgumentList outputargumentlist;
	    		
				/* fill in the arguments */
				Argument param1 = argumentList.getArgument("InstanceID");
	            param1.setValue(InstanceID);

                Argument param2 = argumentList.getArgument("Channel");
                param2.setValue(channel);

	             /* invoke action */
                if(action.AsyncPostControlAction() == true){
	            	outputargumentlist = action.getOutputArgumentList();
	            	
	            	UpnpTool.printArgContent("GetVolume", outputargumentlist, "CurrentVolume");
	            	
	            	outArgList = outputargumentlist;
                }
            }
	    }
    	return outArgList;
    }    

    /**
     * Example: setVolume(0, "Master", 30) fills InstanceID=0, Channel="Master" and
     * DesiredVolume=30, then returns true if the renderer accepts the request. The int is not
     * clamped here.
     */
    public boolean setVolume(int InstanceID, String channel, int desiredVolume)
    {
    	Logger.v(TAG, "setVolume(" + InstanceID + "," + channel + "," + desiredVolume + ")");
    	boolean result = false;
    	
    	Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
    	if(dmsservice != null){
    		Action action = dmsservice.getAction("SetVolume");
    		if(action != null){
    			ArgumentList argumentList = action.getArgumentList();	
    			
    			Argument param1 = argumentList.getArgument("InstanceID");
	            param1.setValue(InstanceID);
	            
	            Argument param2 = argumentList.getArgument("Channel");
	            param2.setValue(channel);
	
	            Argument param3 = argumentList.getArgument("DesiredVolume");
	            param3.setValue(desiredVolume);
	            
	            if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	result = true;
	            }
			}
    	}
    	return result;
    }
    
    /**
     * Vendor-specific actions on the RenderingControl service
     */
    
    public ArgumentList getZoomForAcer(int InstanceID)
    {
    	// Posts GetZoom on the RenderingControl service and returns the output list holding
    	// CurrentZoom. A renderer whose description lacks GetZoom makes getAction return null, so
    	// the method returns null.
    	Logger.v(TAG, "getZoomForAcer(" + InstanceID + ")");
    	ArgumentList outArgList = null;
    	
	    Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
	    if(dmsservice != null){
	    	Action action = dmsservice.getAction("GetZoom");
	    	if(action != null){
	    		ArgumentList argumentList = action.getArgumentList();
	    		ArgumentList outputargumentlist;
	    		
				/* fill in the arguments */
				Argument param1 = argumentList.getArgument("InstanceID");
	            param1.setValue(InstanceID);
	
	             /* invoke action */
				if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	outputargumentlist = action.getOutputArgumentList();
	            	
	            	UpnpTool.printArgContent("GetZoom", outputargumentlist, "CurrentZoom");
	            	
	            	outArgList = outputargumentlist;
	            }
            }
	    }
    	return outArgList;
    }
    
    /**
     * Posts SetZoom with the given zoom value and returns true only on success. If the renderer
     * does not list SetZoom, the method returns false without logging anything beyond the entry
     * line.
     */
    public boolean setZoomForAcer(int InstanceID, int desiredZoom)
    {
    	Logger.v(TAG, "setZoomForAcer(" + InstanceID + "," + desiredZoom + ")");
    	boolean result = false;
    	
    	Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
    	if(dmsservice != null){
    		Action action = dmsservice.getAction("SetZoom");
    		if(action != null){
    			ArgumentList argumentList = action.getArgumentList();
    			
				Argument param1 = argumentList.getArgument("InstanceID");
        		param1.setValue(InstanceID);

        		Argument param2 = argumentList.getArgument("DesiredZoom");
	            param2.setValue(desiredZoom);
	            
	            if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	result = true;
	            }
			}
    	}
    	return result;
    }    
    
	/**
	 * Posts GetRotate and returns the output list holding CurrentRotate, or null when the action
	 * is absent or the post fails. It follows the same steps as getZoomForAcer with only the
	 * action and output names changed.
	 */
	public ArgumentList getRotateForAcer(int InstanceID)
	{
		Logger.v(TAG, "getRotateForAcer(" + InstanceID + ")");
    	ArgumentList outArgList = null;
    	
	    Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
	    if(dmsservice != null){
	    	Action action = dmsservice.getAction("GetRotate");
	    	if(action != null){
	    		ArgumentList argumentList = action.getArgumentList();
	    		ArgumentList outputargumentlist;
	    		
				/* fill in the arguments */
				Argument param1 = argumentList.getArgument("InstanceID");
	            param1.setValue(InstanceID);
	
	             /* invoke action */
				if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	outputargumentlist = action.getOutputArgumentList();
	            	
	            	UpnpTool.printArgContent("GetRotate", outputargumentlist, "CurrentRotate");
	            	
	            	outArgList = outputargumentlist;
	            }
            }
	    }
    	return outArgList;
	}
	
	/**
	 * Posts SetRotate with desiredRotate passed unchecked; what values are valid is decided by the
	 * renderer. It returns true only when postControlAction succeeds.
	 */
	public boolean setRotateForAcer(int InstanceID, int desiredRotate)
	{
		Logger.v(TAG, "setRotateForAcer(" + InstanceID + "," + desiredRotate + ")");
		boolean result = false;
		
		Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
		if(dmsservice != null){
    		Action action = dmsservice.getAction("SetRotate");
    		if(action != null){
    			ArgumentList argumentList = action.getArgumentList();
    			
				Argument param1 = argumentList.getArgument("InstanceID");
        		param1.setValue(InstanceID);

        		Argument param2 = argumentList.getArgument("DesiredRotate");
	            param2.setValue(desiredRotate);
	            
	            if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	result = true;
	            }
			}
		}
		return result;
	}
    
    /**
     * Posts GetDolby and returns the output list holding CurrentDolby, or null. Callers have to
     * read the value from the list themselves, because this method only logs it.
     */
    public ArgumentList getDolbyForAcer(int InstanceID)
	{
    	Logger.v(TAG, "getDolbyForAcer(" + InstanceID + ")");
    	ArgumentList outArgList = null;
    	
	    Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
	    if(dmsservice != null){
	    	Action action = dmsservice.getAction("GetDolby");
	    	if(action != null){
	    		ArgumentList argumentList = action.getArgumentList();
	    		ArgumentList outputargumentlist;
	    		
				/* fill in the arguments */
				Argument param1 = argumentList.getArgument("InstanceID");
	            param1.setValue(InstanceID);
	
	             /* invoke action */
				if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	outputargumentlist = action.getOutputArgumentList();
	            	
	            	UpnpTool.printArgContent("GetDolby", outputargumentlist, "CurrentDolby");
	            	
	            	outArgList = outputargumentlist;
	            }
            }
	    }
    	return outArgList;
	}
	
	/**
	 * Posts SetDolby with the given int and returns true on success. As with the other setters, a
	 * missing service, a missing action and a rejected request all end as false.
	 */
	public boolean setDolbyForAcer(int InstanceID, int desiredDolby)
    {
    	Logger.v(TAG, "setDolbyForAcer(" + InstanceID + "," + desiredDolby + ")");
    	boolean result = false;
    	
    	Service dmsservice = mDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
    	if(dmsservice != null){
    		Action action = dmsservice.getAction("SetDolby");
    		if(action != null){
    			ArgumentList argumentList = action.getArgumentList();
    			
				Argument param1 = argumentList.getArgument("InstanceID");
        		param1.setValue(InstanceID);

        		Argument param2 = argumentList.getArgument("DesiredDolby");
	            param2.setValue(desiredDolby);
	            
	            if(action.postControlAction() == false){
		    		UPnPStatus err = action.getControlStatus();
		    		Logger.e(TAG, "Error Code = " + err.getCode());
		    		Logger.e(TAG, "Error Desc = " + err.getDescription());
	            }else{
	            	result = true;
	            }
			}
    	}
    	return result;
    }
}
