// Stand-in for the UPnP stack (org.cybergarage.upnp): one named input or output value of a control action.
package org.cybergarage.upnp;

public class Argument {
    public static final String IN = "in";
    public static final String OUT = "out";

    private String mName;
    private String mDirection = IN;
    private String mValue;

    public Argument() {
    }

    public Argument(String name, String direction) {
        mName = name;
        mDirection = direction;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isOutDirection() {
        return OUT.equals(mDirection);
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void setValue(int value) {
        mValue = Integer.toString(value);
    }

    /** UPnP booleans travel as "1" and "0". */
    public void setValue(boolean value) {
        mValue = value ? "1" : "0";
    }

    @Override
    public String toString() {
        return mName + "=" + mValue;
    }
}
