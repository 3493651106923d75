/*
 * Keeps one Vector of Reminder entries, one per task id, and saves it through DataManager under
 * KEY_REMINDERS_DATA after each change. For each entry it sets or cancels an alarm aimed at
 * ReminderReceiver. Tasks enter through addReminder(Task) or initTaskReminder, which pick a time
 * and pass a Reminder to the private addReminder. That method merges entries by task id.
 * removeReminder and removeAll drop entries and rebuild the same intent to cancel their alarms.
 * The list is read only once, when the single static instance is built.
 */
package com.solbemex.fleetpro.common.tasks.reminder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.settings.SettingsManager;
import com.solbemex.fleetpro.common.tasks.model.Task;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.util.List;
import java.util.Vector;

/**
 * Task reminder manager
 *
 */
public class ReminderManager {

    /**
     * Default reminder offset after the scheduled start time (30 minutes)
     */
    public final static long DEFUALT_REMIND_INTERVAL = 1000 * 60 * 30;

    /**
     * Extra field - task id
     */
    public final static String KEY_REMINDERS_TASK_ID = "KEY_REMINDERS_TASK_ID";

    /**
     * Storage key of the reminder list
     */
    public final static String KEY_REMINDERS_DATA = "KEY_REMINDERS_DATA";

	/**
	 * Task Reminder ID
	 */
	public final static String ACTION_REMINDERS_TASK_ID = "ACTION_REMINDERS_TASK_ID";

	/**
     * Instance
	 */
    private static ReminderManager instance = new ReminderManager();

    /**
     * All scheduled reminders
     */
    Vector<Reminder> mReminders;

    /**
     * Restore data from DataManager
     */
    private ReminderManager() {
        // Restores the list saved last time. The cast relies on the value under this key being the
        // Vector this class stores.
        mReminders = (Vector<Reminder>) DataManager.getInstance().get(KEY_REMINDERS_DATA);
        if (mReminders == null) {
            mReminders = new Vector<Reminder>();
        }
    }

    /**
     * Get the instance of ReminderManager
     *
     * @return ReminderManager instance
     */
    public static ReminderManager getInstance() {
        return instance;
	}

	/**
	 * Initialize Schedule Reminder List
	 * 
	 * @param taskList task list
	 */
	public void initTaskReminder(List<Task> taskList) {
	    // Each task goes through the same checks as a single add. Tasks that are muted, not
	    // assigned to this user, or already past their time are skipped.
	    for (Task task : taskList) {
	        addReminder(task);
        }
	}

    /**
     * Enable Boot Completed Receiver
     *
     * @param bEnable Enable or disable
     */
    public void enableBootReceiver(boolean bEnable) {
        Context context = MobileNowApp.getInstance();
        int enable = bEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName receiver = new ComponentName(context, BootCompletedReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running app alive while the component state changes.
        pm.setComponentEnabledSetting(receiver, enable, PackageManager.DONT_KILL_APP);
    }

    /**
     * Add Reminder for a task object
     * 
     * @param task task object
     */
    public void addReminder(Task task) {

        // Disabled or not responsible for the task
        if (task.isNoRemind() || !TaskManager.getInstance().isTaskForMe(task)) {
            return;
        }

        if (task.hasLocalReminderTime()) {
            // Local notification time
            long reminderTime = task.getLocalReminderTime();

            Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG
                + "reminderTime:" + reminderTime);
            Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG
                + "System.currentTimeMillis:" + System.currentTimeMillis());

            // A local time that is already past schedules nothing, and any earlier reminder for
            // this task is left as it was.
            if (reminderTime < System.currentTimeMillis()) {
                return;
            }

            Reminder reminder = new Reminder(reminderTime, task.getId());
            addReminder(reminder);
        }
        else if (task.hasScheduleStartTime()
                && SettingsManager.getInstance().isDefualtAlertOn()) {
            // Default reminder time 30m
            long reminderTime = task.getScheduledStartTime()
                    + DEFUALT_REMIND_INTERVAL;

            // Example: a start at 09:00 gives a reminder at 09:30, which is 30 × 60 × 1000 =
            // 1,800,000 ms later. If this runs at 09:40, the reminder is skipped. The default
            // applies only when no local reminder time is set and the default alert setting is on.
            if (reminderTime < System.currentTimeMillis()) {
                return;
            }

            Reminder reminder = new Reminder(reminderTime, task.getId());
            addReminder(reminder);
        }
    }

    /**
     * Add Reminder
     *
     * @param reminder Reminder object
     */
    private void addReminder(Reminder reminder){
        Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG
            + "add reminder, task id:" + reminder.mTaskID
            + " remind time:" + TimeUtil.getDateFormat(reminder.mRemindTime));

        // Update an existing entry of the same task
        boolean bDuplicat = false;
        // Task ids stay unique. A matching entry with the same time returns early, without saving
        // or re-arming. A different time is written into that entry instead of adding a second
        // one.
        for (Reminder rd : mReminders) {
            if(rd.mTaskID == reminder.mTaskID){
                if (rd.mRemindTime == reminder.mRemindTime) {
                    return;
                }

                rd.mRemindTime = reminder.mRemindTime;
                bDuplicat = true;
                break;
            }
        }

        // Add new data
        if (!bDuplicat) {
            mReminders.add(reminder);
        }

        // Save data
        DataManager.getInstance().put(KEY_REMINDERS_DATA, mReminders);

        // New alert
        Context context = MobileNowApp.getInstance();
        Intent intent = new Intent(context, ReminderReceiver.class);
        // The task id goes into the action so that intents for different tasks differ under
        // Intent.filterEquals, which ignores extras. removeReminder and removeAll rebuild exactly
        // this class and action to cancel the alarm.
        intent.setAction(ACTION_REMINDERS_TASK_ID + reminder.mTaskID);
        intent.putExtra(KEY_REMINDERS_TASK_ID, reminder.mTaskID);

        Util.launchAlarm(intent, reminder.mRemindTime);
    }

    /**
     * Remove task reminder
     *
     * @param task Task information
     */
    public void removeReminder(Task task) {

        // Only the first entry with this id is removed, and breaking out right after the remove
        // stops the iteration over the changed Vector. The data is saved and the alarm cancelled
        // even when no entry matched.
        for (Reminder rd : mReminders) {
            if (rd.mTaskID == task.getId()) {
                mReminders.remove(rd);
                break;
            }
        }

        // Update data
        DataManager.getInstance().put(KEY_REMINDERS_DATA, mReminders);

        Context context = MobileNowApp.getInstance();
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION_REMINDERS_TASK_ID + task.getId());
        Util.cancelAlarm(intent);
    }

    /**
     * Clear all reminders
     */
    public void removeAll() {
        // With no stored entries, nothing is cancelled or saved.
        if (mReminders == null || mReminders.size() == 0) {
            return;
        }
        Context context = MobileNowApp.getInstance();
        for (Reminder rd : mReminders) {
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.setAction(ACTION_REMINDERS_TASK_ID + rd.mTaskID);
            Util.cancelAlarm(intent);
        }
        // Alarms are cancelled before the list is cleared, because the loop needs each entry's
        // task id to rebuild its intent.
        mReminders.clear();
        DataManager.getInstance().put(KEY_REMINDERS_DATA, mReminders);
    }
}
