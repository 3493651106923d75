/*
 * Runs a background loop that, once per waiting interval, warms up the GPS, picks one fix and
 * stores it with the distance travelled in a ten-slot ring buffer. The fix is chosen in this
 * order: a valid GPS fix close to the scheduled time, a still-fresh or newly requested cell-site
 * fix, or a placeholder marked fake. save turns the buffered fixes into JSON, drops
 * near-duplicates, appends them to the array TrackingManager already holds and writes the result
 * through DataManager. stop, resume and interval changes reach the sleeping loop through
 * waitMutex.
 */
package com.solbemex.fleetpro.common.tracking;

import android.util.Log;

import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.gpsreader.GPSData;
import com.solbemex.fleetpro.common.gpsreader.GPSSource;
import com.solbemex.fleetpro.common.sdklayer.DeviceAbstraction;
import com.solbemex.fleetpro.common.util.JSONUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

class RecordingThread implements Runnable {
    private static final String TAG = "RecordingThread";

    private static final byte MAX_NUMBER_OF_VALUES = 31;
    protected static final byte MAX_TIME_COHERENCE_THRESHOLD = 3;
    public static final String loginfo = "com.telenav.tnt.tracking.RecordingThread";
    public static final long NEW_EPOCH_START = 1083000000L * 1000L; // here we make it millisecond
    static final byte TRACK_BUFF_SIZE = 10;
    /**
     * Slots are allocated once here and refilled through set on every record.
     */
    private GPSData[] trackFixes = new GPSData[TRACK_BUFF_SIZE];
    public GPSData lastRecordedFix = new GPSData();
    private GPSData lastCellRecordedFix = new GPSData();
    /**
     * mileages[i] is the distance gathered up to the fix in trackFixes[i].
     */
    long[] mileages = new long[TRACK_BUFF_SIZE];
    long currentMileage = 0;
    /**
     * Index of the newest buffered fix; -1 means the buffer is empty.
     */
    byte currentFixIndex = -1;
    /**
     * recordingInterval is the requested interval in ms and waitingInterval is the one the loop
     * uses; updateWaitingInterval copies the first into the second.
     */
    int recordingInterval = 0;
    int waitingInterval = 0;
    boolean isRunning = false;
    private volatile Thread runner;
    /**
     * Set at loop start and by recordingStatusUpdated. The next non-forced record re-bases its
     * time and then clears it.
     */
    boolean isReAdjustScheduledTime = true;
    long nextScheduledRecordingTime = -1;
    public Object waitMutex = new Object();

    /**
     * In save, a stored array with this many entries or more is replaced rather than extended.
     */
    static public int MAX_CHILDREN_SIZE = 20;

    // get warm up interval here to avoid DeviceAbstraction call in foreground recording
    long gpsWarmupMs = 0; // in ms

    RecordingThread() {
        for (int i = 0; i < TRACK_BUFF_SIZE; i++) {
            trackFixes[i] = new GPSData();
        }
        DeviceAbstraction device = DeviceAbstraction.getInstance();
        if (device != null) {
            // The multiplication by 1000 makes gpsWarmupMs hold milliseconds.
            gpsWarmupMs = device.getGpsWarmupInverval() * 1000;
        }
    }

    public void run() {
        Log.v(loginfo, "Recording start...");
        isReAdjustScheduledTime = true;

        // The loop ends once isRunning is cleared or a newer thread has become the runner.
        while (isRunning && runner == Thread.currentThread()) {
            Log.v(TAG, "Recording loop starts:" + recordingInterval);

            long timeAtTheStart = System.currentTimeMillis();
            // in the default tracking mode the fix is scheduled after the GPS warmup
            nextScheduledRecordingTime = timeAtTheStart + (TrackingManager.getInstance().getTrackingMode() == TrackingManager.TRACK_MODE_BATTERY_SAVE ? gpsWarmupMs : 0L);
            // The interval counts from the loop start, so warmup and recording time come out of it
            // rather than being added to it.
            long endIntervalTime = timeAtTheStart + waitingInterval;
            long startTimeForResume = System.currentTimeMillis();
            TrackingManager.getInstance().startGpsWarmup();

            long startTimeAfterResume = System.currentTimeMillis();

            if (TrackingManager.getInstance().getTrackingMode() == TrackingManager.TRACK_MODE_BATTERY_SAVE) {
                // Battery-save mode waits for a valid GPS update for up to twice the warmup, less
                // the time startGpsWarmup already took. For example, a 5000 ms warmup and a 3000
                // ms start leave 7000 ms.
                long totalResumeTimeNeeded = gpsWarmupMs * 2;
                long leftTimeToWaitResume = totalResumeTimeNeeded - (startTimeAfterResume - startTimeForResume);
                if (leftTimeToWaitResume > 0) {
                    TrackingManager.getInstance().gpsReader.validGPSDataUpdated(leftTimeToWaitResume);
                }
                TrackingManager.getInstance().stopGpsWarmup();
            }

            // Not forced, so recordOneFix replaces the fix time with the scheduled or current
            // time.
            doRecord(false);

            long endTimeForPause = System.currentTimeMillis();
            // If recording overran the interval, or the interval is 0, there is no wait and the
            // next pass starts at once.
            long timeLeftExcludeWarmup = endIntervalTime - endTimeForPause;
            if (timeLeftExcludeWarmup > 0) {
                DeviceAbstraction.getInstance().prePauseRecording( timeLeftExcludeWarmup);
                // stop, resume and recordingStatusUpdated notify this mutex to end the wait early.
                synchronized (waitMutex) {
                    try {
                        //this should wait until notified immediately or when the interval expires
                        waitMutex.wait(timeLeftExcludeWarmup);
                    } catch (Exception excp) {
                        Log.e("RecordingThread waiting interrupted", loginfo);
                    }
                }
            }

        }
    }

    public void start() {
        Log.v(loginfo, "RecordingThread starts");
        try {
            // Starting is ignored while the loop runs. runner is set before the thread starts so
            // the loop's identity check passes.
            if (!isRunning) {
                isRunning = true;
                Thread t = new Thread(this);
                runner = t;
                t.start();
            }
        } catch (Exception e) {
            Log.e("start RecordingThread error", loginfo);
        }
    }

    public void stop() {
        Log.v(loginfo, "RecordingThread stops");
        // Clearing the flag before waking the loop makes it exit at its next check. A pass already
        // in warmup or recording still finishes.
        isRunning = false;
        synchronized (waitMutex) {
            isNotified = true;
            waitMutex.notifyAll();
        }


    }

    public void resume() {
        // Acts only while running: it wakes the loop so a new cycle starts before the interval
        // ends.
        if (isRunning) {
            DeviceAbstraction.getInstance().preResumeRecording();
            synchronized (waitMutex) {
                waitMutex.notifyAll();
            }
        }
    }

    void updateWaitingInterval() {
        Log.v(loginfo, "RecordingThread updateWaitingInterval,current:" + waitingInterval + ",new:" + recordingInterval);
        // An unchanged interval does nothing. A change also wakes the loop, so the new interval
        // and a re-based schedule apply from the next pass.
        if (recordingInterval != waitingInterval) {
            waitingInterval = recordingInterval;
            recordingStatusUpdated();
            Log.v(loginfo, "RecordingThread: Recording Interval is set to " + waitingInterval);
        }
    }

    public void recordingStatusUpdated() {

        synchronized (waitMutex) {
            isNotified = true;
            isReAdjustScheduledTime = true;
            waitMutex.notifyAll();
        }
    }

    public GPSData getLastValidCellFix() {
        GPSData fix = null;
        Log.v(loginfo, "get buffered cell fix:" + lastCellRecordedFix + ",cell support:" + TrackingManager.getInstance().isEnableCellSite() + "," + DeviceAbstraction.getInstance().getIsCellSiteSupported());
        if (TrackingManager.getInstance().isEnableCellSite() && DeviceAbstraction.getInstance().getIsCellSiteSupported()) {
            if (lastCellRecordedFix != null && lastCellRecordedFix.isValid) {
                int cellExpireTime = DeviceAbstraction.getInstance().getCellExpirationTime();
                // timeTag is in 10 ms units, so multiplying by 10 gives ms. The cached fix stays
                // fresh for 120 s when the device reports -1, else for cellExpireTime seconds; for
                // example, 60 keeps a fix tagged at T ms until T + 60000.
                if ((cellExpireTime == -1 && (lastCellRecordedFix.timeTag * 10 + 120000L) >= System.currentTimeMillis())
                        ||
                        (cellExpireTime != -1) && (cellExpireTime * 1000 + lastCellRecordedFix.timeTag * 10) >= System.currentTimeMillis()
                ) {
                    // The cache is left as it is; the returned object is a new one, stamped with
                    // the current time and typed as a cell-site fix.
                    fix = new GPSData();
                    fix.set(lastCellRecordedFix);
                    fix.localTime = System.currentTimeMillis();
                    fix.timeTag = fix.localTime / 10;
                    fix.type = GPSData.TYPE_CELLSITE;
                    Log.v(loginfo, "Recording: use last Cellsite:" + fix.timeTag + ",lat:" + fix.lat + ",lon:" + fix.lon);
                }
            }
        }
        return fix;
    }

    public synchronized GPSData getCellFix() {
        GPSData fix = null;
        Log.v(loginfo, "get cell fix:" + lastCellRecordedFix + ",cell support:" + TrackingManager.getInstance().isEnableCellSite() + "," + DeviceAbstraction.getInstance().getIsCellSiteSupported());

        if (TrackingManager.getInstance().isEnableCellSite() && DeviceAbstraction.getInstance().getIsCellSiteSupported()) {
            fix = getLastValidCellFix();
            // With no fresh cached fix, the device is asked, and a non-null answer becomes the new
            // cache. null is returned when cell site is off, unsupported or has no fix.
            if (fix == null) {
                fix = DeviceAbstraction.getInstance().getCellsiteFix();
                if (fix != null) {
                    lastCellRecordedFix.set(fix);
                    Log.v(loginfo, "Recording: getOneCellsite:" + fix.timeTag + ",lat:" + fix.lat + ",lon:" + fix.lon + ",type:" + fix.type);
                }
            }
        }
        return fix;
    }

    /**
     * Get one fix: a valid GPS fix, else a cell fix, else a fake fix.
     */
    GPSData retrieveOneFix() {
        GPSData fix = null;
        Log.v(loginfo, "Enter retrieveOneFix");
        GPSSource reader = TrackingManager.getInstance().gpsReader;
        if (reader != null) {
            // Only the newest fix is requested, and it is dropped unless validateFix accepts it.
            Vector<GPSData> fixes = reader.getFixes(1);
            if (fixes != null && fixes.size() != 0) fix = fixes.elementAt(0);
            if (!validateFix(fix)) {
                Log.v(loginfo, "RecordingThread: Fix is not valid");
                fix = null;
            }

        }
        // The mileage total is taken, and reset in Mileage, on every attempt, whichever source
        // supplies the fix; recordOneFix attaches it to the stored fix.
        currentMileage = Mileage.getInstance().getCalculatedMileage();
        Log.v(loginfo, "Retrieve a fix:" + fix);

        if (fix == null) {
            // fix can be cell site fix here
            fix = getCellFix();
        }
        Log.v(loginfo, "RecordingThread: retriveFake gps?" + (fix == null));

        // Because of this fallback, the method never returns null.
        if (fix == null) fix = getFakeFix();

        return fix;
    }

    /**
     * record a fix if it is not null
     *
     * @return the recorded fix
     */
    synchronized GPSData recordOneFix(GPSData fix, boolean isForce) {
        Log.v(loginfo, "RecordOneFix is called:");
        if (fix != null) {
            // buffer is full, save it before wrapping around
            if (currentFixIndex == TRACK_BUFF_SIZE - 1) {
                TrackingManager.getInstance().save();
            }


            // From -1 the index moves to 0; from 9 it wraps to 0 after the save above.
            ++currentFixIndex;
            currentFixIndex %= TRACK_BUFF_SIZE;

            trackFixes[currentFixIndex].set(fix);

            // Forced records keep the fix's own timeTag. Others get ms/10 of the scheduled or
            // current time, so a schedule of 1,000,000 ms becomes 100000.
            if (!isForce) {
                // Right after a re-base, only non-battery-save modes stamp with the current clock.
                // Battery-save mode, and every later record, uses the scheduled time.
                if (isReAdjustScheduledTime) {
                    if ( TrackingManager.getInstance().getTrackingMode() == TrackingManager.TRACK_MODE_BATTERY_SAVE) {
                        trackFixes[currentFixIndex].timeTag = nextScheduledRecordingTime / 10;
                    } else {
                        trackFixes[currentFixIndex].timeTag = System.currentTimeMillis() / 10;
                    }
                    isReAdjustScheduledTime = false;
                } else {
                    trackFixes[currentFixIndex].timeTag = nextScheduledRecordingTime / 10;
                }

            }


            // safe copy of the fix
            lastRecordedFix.set(trackFixes[currentFixIndex]);
            // The mileage gathered since the last record goes with this fix and then restarts from
            // 0.
            mileages[currentFixIndex] = currentMileage;
            currentMileage = 0;
            Log.v(loginfo, "RecordingThread record a fix index:" + currentFixIndex + ",timestamp:" + trackFixes[currentFixIndex].toString());
        }


        return fix;
    }


    boolean isNotified = false;



    /**
     * This always stores some fix, since retrieveOneFix never returns null.
     */
    GPSData doRecord(boolean forceFix) {
        GPSData fix = retrieveOneFix();
        return recordOneFix(fix, forceFix);
    }


    /**
     * Returns false when nothing is buffered or the write throws; in both cases the buffer is kept
     * for a later try.
     */
    synchronized boolean save(String dataKey) {
        boolean ret = false;
        if (currentFixIndex >= 0) {
            JSONArray fixesInMemory = fixesToNode(currentFixIndex, mileages);
            Log.v(loginfo, "RecordingThread: save, fixesInMemory:" + fixesInMemory.length());

            JSONArray fixesInRMS = TrackingManager.getInstance().getFixesInRMS();

            // A non-empty stored array with fewer than MAX_CHILDREN_SIZE entries is extended.
            // Otherwise only the in-memory fixes are written.
            if (fixesInRMS != null && fixesInRMS.length() != 0 && (fixesInRMS.length() < MAX_CHILDREN_SIZE)) {
                fixesInRMS = JSONUtil.combineJsonArray(fixesInRMS, fixesInMemory);
                try {
                    Log.v(loginfo, "putting back fix record in RMS, children=" + fixesInRMS.length());
                    DataManager.getInstance().put(dataKey, fixesInRMS.toString());
                } catch (Exception e) {
                    Log.e(loginfo, "Saving GPS fixes error!!!");
                    return ret;
                }
            } else {
                JSONArray newFixesInRMS = new JSONArray();
                newFixesInRMS = JSONUtil.combineJsonArray(newFixesInRMS, fixesInMemory);
                try {
                    Log.v(loginfo, "creating new fix record in RMS");
                    DataManager.getInstance().put(dataKey, newFixesInRMS.toString());
                } catch (Exception e) {
                    Log.e(loginfo, "Saving GPS fixes error!!!");
                    return ret;
                }

            }
            // The buffer is emptied only when at least one node was produced.
            if (fixesInMemory.length() > 0) currentFixIndex = -1;
            ret = true;
        } else {
            Log.v(loginfo, "No fix in memory. nothing to save");
        }

        return ret;
    }


    /**
     * Placeholder used when no GPS or cell fix exists: it is typed fake, marked invalid and
     * stamped with the current time, with fixed coordinates.
     */
    static GPSData getFakeFix() {
        GPSData fakeFix = new GPSData();
        fakeFix.type = GPSData.TYPE_FAKE;
        fakeFix.timeTag = (System.currentTimeMillis() / 10);

        fakeFix.lat = 3737933;
        fakeFix.lon = -12201066;
        fakeFix.isValid = false;

        return fakeFix;
    }

    /**
     * A fix is accepted only when it is non-null, valid, and within the larger of 120 s and the
     * warmup of the scheduled time. A 30 s warmup gives ±120 s; a 180 s warmup gives ±180 s.
     */
    private boolean validateFix(GPSData fix) {
        boolean valid = false;
        if (fix == null) {
            Log.v(loginfo, "RecordingThread: Validate fix failed, fix is null.");
        } else if (!fix.isValid) {
            Log.v(loginfo, "RecordingThread: Validate fix failed, fix is invalid.");
        } else {
            long gpsTime = fix.timeTag * 10;
            long maxTimeDeviation = 120000L; // ms
            if (gpsWarmupMs > maxTimeDeviation) {
                maxTimeDeviation = gpsWarmupMs;
            }

            if (Math.abs(nextScheduledRecordingTime - gpsTime) <= maxTimeDeviation) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Packs the fields into one long from the top down: a 4-bit 1000 marker, mileage in the next
     * 20 bits, then speed, heading, type and error size at the widths of the following shifts, and
     * 5 zero bits at the bottom. The marker sets the sign bit, so the result is negative.
     */
    private long combine(long mileage, long speed, long heading, long type, long errorSize) {
        if (mileage > 999999) mileage = 999999; // limit mileage
        if (speed > 999) speed = 999; // limit speed
        if (heading > 360) heading = 360; // heading up to 360 degrees
        if (type > 127) type = 127;
        if (errorSize > 1000) errorSize = 1000; // limit error size
        else if (errorSize < 6 && errorSize != 0)
            errorSize = 6; // small non-zero errors are raised to 6
        long ret = (0x8 << 20) + mileage; // marker "1000" ahead of the 20 mileage bits

        ret = (ret << 10) + speed;
        ret = (ret << 9) + heading;
        ret = (ret << 6) + type;
        ret = (ret << 10) + errorSize;
        ret = (ret << 5);

        return ret;
    }

    private synchronized JSONArray fixesToNode(int currentFixIndex, long[] mileages) {
        JSONArray resultJson = new JSONArray();
        JSONObject node;
        if (currentFixIndex >= 0) {
            int fixCounter = 0;
            int lastLat = 0;
            int lastLon = 0;
            long timeConst = NEW_EPOCH_START / 1000L;
            long lastType = -1;

            for (int i = 0; i <= currentFixIndex; i++) {
                GPSData fix = trackFixes[i];

                // Coordinates are divided by 10 and compared with the last emitted fix, or with
                // 0,0 before the first one.
                int dlat = (fix.lat / 10) - lastLat;
                int dlon = (fix.lon / 10) - lastLon;

                long combinedFix = combine(mileages[i], fix.speed, fix.heading, fix.type, fix.isErrValid ? fix.errSize : 0);

                long type = fix.type;
                long timeDiff = (fix.timeTag / 100) - timeConst;

                int altitude = fix.altitude;

                // skip fixes that barely moved, have the same type and carry no extra data
                if (Math.abs(dlat) < 10
                    && Math.abs(dlon) < 10  // pos diff
                    && type == lastType // same event type
                    && ((combinedFix & 0xfffffffffffffffL) >> 40) == 0
                ) {
                    fixCounter++;
                } else {
                    node = GPSData.gps2Json(fix);
                    resultJson.put(node);

                    fixCounter = 0;
                    // Only emitted fixes become the new reference, so a slow drift is emitted once
                    // it reaches 10 reduced units from it.
                    timeConst = fix.timeTag / 100; // in units of 1 sec
                    lastLat = fix.lat / 10;
                    lastLon = fix.lon / 10;
                    lastType = type;
                }
            }
        }
        return resultJson;
    }
}
