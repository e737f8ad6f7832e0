// Stand-in UPnP devices (org.cybergarage.upnp.standin): the common part of the in-process stand-in devices; builds their description and records every action they are sent.
package org.cybergarage.upnp.standin;

import android.util.Log;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class StandInDevice implements ActionListener {
    static final int INVALID_ACTION = UPnPStatus.INVALID_ACTION;
    static final int INVALID_ARGS = UPnPStatus.INVALID_ARGS;

    private final String mTag;
    final Device mDevice;
    private final List<String> mReceivedActions = new ArrayList<String>();

    /** The UDN is made from the name, so the device keeps it from run to run. */
    StandInDevice(String friendlyName, String deviceType, String modelName) {
        mTag = getClass().getSimpleName();
        mDevice = new Device("uuid:" + UUID.nameUUIDFromBytes((modelName + " " + friendlyName).getBytes()),
                deviceType);
        mDevice.setFriendlyName(friendlyName);
        mDevice.setManufacture("Stand-in");
        mDevice.setManufactureURL("");
        mDevice.setModelName(modelName);
        mDevice.setActionListener(this);
    }

    public Device getDevice() {
        return mDevice;
    }

    /** Every action the device was sent, with its input values, oldest first. */
    public synchronized List<String> getReceivedActions() {
        return new ArrayList<String>(mReceivedActions);
    }

    static void addAction(Service service, String name, String[] in, String... out) {
        Action action = new Action(service, name);
        for (String argument : in) {
            action.getArgumentList().add(new Argument(argument, Argument.IN));
        }
        for (String argument : out) {
            action.getArgumentList().add(new Argument(argument, Argument.OUT));
        }
        service.addAction(action);
    }

    /**
     * Answers on the caller's thread while holding this device's lock, so actions from several
     * control points run one at a time; a networked device receives them over HTTP instead.
     */
    @Override
    public final synchronized boolean actionControlReceived(Action action) {
        StringBuilder received = new StringBuilder(action.getName()).append('(');
        String separator = "";
        for (Argument argument : action.getArgumentList()) {
            if (!argument.isOutDirection()) {
                received.append(separator).append(argument);
                separator = ", ";
            }
        }
        record(received.append(')').toString());
        return answer(action);
    }

    /** Reads the inputs and fills the outputs, or fails the action. */
    abstract boolean answer(Action action);

    void record(String line) {
        mReceivedActions.add(line);
        Log.i(mTag, mDevice.getFriendlyName() + " <- " + line);
    }

    static String in(Action action, String name) {
        Argument argument = action.getArgumentList().getArgument(name);
        return argument == null ? null : argument.getValue();
    }

    static void out(Action action, String name, String value) {
        action.getArgumentList().getArgument(name).setValue(value);
    }

    boolean fail(Action action, int code, String description) {
        action.setStatus(code, description);
        Log.i(mTag, mDevice.getFriendlyName() + " -> error " + code + " " + description);
        return false;
    }
}
