/*
 * Holds per-device settings (model, OEM, build, carrier, network, keyboard and audio type, client
 * version id, GPS intervals, cell-site options) behind one process-wide instance. That instance
 * must be registered with setInstance before getInstance is read; until then getInstance logs an
 * error and returns null. Subclasses supply the GPS source through getGPSReaderInstance, and
 * getGPSReader turns any failure there into null. The coverage, cell-site and pause/resume methods
 * are defaults that subclasses may override.
 */
package com.solbemex.fleetpro.common.sdklayer;

import android.util.Log;

import com.solbemex.fleetpro.common.gpsreader.GPSData;
import com.solbemex.fleetpro.common.gpsreader.GPSFilter;
import com.solbemex.fleetpro.common.gpsreader.GPSSource;

public abstract class DeviceAbstraction
{
	protected static String loginfo = "com.telenav.tnt.framework.DeviceAbstraction";
	public static final String HTTP_HEAD = "http://";
	
	
	protected String  deviceModel;
	protected String  deviceOem;
	protected String  buildVersion;
	protected String  carrierName 			= "";
	protected boolean needPDE 			= false;				// does this device need PDE
	
	/**
	 * Marker value meaning the client version id has not been set yet.
	 */
	protected static byte UNKNOWN_CLIENT_VERSION_ID = -1;
	
	protected byte  networkType;
	protected byte	keyboardType;
	protected byte	audioType;
	/**
	 * Starts at -1, the unknown marker, until setClientVersionId is called.
	 */
	protected int   clientVersionId 		= UNKNOWN_CLIENT_VERSION_ID;

	//gps related
	protected int   gpsWarmupInverval 			= 60;
	/**
	 * Default reading interval outside navigation; the navigation interval below is the shorter
	 * default of 1.
	 */
	protected int 	normalGpsReadingInterval 	= 5;
	protected int 	navigationGpsReadingInterval = 1;
	
	
	//cellsite
	protected boolean isCellSiteSupported 			= true;
	/**
	 * -1 until setCellExpirationTime stores a real value.
	 */
	protected int     cellsiteExpirationTime 		= -1;
	
	
	/**
	 * Shared static slot written once by setInstance and read by getInstance.
	 */
	private static DeviceAbstraction device    = null;

	/**
	 * Returns null, after logging, when setInstance has not run yet; callers must handle that.
	 */
	public static DeviceAbstraction getInstance()
	{
		if(device==null)
		{
			Log.e("DeviceAbstraction getInstance ERROR", loginfo);
		}
		
		return device;
	}
	
	/**
	 * The first registration wins: once an instance exists, later calls only log both models and
	 * keep the old instance. The log line calls d.getDeviceModel(), so d must be non-null whenever
	 * an instance is already registered.
	 */
	public static void setInstance(DeviceAbstraction d)
	{
		if(device!=null)
		{
			Log.e("DeviceAbstraction setInstance ERROR. Instance already exists. current:" + device.getDeviceModel() + ",new:" + d.getDeviceModel(), loginfo);
		}
		else
		{
			device = d; 
		}
	}
	
	public void setDeviceModel(String deviceModel)
	{
		this.deviceModel = deviceModel;
	}

	/**
	 * Returns "" rather than null, so callers can concatenate or compare without a null check; the
	 * carrier, OEM and build getters below do the same.
	 */
	public String getDeviceModel()
	{
		if(deviceModel != null)
		{
		    return deviceModel;
		}
		else
		{
		    return "";
		}
	}

	public String getCarrierName()
	{
		if(carrierName != null)
		{
			return carrierName;
		}
		else
		{
			return "";
		}
	}
	
    public void setCarrierName(String deviceCarrier)
    {
        this.carrierName = deviceCarrier;
    }
	
    public String getDeviceOem()
	{
		if(deviceOem != null)
		{
		    return deviceOem;
		}
		else
		{
		    return "";
		}
	}

	public void setDeviceOem(String deviceOem)
	{
		this.deviceOem = deviceOem;
	}

	public String getBuildVersion()
	{
		if(buildVersion != null)
		{
		    return buildVersion;
		}
		else
		{
		    return "";
		}
	}

	public void setBuildVersion(String buildVersion)
	{
		this.buildVersion = buildVersion;
	}

	abstract public GPSSource getGPSReaderInstance() throws Exception;

	
	/**
	 * Catches Throwable, so Errors from the subclass also end here; the result is null on any
	 * failure and callers must check it.
	 */
	public GPSSource getGPSReader()
	{
		GPSSource gpsReader = null;
		try
		{
			gpsReader = getGPSReaderInstance();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return gpsReader;
	}

	public boolean check(GPSData gpsData)
	{
		// Delegates the precision test to the shared GPSFilter instance.
		return GPSFilter.getInstance().check_precise(gpsData);
	}

	public int getNormalGpsReadingInterval() {
		return normalGpsReadingInterval;
	}

	public void setNormalGpsReadingInterval(int deviceGpsTntReadingSec) {
		this.normalGpsReadingInterval = deviceGpsTntReadingSec;
	}

	public int getNavigationGpsReadingInterval() {
		return navigationGpsReadingInterval;
	}

	public void setNavigationGpsReadingInterval(int deviceGpsTnReadingSec) {
		this.navigationGpsReadingInterval = deviceGpsTnReadingSec;
	}

	public boolean getIsCellSiteSupported()
	{
	    return isCellSiteSupported;
	}
	
	public void setIsCellSiteSupported(boolean isCellSiteSupported)
	{
	    this.isCellSiteSupported = isCellSiteSupported;
	}
	
	public int getGpsWarmupInverval() {
		return gpsWarmupInverval;
	}

	public void setGpsWarmupInverval(int deviceGpsWarmupSec) {
		this.gpsWarmupInverval = deviceGpsWarmupSec;
	}

	public boolean isNeedPDE() {
		return needPDE;
	}

	public void setNeedPDE(boolean needPDE) {
		this.needPDE = needPDE;
	}

	public byte getNetworkType() {
		return networkType;
	}

	public void setNetworkType(byte networkType) {
		this.networkType = networkType;
	}

	public byte getKeyboardType() {
		return keyboardType;
	}

	public void setKeyboardType(byte keyboardType) {
		this.keyboardType = keyboardType;
	}

	public byte getAudioType() {
		return audioType;
	}

	public void setAudioType(byte audioType) {
		this.audioType = audioType;
	}

	public int getClientVersionId() {
		return clientVersionId;
	}

	public void setClientVersionId(int clientVersionId) {
		this.clientVersionId = clientVersionId;
	}
	/**
	 * Default returns null; only subclasses that override it supply a URL.
	 */
	public String getTNOTAUrl()
	{
		return null;
	}
	public boolean isOutOfCoverage()
	{
		return false;
	}
	public int getCellExpirationTime() {
	    return cellsiteExpirationTime;
	}
	public void setCellExpirationTime(int time) {
	    cellsiteExpirationTime = time;
	}
	/**
	 * No cell-site fix by default; overriding classes may return one.
	 */
	public GPSData getCellsiteFix()
	{
		return null;
	}

	public boolean isMaiTaiSupported()
	{
		return true;
	}

	/**
	 * No-op hooks called around pausing and resuming; Device_Android overrides all four.
	 */
	public void prePauseRecording(long suggestRestartTime) {};
	public void preResumeRecording() {};
	public void prePauseSending(long suggestRestartTime) {};
	public void preResumeSending() {};
}
