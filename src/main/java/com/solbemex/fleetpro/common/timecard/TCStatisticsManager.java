/*
 * Keeps running work-time and income totals for the current day, week and month, stored through
 * DataManager as three JSON arrays of [period key, work time, income]. The singleton loads them on
 * construction. check() discards any total whose period key no longer matches today's day of year,
 * week of year or month. update() recomputes the in-memory totals for a session, and save() runs
 * update and writes all three back under today's keys. Income is kept as elapsed time × hourly
 * rate, so the income getters divide by 3.6E06, the number of milliseconds in an hour.
 */
package com.solbemex.fleetpro.common.timecard;

import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.util.TimeUtil;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class TCStatisticsManager {
	/**
	 * Created eagerly, so DataManager is read as soon as this class is first used.
	 */
	static TCStatisticsManager instance = new TCStatisticsManager();

	public static TCStatisticsManager getInstance() {
		return instance;
	}

	KeyValue todayRecordHour;
	KeyValue weekRecordHour;
	KeyValue monthRecordHour;
	long monthWorkHour;
	long weekWorkHour;
	long todayWorkHour;
	float monthWrokIncome;
	float weekWorkIncome;
	float todayWorkIncome;

	private TCStatisticsManager() {
		init();
	}

	private void init() {
		todayRecordHour = new KeyValue("KEY_TIMECARD_TODAY9");
		weekRecordHour = new KeyValue("KEY_TIMECARD_WEEK9");
		monthRecordHour = new KeyValue("KEY_TIMECARD_MONTH9");
		// Runs before the totals are read, so a total left over from an earlier period loads as
		// zero.
		check();
		monthWorkHour = monthRecordHour.getWorkTime();
		weekWorkHour = weekRecordHour.getWorkTime();
		todayWorkHour = todayRecordHour.getWorkTime();
		monthWrokIncome = monthRecordHour.getIncome();
		weekWorkIncome = weekRecordHour.getIncome();
		todayWorkIncome = todayRecordHour.getIncome();
	}

	// drops stored totals that belong to a previous day, week or month
	void check() {
		// The keys hold no year, only the number within the year; Calendar.MONTH is zero-based.
		Calendar today = Calendar.getInstance(); 
		int day = today.get(Calendar.DAY_OF_YEAR);
		int week = today.get(Calendar.WEEK_OF_YEAR);
		int month = today.get(Calendar.MONTH);
		if (todayRecordHour.containsKey(day) == false)
			todayRecordHour.reset();
		if (weekRecordHour.containsKey(week) == false)
			weekRecordHour.reset();
		if (monthRecordHour.containsKey(month) == false)
			monthRecordHour.reset();

	}
	

	/**
	 * Worked example: a 2 h session (7,200,000 ms) at rate 20 that started today gives
	 * todayWorkHour = stored + 7,200,000 and todayWorkIncome = stored + 144,000,000, which
	 * getTodayIncome shows as $40.00.
	 */
	void update(long startTime, long curTime, float hourrate) {
		check();
		long detalWorkTime = curTime - startTime;
		float detalWorkIncome = detalWorkTime * hourrate;
		// If the session began before this month, only the part inside the month counts, and it
		// replaces the stored total instead of adding to it; the week and day blocks follow the
		// same rule.
		if (startTime < TimeUtil.getCurMonthStartTime()) {
			monthWorkHour = curTime - TimeUtil.getCurMonthStartTime();
			monthWrokIncome = monthWorkHour * hourrate;
		} else {
			monthWorkHour = monthRecordHour.getWorkTime() + detalWorkTime;
			monthWrokIncome = monthRecordHour.getIncome() + detalWorkIncome;
		}
		if (startTime < TimeUtil.getCurWeekDayStartTime()) {
			weekWorkHour = curTime - TimeUtil.getCurWeekDayStartTime();
			weekWorkIncome = weekWorkHour * hourrate;
		} else {
			weekWorkHour = weekRecordHour.getWorkTime() + detalWorkTime;
			weekWorkIncome = weekRecordHour.getIncome() + detalWorkIncome;
		}
		if (startTime < TimeUtil.getCurDayStartTime()) {
			todayWorkHour = curTime - TimeUtil.getCurDayStartTime();
			todayWorkIncome = todayWorkHour * hourrate;
		} else {
			todayWorkHour = todayRecordHour.getWorkTime() + detalWorkTime;
			todayWorkIncome = todayRecordHour.getIncome() + detalWorkIncome;
		}
	}

	void save(long startTime, long endTime, float hourrate) {
		update(startTime, endTime, hourrate);
		// The period keys are taken from a new Calendar, so the totals are filed under the periods
		// current at save time.
		Calendar today = Calendar.getInstance(); 
		int day = today.get(Calendar.DAY_OF_YEAR);
		int week = today.get(Calendar.WEEK_OF_YEAR);
		int month = today.get(Calendar.MONTH);
		todayRecordHour.save(day, todayWorkHour, todayWorkIncome);
		weekRecordHour.save(week, weekWorkHour, weekWorkIncome);
		monthRecordHour.save(month, monthWorkHour, monthWrokIncome);
	}

	// Return Today Timecard Hour string
	public String getTodayHour() {
		return TimeUtil.getTimeMin(todayWorkHour);
	}

	// Return Week Timecard Hour string
	String getWeekHour() {
		return TimeUtil.getTimeMin(weekWorkHour);
	}

	// Return Month Timecard Hour string
	String getMonthHour() {
		return TimeUtil.getTimeMin(monthWorkHour);
	}

	// Return Today Timecard Income string
	public String getTodayIncome() {
		// Example: 144,000,000 / 3,600,000 = 40, formatted as "$40.00".
		return "$" + String.format("%.2f", (todayWorkIncome / 3.6E06));
	}

	// Return Week Timecard Income string
	public String getWeekIncome() {
		return "$" + String.format("%.2f", (weekWorkIncome / 3.6E06));

	}

	// Return Month Timecard Income string
	public String getMonthIncome() {
		return "$" + String.format("%.2f", (monthWrokIncome / 3.6E06));

	}

	/**
	 * One persisted period total, held as strings exactly as they appear in the stored JSON array.
	 */
	class KeyValue {
		String dbKey;
		String key;
		String workTime;
		String income;

		public KeyValue(String dbKey) {
			this.dbKey = dbKey;
			try {
				String jarry = DataManager.getInstance().getString(dbKey);
				// A missing or blank stored value leaves all fields null, so the getters return
				// zero.
				if (jarry != null && jarry.trim().length() > 0) {
					JSONArray array = new JSONArray(jarry);
					key = array.getString(0);
					workTime = array.getString(1);
					income = array.getString(2);
					// A negative stored work time zeroes both the time and the income.
					if (getWorkTime() < 0) {
						workTime = "0";
						income = "0";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public boolean containsKey(int key) {
			// Compares the decimal string of the period number; with no stored key it returns
			// false, so check() resets the total.
			return this.key != null ? this.key.equalsIgnoreCase(String.valueOf(key)) : false;
		}

		@Override
		public String toString() {
			String ret = null;
			if (key != null && workTime != null) {
				JSONArray array = new JSONArray();
				array.put(key);
				array.put(workTime);
				array.put(income);
				ret = array.toString();
			}
			return ret;
		}

		public float getIncome() {
			return income != null && income.trim().length() > 0 ? Float.valueOf(income) : 0;
		}

		public long getWorkTime() {
			return workTime != null && workTime.trim().length() > 0 ? Long.valueOf(workTime) : 0;
		}

		public void reset() {
			key = null;
			workTime = null;
			income = null;
			// Clears the fields in memory and also deletes the stored row.
			DataManager.getInstance().delete(dbKey);
		}

		public void save() {
			String ret = toString();
			// Writes only when toString produced an array, which needs both key and workTime to be
			// set.
			if (ret != null) {
				DataManager.getInstance().put(dbKey, toString());
			}
		}

		/**
		 * Overwrites all three fields and persists them at once.
		 */
		public void save(int key, long workTime, float income) {
			this.key = String.valueOf(key);
			this.workTime = String.valueOf(workTime);
			this.income = String.valueOf(income);
			DataManager.getInstance().put(dbKey, toString());
		}
	}

}
