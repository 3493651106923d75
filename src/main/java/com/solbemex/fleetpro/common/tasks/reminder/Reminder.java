package com.solbemex.fleetpro.common.tasks.reminder;

/**
 * Task reminder class
 * 
 */
public class Reminder implements java.io.Serializable {

    /**
     * Notification time
     */
    long mRemindTime;

	/**
	 * Task ID
	 */
	long mTaskID;

	/**
	 * Constructor
     * @param time notification time
     * @param id task id
	 */
    public Reminder(long time, long id) {
        // Remind time is in epoch milliseconds and is compared with System.currentTimeMillis.
        mRemindTime = time;
		mTaskID = id;
	}
}
