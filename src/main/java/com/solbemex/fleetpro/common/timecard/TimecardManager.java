/*
 * Tracks whether the user is clocked in, keeping the latest timecard item both in memory and in
 * DataManager under one key. The singleton's constructor loads that item and sets the status from
 * whether it is still running. saveStatus appends a finished item to history, folds it into
 * TCStatisticsManager's totals and marks the user clocked out; an unfinished item marks the user
 * clocked in. In both cases the item becomes the stored last item. The hourly wage setting is kept
 * as a string under its own key, apart from the rate stored on each item.
 */
package com.solbemex.fleetpro.common.timecard;

import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.util.TimeUtil;

public class TimecardManager {
	static final int STATUS_NOT_CLKIN = -1;
	static final int STATUS_CLK_IN = 0;
	static final int STATUS_CLK_OUT = 1;
	static TimecardManager instance = new TimecardManager();
	/**
	 * The constructor replaces this default with clocked-in or clocked-out.
	 */
	int curStatus = STATUS_NOT_CLKIN;
	BaseItem lastItem;

	public static TimecardManager getInstance() {
		return instance;
	}

	TimecardManager() {
		lastItem = loadLastHistoryItem();
		if (lastItem.isRuning()) {
			curStatus = STATUS_CLK_IN;
		} else {
			curStatus = STATUS_CLK_OUT;
		}
	}

	public int getStatus() {
		return curStatus;
	}

	public boolean isCLKIN() {
		return getStatus() == STATUS_CLK_IN;
	}

	public void saveStatus(BaseItem item) {
		String log;
		if (item.isDone()) {
			// A finished item goes into history first, and its start, end and rate then update the
			// day, week and month totals.
			HistoryManager.getInstance().addOneRecord(item);
			//update statistics
			TCStatisticsManager.getInstance().save(item.start_time, item.end_time, item.hourRate);
			curStatus = STATUS_CLK_OUT;
			log = "OUT";
		} else {
			curStatus = STATUS_CLK_IN;
			log = "IN";
		}
		FlurryLog.addLog("ACTION_TIMELOG_CLOCK", "TYPE", log);
		// Runs for both clock-in and clock-out, so the stored item always matches the status just
		// set.
		saveLastHistoryItem(item);
	}

	private BaseItem loadLastHistoryItem() {
		return new BaseItem(DataManager.getInstance().getString("KEY_LAST_TIMECARD_INFO9"));

	}

	void saveLastHistoryItem(BaseItem item) {
		DataManager.getInstance().put("KEY_LAST_TIMECARD_INFO9", item.toString());
		lastItem = item;
	}

	public BaseItem getLastHistoryItem() {
		return lastItem;
	}

	public void updateLastHistoryItem(int hourrate) {
		BaseItem item = getLastHistoryItem();
		// Changes the rate on the current item, stores it and replaces the last history record
		// with it.
		item.hourRate = hourrate;
		DataManager.getInstance().put("KEY_LAST_TIMECARD_INFO9", item.toString());
		HistoryManager.getInstance().updateLastOne(item);
		saveLastHistoryItem(item);
	}

	long getStatusStartTime() {
		BaseItem item = getLastHistoryItem();
		// Returns 0 when there is no item or it has not started.
		return item != null && item.isStarted() ? item.start_time : 0;
	}

	public String getTimePastStr() {
		BaseItem item = getLastHistoryItem();
		return TimeUtil.getTimeSec(item.getRunningTime());
	}

	public String getCurIncome() {
		BaseItem item = getLastHistoryItem();
		// Example: rate 15 for 1.5 h running (5,400,000 ms) gives 15 × 5,400,000 / 3,600,000 =
		// "22.50".
		return item != null ? String.format("%.2f", item.hourRate * item.getRunningTime() / 3.6E06) : "0";
	}

	public String getStatusStr() {
		StringBuffer buffer = new StringBuffer();
		switch (getStatus()) {
		case STATUS_NOT_CLKIN:
			buffer.append("No Status");
			break;
		case STATUS_CLK_IN:
			buffer.append("Start");
			break;
		case STATUS_CLK_OUT:
			buffer.append("Stop");
			break;
		}
		return buffer.toString();
	}

	public int getCurStatus() {
		return curStatus;
	}

	public float getHourrate() {
		String val = DataManager.getInstance().getString("KEY_TIMECARD_HOURRATE9");
		// A missing, blank or non-numeric stored value yields 0.
		if (val != null && val.trim().length() > 0) {
			try {
				return Float.parseFloat(val);
			} catch (Exception e) {
			}
		}
		return 0;
	}

	public String getHourrateStr() {
		return String.format("$%.2f/hour", getHourrate());

	}

	/**
	 * Stores the text as given; getHourrate turns text that is not a number into 0 when it reads
	 * it.
	 */
	void saveHourrate(String val) {
		FlurryLog.addLog("ACTION_TIMELOG_EDIT", "HOURLY_WAGE", val);
		DataManager.getInstance().put("KEY_TIMECARD_HOURRATE9", val);
	}
}
