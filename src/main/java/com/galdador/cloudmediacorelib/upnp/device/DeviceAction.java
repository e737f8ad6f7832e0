/*
 * Discovers UPnP devices through a control point held in a static field, records each new device
 * in the database and tells registered listeners about additions and removals. init() builds that
 * control point and starts a looper thread whose handler renews event subscriptions on AVTransport
 * services and runs device refreshes. release() stops the control point and quits that looper.
 * deviceAdded subscribes to AVTransport, keeps the shortest subscription timeout in mTimeout and
 * restarts the renew cycle; deviceRemoved undoes the subscription and the database record. The
 * static getters read whichever control point the latest init() created.
 */
package com.galdador.cloudmediacorelib.upnp.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.upnp.common.DlnaAction;
import com.galdador.cloudmediacorelib.upnp.dmr.DMRActionListener;
import com.galdador.cloudmediacorelib.upnp.util.DBManagerUtil;
import com.galdador.cloudmediacorelib.upnp.util.Logger;
import com.galdador.cloudmediacorelib.upnp.util.UpnpTool;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class DeviceAction extends DlnaAction implements 
		DeviceChangeListener, SearchResponseListener, NotifyListener {

	public static final boolean IS_EVENT_ON = true;	/* Support GENA or not */
	private static final String TAG = "DeviceAction";
	/**
	 * Requested subscription lifetime, passed to every subscribe and renew call on the control
	 * point.
	 */
	private static final long EVENT_VALID_TIME = 10000000;

	/**
	 * Static, so every instance shares it and each init() on any instance replaces it.
	 */
	private static ClearfiCP clearficp = null;

	/**
	 * Guards release() and the clear-and-refresh step; init() locks the instance monitor instead.
	 */
	private static Object mObjLock = new Object();
	/**
	 * Count of devices added minus devices removed; a clean refresh resets it to 0.
	 */
	private int mTotal = 0;

	/**
	 * Shortest timeout reported by a subscribed service, 0 meaning none yet; the renew delay is
	 * mTimeout * 1000 ms, so timeouts of 1800 and 300 give a renewal every 300000 ms.
	 */
	private long mTimeout = 0;

	private RenewSubcriberThread renewSubThread = null;
	/**
	 * Assigned on the renew thread after Looper.prepare(), so it can still be null right after
	 * init(); every user checks for null.
	 */
	private Handler mRenewSubHandler = null;

	private static final int RENEW_SUBCRIBER = 0;
	private static final int QUIT_LOOPER = 1;
	private static final int REFRESH_DEVICES = 2;
	private static final int RENEW_SUBCRIBER_ONE = 3;

	/**
	 * The renew thread is started once per instance until release(), but the control point is
	 * rebuilt on every call.
	 */
	public synchronized void init() {
		Logger.v(TAG, toString() + " init()");
		// The old control point is stopped before it is replaced, so two never run at once.
		if (clearficp != null) {
			clearficp.stop();
		}
		clearficp = new ClearfiCP(this);
		clearficp.addDeviceChangeListener(this);
		clearficp.addSearchResponseListener(this);
		clearficp.start();

        // Reset so the next successful subscription sets the timeout afresh.
        mTimeout = 0;
        // The thread survives repeated init() calls; only release() clears the field.
        if (renewSubThread == null) {
            renewSubThread = new RenewSubcriberThread("renew subcriber");
            renewSubThread.start();
        }
	}

	public void release() {
		synchronized(mObjLock) {
			if(clearficp != null) {
				clearficp.stop();
			}
			mTimeout = 0;

			// If the handler does not exist yet, no quit message is sent and renewSubThread keeps
			// its value.
			if (mRenewSubHandler != null) {
				mRenewSubHandler.sendEmptyMessage(QUIT_LOOPER);
				renewSubThread = null;
			}
		}
	}

	@Override
	public void deviceAdded(Device dev)
	{
        // A UDN already in the database returns early, so its record, notification and
        // subscription are not repeated.
        if (DBManagerUtil.getDBManager().isDeviceInDB(dev.getUDN())) {
            Logger.d(TAG, dev.getUDN() + " device is in DB already, skip");
            return;
        }

		int devType;

		Logger.i(TAG, "callback - deviceAdded()");

		/* upnp device add into DB */
		devType = addDeviceToDB(dev);

		/* notify listeners that a new device was discovered */
		notifyService(10000, devType);

		/* add device to the list and subscribe it */
		Service AvTransportService = dev
				.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (AvTransportService != null && clearficp != null){
			boolean result = clearficp.subscribe(AvTransportService,
					EVENT_VALID_TIME);
			if (result == true) {
				String sid = AvTransportService.getSID();
				long timeout = AvTransportService.getTimeout();

				// Keeps the minimum so renewal happens before the earliest subscription runs out.
				if (mTimeout == 0 || mTimeout > timeout)
					mTimeout = timeout;

				if(clearficp != null) {
					clearficp.addService(AvTransportService);
				}

				if (mRenewSubHandler != null) {
					// Dropping the pending renewal and sending one now runs a renewal at once,
					// which then reschedules itself with the new mTimeout.
					mRenewSubHandler.removeMessages(RENEW_SUBCRIBER);
					mRenewSubHandler.sendEmptyMessage(RENEW_SUBCRIBER);
				}

				Logger.i(TAG, "sid = " + sid);
				Logger.i(TAG, "mTimeout = " + mTimeout);
			}
		}

		UpnpTool.printAllDevice(dev);
	}

	@Override
	public void deviceRemoved(Device dev)
	{
		int devType;

		Logger.i(TAG, "callback - deviceRemoved()");

		/* unsubscribe */
		Service AvTransportService = dev
				.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (AvTransportService != null && clearficp != null){
			// The subscription is cancelled and the service dropped before the database record is
			// deleted.
			clearficp.unsubscribe(AvTransportService);
			clearficp.removeService(AvTransportService);
		}

		/* remove device from DB */
		devType = removeDeviceFromDB(dev);

		/* notify listeners that a device was removed */
		notifyService(10001, devType);

		UpnpTool.printAllDevice(dev);
	}

	@Override
	public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
		Logger.i(TAG, "callback - deviceSearchResponseReceived()");

		UpnpTool.printSsdpPacket(ssdpPacket);
	}
	
	@Override
	public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
		Logger.i(TAG, "callback - deviceNotifyReceived()");

		UpnpTool.printSsdpPacket(ssdpPacket);
	}

	/**
	 * Looper thread that runs every handler message one after another, so renewals and refreshes
	 * never overlap.
	 */
	class RenewSubcriberThread extends Thread {
		public RenewSubcriberThread(String str) {
			super(str);
		}

		public void run() {
			Looper.prepare();
			mRenewSubHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what){
					case RENEW_SUBCRIBER:
						if (clearficp!=null)
							clearficp.renewSubscriberService(
								EVENT_VALID_TIME);
						Logger.i(TAG, "renew success");
						// Clears duplicates, then schedules the next renewal only while a timeout
						// is known, forming a repeating cycle.
						removeMessages(RENEW_SUBCRIBER);
						if (mTimeout > 0)
							sendEmptyMessageDelayed(RENEW_SUBCRIBER, mTimeout * 1000);
						break;
					case QUIT_LOOPER:
						Looper.myLooper().quit();
						break;
					case REFRESH_DEVICES:
						// arg1 of 1 requests a clean refresh, any other value a plain one.
						refreshAllDevices((msg.arg1 == 1) ? true : false);
						break;
					case RENEW_SUBCRIBER_ONE:
						if(msg.obj != null) {
							if (clearficp!=null) {
								Device dev = (Device)msg.obj;
								clearficp.renewSubscriberService(dev,
									EVENT_VALID_TIME);
							}
						}
					}
				}
			};

			Looper.loop();
		}
	}

	/**
	 * Renews subscriptions for one device looked up by UDN on the renew thread; nothing happens if
	 * the device is unknown or the handler is not ready.
	 */
	public void subscribeEvent(String uuid) {
		Device dev = getDevice(uuid);
		if (mRenewSubHandler != null && dev != null) {
			Message msg = mRenewSubHandler.obtainMessage(RENEW_SUBCRIBER_ONE);
			msg.what = RENEW_SUBCRIBER_ONE;
			msg.obj = dev;
			mRenewSubHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts a request code to the renew handler, waiting 200 ms between tries while the handler is
	 * null; after 5 failed tries (about 1000 ms) it gives up.
	 */
	class SendRequestThread extends Thread {
		private int mRequest;
		private boolean mClean;
		private int MAX_TRY = 5, WAIT_INTERVAL=200;

		public SendRequestThread(String str, int request, boolean clean) {
			super(str);
			mRequest = request;
			mClean = clean;
		}

		public void run() {
			int i=0;
			for (i=0; i<MAX_TRY; i++) {
				if (mRenewSubHandler != null) {
					Message msgRefresh = mRenewSubHandler.obtainMessage(mRequest);
					msgRefresh.arg1 = mClean ? 1 : 0;
					// Any pending message with the same code is removed, so only the latest clean
					// flag is acted on.
					mRenewSubHandler.removeMessages(mRequest);
					mRenewSubHandler.sendMessage(msgRefresh);
					break;
				}
				else {
					try {
						Thread.sleep(WAIT_INTERVAL);
						Logger.w(TAG, mRequest + " CAN NOT BE SENT, tried ... "+i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs the refresh on the caller's thread; a clean refresh also notifies listeners with
	 * command 10001 and device type 3.
	 */
	public void refreshDevices(boolean clean) {
		Logger.i(TAG, "request refreshDevices(), clean="+clean);
		refreshAllDevices(clean);

		if(clean) {
			notifyService(10001, 3);
		}
	}

	private void refreshAllDevices(boolean clean) {
		Logger.i(TAG, "request to refreshAllDevices()");
		
		// Creates the control point on demand, so refresh works even before init().
		if (clearficp==null) {
			Logger.d(TAG, "clearficp is NULL,call init()");
			init();
		}
		
		synchronized(mObjLock) {
			// Under the lock, a clean refresh empties the service list and the device table before
			// asking the control point to refresh.
			if (clean) {
				/* clear all device data in service list */
				clearficp.clearServiceList();
				/* clear all device record in DB*/
				removeAllDeviceFromDB();
			}
			clearficp.refresh(clean);
		}
	}

	/**
	 * Returns the device even when its type is neither DMS nor DMSDMR; a mismatch is only logged.
	 */
	public static Device getDMSDevice(String clearfiUDN){
		if (clearfiUDN == null || clearficp == null) {
			Logger.e(TAG, "Device( " + clearfiUDN + " ) failure!<ControlPoint or uuid is null!>");
			return null;
		}
		
		Device device = clearficp.getDevice(clearfiUDN);
		if(device != null) {
			String type = DeviceTool.getDevType(device);
			if(!"DMS".equalsIgnoreCase(type) && !"DMSDMR".equalsIgnoreCase(type)) {	
				Logger.e(TAG, "Device( " + clearfiUDN+ " ) is not DMS");
			} else {
				Logger.i(TAG, "Device( " + clearfiUDN + " ) is DMS");
			}
		} else {	
			Logger.w(TAG, "Device( " + clearfiUDN + " ) is not existed.");
		}
		
		return device;
	}
	
	/**
	 * Returns the device even when its type is neither DMR nor DMSDMR; a mismatch is only logged.
	 */
	public static Device getDMRDevice(String clearfiUDN){
		if (clearfiUDN == null || clearficp == null) {
			Logger.e(TAG, "Device( " + clearfiUDN + " ) failure!<ControlPoint or uuid is null!>");
			return null;
		}
		
		Device device = clearficp.getDevice(clearfiUDN);
		if(device != null) {
			String type = DeviceTool.getDevType(device);
			if(!"DMR".equalsIgnoreCase(type) && !"DMSDMR".equalsIgnoreCase(type)) {	
				Logger.e(TAG, "Device( " + clearfiUDN+ " ) is not DMR");
			} else {
				Logger.i(TAG, "Device( " + clearfiUDN+ " ) is DMR");
			}
		} else {	
			Logger.w(TAG, "Device( " + clearfiUDN + " ) is not existed.");
		}

		return device;
	}

	public static Device getDevice(String clearfiUDN){
		if (clearfiUDN == null || clearficp == null) {
			return null;
		}

		Device device = clearficp.getDevice(clearfiUDN);
		return device;
	}
	
	/**
	 * Copies description fields into a DlnaDevice, stores it, and returns the numeric code for the
	 * device type.
	 */
	private int addDeviceToDB(Device dev) {
		DlnaDevice device = new DlnaDevice();

		/* get upnp device info */
		String devtype = DeviceTool.getDevType(dev);
		String name = dev.getFriendlyName();
		String manuf = dev.getManufacture();
		String manuurl = dev.getManufactureURL();
		String modelname = dev.getModelName();
		String uuid = dev.getUDN();
		String iconpath = DeviceTool.getDevIconUrl(dev);
		int acerdev = DeviceTool.getDevId(dev);

		Logger.i(TAG, "device type = " + devtype);
		Logger.i(TAG, "iconpath = " + iconpath);

		/* fill in the device record */
		device.setAcerDevice(acerdev);
		device.setDeviceType(devtype);
		device.setDeviceName(name);
		device.setManufacture(manuf);
		device.setManufacturerUrl(manuurl);
		device.setModelName(modelname);
		device.setUuid(uuid);
		device.setIconPath(iconpath);

		/* add device to DB */
		DBManagerUtil.getDBManager().addDevice(device);

		mTotal++;

		return DeviceTool.getDevTypeCode(devtype);
	}
	
	private int removeDeviceFromDB(Device dev) {
		// Decrements without checking whether the device was counted or is present in the
		// database.
		mTotal--;

		/* delete upnp device in DB */
		DBManagerUtil.getDBManager().deleteDeviceByUuid(dev.getUDN());
		
		return DeviceTool.getDevTypeCode(DeviceTool.getDevType(dev));
	}
	
	private void removeAllDeviceFromDB() {
		DBManagerUtil.getDBManager().deleteAllDevices();
		mTotal = 0;	
	}
	
	/**
	 * Casts every registered listener to DeviceListener and passes it the command, the type code
	 * and 40000.
	 */
	private void notifyService(int commandid, int devType) {
		int listenersSize = getListenerlist().size();

		for (int i = 0; i < listenersSize; i++) {
			DeviceListener dlistener = (DeviceListener) getListenerlist().get(i);
			dlistener.devNotifyReceived(commandid, devType,
					40000);
		}
	}
	
	/**
	 * Forwards a DMR result to every registered listener, cast to DMRActionListener.
	 */
	public void notifyService(int command, String udn, int errorcode) {

		int listenersSize = getListenerlist().size();
		for (int i = 0; i < listenersSize; i++) {
			DMRActionListener dlistener = (DMRActionListener) getListenerlist().get(
					i);
			dlistener.dmrNotify(command, udn, errorcode);
		}
	}

	public ClearfiCP getClearfiCP() {
		return clearficp;
	}

}
