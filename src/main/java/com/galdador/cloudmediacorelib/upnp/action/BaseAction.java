/*
 * Holds the UPnP device shared by action wrappers such as AVTAction, and offers two probes that
 * report whether a service, or an action within it, exists.
 */
package com.galdador.cloudmediacorelib.upnp.action;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public class BaseAction {

    public Device mDevice = null;

    public BaseAction(Device dev){
        mDevice = dev;
    }

    /**
     * Returns false for a null mDevice or a missing service, so callers get a plain answer instead
     * of an error.
     */
    public final boolean checkService(String serviceName){
        boolean rlt = false;
        if(mDevice != null){
            Service srv = mDevice.getService(serviceName);
            if(srv != null){
                rlt = true;
            }
        }
        return rlt;
    }

    public final boolean checkAction(String serviceName,String actionName){
        boolean rlt = false;
        if(mDevice != null){
            Service srv = mDevice.getService(serviceName);
            if(srv != null){
                Action act = srv.getAction(actionName);
                if(act != null){
                    rlt = true;
                }
            }
        }
        return rlt;
    }
}
