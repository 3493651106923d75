/*
 * Receives Android location updates, keeps the last accepted Location and hands each accepted one
 * to an optional callback. start registers this object for GPS updates every 60 s and, when that
 * provider is enabled, network updates every 360 s; stop unregisters it. While a user is logged
 * in, GPSDelayTurnOff and GPSTurnOn schedule or cancel a delayed stop on a Timer. isAcceptable
 * favours GPS fixes, and getLast and getLastGps read the stored fix, optionally only if it is
 * recent enough.
 */
package com.solbemex.fleetpro.common.gpsreader;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.tasks.model.Gps;
import com.solbemex.fleetpro.common.type.NetworkListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GPSManager extends NetworkListener implements LocationListener {
    /**
     * Seconds; getLast multiplies by 1000, so 180 s.
     */
    public static final long GPS_THRESHOLD = 3 * 60;
    /**
     * Written by onLocationChanged and by the coldStart listener, read by getLast and
     * isAcceptable.
     */
    Location lastGpsData = null;

    public interface GPSCallback{
        void onReceive(Location loc);
    }

    final long DELAY_TRUNOFF_GPS_INTERVAL = 60 * 1000;

    TimerTask mTimerTask;
    Timer mTurnOffTimer;

    /**
     * Shared instance; the constructor is public, so any other instance keeps its own state and
     * listener registration.
     */
    static GPSManager instance = new GPSManager();
    LocationManager locationManager;
    GPSCallback callback;

    public static GPSManager getInstance(){
        return instance;
    }

    public GPSManager(){
        mTurnOffTimer = new Timer();
    }


    public void setCallback(GPSCallback callback){
        this.callback = callback;
    }

    static final long GPS_INTERVAL = 60*1000;
    @Override
    public void onLocationChanged(Location loc) {
        // A rejected fix changes nothing; the callback runs before lastGpsData is updated, so
        // getLast inside the callback still returns the previous fix.
        if(loc != null && isAcceptable(loc)){
            if(callback !=null){
                callback.onReceive(loc);
            }
            lastGpsData = loc;
        }
    }

    public Location getLast(){
        return lastGpsData;
    }

    public Location getLast(long lookbackTime){
        // Compares against the fix's own time, not its arrival: with lookbackTime 180 a fix
        // stamped 200 s ago gives null.
        if(lastGpsData!=null && System.currentTimeMillis() <= lastGpsData.getTime() + 1000 * lookbackTime) {
            return lastGpsData;
        }
        return null;
    }


    /**
     * Builds a Gps model only from a fix at most GPS_THRESHOLD seconds old, otherwise returns
     * null.
     */
    public Gps getLastGps(){
        Gps gps = null;
        Location loc = GPSManager.getInstance().getLast(GPS_THRESHOLD);
        if(loc!=null){
            gps = new Gps(loc.getAccuracy(),
                    loc.getLatitude(),loc.getLongitude(),loc.getAltitude(),loc.getBearing(),loc.getSpeed(),
                    loc.getTime(),System.currentTimeMillis());
            Log.v(MobileNowApp.TAG_LOG,MobileNowApp.TAG_LOG+ "eventgps:" + gps.toJson());
        }
        return gps;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Does nothing while already registered, so a callback passed on a later call is ignored until
     * stop has run; GPSTurnOn passes null, which clears any earlier callback when it does
     * register. Updates arrive on the calling thread's Looper, and the calls need location
     * permission.
     */
    public void start(Context context, GPSCallback callback){
        if(locationManager == null){
            Log.v(MobileNowApp.TAG_LOG,MobileNowApp.TAG_LOG+"-----------start gps-------------");
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            System.out.println("++Location provide: request gps ");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_INTERVAL, 0, this);
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPS_INTERVAL*6, 0, this);

            this.callback = callback;
        }
    }

    /**
     * Registers a separate listener with a 30-minute interval that stores any fix straight into
     * lastGpsData, skipping isAcceptable and the callback; stop removes only this object, not that
     * listener.
     */
    public void coldStart(Context context){
        LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30 * 60 * 1000, 0, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if(location!=null)
                    lastGpsData = location;

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        });
    }

    public void stop(){
        Log.v(MobileNowApp.TAG_LOG,MobileNowApp.TAG_LOG+"-----------stop gps-------------");
        if(locationManager!=null){
            // Clearing locationManager lets a later start register again.
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    /**
     * The first fix is always accepted; after that GPS fixes are accepted, network fixes only when
     * more than 120000 ms newer than the stored fix, and other providers not at all.
     */
    boolean isAcceptable(Location loc){
        if(lastGpsData == null){
            return true;
        }else if(LocationManager.GPS_PROVIDER.equals(loc.getProvider())){
            return true;
        }else if(LocationManager.NETWORK_PROVIDER.equals(loc.getProvider()) && loc.getTime() - lastGpsData.getTime() > 2 * 60 * 1000){
            return true;
        }
        return false;
    }


    /**
     * Has an effect only when logged in; GPSTurnOn cancels the pending stop and restarts updates.
     */
    public void GPSDelayTurnOff() {
        if(LoginManager.getInstance().isLogined()) {
            if(mTurnOffTimer == null)
                mTurnOffTimer = new Timer();

            // Runs stop() on the Timer thread after 60 s unless GPSTurnOn cancels it first. Each
            // call cancels any pending task before replacing mTimerTask.
            if(mTimerTask != null)
                mTimerTask.cancel();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    stop();
                }
            };
            mTurnOffTimer.schedule(mTimerTask, DELAY_TRUNOFF_GPS_INTERVAL);
        }
    }

    public void GPSTurnOn() {
        if(LoginManager.getInstance().isLogined()) {
            if(mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            start(MobileNowApp.getInstance(),null);
        }
    }

    public void exitTracking(){
        stop();
        // Cancelling the Timer ends its thread; nulling the field lets GPSDelayTurnOff create a
        // new one.
        if(mTurnOffTimer != null) {
            mTurnOffTimer.cancel();
            mTurnOffTimer = null;
        }
    }

    @Override
    public void onSuccessed(String method,JSONObject returnValue) {

        try {
            if(method.contentEquals("messageservice.updateLocation")){

            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onFailed(String errorCode,String errorInfo) {
        // Failures are only logged; no retry or state change follows.
        Log.v(MobileNowApp.TAG_LOG,MobileNowApp.TAG_LOG+"errorCode:"+errorCode+" errorInfo:"+errorInfo);
    }


}
