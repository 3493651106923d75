/*
 * Stores the time-card history under one DataManager key as JSON array text, where each element is
 * an entry's BaseItem.toString output. addOneRecord appends to it. getSpliteDateItem and
 * getAllData read it back newest first, the first for a date-grouped list and the second for the
 * CSV export. clear deletes the key and tells the registered listener.
 */
package com.solbemex.fleetpro.common.timecard;

import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.util.TimeUtil;

import java.util.Vector;

import org.json.JSONArray;

public class HistoryManager {

    public interface RMSListener {
        void clearRMS();
    }

    static HistoryManager instance = new HistoryManager();

    RMSListener listener;
    
    public static HistoryManager getInstance() {
        return instance;
    }

    public void setListener(RMSListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener only if it is still the given one, so a screen closing does not unhook
     * another that registered since.
     */
    public void removeListener(RMSListener listener) {
        if (this.listener == listener)
            this.listener = null;
    }
    
    /**
     * Reads, appends to and rewrites the whole array; any failure is only printed.
     */
    public void addOneRecord(BaseItem item) {
        try {
            JSONArray o = getHistory();
            o.put(item.toString());
            DataManager.getInstance().put(KEY_TIMECARD_HISTORY, o.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    private static final String KEY_TIMECARD_HISTORY = "KEY_TIMECARD_HISTORY9";
    
    public void clear() {
        DataManager.getInstance().delete(KEY_TIMECARD_HISTORY);
        if(listener != null) {
            listener.clearRMS();
        }
    }
    
    public void updateLastOne(BaseItem item) {
    }
    
    /**
     * Returns an empty array when the value is absent or empty, and null when the stored text
     * fails to parse.
     */
    public JSONArray getHistory() {
        String str = DataManager.getInstance().getString(KEY_TIMECARD_HISTORY);
        JSONArray o = null;
        try {
            if(str != null && str.length()>0)  {
                o = new JSONArray(str);
            } else {
                o = new JSONArray();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return o;
    }
    
    
    /**
     * Walks from newest to oldest and inserts a header item before the first entry of each new
     * start date. With entries for days A, A, B stored in that order, the result is header B, the
     * B entry, header A, then both A entries. The first comparison is against an empty string, so
     * the first entry also gets a header.
     */
    Vector<HistoryItem> getSpliteDateItem() {
        JSONArray o = getHistory();
        Vector<HistoryItem> ret = new Vector<HistoryItem>();
        String curDate = "";
        try{
            for(int i=o.length()-1; i>=0; i--) {
                HistoryItem item = new HistoryItem(o.optString(i));
                String tmpdate = TimeUtil.getYearMonthDayStr(item.start_time);
                if(!tmpdate.equalsIgnoreCase(curDate)) {
                    curDate = tmpdate;
                    HistoryItem h = new HistoryItem(null);
                    h.curDate = curDate;
                    ret.add(h);
                }
                ret.add(item);
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }
        
    /**
     * Writes rows newest first under an eleven-column header. It returns null rather than a header
     * alone when no entries exist, and sendMail relies on that to show its error.
     */
    public String getAllData() {
        StringBuffer sb = new StringBuffer();
        sb.append("Start time,");
        sb.append("End time,");
        sb.append("Duration(hh:mm:ss),");
        sb.append("Hourly wage($),");
        sb.append("Income($),");
        sb.append("Start latitude(degree),");
        sb.append("Start longitude(degree),");
        sb.append("Start accuracy(m),");
        sb.append("Stop latitude(degree),");
        sb.append("Stop longitude(degree),");
        sb.append("Stop accuracy(m),");
        sb.append("\n");
        JSONArray o = getHistory();
        if(o.length() == 0) {
            return null;
        }
        for(int i=0; i<o.length(); i++) { 
            BaseItem item = new BaseItem(o.optString(o.length()-i-1));
            sb.append(TimeUtil.getDate(item.start_time));
            sb.append(",");
            sb.append(TimeUtil.getDate(item.end_time));
            sb.append(",");
            sb.append(item.getTotalMins());
            sb.append(",");
            sb.append(item.hourRate);
            sb.append(",");
            sb.append(item.income);
            sb.append(",");            
            sb.append(BaseItem.getGps(item.start_lat));
            sb.append(",");
            sb.append(BaseItem.getGps(item.start_lon));
            sb.append(",");
            sb.append(BaseItem.getAccuracy(item.start_accuracy));
            sb.append(",");
            
            sb.append(BaseItem.getGps(item.stop_lat));
            sb.append(",");
            sb.append(BaseItem.getGps(item.stop_lon));
            sb.append(",");
            sb.append(BaseItem.getAccuracy(item.stop_accuracy));
            sb.append("\n");
        }
        
        return sb.toString();
    }
    
}
