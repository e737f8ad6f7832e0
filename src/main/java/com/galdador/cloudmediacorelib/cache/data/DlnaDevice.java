/*
 * Holds one device record for the cache: text fields such as type, name, manufacturer, model, UUID
 * and icon path, plus an int flag, a database row id and an int status. It is filled either
 * through its setters or in one pass from a database row by setDataFromDB. dump writes every field
 * to the debug log through L.t.
 */
package com.galdador.cloudmediacorelib.cache.data;

import android.database.Cursor;

import com.galdador.aop.debug.L;
import com.galdador.cloudmediacorelib.cache.DBDevice;

public class DlnaDevice {
	private static final String TAG = "DlnaDevice";
	
	private String mDeviceType;
	private String mDeviceName;
	/**
	 * Kept as an int rather than a boolean because setDataFromDB copies it straight from an
	 * integer column; it starts at 0.
	 */
	private int mIsAcerDev = 0;
	
	private String mManufacture;
	private String mManufacturerUrl;
	private String mModelName;
	private String mUuid;
	private String mIconPath;
	
	/**
	 * Row id in the device table; it is 0 until set, and setDataFromDB fills it from the id
	 * column.
	 */
	private long mDbId = 0;
	
	private int mDeviceStatus = 0;
	
	public void dump(){
		L.t(TAG, "mDeviceType = `%s`, mIsAcerDev = %d, mDeviceName = `%s`", mDeviceType, mIsAcerDev, mDeviceName);
		L.t(TAG, "mManufacture = `%s`, mManufacturerUrl = `%s`, mModelName = `%s`, mUuid = `%s`", mManufacture, mManufacturerUrl, mModelName, mUuid);
		L.t(TAG, ", mIconPath = `%s`, mDbId = %d , mDeviceStatus = %d", mIconPath, mDbId, mDeviceStatus );
	}
	
	public void setDeviceType(String val){
		mDeviceType = val;
	}
	
	public String getDeviceType(){
		return mDeviceType;
	}
	
	public void setDeviceName(String val){
		mDeviceName = val;
	}
	
	public String getDeviceName(){
		return mDeviceName;
	}
	
	public void setManufacture(String val){
		mManufacture = val;
	}
	
	public String getManufacture(){
		return mManufacture;
	}
	
	public void setManufacturerUrl(String val){
		mManufacturerUrl = val;
	}
	
	public String getManufacturerUrl(){
		return mManufacturerUrl;
	}
	
	public void setModelName(String val){
		mModelName = val;
	}
	
	public String getModelName(){
		return mModelName;
	}
	
	public void setUuid(String val){
		mUuid = val;
	}
	
	public String getUuid(){
		return mUuid;
	}
	
	public void setIconPath(String val){
		mIconPath = val;
	}
	
	public String getIconPath(){
		return mIconPath;
	}
	
	public void setDbId(long id){
		mDbId = id;
	}
	
	public long getDbId(){
		return mDbId;
	}
	
	public void setAcerDevice(int bIsAcerDev){
		mIsAcerDev = bIsAcerDev;
	}
	
	public int isAcerDevice(){
		return mIsAcerDev;
	}

	public int getDeviceStatus() {
		return mDeviceStatus;
	}

	public void setDeviceStatus(int mDeviceStatus) {
		this.mDeviceStatus = mDeviceStatus;
	}
	
	/**
	 * Copies the row at the cursor's current position into this object. Each column is read by the
	 * ordinal of its DBDevice.ColumnName constant, so the cursor's column order must match that
	 * enum's declaration order. A null cursor throws IllegalArgumentException. Any other failure,
	 * such as a cursor not positioned on a row, is caught, printed and reported by returning
	 * false. Fields set before the failing column keep their new values.
	 */
	public boolean setDataFromDB(Cursor cursor) {
		boolean bResult = true;
		if(cursor == null) {
    		throw new IllegalArgumentException("Invalid cursor.");
    	}
		try {
			setDeviceType(cursor.getString(DBDevice.ColumnName.COL_DEVICETYPE.ordinal()));
			setAcerDevice(cursor.getInt(DBDevice.ColumnName.COL_ISACER.ordinal()));
			setDeviceName(cursor.getString(DBDevice.ColumnName.COL_DEVICENAME.ordinal()));
			setManufacture(cursor.getString(DBDevice.ColumnName.COL_MANUFACTURE.ordinal()));
			setManufacturerUrl(cursor.getString(DBDevice.ColumnName.COL_MANUFACTURERURL.ordinal()));
			setModelName(cursor.getString(DBDevice.ColumnName.COL_MODELNAME.ordinal()));
			setUuid(cursor.getString(DBDevice.ColumnName.COL_UUID.ordinal()));
			// The id column is read with getInt and widened to the long field.
			setDbId(cursor.getInt(DBDevice.ColumnName.COL_ID.ordinal()));
			setDeviceStatus(cursor.getInt(DBDevice.ColumnName.COL_DEVICESTATUS.ordinal()));
			setIconPath(cursor.getString(DBDevice.ColumnName.COL_ICON.ordinal()));
		}catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}
		return bResult;
	}
}
