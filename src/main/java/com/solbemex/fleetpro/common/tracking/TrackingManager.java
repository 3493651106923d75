package com.solbemex.fleetpro.common.tracking;

import android.util.Log;

import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.gpsreader.GPSData;
import com.solbemex.fleetpro.common.gpsreader.GPSReader;
import com.solbemex.fleetpro.common.gpsreader.GPSSource;
import com.solbemex.fleetpro.common.sdklayer.DeviceAbstraction;
import com.solbemex.fleetpro.common.util.TvMath;

import java.util.Observer;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Singleton that ties the GPS source to the recording and sending threads.
 */
public class TrackingManager {
	public static final String loginfo = "com.solbemex.fleetpro.common.tracking.TrackingManager";

	private static TrackingManager instance = new TrackingManager();

	GPSSource gpsReader;

	// RMS
	public static final String TRACKING_DATABASE_KEY = "TRACKING_DATABASE_KEY";

	// States of location tracking
	boolean mileageTracking = false;
	boolean isRunning = false;

	// While running a TN, we should not pause GPS.
	boolean isForTN = false;
	boolean isInGpsWarmup = false;
	/**
	 * Counts open startTN calls. GPS pausing and battery-save mode are blocked while it is above
	 * 0.
	 */
	byte refCtrTN = 0;

	Object gpsSleepMutex = new Object();
	Object trackingWaitMutex = new Object();

	int gpsReadingInterval = 60 * 1000; // fix reading interval from GPS
											// receiver. default 60 sec
	long nextScheduledGpsReadingTime = -1; // Next scheduled reading time
	/**
	 * Holds milliseconds: init multiplies the interval by 1000.
	 */
	long gpsWarmupMs = -1;

	private boolean saveAllowed = false;
	private boolean trackingEnabled = false;

	// Send pos reports to server
	SendingThread sending = new SendingThread();

	// Recording GPS fixes
	RecordingThread recording = new RecordingThread();

	Class<?> notifyClass;
	public static boolean sIsBatterySaving = false;
	public static long lastGpsTimestamp = -1;
	public static int sentGpsCount = -1;

	// Tracking mode
	public static final byte TRACK_MODE_BATTERY_SAVE = 0;
	public static final byte TRACK_MODE_PRECISION = 1;

	public static final byte SAME_POS_DELTA = 100;

	// GPS fix validity time for different reasons
	// In sec, for locate
	public static final short GPS_TIME_TEST_SEC_LOCATE = 60;

	// In sec, for precision
	public static final short GPS_TIME_TEST_SEC_PRECISION = 120;

	// In ms, 5 min.
	private static final int PRECISION_MODE_THREASHOLD = 300000;

	private TrackingManager() {

	}

	public static TrackingManager getInstance() {
		return instance;
	}

	public boolean isEnableCellSite() {
		return isEnableCellSite;
	}

	boolean isEnableCellSite;

	public void setEnableCellSite(boolean isEnableCellSite) {
		this.isEnableCellSite = isEnableCellSite;
	}

	public void setSaveAllowed() {
		saveAllowed = true;
	}

	public void setSaveDisallowed() {
		saveAllowed = false;
	}

	public boolean getSaveAllowed() {
		return saveAllowed;
	}

	/**
	 * Initialize the GPS data reader with an instance
	 * 
	 * @param reader
	 *            GPS sourse to read data of GPS location
	 */
	public void init(GPSSource reader) {
		// Null is rejected, because later calls use gpsReader without a check.
		if (null == reader) {
			throw new IllegalArgumentException("reader can not be null!");
		} else {
			this.gpsReader = reader;
		}

		this.gpsWarmupMs = DeviceAbstraction.getInstance().getGpsWarmupInverval() * 1000;
	}

	/**
	 * updateGpsReader
	 * 
	 * Replaces the gpsReader with the one provided by the device abstraction.
	 * 
	 */

	public void updateGpsReader() {
		gpsReader = DeviceAbstraction.getInstance().getGPSReader();
		GPSReader.update(gpsReader);
	}

	/**
	 * Starts the GPS reader and the sending thread.
	 * <p>
	 * If tracking is disabled, the GPS reader is paused; otherwise tracking is
	 * enabled, which starts the recording thread.
	 */
	public void start() {
		Log.v(loginfo, "TrackingManager Task started");
		try {
			// The reader is started even when tracking is off, then paused. The sending thread
			// starts in both cases. An exception is logged only, so sending may not start.
			gpsReader.start();
			if (!isTrackingEnabled()) {
				Log.v(loginfo, "Tracking is disabled initially.. pause gps reader.");
				gpsReader.pause();
			}
			else
				enableTracking();
	        sending.start();
		} catch (Exception e) {
			Log.v(loginfo, "start TrackingManager error");
		}
	}

	public void stop() {
		stopTracking();
	}

	/**
	 * Resume the recording thread.
	 */
	public void notifyRecording() {
		recording.resume();
	}

	/**
	 * Resume the sending thread.
	 */
	public void notifySending() {
		sending.resume();
	}

	public void stopTracking() {
		// Runs on its own thread so the caller is not blocked. An exception in one stop skips the
		// later ones.
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					sending.stop();
					recording.stop();
					gpsReader.stop();
				} catch (Exception e) {
					Log.e(loginfo, "Stop Tracking Manager Exception");
					e.printStackTrace();
				}
			}
		};

		t.start();
	}

	/**
	 * Get the mileages kept by the recording thread.
	 * 
	 * @return long[], the mileages.
	 */
	public long[] getMileages() {
		return recording.mileages;
	}

	/**
	 * Get the current fix index kept by the recording thread.
	 * 
	 * @return byte, the current fix index.
	 */
	public byte getCurrentFixIndex() {
		return recording.currentFixIndex;
	}

	public void setSendingInterval(int updateInterval) {
		sending.setSendingInterval(updateInterval);
	}

	public void setRecordingInterval(int recordingInterval) {
		// An unchanged value returns early, so the waiting interval is not recomputed.
		if (recordingInterval == this.recording.recordingInterval) {
			return;
		} else {
			this.recording.recordingInterval = recordingInterval;
			this.recording.updateWaitingInterval();
		}
	}

	/**
	 * @return int, the current waiting interval of the recording thread, in
	 *         seconds.
	 * 
	 */
	public int getRequestGPSInterval() {
		// waitingInterval is in milliseconds.
		return recording.waitingInterval / 1000;
	}

	public void setSendingObserver(Observer updater) {
		sending.obs = updater;
	}

	/**
	 * Get the current available fix for an event.
	 * 
	 * <p>
	 * The Question: Whether the most recent fix is a valid one?
	 * <p>
	 * 
	 * If it is, return it without processing;
	 * <p>
	 * 
	 * if it is not, 1) if it is not forced, a valid cell fix is used, and
	 * it may be a fake fix, when no cell fix is available. 2) if it
	 * is forced, a GPS fix updated within the precision test time is used.
	 * <p>
	 * 
	 * @param isForced
	 *            whether it is forced getting the newest GPS fix.
	 * @return GPSData, the current fix, or the newest GPS fix.
	 * 
	 */
	public GPSData getFixForNewEvent(boolean isForced) {
		// timeTag * 10 is compared with milliseconds. For example, in battery save with a 300000
		// ms interval and 30000 ms warmup, a fix up to 330000 ms old is reused.
		GPSData newestFix = null;
		long currentTime = System.currentTimeMillis();
		long eventLookBackTime;

		newestFix = getLastReadFix();

		// Whether the most recent fix is a valid one?
		if (!isTrackingEnabled() && !isForced) {
			newestFix = null;
		} else {
			int validEventMode = 0;

			// A forced request always uses the precision look-back.
			if (TrackingManager.getInstance().getTrackingMode() == TrackingManager.TRACK_MODE_BATTERY_SAVE
					&& !isForced) {
				validEventMode = TrackingManager.TRACK_MODE_BATTERY_SAVE;
			} else {
				validEventMode = TrackingManager.TRACK_MODE_PRECISION;
			}

			switch (validEventMode) {
			case TrackingManager.TRACK_MODE_BATTERY_SAVE:
				eventLookBackTime = this.recording.recordingInterval + this.gpsWarmupMs;
				break;
			case TrackingManager.TRACK_MODE_PRECISION:
				eventLookBackTime = GPS_TIME_TEST_SEC_PRECISION * 1000;
				break;
			default:
				eventLookBackTime = 60 * 1000;
				break;
			}

			if (newestFix == null || (currentTime - newestFix.timeTag * 10) >= eventLookBackTime) {
				newestFix = null;

				if (isForced) {
					// When forced, only a GPS fix updated within 120 s is accepted; otherwise the
					// result is null.
					if (gpsReader.validGPSDataUpdated(GPS_TIME_TEST_SEC_PRECISION * 1000))
						newestFix = getLastReadFix();
				} else {
					newestFix = recording.getLastValidCellFix();
					// If CELL sites non available, let a fake cell one.
					if (newestFix == null)
						newestFix = recording.getFakeFix();
				}
			} else {
				Log.v(loginfo, "getFixForNewEvent." + newestFix.timeTag);
			}

			// Mark the fix as an event fix.
			if (newestFix != null) {
				newestFix.setEventFix();
				Log.v(loginfo, "[TrackingManager]: getFixForNewEvent fake fix." + newestFix.timeTag);

			} else {
				Log.v(loginfo, "[TrackingManager]: getFixForNewEvent fix: null");
			}

			// When not forced, the result is recorded even if null, then saved.
			if (!isForced) {
				recording.recordOneFix(newestFix, true);
				save();
			}
		}

		return newestFix;
	}

	/**
	 * Used for remote locate. Get the current available fix, or get one.
	 * 
	 * @return GPSData, the fix for the remote locate.
	 */
	public GPSData getFixForRemoteLocate() {
		return getFixForRemoteLocate(false);
	}

	public GPSData getFixForRemoteLocate(boolean isForced) {
		Log.v(loginfo, "Get fix for new remote locate.");

		GPSData newestFix = null;
		long currentTime = System.currentTimeMillis();
		long eventLookBackTime; // in milliseconds

		// Whether the most recent fix is a valid one?
		newestFix = getLastReadFix();

		if (!isForced && !isTrackingEnabled()) {
			Log.v(loginfo, "getFixForRemoteLocate: return null. Tracking is disabled");
			newestFix = null;
		} else {
			// An existing fix must be under 60 s old. A new GPS fix is accepted within 120 s;
			// otherwise a cell fix is used.
			eventLookBackTime = GPS_TIME_TEST_SEC_LOCATE * 1000;

			Log.v(loginfo, "look back:" + eventLookBackTime);

			if (newestFix == null || (currentTime - newestFix.timeTag * 10) >= eventLookBackTime) {
				newestFix = null;

				if (gpsReader.validGPSDataUpdated(GPS_TIME_TEST_SEC_PRECISION * 1000))
					newestFix = getLastReadFix();
				else
					newestFix = recording.getCellFix();

				Log.v(loginfo, "getFixForRemoteLocate new fix.");
			} else {
				Log.v(loginfo, "getFixForRemoteLocate existing fix." + newestFix.timeTag);
			}

			// Mark the fix as an event fix, record and save it.
			if (newestFix != null) {
				newestFix.setEventFix();

				Log.v(loginfo, "##recordOneFix");
				recording.recordOneFix(newestFix, true);
				Log.v(loginfo, "##save");
				save();
				Log.v(loginfo, "##save done");
			}
		}
		return newestFix;
	}

	public boolean save() {
		// When saving is disallowed, nothing is written and true is returned.
		return saveAllowed ? recording.save(TRACKING_DATABASE_KEY) : true;
	}

	/**
	 * Drops the first sentCount stored fixes and keeps the rest in order. A count beyond the
	 * length is clamped: length 5 with sentCount 7 leaves nothing. An empty store writes nothing
	 * and does not notify sending.
	 */
	public synchronized void clearRMSBuffer(int sentCount) {
		Log.v(loginfo, "clearRMSBuffer - enter: " + sentCount);
		try {
			// grab RMS
			JSONArray rmsValue = TrackingManager.getInstance().getFixesInRMS();
			JSONArray remainList;
            int remainingCount;
            int i;

			int length = rmsValue.length();
			if (length > 0) {
				// Validate param
                sentCount = ( sentCount <= length ? sentCount : length );

				remainingCount = length - sentCount;
                remainList = new JSONArray();

				for (i = 0; i < remainingCount; i++) {
					remainList.put(rmsValue.getJSONObject(sentCount + i));
				}

				DataManager.getInstance().put(TRACKING_DATABASE_KEY, remainList);

				Log.v(loginfo, "clearRMSBuffer - gps children: " + remainList.toString());

				if (remainList.length() > 1 || remainingCount > 1) {
                    Log.v(loginfo, "clearRMSBuffer - more than one fix left, keep sending...");
				}

				// Notified after the write, so the sender reads the shortened list.
				sending.notifySend();
			}
		} catch (Exception e) {
			Log.e(loginfo, "[TrackingManager]: Error while clear GPS fixes in RMS buffer.");
		}
	}

	public synchronized void clearRMSBuffer() {
		try {
			DataManager.getInstance().put(TRACKING_DATABASE_KEY, new JSONArray());
		} catch (Exception e) {
			Log.e(loginfo, "[TrackingManager]: Error while clear GPS fixes in RMS buffer.");
		}
	}

	public void setMileageTracking(boolean mileageTracking) {
		Log.v(loginfo, "TrackingManager: setMileageTracking");
		// Only a real change updates Mileage and the recording thread.
		if (this.mileageTracking != mileageTracking) {
			this.mileageTracking = mileageTracking;
			Mileage.getInstance().setMileageTracking(this.mileageTracking);
			recording.recordingStatusUpdated();
		}
	}

	public boolean isMileageTracking() {
		return this.mileageTracking;
	}

	public synchronized boolean isTrackingEnabled() {
		return trackingEnabled;
	}

	public synchronized void enableTracking() {
		Log.v("TrackingManager enable tracking... trackingEnabled:" + trackingEnabled, loginfo);
		// Repeat calls do not start the recording thread twice.
		if (!trackingEnabled) {
			trackingEnabled = true;
			recording.start();
		}
	}

	public synchronized void disableTracking() {
		Log.v(loginfo, "TrackingManager disable tracking... trackingEnabled:" + trackingEnabled);
		if (trackingEnabled) {
			trackingEnabled = false;
			recording.stop();
			// The mileage anchor is dropped, so a move while tracking is off is not counted.
			Mileage.getInstance().setMileageTracking(false);
			Mileage.getInstance().setMileageTracking(mileageTracking);
			// GPS stays on while any TN is open.
			if (refCtrTN <= 0)
				gpsReader.pause();
		}
	}

	GPSData lastSendingFix;

	boolean enableMotionBasedSend;
	int minimumMovedDistance;
	int minimumTimeToSend;
	int maximumTimeToSend;

	/**
	 * Only fixes of type 0 or 8 count. The first such fix is stored and sending is allowed. After
	 * that a send needs more than the minimum distance and minimum time, or more than the maximum
	 * time alone.
	 */
	public boolean checkMotionBasedSend() {
		boolean isNeedToSend = enableMotionBasedSend;

		if (enableMotionBasedSend) {
			GPSData latestFix = recording.lastRecordedFix;

			if (null == lastSendingFix) {
				if (latestFix != null && (latestFix.type == 0 || latestFix.type == 8)) {
					// This keeps a reference to the recorded fix itself; later updates write into
					// that same object.
					lastSendingFix = latestFix;
				}
			} else if (latestFix.type == 0 || latestFix.type == 8) {
				long dist = 0;
				try {
					dist = TvMath.dist(latestFix.lat, latestFix.lon, lastSendingFix.lat, lastSendingFix.lon);
				} catch (Exception e) {
					Log.e(loginfo, "[TrackingManager]: Error while calc the dist.\n" + e.toString());
				}
				// If the distance calculation throws, dist stays 0, so only the maximum time can
				// trigger a send.
				isNeedToSend = (dist > minimumMovedDistance ? true : false);

				long timePeriod = (recording.lastRecordedFix.timeTag - lastSendingFix.timeTag);

				if (isNeedToSend) {
					// Check minimum time to send
					isNeedToSend = (timePeriod > minimumTimeToSend ? true : false);
				}

				if (!isNeedToSend) {
					// Check maximum time to send
					isNeedToSend = (timePeriod > maximumTimeToSend ? true : false);
				}

				if (isNeedToSend) {
					lastSendingFix.lat = latestFix.lat;
					lastSendingFix.lon = latestFix.lon;
					lastSendingFix.type = latestFix.type;
					lastSendingFix.timeTag = latestFix.timeTag;
				}
			}
		} else {
			// Without motion based sending, always send.
			isNeedToSend = true;
		}
		return isNeedToSend;
	}

	public void setEnableMotionBasedSend(boolean enableMotionBasedSend) {
		this.enableMotionBasedSend = enableMotionBasedSend;
	}

	public void setMinimumMovedDistance(int minimumMovedDistance) {
		this.minimumMovedDistance = minimumMovedDistance;
	}

	public void setMinimumTimeToSend(int minimumTimeToSend) {
		this.minimumTimeToSend = minimumTimeToSend;
	}

	public void setMaximumTimeToSend(int maximumTimeToSend) {
		this.maximumTimeToSend = maximumTimeToSend;
	}

	public synchronized void startTN() {
		Log.v(loginfo, "TrackingManager: startTN:" + refCtrTN);
		// Reference counted: only the first open call reaches the reader.
		if (refCtrTN <= 0) {
			gpsReader.startTN();
		}
		refCtrTN++;
	}

	public synchronized void stopTN() {
		Log.v(loginfo, "TrackingManager: stopTN:" + refCtrTN);
		refCtrTN--;
		// On the last close, GPS keeps running only if tracking is enabled and warming up.
		if (refCtrTN <= 0) {
			gpsReader.startTNT();
			if (!isTrackingEnabled() || !isInGpsWarmup)
				gpsReader.pause();
		}
	}

	public synchronized void startGpsWarmup() {
		Log.v(loginfo, "TrackingManager: start warm up");
		isInGpsWarmup = true;
		this.gpsReader.resume();
	}

	public synchronized void stopGpsWarmup() {
		Log.v(loginfo, "TrackingManager: stop warm up");
		isInGpsWarmup = false;
		// In precision mode GPS stays on after warmup.
		if (TRACK_MODE_BATTERY_SAVE == getTrackingMode())
			gpsReader.pause();
	}

	/**
	 * Returns null when the key is missing or the text is not a JSON array.
	 */
	public synchronized JSONArray getFixesInRMS() {
		JSONArray rms;

		try {
			String restoredText = (String) DataManager.getInstance().get(TRACKING_DATABASE_KEY);

			if (null == restoredText)
				rms = null;
			else
				rms = new JSONArray(restoredText);

		} catch (Exception e) {
			e.printStackTrace();
			rms = null;
		}

		return rms;
	}

	public GPSData getLastRecordedFix() {
		return recording != null ? recording.lastRecordedFix : null;
	}
	
	public GPSData getLastReadFix(){
		Vector<GPSData> v = null;
		GPSData result = null;
		try{
			v = getInstance().gpsReader.getFixes(1);
		}
		catch(Exception ex){
			Log.e(loginfo,"[TrackingManager]: Exception while GPSSource.getFixes(1): " + ex.toString());
		}
		if ((v != null) && (v.size() > 0))
			result = v.elementAt(0);

		// Callers mark the returned fix as an event fix, so a clone is handed out, not the
		// reader's own object.
		return result != null ? result.clone() : null;
	}

	public byte getTrackingMode() {
		// Battery save needs an interval of at least 5 minutes, no mileage tracking and no open
		// TN. Each call also sets sIsBatterySaving.
		if (recording.recordingInterval >= PRECISION_MODE_THREASHOLD && !isMileageTracking() && refCtrTN <= 0) {
			Log.v(loginfo, "In Battery saving mode.");
			sIsBatterySaving = true;
			return TRACK_MODE_BATTERY_SAVE;
		} else {
			Log.v(loginfo, "In Precision mode.");
			sIsBatterySaving = false;
			return TRACK_MODE_PRECISION;
		}
	}

	public void setNotifyActivity(Class<?> aClass) {
		this.notifyClass = aClass;
	}
}
