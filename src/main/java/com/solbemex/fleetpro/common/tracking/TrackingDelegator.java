/*
 * Bridges user properties and the tracking singleton. The eagerly created instance registers
 * itself as the sending observer in its constructor, so loading this class is what wires uploads.
 * update turns the last recorded fix into an Android Location and passes it to Proxyer.
 * updateTrackingProperties copies the mileage, motion-threshold and interval settings, converting
 * minutes to milliseconds, and then enables or disables tracking.
 */
package com.solbemex.fleetpro.common.tracking;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.solbemex.fleetpro.common.gpsreader.GPSData;
import com.solbemex.fleetpro.common.gpsreader.GPSManager;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.property.UserPropertiesManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Copies user properties into TrackingManager, and uploads the recorded position when the
 * sending thread calls update.
 */
public class TrackingDelegator implements Observer {
    private static TrackingDelegator instance = new TrackingDelegator();
    private static final String TAG = "TrackingDelegator";

    /**
     * Minutes from the properties are multiplied by this to give the milliseconds TrackingManager
     * stores, so 5 minutes becomes 300000.
     */
    private static final int MINUTE = 60 * 1000;

    private TrackingDelegator(){
        /* Set this class as the observer of the sending data process.*/
        TrackingManager.getInstance().setSendingObserver(this);
    }

    public static TrackingDelegator getInstance() {
        return instance;
    }

    /**
     * Called by the sending thread: hands the last recorded fix on to the server as the user's
     * position, the call the map makes for it. A fake fix (no GPS or cell fix) is not sent.
     */
    @Override
    public void update(Observable observable, Object data) {
        GPSData fix = TrackingManager.getInstance().getLastRecordedFix();
        // Only fixes flagged valid become a Location; any other fix is dropped and not retried.
        if (fix.isValid) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            // timeTag is multiplied by 10 to get the milliseconds setTime expects, so 4140 becomes
            // 41400.
            loc.setTime(fix.timeTag * 10);
            // Coordinates are stored as integers scaled by DEGREES_TO_DM5, and dividing gives
            // decimal degrees.
            loc.setLatitude((double) fix.lat / GPSData.DEGREES_TO_DM5);
            loc.setLongitude((double) fix.lon / GPSData.DEGREES_TO_DM5);
            loc.setSpeed((float) (fix.speed / GPSData.METERS_TO_DM6));
            Proxyer.getInstance().updateLocation(loc, GPSManager.getInstance());
        }
    }

    public final void updateTrackingProperties() {

        Log.v("update tracking properties.", TAG);

        // Without a running TrackingService nothing is copied, so settings changed while it is off
        // take effect only on a later call.
        if(TrackingService.getService() == null) {
            Log.v("Tracking service is off, no need to update.", TAG);
            return;
        }

        TrackingManager trackingManager =  TrackingManager.getInstance();

        trackingManager.setMileageTracking(UserPropertiesManager.getInstance().isEnableMileage());

        // A threshold of zero or below turns motion-based sending off, and the same threshold is
        // reused as the minimum moved distance.
        trackingManager.setEnableMotionBasedSend(UserPropertiesManager.getInstance().getMotionBasedThreshold() > 0);

        trackingManager.setMaximumTimeToSend(UserPropertiesManager.getInstance().getMaxMotionTimeThreshold() * MINUTE);
        trackingManager.setMinimumTimeToSend(UserPropertiesManager.getInstance().getMinMotionTimeThreshold() * MINUTE);
        trackingManager.setMinimumMovedDistance(UserPropertiesManager.getInstance().getMotionBasedThreshold());

        final int recordingInterval = UserPropertiesManager.getInstance().getRecordingInterval();
        final int sendingInterval = UserPropertiesManager.getInstance().getSendingInterval();

	trackingManager.setRecordingInterval(recordingInterval * MINUTE);
        trackingManager.setSendingInterval(sendingInterval * MINUTE);
	
        // Intervals are set before this step, so a recording thread started by enableTracking
        // already sees the new recording interval.
        if(!isNeedTracking()){
            TrackingManager.getInstance().disableTracking();
        } else {
            TrackingManager.getInstance().enableTracking();
        }
    }

    /**
     * Unlike updateTrackingProperties, this runs even when the tracking service is off and leaves
     * the enabled state and motion settings untouched.
     */
    public final void updateSendingAndRecordingInterval() {

        Log.v("update sending and recording interval.", TAG);

        final TrackingManager trackingManager =  TrackingManager.getInstance();

        trackingManager.setRecordingInterval(UserPropertiesManager.getInstance().getRecordingInterval() * MINUTE);
        trackingManager.setSendingInterval(UserPropertiesManager.getInstance().getSendingInterval() * MINUTE);
    }

    /**
     * Tracking is needed unless the user property disables it.
     */
    public static boolean isNeedTracking(){

        boolean enableDataRecording = true;

        if(UserPropertiesManager.getInstance().isDisableTracking()){
            enableDataRecording = false;
        }

        return enableDataRecording;
    }
}
