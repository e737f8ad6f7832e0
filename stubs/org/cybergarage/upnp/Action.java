// Stand-in for the UPnP stack (org.cybergarage.upnp): a control action of a service; posting it hands the input arguments to the (in-process) device, which fills the output arguments.
package org.cybergarage.upnp;

import org.cybergarage.upnp.control.ActionListener;

public class Action {
    private final String mName;
    private final Service mService;
    private final ArgumentList mArgumentList = new ArgumentList();
    private UPnPStatus mControlStatus = new UPnPStatus();

    public Action(Service service, String name) {
        mService = service;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /** Input and output arguments, as the device declares them. */
    public ArgumentList getArgumentList() {
        return mArgumentList;
    }

    public ArgumentList getOutputArgumentList() {
        ArgumentList out = new ArgumentList();
        for (Argument argument : mArgumentList) {
            if (argument.isOutDirection()) {
                out.add(argument);
            }
        }
        return out;
    }

    public UPnPStatus getControlStatus() {
        return mControlStatus;
    }

    public void setStatus(int code, String description) {
        mControlStatus = new UPnPStatus(code, description);
    }

    /**
     * Sends the action to the device and waits for its answer. False when the device is gone or
     * answers with an error; getControlStatus() then says why.
     */
    public synchronized boolean postControlAction() {
        for (Argument argument : mArgumentList) {
            if (argument.isOutDirection()) {
                argument.setValue((String) null);
            }
        }
        mControlStatus = new UPnPStatus();
        Device device = mService.getDevice();
        ActionListener listener = device.getActionListener();
        if (listener == null || !device.isReachable()) {
            setStatus(UPnPStatus.INVALID_ACTION, "Device " + device.getUDN() + " does not answer");
            return false;
        }
        return listener.actionControlReceived(this);
    }

    /**
     * The in-process device answers at once, so this post has finished when it returns, like
     * postControlAction.
     */
    public boolean AsyncPostControlAction() {
        return postControlAction();
    }
}
