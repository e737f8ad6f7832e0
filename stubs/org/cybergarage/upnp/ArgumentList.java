// Stand-in for the UPnP stack (org.cybergarage.upnp): the arguments of a control action, looked up by name.
package org.cybergarage.upnp;

import java.util.ArrayList;

public class ArgumentList extends ArrayList<Argument> {
    private static final long serialVersionUID = 1L;

    /** Null when the action has no argument of that name. */
    public Argument getArgument(String name) {
        for (Argument argument : this) {
            if (argument.getName() != null && argument.getName().equals(name)) {
                return argument;
            }
        }
        return null;
    }
}
