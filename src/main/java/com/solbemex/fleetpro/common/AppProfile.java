/*
 * Holds one process-wide set of app settings: identity strings such as version, id, network and
 * support URL, plus boolean feature switches that other code reads through getters. The single
 * instance is created when the class loads, so getInstance works without any setup. setInstance
 * can swap in a whole new profile, and every later getInstance call returns that one. Each setter
 * stores its value as given.
 */
package com.solbemex.fleetpro.common;

import android.util.Log;

public class AppProfile {

	private String network;
	/**
	 * Created eagerly, so it is null only after setInstance(null) has been called.
	 */
	private static AppProfile instance = new AppProfile();
	private String appVersion;
	private String appId;
	private String appSecrete;
	private String appPoiNetworkName;
	private String supportUrl;
	private String flurryID;
	private String externalSystem;
	/**
	 * These feature switches keep their defaults until a setter changes them: invoice, email
	 * login, card-name parsing and card account info start on, and the card number flag starts
	 * off.
	 */
	private boolean isInvoiceAvaialble = true;
	private boolean isEmailPtnLogin = true;
	private boolean isCardNameNeedParse = true;
	private boolean hasCardNumber = false;
	private boolean hasCardAccountInfo = true;
	/**
	 * Stays 0 until setAppIcon is called.
	 */
	int appicon;
	boolean isNeedCustomerIds = true;

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}
	
	public int getAppIcon(){
		return this.appicon;
	}
	
	public void setAppIcon(int icon){
		this.appicon = icon;
	}
	
	
	public void setEnableCustomerIds(boolean enabled) {
		this.isNeedCustomerIds = enabled;
	}
	
	public boolean isNeedCustomerIds(){
		return this.isNeedCustomerIds;
	}
	/**
	 * When the instance is null this logs an error but still returns it, so the caller gets null
	 * rather than an exception here.
	 */
	public static AppProfile getInstance() {
		if (instance == null) {
			Log.e("AppProfile", "AppProfile is not initilized correctly!!!");
		}
		return instance;
	}
	
	/**
	 * Replaces the shared profile; code that kept the earlier reference keeps reading the old
	 * object.
	 */
	public static void setInstance(AppProfile newInstance) {
		instance = newInstance;
	}

	
	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getAppSecrete() {
		return appSecrete;
	}
	public void setAppSecrete(String appSecrete) {
		this.appSecrete = appSecrete;
	}
	
	public String getAppPoiNetworkName() {
		return appPoiNetworkName;
	}
	public void setAppPoiNetworkName(String appPoiNetworkName) {
		this.appPoiNetworkName = appPoiNetworkName;
	}
	public boolean isInvoiceAvaialble() {
		return isInvoiceAvaialble;
	}
	public void setInvoiceAvaialble(boolean isInvoiceAvaialble) {
		this.isInvoiceAvaialble = isInvoiceAvaialble;
	}
	public boolean isEmailPtnLogin() {
		return isEmailPtnLogin;
	}
	public void setEmailPtnLogin(boolean isEmailOrPtnLogin) {
		this.isEmailPtnLogin = isEmailOrPtnLogin;
	}
	public String getFlurryID() {
		return flurryID;
	}
	public void setFlurryID(String id) {
		this.flurryID = id;
	}
	public boolean isCardNameNeedParse() {
		return isCardNameNeedParse;
	}
	
	public void setCardNameNeedParse(boolean needPase) {
		this.isCardNameNeedParse = needPase;
	}
	/**
	 * Returns the hasCardNumber flag that setCardNumber writes.
	 */
	public boolean hasNoVehID() {
		return hasCardNumber;
	}
	
	public void setCardNumber(boolean has) {
		this.hasCardNumber = has;
	}

	public boolean hasCardAccountInfo() {
		return hasCardAccountInfo;
	}
	
	public void enableCardAccountInfo(boolean enable) {		
		this.hasCardAccountInfo = enable;
	}
	
	public void setAppSupportUrl(String path) {
		this.supportUrl = path;
		
	}

	public String getAppSupportUrl() {
		return this.supportUrl;
	}
	
	public void setExternalSystem(String system) {
		externalSystem = system;
	}
	
	public String getExternalSystem() {
		return externalSystem;
	}
	
	
}
