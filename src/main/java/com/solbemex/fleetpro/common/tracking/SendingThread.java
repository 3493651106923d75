/*
 * Background loop that waits sendingInterval ms each cycle, then saves recorded fixes through
 * TrackingManager and calls obs.update so the observer sends them. isNotified decides what each
 * cycle does. A timeout, resume or notifySend leaves it false, and the cycle sends. stop and
 * setSendingInterval set it true, so the cycle skips sending and then waits again or exits. obs
 * must be set before a cycle ends.
 */
package com.solbemex.fleetpro.common.tracking;

import android.util.Log;

import com.solbemex.fleetpro.common.sdklayer.DeviceAbstraction;

import java.util.Observer;

class SendingThread implements Runnable{

	public static final String loginfo = "com.telenav.tnt.tracking.SendingThread";
	boolean isNotified;
	Observer obs;
	int sendingInterval;
	boolean isRunning = false;
	private volatile Thread runner;
	
	public void run() {	   
	    while (isRunning && runner == Thread.currentThread()) {  	        	    
	        Log.v("SendingThread starts", loginfo);	   
	            
	        //wait current time interval or until notify() is called.
			synchronized (this) {
				// Checked again under the lock: stop clears isRunning before taking the lock, so
				// its wake-up cannot be missed.
				if (!isRunning || runner != Thread.currentThread()) {
					break;
				}
				// Reset before each wait, so only a wake-up that sets it true skips the send.
				isNotified = false;
				try {
					DeviceAbstraction.getInstance().prePauseSending(sendingInterval);
				  // An interval of 0 waits until notified.
				  wait(sendingInterval);
				} catch (Exception e) {
				  Log.e("[TrackingManager.SendingThread]: wait sending interval error!!\n"+e.toString(), "com.solbemex.fleetpro.common.tracking.TrackingManager");
				}
			}
			
			Log.v("SendingThread waits done.", loginfo);
	        
	        if (!isNotified) {
			  
				TrackingManager.getInstance().save();
	            //if the wait was not interrupted then it's time to send the saved GPS data
	            //(otherwise this cycle will be skipped)
                Log.v("[TrackingManager.SendingThread]: It's time to send a request to server.", loginfo);
                obs.update(null, null);
	        }
	    }
	    
	    return;
	}
	
	public void start() {
	    Log.v("start sending thread.", loginfo);
	    try {
	        if (!isRunning) {
	            isRunning = true;
	            Thread t = new Thread(this);
	            runner = t;
	            t.start();
	        }
	    } catch (Exception e) {
	        Log.e("start SendingThread error", loginfo);
	    }
	}
		
	public void stop() {
	    Log.v("stop sendingThread ", loginfo);
	    isRunning = false;
	    synchronized (this) {
			// true makes the woken loop skip sending; it then sees that isRunning is false and
			// exits.
			isNotified = true;
			notifyAll();
		}
	}
	public void resume() {
		if (isRunning) {
			DeviceAbstraction.getInstance().preResumeSending();
			synchronized (this) {
				notifyAll();
			}
		}
	}
	
	public void setSendingInterval(int interval) {
		Log.v("SendingThread setSendingInterval:" +interval, "");
		if( interval != sendingInterval) {
			sendingInterval = interval;
			//restart the wait with the new interval
			synchronized (this) {
				// true makes the woken cycle skip sending and start a new wait with the new
				// interval. notify wakes a single waiter.
				isNotified = true;
				notify();
			}
			Log.v("[TrackingManager.SendingThread]: Sending Interval is set to " + sendingInterval, loginfo);
		}
	}
	
	public void notifySend() {
	    Log.v("SendingThread notifySend called", loginfo);
	    //wake the waiting sending thread so that it sends now
	    synchronized (this) {
			// false makes the woken cycle save and send at once instead of waiting out the
			// interval.
			isNotified =false;
			notify();
		}
	}
}
