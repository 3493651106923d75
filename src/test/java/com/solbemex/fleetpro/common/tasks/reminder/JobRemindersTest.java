/*
 * Checks when ReminderManager arms job alarms, read back through Robolectric's shadow
 * AlarmManager. Storing jobs through TaskManager must arm only this user's accepted jobs that have
 * a time still ahead. A fresh manager plus the boot broadcast must arm them again from stored
 * jobs. Logging out must cancel them and disable BootCompletedReceiver. Each alarm is found by the
 * action of its PendingIntent, which carries the job id. Every test starts signed in as ME, and
 * the @After clears jobs and the login flag.
 */
package com.solbemex.fleetpro.common.tasks.reminder;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.settings.SettingsManager;
import com.solbemex.fleetpro.common.tasks.model.Task;
import com.solbemex.fleetpro.common.tasks.model.TaskList;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** When a job reminds its worker, and how reminders live through a restart, a reboot and a logout. */
@RunWith(RobolectricTestRunner.class)
public class JobRemindersTest {
    static final long ME = 1002, HOUR = 3600000;
    /**
     * Truncated to whole seconds, for example 12,345,678 ms becomes 12,345,000, so alarm times
     * built from it are whole seconds.
     */
    long now = System.currentTimeMillis() / 1000 * 1000;
    /**
     * Job ids are base + n. base moves by at least 10,000 with each second of the clock, so ids
     * from different runs do not meet.
     */
    long base = now * 10;
    AlarmManager alarms;

    @Before
    public void signedIn() {
        UserDataManager.getInstance().setUser(User.fromJson("{\"id\":" + ME + ",\"companyId\":501,\"userName\":\"Luis\"}"));
        // The login flag set here is what the second test later clears to trigger the logout path.
        LoginManager.getInstance().setLoginFlag(true);
        alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void signedOut() {
        TaskManager.getInstance().clearAll();
        LoginManager.getInstance().setLoginFlag(false);
    }

    static Task job(long id, String status, long assignedTo, long start, long local) {
        return Task.fromJson("{\"id\":" + id + ",\"name\":\"Job " + id + "\",\"status\":\"" + status + "\",\"assignedTo\":"
                + assignedTo + ",\"createdBy\":1001,\"scheduledStartTime\":" + start + ",\"localReminderTime\":" + local + "}");
    }

    /** The time of the job's alarm, or -1 when none is set. */
    long alarmAt(long id) {
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // Returns the trigger time of the first alarm whose saved intent has this job's
            // reminder action.
            if (("ACTION_REMINDERS_TASK_ID" + id).equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a.triggerAtTime;
            }
        }
        return -1;
    }

    @Test
    public void onlyAcceptedJobsOfMineRemindAtTheLocalOrTheDefaultTime() {
        // With the default alert on, a job with no local time (0) is reminded 30 minutes after its
        // scheduled start. A start of now + 1 h gives an alarm at now + 1 h 30 min.
        SettingsManager.getInstance().setDefualtAlertOn(true);
        TaskList list = new TaskList();
        // Cases in order: a future local time, which wins over the start time; no local time, so
        // the default applies; a start already past; a local time a minute past, which gets no
        // alarm even with the default on; not yet accepted; accepted but assigned to someone else.
        list.getList().addAll(Arrays.asList(
                job(base + 1, "ACCEPTED", ME, now + HOUR, now + 2 * HOUR),
                job(base + 2, "ACCEPTED", ME, now + HOUR, 0),
                job(base + 3, "ACCEPTED", ME, now - HOUR, 0),
                job(base + 4, "ACCEPTED", ME, now + HOUR, now - 60000),
                job(base + 5, "ASSIGNED", ME, now + HOUR, now + 2 * HOUR),
                job(base + 6, "ACCEPTED", 1003, now + HOUR, now + 2 * HOUR)));
        TaskManager.getInstance().storeTaskList(list);
        assertEquals(now + 2 * HOUR, alarmAt(base + 1));
        assertEquals(now + HOUR + 30 * 60000, alarmAt(base + 2));
        for (long id = base + 3; id <= base + 6; id++) {
            assertEquals(-1, alarmAt(id));
        }
        // With the default alert off, a job without a local time gets no alarm, even when added
        // directly.
        SettingsManager.getInstance().setDefualtAlertOn(false);
        ReminderManager.getInstance().addReminder(job(base + 7, "ACCEPTED", ME, now + HOUR, 0));
        assertEquals(-1, alarmAt(base + 7));
    }

    /** A new process: the reminder manager starts again from what was stored. */
    static void restart() throws Exception {
        // Reflection swaps the private static instance for a newly constructed manager, so nothing
        // held in memory by the old one survives.
        Constructor<ReminderManager> c = ReminderManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field f = ReminderManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, c.newInstance());
    }

    @Test
    public void remindersAreArmedAgainAfterABootAndClearedByLogout() throws Exception {
        Task job = job(base + 1, "ACCEPTED", ME, 0, now + 2 * HOUR);
        // The job is saved first so the boot path can find it among the stored jobs. Its start
        // time is 0, so only the local time counts.
        TaskManager.getInstance().save(job);
        ReminderManager.getInstance().addReminder(job);
        assertEquals(now + 2 * HOUR, alarmAt(base + 1));

        // A reboot drops every alarm; the boot broadcast arms the reminder again.
        restart();
        // Cancelling every scheduled alarm stands for the reboot.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(a.operation);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper; idling it runs the boot receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + 2 * HOUR, alarmAt(base + 1));

        // After another restart, logging out still cancels it and turns the boot receiver off.
        restart();
        // The new manager has no in-memory record of the alarm, yet logging out must still cancel
        // it.
        LoginManager.getInstance().setLoginFlag(false);
        assertEquals(-1, alarmAt(base + 1));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootCompletedReceiver.class)));
    }
}
