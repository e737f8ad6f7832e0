package com.galdador.cloudmediacorelib.cache;

/**
 * The device table of the DLNA cache DB. ColumnName lists its columns in table order, and
 * DlnaDevice.setDataFromDB reads a row by these ordinals, so COLUMNS and the enum must agree.
 */
public final class DBDevice {

	public static final String TABLE_NAME = "device";

	public enum ColumnName {
		COL_ID("_id"),
		COL_DEVICETYPE("device_type"),
		COL_ISACER("is_acer"),
		COL_DEVICENAME("device_name"),
		COL_MANUFACTURE("manufacture"),
		COL_MANUFACTURERURL("manufacturer_url"),
		COL_MODELNAME("model_name"),
		COL_UUID("uuid"),
		COL_DEVICESTATUS("device_status"),
		COL_ICON("icon");

		private final String mName;

		ColumnName(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}

	/** Every column, in ColumnName order, for queries read with DlnaDevice.setDataFromDB. */
	public static final String[] COLUMNS;

	static {
		ColumnName[] values = ColumnName.values();
		COLUMNS = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			COLUMNS[i] = values[i].getName();
		}
	}

	static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "device_type TEXT, "
			+ "is_acer INTEGER DEFAULT 0, "
			+ "device_name TEXT, "
			+ "manufacture TEXT, "
			+ "manufacturer_url TEXT, "
			+ "model_name TEXT, "
			+ "uuid TEXT UNIQUE, "
			+ "device_status INTEGER DEFAULT 0, "
			+ "icon TEXT)";

	private DBDevice() {
	}
}
