/*
 * Holds one time-card entry: start and end times, project, rate, income, note, and the start and
 * stop GPS fixes. Times use -1 and coordinates use INVALID_LOCATION_DATA to mean not set. These
 * markers drive isStarted, isDone and isRuning, and produce the "-.-" text from getGps and
 * getAccuracy. An entry round-trips through storage as a fixed-order JSON array, written by
 * toString and read back by the String constructor.
 */
package com.solbemex.fleetpro.common.timecard;

import android.location.Location;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.gpsreader.GPSManager;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseItem  {
    
    private static final long GPS_THRESHOLD = 180;
    
    private static final double INVALID_LOCATION_DATA = 98765.999;
    
    private static final String INVALID_DATA_STRING = "N/A";
    
    public long start_time = -1;    
    public long end_time = -1;
    
    public double start_lat = INVALID_LOCATION_DATA;
    public double start_lon = INVALID_LOCATION_DATA;
    public double start_accuracy = INVALID_LOCATION_DATA;
    
    public double stop_lat = INVALID_LOCATION_DATA;
    public double stop_lon = INVALID_LOCATION_DATA;
    public double stop_accuracy = INVALID_LOCATION_DATA;

    public String projectName;
    public float hourRate;
    public String income;
    public String note;

    public BaseItem(long start, long end) {
        this.start_time = start;
        this.end_time = end;
    }
    
    /**
     * Reads the array in the same 12-slot order toString writes. Under org.json's opt defaults,
     * missing slots give 0 for longs, empty strings for strings and NaN for doubles, not the -1
     * and sentinel field defaults. A null or unparsable string leaves the field defaults in place.
     */
    public BaseItem(String v) {
        if(v != null) {
            try {
                JSONArray o = new JSONArray(v);
                int i_s = 0;
                this.start_time = o.optLong(i_s++);
                this.end_time = o.optLong(i_s++);
                this.projectName = o.optString(i_s++);
                this.hourRate = (float) o.optDouble(i_s++);
                this.income = o.optString(i_s++);
                this.note = o.optString(i_s++);
                
                this.start_lat = o.optDouble(i_s++);
                this.start_lon = o.optDouble(i_s++);
                this.start_accuracy = o.optDouble(i_s++);
                
                this.stop_lat = o.optDouble(i_s++);
                this.stop_lon = o.optDouble(i_s++);
                this.stop_accuracy = o.optDouble(i_s++);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or blank project name becomes "No project name". Times stay -1, so the entry starts
     * out not started.
     */
    public BaseItem(String projName, float rate, String nt) {
        this.projectName = projName;
        if(projectName==null || projectName.trim().length()==0) {
            projectName = "No project name";
        }
        this.hourRate = rate;
        this.note = nt;
    }
    
    static final String NO_LOCATION_DATA = "-.-";
    
    static final float GPS_BEST_ACCURACY = 50f;
    
    /**
     * Returns the exact-accuracy text when the absolute accuracy is under 50 and the approximate
     * text otherwise; for example, 12.0 gives exact and 80.0 gives approximate.
     */
    public static String getAccuracy(double accuracy) {
        if(accuracy == INVALID_LOCATION_DATA) {
            return NO_LOCATION_DATA;
        }

        return Math.abs(accuracy)<GPS_BEST_ACCURACY?Util.getString(R.string.ACCURACY_EXACT):Util.getString(R.string.ACCURACY_PROX);
    }
    
    /**
     * Formats with one decimal in the default locale, so 51.2345 becomes "51.2".
     */
    public static String getGps(double gps) {
        if(gps == INVALID_LOCATION_DATA) {
            return NO_LOCATION_DATA;
        }
        return String.format("%.1f", gps);
    }

    /**
     * The slot order here must match the String constructor; a new field has to be appended at the
     * same position in both.
     */
    @Override
    public String toString() {
        JSONArray o = new JSONArray();
        try {
            o.put(this.start_time);
            o.put(this.end_time);
            o.put(this.projectName);
            o.put(this.hourRate);
            o.put(this.income);
            o.put(this.note);
            
            o.put(this.start_lat);
            o.put(this.start_lon);
            o.put(this.start_accuracy);
            
            o.put(this.stop_lat);
            o.put(this.stop_lon);
            o.put(this.stop_accuracy);
           
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }
    
    public void setTime(long s, long e){
        start_time = s;
        end_time = e;
    }
    
    /**
     * Keeps the previous values when GPSManager.getLast(GPS_THRESHOLD) returns null, so an entry
     * that never got a fix keeps the sentinel.
     */
    public void setStartLocation() {
        Location loc = GPSManager.getInstance().getLast(GPS_THRESHOLD);
        if(loc != null) {
            start_lat = loc.getLatitude();
            start_lon = loc.getLongitude();
            start_accuracy = loc.getAccuracy();
        }
    }
    
    public void setStopLocation() {
        Location loc = GPSManager.getInstance().getLast(GPS_THRESHOLD);
        if(loc != null) {
            stop_lat = loc.getLatitude();
            stop_lon = loc.getLongitude();
            stop_accuracy = loc.getAccuracy();
        }
    }
    
    /**
     * Returns zero before start. While running it measures up to the current clock, and after stop
     * up to end_time; for example, start 1000 and end 61000 give 60000.
     */
    long getRunningTime() {
        if(!isStarted()) {
            return 0;
        } else {
            long endtime = System.currentTimeMillis();
            if(isDone()) {
                endtime = this.end_time;
            }
            return endtime - start_time;
        }
    }
    
    String getTotalMins() {
        return TimeUtil.getTimeSec(this.end_time - this.start_time);
    }
    
    /**
     * Adds the end date on a new line only when start and end fall on different days.
     */
    String getTitle() {
        StringBuffer sb = new StringBuffer();
        sb.append(TimeUtil.getTimeWithAMPMFormat(this.start_time));
        sb.append(" - ");
        if(!TimeUtil.isSameDay(start_time, end_time)) {
            sb.append("\n");
            sb.append(TimeUtil.getYearMonthDayStr(this.end_time));
            sb.append(" ");
        }
        sb.append(TimeUtil.getTimeWithAMPMFormat(this.end_time));
        return sb.toString();
    }
    
    boolean isDone() {
        return this.end_time != -1L;
    }

    boolean isStarted() {
        return start_time!=-1L;
    }
    
    public boolean isRuning() {
        return start_time!=-1L && end_time==-1L;
    }
    
    /**
     * Clears only the times, project, rate and note; locations and income keep their values.
     */
    void reset() {
        start_time = -1;
        end_time = -1;
        projectName = null;
        hourRate = 0l;
        note = null;        
    }
    
    String getStatusStr() {
        return start_time==-1?"Start":"Stop";
    }
    
}
