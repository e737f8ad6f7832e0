/*
 * Mutable static fields holding one device identity and a flag, shared across the whole process.
 */
package com.galdador.cloudmediacorelib.utility;

public class DLNASearchParam {
	public static String DEVICE_ID;
	public static String DEVICE_NAME;
	public static boolean MS_DEVICE = false;
}
