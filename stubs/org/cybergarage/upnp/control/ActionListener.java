// Stand-in for the UPnP stack (org.cybergarage.upnp.control): the device side of control actions; a device answers an action here.
package org.cybergarage.upnp.control;

import org.cybergarage.upnp.Action;

public interface ActionListener {
    /**
     * Reads the action's input arguments and fills its output arguments; on failure sets the
     * action's control status and returns false.
     */
    boolean actionControlReceived(Action action);
}
