/*
 * Runs location tracking as an Android service. onCreate wires the shared TrackingManager to the
 * GPS reader and the notification's activity, allows saving, and takes two partial wake locks.
 * onBind restarts tracking and moves the service to the foreground. The current instance is kept
 * in a static field for getService, and the wake locks are static so the static acquire and
 * release methods work without an instance, though those methods do nothing until onCreate has
 * created the locks. Recording and sending alarms wake the device at wall-clock times and
 * broadcast to their receivers, and onDestroy stops tracking, cancels both alarms and releases
 * both locks.
 */
package com.solbemex.fleetpro.common.tracking;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.R;

public class TrackingService extends Service {

	private static final String TAG = "TrackingService";
	public static final int TRACKING_NOTIFICATION_ID = 1000;
	/**
	 * Set in onCreate; onDestroy clears it only while it still points to this instance, so a newer
	 * instance stays reachable.
	 */
	private static TrackingService service;
	/**
	 * Only changed through setBounded; the service itself never sets it.
	 */
	private boolean mBounded;

	public void onCreate() {

		service = this;
		// The device's GPS reader feeds tracking, and the notification opens the main activity.
		TrackingManager.getInstance().updateGpsReader();
		TrackingManager.getInstance().setNotifyActivity(BaseSlideMainActivity.instanceClass);
		TrackingManager.getInstance().setSaveAllowed();

		PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (mPowerManager != null) {
			// If no PowerManager is returned, both locks stay null and every acquire and release
			// call becomes a no-op.
			mRecordingWakeLock = mPowerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mSendingWakeLock = mPowerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}
		// Acquired with no timeout, so the CPU stays awake until onDestroy releases them.
		acquireRecordingWakeLock();
		acquireSendingWakeLock();

		bRunning = true;
	}

	private PendingIntent recordingAlarmIntent;
	private PendingIntent sendingAlarmIntent;
	private static PowerManager.WakeLock mRecordingWakeLock;
	private static PowerManager.WakeLock mSendingWakeLock;
	/**
	 * True from the end of onCreate until onDestroy, so the cleanup in onDestroy runs once per
	 * creation.
	 */
	private boolean bRunning;

	@Override
	public IBinder onBind(Intent intent) {

		Log.v(TAG, "start tracking service");
		try {
			// Tracking is disabled and its properties reloaded before start, so start runs with
			// the current properties.
			TrackingManager.getInstance().disableTracking();
			TrackingDelegator.getInstance().updateTrackingProperties();
			TrackingManager.getInstance().start();

			Notification notification = new Notification(AppProfile.getInstance().getAppIcon(), 
					getText(R.string.app_name), 0);
			Intent notificationIntent = new Intent(this, TrackingManager.getInstance().notifyClass);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(this, getText(R.string.app_name),
					getText(R.string.app_name), pendingIntent);
			// The fixed id 1000 lets a later call replace the same notification instead of adding
			// another.
			startForeground(TRACKING_NOTIFICATION_ID, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// No binder is handed out; getService is the shown way to reach the running instance.
		return null;
	}

	public boolean isCreated() {
		return bRunning;
	}

	public boolean isBounded() {
		return mBounded;
	}

	public void setBounded(boolean isBounded) {
		this.mBounded = isBounded;
	}

	@Override
	public void onDestroy() {
		if (bRunning) {
			Log.v(TAG, "Destroy tracking service");
			TrackingManager.getInstance().stop();
			unregisterAlarm();
			releaseRecordingWakeLock();
			releaseSendingWakeLock();
			bRunning = false;
			if (service == this)
				service = null;
			super.onDestroy();
		}
	}

	public static TrackingService getService() {
		return service;
	}

	public static synchronized void acquireRecordingWakeLock() {
		if (mRecordingWakeLock != null)
			mRecordingWakeLock.acquire();
	}

	public static synchronized void releaseRecordingWakeLock() {
		// Releasing a wake lock that is not held throws, hence the isHeld check.
		if (mRecordingWakeLock != null && mRecordingWakeLock.isHeld()) {
			mRecordingWakeLock.release();
		}
	}

	public static synchronized void acquireSendingWakeLock() {
		if (mSendingWakeLock != null)
			mSendingWakeLock.acquire();
	}

	public static synchronized void releaseSendingWakeLock() {
		if (mSendingWakeLock != null && mSendingWakeLock.isHeld()) {
			mSendingWakeLock.release();
		}
	}

	public void registerRecordingAlarm(long delay) {
		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Cancels any earlier recording alarm so only one stays pending; for example, a delay of
		// 60000 fires one minute after the current wall-clock time and wakes the device.
		if (recordingAlarmIntent != null)
			mgr.cancel(recordingAlarmIntent);

		Intent intent = new Intent(this, RecordingAlarmReceiver.class);
		recordingAlarmIntent = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
				recordingAlarmIntent);

	}

	public void registerSendingAlarm(long delay) {

		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		Intent intent = new Intent(this, SendingAlarmReceiver.class);
		sendingAlarmIntent = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
				sendingAlarmIntent);

	}

	public void unregisterAlarm() {

		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		mgr.cancel(recordingAlarmIntent);
		mgr.cancel(sendingAlarmIntent);
	}

}
