/*
 * Wraps the AVTransport:1 service of one UPnP renderer device with one public method per control
 * action, so callers can set media URIs, drive playback and query transport state by instance ID.
 * Every method takes the same path: look up the service on the inherited device, look up the named
 * action, fill its input arguments, post it, then turn the outcome into a boolean, a numeric
 * result code or the action's output argument list. Failures are logged from the action's control
 * status and folded into false, 40005 or null. A missing service or action therefore looks the
 * same to the caller as a request the device rejected.
 */
package com.galdador.cloudmediacorelib.upnp.action;

import com.galdador.cloudmediacorelib.upnp.util.Logger;
import com.galdador.cloudmediacorelib.upnp.util.UpnpTool;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnPStatus;

/**
 * Keeps no state beyond the device reference from BaseAction. mDevice must be non-null, because
 * every method here calls getService on it directly, without the null check that checkService and
 * checkAction make.
 */
public class AVTAction extends BaseAction {

    private static final String TAG = "AVTAction";

    public AVTAction(Device dev) {
        super(dev);
    }

    /**
     * UPnP AVTransport error code for a transition the renderer cannot make in its current state.
     * stop, play and pause map it to 40008 instead of the generic 40005.
     */
    private static final int TRANSITION_NOT_AVAILABLE = (701);

    /**
     * Sets the media the renderer should play, passing the URI and metadata strings unchanged.
     * Returns true only when the post succeeds. Returns false when the service or action is absent
     * or the post fails. Unlike the other methods, it logs no control status on failure.
     */
    public boolean SetAVTransportURI(int InstanceID, String currentURI, String currentURIMetaData) {
        boolean rlt = false;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("SetAVTransportURI");
            if (act != null) {
                // Logged only once the action has been found, so a call against a device without
                // this action leaves no log line.
                Logger.v(TAG, "SetAVTransportURI(" + InstanceID + ", " + currentURI + ", " + currentURIMetaData + ")");
                ArgumentList argList = act.getArgumentList();
                // Values are written into the argument list taken from the action itself, so they
                // are what the following post sends.
                argList.getArgument("InstanceID").setValue(InstanceID);
                argList.getArgument("CurrentURI").setValue(currentURI);
                argList.getArgument("CurrentURIMetaData").setValue(currentURIMetaData);
                // Returned directly, so the device's error code is never inspected here.
                rlt = act.postControlAction();
            }
        }
        return rlt;
    }

    /**
     * Queues the URI the renderer should move to after the current one, and returns true only on a
     * successful post. The call is logged before the service lookup, so it appears even when the
     * device lacks the service.
     */
    public boolean setNextAVTransportURI(int InstanceID, String nextURI, String nextURIMetaData) {
        boolean rlt = false;
        Logger.v(TAG, "setNextAVTransportURI(" + InstanceID + ", " + nextURI + ", " + nextURIMetaData + ")");
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("SetNextAVTransportURI");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();

                argList.getArgument("InstanceID").setValue(InstanceID);
                argList.getArgument("NextURI").setValue(nextURI);
                argList.getArgument("NextURIMetaData").setValue(nextURIMetaData);
                // On failure, the control status carries the error code and description the device
                // returned. Both are logged and the method falls through with false.
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    rlt = true;
                }
            }

        }
        return rlt;
    }

    /**
     * Queries the current media of the instance and returns the action's output arguments. It
     * returns null when the service or action is missing or the post fails. Callers read values
     * from the returned list by argument name, for example CurrentURI or MediaDuration.
     */
    public ArgumentList getMediaInfo(int InstanceID) {
        ArgumentList oArgs = null;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("GetMediaInfo");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    // Read only after a successful post. On failure oArgs stays null, so callers
                    // must null-check the result before reading fields.
                    oArgs = act.getOutputArgumentList();
                    UpnpTool.printArgContent("GetMediaInfo", oArgs, "NrTracks");
                    UpnpTool.printArgContent("GetMediaInfo", oArgs, "MediaDuration");
                    UpnpTool.printArgContent("GetMediaInfo", oArgs, "CurrentURI");
                    UpnpTool.printArgContent("GetMediaInfo", oArgs, "CurrentURIMetaData");
                    UpnpTool.printArgContent("GetMediaInfo", oArgs, "NextURI");
                    UpnpTool.printArgContent("GetMediaInfo", oArgs, "NextURIMetaData");
                    UpnpTool.printArgContent("GetMediaInfo", oArgs, "PlayMedium");
                    UpnpTool.printArgContent("GetMediaInfo", oArgs, "RecordMedium");
                    UpnpTool.printArgContent("GetMediaInfo", oArgs, "WriteStatus");
                }
            }

        }
        return oArgs;
    }

    /**
     * Same flow as getMediaInfo but posts GetMediaInfo_Ext; the fields logged below add
     * CurrentType to the same set. Returns null on a missing service, a missing action or a failed
     * post.
     */
    public ArgumentList getMediaInfo_Ext(int InstanceID) {
        ArgumentList oArgs = null;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("GetMediaInfo_Ext");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    oArgs = act.getOutputArgumentList();
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "CurrentType");
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "NrTracks");
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "MediaDuration");
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "CurrentURI");
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "CurrentURIMetaData");
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "NextURI");
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "NextURIMetaData");
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "PlayMedium");
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "RecordMedium");
                    UpnpTool.printArgContent("GetMediaInfo_Ext", oArgs, "WriteStatus");
                }
            }

        }
        return oArgs;
    }

    /**
     * Reads the transport state, status and speed. Unlike the other methods, it posts with
     * AsyncPostControlAction. When that returns false, it returns null without logging the control
     * status. The call itself is logged before the service lookup.
     */
    public ArgumentList getTransportInfo(int InstanceID) {
        ArgumentList rlt = null;
        Logger.v(TAG, "getTransportInfo(" + InstanceID + ")");
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("GetTransportInfo");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                // Output arguments are read only when this call reports success. Otherwise rlt
                // stays null and nothing about the failure is logged.
                if (act.AsyncPostControlAction()) {
                    rlt = act.getOutputArgumentList();
                    UpnpTool.printArgContent("GetTransportInfo", rlt, "CurrentTransportState");
                    UpnpTool.printArgContent("GetTransportInfo", rlt, "CurrentTransportStatus");
                    UpnpTool.printArgContent("GetTransportInfo", rlt, "CurrentSpeed");
                }
            }
        }
        return rlt;
    }

    /**
     * Returns position outputs such as track number, track duration, track URI and the relative
     * and absolute time and counter values. Returns null on a missing service, a missing action or
     * a failed post, with the control status logged in the last case.
     */
    public ArgumentList getPositionInfo(int InstanceID) {
        ArgumentList oArgs = null;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("GetPositionInfo");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    oArgs = act.getOutputArgumentList();
                    UpnpTool.printArgContent("GetPositionInfo", oArgs, "Track");
                    UpnpTool.printArgContent("GetPositionInfo", oArgs, "TrackDuration");
                    UpnpTool.printArgContent("GetPositionInfo", oArgs, "TrackMetaData");
                    UpnpTool.printArgContent("GetPositionInfo", oArgs, "TrackURI");
                    UpnpTool.printArgContent("GetPositionInfo", oArgs, "RelTime");
                    UpnpTool.printArgContent("GetPositionInfo", oArgs, "AbsTime");
                    UpnpTool.printArgContent("GetPositionInfo", oArgs, "RelCount");
                    UpnpTool.printArgContent("GetPositionInfo", oArgs, "AbsCount");

                }
            }

        }
        return oArgs;
    }

    /**
     * Returns the PlayMedia, RecMedia and RecQualityModes outputs, or null on any failure. The
     * control status is logged only when the post itself fails, not when the service or action is
     * missing.
     */
    public ArgumentList getDeviceCapabilities(int InstanceID) {
        ArgumentList oArgs = null;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("GetDeviceCapabilities");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    oArgs = act.getOutputArgumentList();
                    UpnpTool.printArgContent("GetDeviceCapabilities", oArgs, "PlayMedia");
                    UpnpTool.printArgContent("GetDeviceCapabilities", oArgs, "RecMedia");
                    UpnpTool.printArgContent("GetDeviceCapabilities", oArgs, "RecQualityModes");
                }
            }

        }
        return oArgs;
    }

    /**
     * Returns the PlayMode and RecQualityMode outputs. Returns null when the service or action is
     * absent or the post fails.
     */
    public ArgumentList getTransportSettings(int InstanceID) {
        ArgumentList oArgs = null;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("GetTransportSettings");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    oArgs = act.getOutputArgumentList();
                    UpnpTool.printArgContent("GetTransportSettings", oArgs, "PlayMode");
                    UpnpTool.printArgContent("GetTransportSettings", oArgs, "RecQualityMode");
                }
            }
        }
        return oArgs;
    }


    // Result codes: 40000 succeeded, 40005 failed, 40008 transition not available in current state
    public int stop(int InstanceID) {
        // Starts at 40005, so a missing service, a missing action and any rejection other than 701
        // all return the failure code. Only a successful post raises it to 40000.
        int rlt = 40005;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("Stop");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                    // Example: a device that answers Stop with code 701 yields 40008. One that
                    // answers with code 402 leaves rlt at 40005.
                    if(ups.getCode() == TRANSITION_NOT_AVAILABLE){
                        rlt = 40008;
                    }
                } else {
                    rlt = 40000;
                }
            }
        }
        return rlt;
    }


    /**
     * Starts playback at the given speed string, which is sent unchanged. Returns the same three
     * result codes as stop, with 40005 also covering a missing service or action.
     */
    public int play(int InstanceID, String speed) {
        int rlt = 40005;

        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("Play");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                argList.getArgument("Speed").setValue(speed);

                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                    // A 701 reply means the renderer refused Play in its current state, and it is
                    // reported as 40008 rather than the generic failure.
                    if(ups.getCode() == TRANSITION_NOT_AVAILABLE){
                        rlt = 40008;
                    }
                } else {
                    rlt = 40000;
                }
            }
        }
        return rlt;
    }

    /**
     * Pauses the instance. Result codes and how they are derived match stop: 40000 on success,
     * 40008 on a 701 reply, 40005 for everything else.
     */
    public int pause(int InstanceID) {
        int rlt = 40005;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("Pause");
            if (act != null) {

                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                    if(ups.getCode() == TRANSITION_NOT_AVAILABLE){
                        rlt = 40008;
                    }
                } else {
                    rlt = 40000;
                }
            }
        }
        return rlt;
    }

    /**
     * Asks the device to record on the instance. Returns true only when the post succeeds. Returns
     * false when the service or action is missing or the device rejects the request, and the
     * control status is logged only in the last case.
     */
    public boolean record(int InstanceID) {
        boolean rlt = false;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("Record");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    rlt = true;
                }
            }

        }
        return rlt;
    }

    /**
     * Seeks the instance. unit and target are sent unchanged and are not validated here, so the
     * device decides whether the pair is acceptable. A rejection comes back as false with its
     * status logged.
     */
    public boolean seek(int InstanceID, String unit, String target) {
        boolean rlt = false;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("Seek");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                argList.getArgument("Unit").setValue(unit);
                argList.getArgument("Target").setValue(target);

                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    rlt = true;
                }
            }

        }
        return rlt;
    }

    /**
     * Moves to the next track. Returns a boolean with the same failure handling as record.
     */
    public boolean next(int InstanceID) {
        boolean rlt = false;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("Next");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);

                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    rlt = true;
                }
            }

        }
        return rlt;
    }

    /**
     * Moves to the previous track. Returns false on a missing service, a missing action or a
     * rejected post.
     */
    public boolean previous(int InstanceID) {
        boolean rlt = false;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("Previous");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    rlt = true;
                }
            }

        }
        return rlt;
    }

    /**
     * Sends the new play mode string unchanged. Returns true only when the device accepts it. A
     * rejection is logged with the device's code and description.
     */
    public boolean setPlayMode(int InstanceID, String newPlayMode) {
        boolean rlt = false;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("SetPlayMode");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                argList.getArgument("NewPlayMode").setValue(newPlayMode);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    rlt = true;
                }
            }

        }
        return rlt;
    }

    /**
     * Sends the new recording quality mode string unchanged. Returns true only on a successful
     * post, and false with the control status logged when the device rejects it.
     */
    public boolean setRecordQualityMode(int InstanceID, String newRecordQualityMode) {
        boolean rlt = false;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("SetRecordQualityMode");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                argList.getArgument("NewRecordQualityMode").setValue(newRecordQualityMode);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    rlt = true;
                }
            }

        }
        return rlt;
    }

    /**
     * Returns the output list whose Actions argument holds the transitions the device reports as
     * currently allowed. Returns null when the service or action is missing or the post fails.
     */
    public ArgumentList getCurrentTransportActions(int InstanceID) {
        ArgumentList oArgs = null;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("GetCurrentTransportActions");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    oArgs = act.getOutputArgumentList();
                    UpnpTool.printArgContent("GetCurrentTransportActions", oArgs, "Actions");
                }
            }
        }
        return oArgs;
    }

    /**
     * Returns the output list carrying CurrentDRMState. Returns null when the service or action is
     * missing or the post fails.
     */
    public ArgumentList getDRMState(int InstanceID) {
        ArgumentList oArgs = null;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("GetDRMState");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    oArgs = act.getOutputArgumentList();
                    UpnpTool.printArgContent("GetDRMState", oArgs, "CurrentDRMState");
                }
            }
        }
        return oArgs;

    }

    /**
     * Requests the values of the named state variables, sending stateVariableList unchanged. The
     * reply is read from StateVariableValuePairs in the returned list, which is null on any
     * failure.
     */
    public ArgumentList getStateVariables(int InstanceID, String stateVariableList) {
        ArgumentList oArgs = null;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("GetStateVariables");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                argList.getArgument("StateVariableList").setValue(stateVariableList);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    oArgs = act.getOutputArgumentList();
                    UpnpTool.printArgContent("GetStateVariables", oArgs, "StateVariableValuePairs");
                }
            }
        }
        return oArgs;

    }

    /**
     * Writes state variable values on the instance, addressed by transport UDN, service type and
     * service id. All five inputs are sent unchanged. The returned list carries StateVariableList,
     * or is null when the service or action is missing or the post fails.
     */
    public ArgumentList setStateVariables(int InstanceID, String AVTransportUDN, String serviceType, String serviceId,
                                          String stateVariableValuePairs) {
        ArgumentList oArgs = null;
        Service srv = mDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (srv != null) {
            Action act = srv.getAction("SetStateVariables");
            if (act != null) {
                ArgumentList argList = act.getArgumentList();
                argList.getArgument("InstanceID").setValue(InstanceID);
                argList.getArgument("AVTransportUDN").setValue(AVTransportUDN);
                argList.getArgument("ServiceType").setValue(serviceType);
                argList.getArgument("ServiceId").setValue(serviceId);
                argList.getArgument("StateVariableValuePairs").setValue(stateVariableValuePairs);
                if (act.postControlAction() == false) {
                    UPnPStatus ups = act.getControlStatus();
                    Logger.e(TAG, "Error Code = " + ups.getCode());
                    Logger.e(TAG, "Error Desc = " + ups.getDescription());
                } else {
                    oArgs = act.getOutputArgumentList();
                    UpnpTool.printArgContent("SetStateVariables", oArgs, "StateVariableList");
                }
            }
        }
        return oArgs;

    }
}
