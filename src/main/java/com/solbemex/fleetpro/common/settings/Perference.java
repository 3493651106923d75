/*
 * Singleton for two settings: whether location sharing is on and which server the support base URL
 * points at. enablePosition starts or stops map sync, logs the choice and persists it.
 * isEnablePosition treats a value that was never stored as on.
 */
package com.solbemex.fleetpro.common.settings;

import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.map.MapSyncManager;

public class Perference {
	public static final String URL_BASE_STAGING = "http://staging-server.example:8088/app";
	public static final String URL_BASE_PRODUCTION = "http://production-server.example/app";
	private static Perference instance = new Perference();
	private final String SETTING_SHARE_POSITION = "SETTING_SHARE_POSITION";
	public String baseUrl = URL_BASE_PRODUCTION;

	public static Perference getInstance() {
		return instance;
	}

	public void enablePosition(boolean bEnable) {
		if (bEnable){
			MapSyncManager.getInstance().startSync();
			FlurryLog.addLog("ACTION_SETTING_SHARE_LOCATION", "TYPE", "ON");
		}else{
			MapSyncManager.getInstance().exit();
			FlurryLog.addLog("ACTION_SETTING_SHARE_LOCATION", "TYPE", "OFF");
		}
		DataManager.getInstance().put(SETTING_SHARE_POSITION, bEnable);
	}

	public boolean isEnablePosition() {
		Object value = DataManager.getInstance().get(SETTING_SHARE_POSITION);
		// No stored value means sharing was never turned off, so it defaults to true.
		if (value != null)
			return (Boolean) value;
		else
			return true;
	}
	
	public void updateSupportBaseURl(String baseServer){
		// Any name other than SERVER_STAGING, unknown ones included, selects the production URL.
		if(baseServer.equals("SERVER_STAGING"))
			baseUrl = URL_BASE_STAGING;
		else if(baseServer.equals("SERVER_PRODUCTION"))
			baseUrl = URL_BASE_PRODUCTION;
		else
			baseUrl = URL_BASE_PRODUCTION;
	}
	
	public String getSupportBaseUrl(){
		return baseUrl;
	}
}
