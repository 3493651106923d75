/*
 * Rebuilds task alarms when the device reports that boot has completed, but only while a user is
 * logged in. It reads the desk job list from TaskManager and hands it to ReminderManager.
 * ReminderManager cancels and forgets the stored reminders before it schedules them again.
 */
package com.solbemex.fleetpro.common.tasks.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.tasks.model.TaskList;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every other action is ignored. ReminderManager.enableBootReceiver decides whether this
		// receiver is enabled at all.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG
					+ "start task alarm after phone turn on.");
			if (LoginManager.getInstance().isLogined()) {
				startTaskAlarm();
			} else {
				Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG
						+ "un-login, cancel launch task alarm.");
			}
		}
	}

	private void startTaskAlarm() {
		TaskList myDeskJobs = TaskManager.getInstance().getMyDeskJobs();
		if (myDeskJobs != null && myDeskJobs.getList() != null) {
			// The reboot dropped every alarm, so the kept list is emptied first or each reminder
			// would count as already set.
			ReminderManager.getInstance().removeAll();
			ReminderManager.getInstance().initTaskReminder(myDeskJobs.getList());
		}
	}
}
