package com.galdador.cloudmediacorelib.upnp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the UPnP actions that report to listeners. The list is copied on every change, so a
 * notifying loop never sees it change under it.
 */
public abstract class DlnaAction {

	private volatile List<DlnaListener> mListenerList = new ArrayList<DlnaListener>();

	public synchronized void addListener(DlnaListener listener) {
		if (listener == null || mListenerList.contains(listener)) {
			return;
		}
		List<DlnaListener> list = new ArrayList<DlnaListener>(mListenerList);
		list.add(listener);
		mListenerList = list;
	}

	public synchronized void removeListener(DlnaListener listener) {
		List<DlnaListener> list = new ArrayList<DlnaListener>(mListenerList);
		list.remove(listener);
		mListenerList = list;
	}

	public List<DlnaListener> getListenerlist() {
		return mListenerList;
	}
}
