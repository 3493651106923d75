/*
 * Android implementation of the device settings. When it is constructed it loads an SDK-level
 * helper class by reflection, choosing it from the platform API level, and camera calls are
 * forwarded to that helper. It also supplies fine and coarse location criteria and creates an
 * AndroidGPSReader as the GPS source. Its pause/resume hooks schedule TrackingService alarms and
 * release or acquire that service's wake locks.
 */
package com.solbemex.fleetpro.common.sdklayer;

import android.hardware.Camera;
import android.location.Criteria;
import android.os.Build;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.gpsreader.AndroidGPSReader;
import com.solbemex.fleetpro.common.gpsreader.GPSSource;
import com.solbemex.fleetpro.common.tracking.TrackingService;

public class Device_Android extends DeviceAbstraction
{
    /**
     * Created eagerly when the class loads. This field is separate from the slot
     * DeviceAbstraction.setInstance fills, and the static getInstance below returns this field,
     * not that slot.
     */
    public static Device_Android device = new Device_Android();
    protected SDK_Level          sdk = null;
    
    
    public Device_Android()
    {
        sdk  = getSDKInstance();
    }
    
    
    public static Device_Android getInstance()
    {
        return device;
    }
    
    private SDK_Level getSDKInstance()
    {
        SDK_Level instance;
        
        // The API level as a string; for example, "16" produces the class name SDK_Level_16.
        String SdkLevel      = Build.VERSION.SDK;
        String className     = "com.solbemex.fleetpro.common.sdklayer.SDK_Level_" + SdkLevel;
        
        try
        {
            instance = (SDK_Level)Class.forName(className).newInstance();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            instance = new SDK_Level_High();
        }
        
        return instance;
    }
    
    public void setCameraZoom(Camera.Parameters parameters)
    {
        sdk.setCameraZoom(parameters);
    }

    public void setCameraDisplayOrientation(Camera camera)
    {
        sdk.setCameraDisplayOrientation(camera);
    }
    
    public boolean isGoodCameraPreview()
    {
        return sdk.isGoodCameraPreview();
    }
    
    public boolean isSupportFrontCamera()
    {
        return sdk.isSupportFrontCamera();
    }
    


    public final static int ECLAIR_MR1 = 7;
    public final static int FROYO = 8;
    public final static int GINGERBREAD = 9;
    public final static int GINGERBREAD_MR1 = 10;
    public final static int HONEYCOMB = 11;
    public final static int HONEYCOMB_MR1 = 12;
    public final static int HONEYCOMB_MR2 = 13;
    public final static int ICE_CREAM_SANDWICH = 14;
    public final static int ICE_CREAM_SANDWICH_MR1 = 15;
    public final static int JELLY_BEAN = 16;
    public final static int JELLY_BEAN_MR1 = 17;
    /**
     * True only on API levels below 11.
     */
    public static boolean isLowerHONEYCOMB()
    {
    	return android.os.Build.VERSION.SDK_INT < HONEYCOMB; 
    }
    /**
     * Fine accuracy with no power limit, for normal GPS use.
     */
    public Criteria getNormalCriteria()
    {
        Criteria c;
        c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);
        return c;
    }
    /**
     * Coarse accuracy with low power, for cell-site positioning.
     */
    public Criteria getCellsiteCriteria()
    {
        Criteria c;
        c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setPowerRequirement(Criteria.POWER_LOW);
        return c;
    }
    
    @Override
	public GPSSource getGPSReaderInstance()throws Exception
    {
        Log.v(MobileNowApp.TAG_LOG, "create gps reader instance");
        return new AndroidGPSReader();
    }
    
    
    @Override
    public void prePauseRecording(final long suggestRestartTime){
    	TrackingService service = TrackingService.getService();
    	if (service != null)
    		service.registerRecordingAlarm(suggestRestartTime);
		TrackingService.releaseRecordingWakeLock();
    }

	@Override
	public void preResumeRecording() {		
		TrackingService.acquireRecordingWakeLock();
	}

	@Override
	public void prePauseSending(final long suggestRestartTime) {
		TrackingService service = TrackingService.getService();
		if (service != null)
			service.registerSendingAlarm(suggestRestartTime);
		TrackingService.releaseSendingWakeLock();
	}

	@Override
	public void preResumeSending() {
		TrackingService.acquireSendingWakeLock();
	}

}
