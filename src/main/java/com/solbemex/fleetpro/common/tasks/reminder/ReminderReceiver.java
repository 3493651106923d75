package com.solbemex.fleetpro.common.tasks.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.tasks.model.Task;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.util.Util;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Increased after each notification, so each reminder gets its own id and does not replace an
     * earlier one. Being static, it starts again at 2000 in each new process.
     */
    public static int CURRENT_NOTIFICATION_ID = 2000;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG
				+ "ReminderReceiver receive a Alarm.");

		if (intent != null) {
			long taskID = intent.getLongExtra(
					ReminderManager.KEY_REMINDERS_TASK_ID, -1);
			// -1 is the fallback when the extra is missing, and such intents are ignored.
			if (taskID != -1) {
				reminderNotify(context, taskID);
			}
		}
	}

	/**
	 * Send reminder notification
	 * 
	 * @param context Context object
     * @param taskID  Task id
	 */
	private void reminderNotify(Context context, long taskID) {
		Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG
				+ "send reminder notification.");

		Task task = TaskManager.getInstance().getTask(taskID);
		// The task may have been removed after the alarm was set. In that case nothing is shown.
		if (task == null) {
			Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG
					+ "reminderNotify didn't find the task, id=" + taskID);
			return;
		}

		String notifyText = task.getName() + " "
				+ context.getString(R.string.task_not_start);

		// Create a status bar notification manager
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Create a notification object
		Notification notification = new Notification(R.drawable.app_icon,
				notifyText, 0);

		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;

		Intent notificationIntent = new Intent(context,
				BaseSlideMainActivity.instanceClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Open the task list fragment
		notificationIntent.putExtra(BaseSlideMainActivity.KEY_INTENT_FRAGMENT_INDEX, BaseSlideMainActivity.MENU_ITEM_TASK_LIST);
		// The request code is the task list entry, as for a task push, so a push for another entry
		// keeps its own PendingIntent; FLAG_UPDATE_CURRENT puts this entry's extra into it.
		PendingIntent pending = PendingIntent.getActivity(context, BaseSlideMainActivity.MENU_ITEM_TASK_LIST,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set up the event info
		notification.setLatestEventInfo(context,
				context.getString(R.string.app_name), notifyText, pending);

		// Send notification
		notificationManager.notify(CURRENT_NOTIFICATION_ID++, notification);

		// Vibrate
		Util.vibrate(500);
	}
}
