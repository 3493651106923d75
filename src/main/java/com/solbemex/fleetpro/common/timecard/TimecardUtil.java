/*
 * Static helpers for timecard display: an elapsed-time string, a status colour, the next action
 * label, money from seconds and an hourly rate, and the current status start time with AM/PM
 * formatting.
 */
package com.solbemex.fleetpro.common.timecard;

import android.graphics.Color;

import com.solbemex.fleetpro.common.util.TimeUtil;

public class TimecardUtil {
	
	/**
	 * Passes end minus start to TimeUtil.getTimeSec. Both values must use the same unit, and an
	 * end earlier than the start gives a negative span.
	 */
	static String getTimePastStr(long start,long end) {
		return TimeUtil.getTimeSec(end- start);
	}
	

	/**
	 * A status of -1 keeps blue, 0 gives green, and any other value gives gray.
	 */
	public static int getStatusColor(int status) {
		int color = Color.BLUE;
		switch (status) {
		case -1:
			break;
		case 0:
			color = Color.GREEN;
			break;
		default:
			color = Color.GRAY;
			break;
		}

		return color;
	}

	/**
	 * STATUS_CLK_IN yields "Stop" and every other status yields "Start".
	 */
	public static String getNextActionString(int status) {
		StringBuffer actionStringBuffer = new StringBuffer();
		switch (status) {
		case TimecardManager.STATUS_CLK_IN:
			actionStringBuffer.append("Stop");
			break;
		default:
			actionStringBuffer.append("Start");
			break;
		}
		return actionStringBuffer.toString();
	}

	public static String getNextActionString() {
		// Reads getStatus, whereas the screens read getCurStatus.
		int status = TimecardManager.getInstance().getStatus();
		return getNextActionString(status);
	}

	public static String getMoney(int sec, int hourrate) {
		// 60D forces double division, so the rate is not truncated. For 20 per hour, the
		// per-second rate is about 0.0055556, and 1800 seconds gives about 10.0; float rounding
		// can add digits.
		float secRate = (float) (hourrate / (60D * 60));
		return "" + sec * secRate;
	}
	/**
	 * Formats TimecardManager's current status start time through TimeUtil.
	 */
	public static  String getStartTimeWithAMPMFormat(){
		return TimeUtil.getTimeWithAMPMFormat(TimecardManager
				.getInstance().getStatusStartTime());
	}

}
