/*
 * Lazily creates and caches one DBManager built from the Context stored by setContext. setContext
 * must run first; until then getDBManager throws NullPointerException.
 */
package com.galdador.cloudmediacorelib.upnp.util;

import android.content.Context;

import com.galdador.cloudmediacorelib.cache.DBManager;

public class DBManagerUtil {

	static DBManager mDBManager = null;
	static Context mContext=null;

	public static DBManager getDBManager() throws NullPointerException {
		if (mContext==null) throw new NullPointerException("context is null");
		if (mDBManager == null) {
			// The manager is built only once, so a later setContext call does not replace it.
			mDBManager = new DBManager(mContext);
		}

		return mDBManager;
	}

	public static void setContext(Context context) throws NullPointerException {
		if (context==null) throw new NullPointerException();
		mContext = context;
	}
}
