package com.galdador.cloudmediacorelib.upnp.device;

import org.cybergarage.upnp.Device;

import java.util.Locale;

/**
 * Classifies UPnP devices by the services they offer.
 */
public final class DeviceTool {

	public static final String TYPE_DMS = "DMS";
	public static final String TYPE_DMR = "DMR";
	public static final String TYPE_DMSDMR = "DMSDMR";
	public static final String TYPE_UNKNOWN = "UNKNOWN";

	private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
	private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

	private DeviceTool() {
	}

	/**
	 * "DMS" for a media server (ContentDirectory), "DMR" for a renderer (AVTransport), "DMSDMR"
	 * for both, otherwise "UNKNOWN".
	 */
	public static String getDevType(Device dev) {
		if (dev == null) {
			return TYPE_UNKNOWN;
		}
		boolean dms = dev.getService(CONTENT_DIRECTORY) != null;
		boolean dmr = dev.getService(AV_TRANSPORT) != null;
		if (dms && dmr) {
			return TYPE_DMSDMR;
		} else if (dms) {
			return TYPE_DMS;
		} else if (dmr) {
			return TYPE_DMR;
		}
		return TYPE_UNKNOWN;
	}

	/**
	 * The type as bits: 1 media server, 2 renderer, 3 both, 0 neither.
	 */
	public static int getDevTypeCode(String devType) {
		if (TYPE_DMS.equalsIgnoreCase(devType)) {
			return 1;
		} else if (TYPE_DMR.equalsIgnoreCase(devType)) {
			return 2;
		} else if (TYPE_DMSDMR.equalsIgnoreCase(devType)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Which content tree a media server has: 1 the maker's own server (photos under container
	 * "16"), 2 any other server with a standard ContentDirectory (root "0"), 0 otherwise.
	 */
	public static int getDevId(Device dev) {
		if (dev == null) {
			return 0;
		}
		String manufacture = dev.getManufacture();
		if (manufacture != null && manufacture.toLowerCase(Locale.US).contains("acer")) {
			return 1;
		}
		return dev.getService(CONTENT_DIRECTORY) != null ? 2 : 0;
	}

	/**
	 * The URL of the device's icon, or null when it has none. The UPnP layer here reads no icon
	 * list from the device descriptions, so no device has one and the UI shows its default.
	 */
	public static String getDevIconUrl(Device dev) {
		return null;
	}
}
