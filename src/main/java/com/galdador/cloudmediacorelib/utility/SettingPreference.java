/*
 * Contract for a settings screen: its action bar and views, server and update settings, log
 * submission, version and account.
 */
package com.galdador.cloudmediacorelib.utility;

public interface SettingPreference {
	public abstract void initActionBar();
	public abstract void initView();
	public abstract void mediaServerSetting();
	public abstract void softwareUpdateSetting();
	public abstract void submitLog() ;
	public abstract String getAppVersion();
	public abstract String getAccountId();
}
