/*
 * Drives the job screens through Robolectric, against a job server reached over the network. Jobs
 * are created directly through Proxyer.createTask as the currently signed-in user (newJob), and
 * the tests then sign in again, often as a different user, through openJobs, which opens the task
 * list fragment and a tab. rows, status and tap read and click the list, where adapter position 0
 * is a header, so job index k sits at position k + 1. waitUntil alternates running the main looper
 * with sleeping so that replies from network threads get delivered. Job names carry a nanoTime
 * suffix so that jobs left from earlier runs on the same server never match.
 */
package com.solbemex.fleetpro.common.tasks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.GCMIntentService;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.TeamChatSignUp;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.request.JobRequest;
import com.solbemex.fleetpro.common.tasks.model.Task;
import com.solbemex.fleetpro.common.tasks.model.TaskEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.tasks.model.TaskStatus;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEventList;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.tracking.TrackingService;
import com.solbemex.fleetpro.common.type.NetworkProListener;
import com.solbemex.fleetpro.common.ui.UIUtil;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.unmclocator.SlideMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs (menu entry 2) against the stand-in: the list, a new job, the detail actions, reminders and task pushes. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * User ids used as assignedTo values and for lookups; newJob with 0 leaves a job unassigned.
     */
    static final long DANA = 1001, LUIS = 1002, MIA = 1003;

    /** Runs the main looper and the network threads until the check holds, for at most 15 s. */
    static void waitUntil(Callable<Boolean> check) {
        // The check runs before each idle, so a check that is already true returns at once;
        // otherwise there are up to 150 rounds of idle plus 100 ms, about 15 s.
        try {
            for (int i = 0; i < 150 && !check.call(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // The check is evaluated one last time; an AssertionError from here is an Error and
            // passes through the catch unchanged.
            assertTrue("timed out", check.call());
        } catch (Exception e) {
            // Exceptions thrown by the check or by sleep become AssertionErrors, so Callable's
            // checked exception never has to be declared.
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume, so its views and listeners
        // exist on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity a, int id) {
        // Buttons are TextViews too, so this also reads button labels.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void touch(Activity a, int id) {
        // Sends a single ACTION_DOWN at (1, 1) with no ACTION_UP, so only the view's touch
        // handling sees it, not its click listener.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The message of the dialog shown last, or null once it is closed. */
    static String message() {
        // Idling first lets a dialog that was posted to the main looper appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idles before the click so that the dialog exists, and after it so that work posted by the
     * click runs.
     */
    static void yes() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A job the signed-in user sends straight to the stand-in, as from another device; returns the server's copy. */
    static Task newJob(String name, long to, boolean timeJob, long startInMin) {
        // The priority defaults to "NORMAL".
        return newJob(name, to, timeJob, startInMin, "NORMAL");
    }

    static Task newJob(String name, long to, boolean timeJob, long startInMin, String priority) {
        // The start time is now + startInMin × 60000, so 120 minutes gives now + 7,200,000 ms;
        // timeJob picks the TWO_BUTTONS workflow and otherwise ONE_BUTTON.
        Task t = Task.fromJson("{\"name\":\"" + name + "\",\"assignedTo\":" + to + ",\"status\":\"CREATED\",\"priority\":\"" + priority + "\""
                + ",\"workflowType\":\"" + (timeJob ? "TWO_BUTTONS" : "ONE_BUTTON") + "\",\"scheduledStartTime\":"
                + (System.currentTimeMillis() + startInMin * 60000) + ",\"address\":{\"fullAddress\":\"Austin, TX, USA\""
                + ",\"latitude\":30.2672,\"longitude\":-97.7431}}");
        // A one-slot array, so that the listener can store the reply that the waiting lambda
        // reads.
        final String[] reply = new String[1];
        // Success and failure both fill the slot, so the wait ends either way, and a failure shows
        // up when the reply is parsed.
        Proxyer.getInstance().createTask(t, new NetworkProListener() {
            public void onSuccessed(String res) { reply[0] = res; }
            public void onFailed(String error) { reply[0] = error; }
        });
        waitUntil(() -> reply[0] != null);
        try {
            // The server's copy from result.task carries the id the server assigned, which callers
            // use for later lookups.
            return Task.fromJson(new JSONObject(reply[0]).getJSONObject("result").getJSONObject("task").toString());
        } catch (Exception e) {
            // Any parse failure reports the raw reply, including error text from onFailed.
            throw new AssertionError(reply[0]);
        }
    }

    /** Signs in (no push: the sign-in brings the company's users), opens menu entry 2 and the tab, and waits for the job. */
    static SlideMainActivity openJobs(String user, int tab, String job) {
        TeamChatSignUp.signIn(user);
        // A known MIA user marks that the company's user list has loaded after sign-in.
        waitUntil(() -> MemberManager.getInstance().getUser(MIA) != null);
        SlideMainActivity main = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        main.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_TASK_LIST);
        // The tab exists only once the fragment switch has inflated it.
        waitUntil(() -> main.findViewById(tab) != null);
        click(main, tab);
        // Blocks until the named job is listed, so the job must be visible in that tab.
        waitUntil(() -> rows(main, R.id.jobname).contains(job));
        return main;
    }

    static ListView list(SlideMainActivity main) {
        return (ListView) main.findViewById(android.R.id.list);
    }

    /** One text per job row (below the refresh header), from the given view of each row. */
    static List<String> rows(SlideMainActivity main, int viewId) {
        ListView lv = list(main);
        List<String> out = new ArrayList<String>();
        // Starts at 1 to skip the header at position 0; a missing list yields an empty result, and
        // every row is inflated fresh through getView with a null convertView.
        for (int i = 1; lv != null && i < lv.getAdapter().getCount(); i++) {
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(viewId)).getText().toString());
        }
        return out;
    }

    static String status(SlideMainActivity main, String job) {
        int i = rows(main, R.id.jobname).indexOf(job);
        // Uses the same index in the status column, which relies on both reads seeing the same row
        // order.
        return i < 0 ? null : rows(main, R.id.jobstatus).get(i);
    }

    /** Taps the job's row and returns the screen it starts. */
    static Intent tap(SlideMainActivity main, String job) {
        // Adding 1 converts the row index back to the adapter position the header shifted it to.
        list(main).performItemClick(null, rows(main, R.id.jobname).indexOf(job) + 1, 0);
        // Returns the intent of the screen the tap started, or null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    static JobDetailActivity detail(SlideMainActivity main, String job) {
        JobDetailActivity d = start(JobDetailActivity.class, tap(main, job));
        // A history row appearing marks that the detail has finished loading.
        waitUntil(() -> ((ViewGroup) d.findViewById(R.id.job_history)).getChildCount() > 0);
        return d;
    }

    static void refresh(SlideMainActivity main) {
        // Clicks the view that the adapter returns for position 0, which is the header row.
        list(main).getAdapter().getView(0, null, list(main)).performClick();
    }

    /** Opens the time picker of the field, sets it and presses Done. */
    static void pickTime(Activity a, int field, long time) {
        touch(a, field);
        // Puts the date and time pickers on the given time before Done applies them; a rejected
        // time produces a dialog that message() can read.
        UIUtil.time2Picker(time, (DatePicker) a.findViewById(R.id.date_field), (TimePicker) a.findViewById(R.id.time_field));
        click(a, R.id.btn_done);
    }

    /** Opens the assignee grid and taps the named worker. */
    static GridView pickWorker(AddJobActivity add, String name) {
        touch(add, R.id.job_assign_to);
        // The grid is the first child of select_content, which the touch on the assignee field
        // fills.
        GridView grid = (GridView) ((ViewGroup) add.findViewById(R.id.select_content)).getChildAt(0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // Every cell whose name matches is clicked, not only the first one.
            if (((TextView) cell.findViewById(R.id.worker_name)).getText().toString().equals(name)) {
                cell.performClick();
            }
        }
        return grid;
    }

    /**
     * Signs in as the creator account and makes four jobs: one unassigned, two for different
     * workers with different start times, and one HIGH priority.
     */
    @Test
    public void listShowsTabsSortsRefreshesAndOpensJobs() {
        TeamChatSignUp.signIn("dana");
        String n = "List " + System.nanoTime();
        newJob(n + " draft", 0, false, 60);
        newJob(n + " luis", LUIS, false, 60);
        newJob(n + " mia", MIA, false, 180);
        newJob(n + " urgent", MIA, false, 240, "HIGH");
        SlideMainActivity main = openJobs("dana", R.id.jobs_my_desk, n + " draft");

        // My Desk holds the unassigned job, Sent the assigned ones.
        assertEquals("Created", status(main, n + " draft"));
        assertNull(status(main, n + " luis"));
        click(main, R.id.jobs_sent);
        assertEquals("Assigned", status(main, n + " luis"));
        assertNull(status(main, n + " draft"));
        // The manager's counts are those of the tab shown.
        List<String> states = rows(main, R.id.jobstatus);
        // The count is Assigned plus Delivered among those rows, so three Assigned and no
        // Delivered rows give "3".
        assertEquals("" + (frequency(states, "Assigned") + frequency(states, "Delivered")), text(main, R.id.num_assigned));

        // Sort by time: the later start first; by assignee: Luis before Mia; high priority always on top.
        click(main, R.id.sort_btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sort_action_layout).getVisibility());
        click(main, R.id.sort_by_time);
        List<String> sent = rows(main, R.id.jobname);
        // The 180-minute job is listed ahead of the 60-minute one.
        assertTrue(sent.indexOf(n + " mia") < sent.indexOf(n + " luis"));
        click(main, R.id.sort_by_assignee);
        sent = rows(main, R.id.jobname);
        assertTrue(sent.indexOf(n + " luis") < sent.indexOf(n + " mia"));
        // The HIGH job comes before the others even under the assignee sort.
        assertTrue(sent.indexOf(n + " urgent") < sent.indexOf(n + " luis"));

        // Pull to refresh brings a job made elsewhere.
        newJob(n + " later", LUIS, false, 30);
        assertNull(status(main, n + " later"));
        refresh(main);
        waitUntil(() -> status(main, n + " later") != null);

        // A sent job opens its detail; an unassigned one opens the editor.
        Intent open = tap(main, n + " luis");
        assertEquals(JobDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen receives the job as JSON in the "KEY_CURRENT_TASK" extra.
        assertEquals(n + " luis", Task.fromJson(open.getStringExtra("KEY_CURRENT_TASK")).getName());
        click(main, R.id.jobs_my_desk);
        assertEquals(AddJobActivity.class.getName(), tap(main, n + " draft").getComponent().getClassName());
    }

    @Test
    public void newJobChecksTheFormKeepsADraftAndIsSent() {
        String n = "New " + System.nanoTime();
        TeamChatSignUp.signIn("dana");
        // Assigned to LUIS, so the worker account's desk has a row for openJobs to wait on.
        newJob(n + " seen", LUIS, false, 60);
        SlideMainActivity main = openJobs("luis", R.id.jobs_my_desk, n + " seen");
        // The reference is kept so that the wait below can detect that the editor has loaded a new
        // status list object.
        TaskUserEventList old = MemberManager.getInstance().loadUserStatusList();
        shadowOf(main).clickMenuItem(R.id.add_job);
        AddJobActivity add = start(AddJobActivity.class, shadowOf(main).getNextStartedActivity());
        waitUntil(() -> MemberManager.getInstance().loadUserStatusList() != old);

        // Each submit reports the first missing field, in the order name, alert time, then
        // assignee.
        click(add, R.id.job_submit_btn);
        assertEquals(add.getString(R.string.task_name_empty_error), message());
        type(add, R.id.job_name, n);
        ((ToggleButton) add.findViewById(R.id.jobs_not_started_by_alert)).setChecked(true);
        click(add, R.id.job_submit_btn);
        assertEquals(add.getString(R.string.task_time_alert_empty_error), message());
        ((ToggleButton) add.findViewById(R.id.jobs_not_started_by_alert)).setChecked(false);
        click(add, R.id.job_submit_btn);
        assertEquals(add.getString(R.string.task_assigner_empty_error), message());
        // A time one hour in the past is rejected.
        pickTime(add, R.id.jobs_time, System.currentTimeMillis() - 3600000);
        assertEquals(add.getString(R.string.error_time_older_than_current), message());
        // Rounded down to the minute, then two hours added: 10:17:42.5 becomes 10:17:00 + 2 h =
        // 12:17:00, which a minute-precision picker can hold exactly, as the check on the stored
        // start time requires.
        long start = System.currentTimeMillis() / 60000 * 60000 + 7200000;
        pickTime(add, R.id.jobs_time, start);
        assertEquals(TimeUtil.getDateFormat(start), text(add, R.id.jobs_time));
        ((ToggleButton) add.findViewById(R.id.jobs_not_started_by_alert)).setChecked(true);
        // The alert is set 1,800,000 ms, that is 30 minutes, after the start.
        pickTime(add, R.id.jobs_alert_time, start + 1800000);

        // Each worker is shown with their own last event (Luis's grid starts with himself).
        GridView grid = pickWorker(add, "Mia");
        List<TaskUserEvent> events = MemberManager.getInstance().loadUserStatusList().getList();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Assumes grid cell i matches member i of getMembers().
            long id = Long.parseLong(MemberManager.getInstance().getMembers().get(i).getUserId());
            TaskUserEvent e = TaskUserEventList.getTaskUserEvent(events, id);
            // A worker with no event has an empty status text.
            assertEquals(e == null ? "" : TaskEvent.getString(e.getEvent()), ((TextView) grid.getAdapter()
                    .getView(i, null, grid).findViewById(R.id.worker_status_text)).getText().toString());
        }
        assertEquals("Mia", text(add, R.id.job_assign_to));

        // The address comes from the place suggestions.
        AutoCompleteTextView address = (AutoCompleteTextView) add.findViewById(R.id.jobs_address);
        address.setText("Round Ro");
        // Suggestions arrive asynchronously after typing.
        waitUntil(() -> address.getAdapter().getCount() > 0);
        assertEquals("Round Rock, TX, USA", address.getAdapter().getItem(0));
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // mAddress is filled asynchronously after a suggestion is picked.
        waitUntil(() -> add.mAddress != null);
        type(add, R.id.jobs_note, "Dock 3");
        ((ToggleButton) add.findViewById(R.id.jobs_time_job)).setChecked(true);
        ((ToggleButton) add.findViewById(R.id.jobs_high_priority)).setChecked(true);

        // Save keeps a local draft only; it lands on My Desk, opens again in the editor and is sent from there.
        shadowOf(add).clickMenuItem(AddJobActivity.MENU_SAVE_TASK);
        assertTrue(add.isFinishing());
        // Clicking the tab reloads the list so the saved draft appears.
        click(main, R.id.jobs_my_desk);
        assertEquals("Created", status(main, n));
        // A draft row opens in the editor, prefilled.
        AddJobActivity draft = start(AddJobActivity.class, tap(main, n));
        assertEquals("Mia", text(draft, R.id.job_assign_to));
        click(draft, R.id.job_submit_btn);
        waitUntil(draft::isFinishing);
        click(main, R.id.jobs_sent);
        assertEquals("Assigned", status(main, n));
        Task t = null;
        for (Task s : TaskManager.getInstance().getMySentJos().getList()) {
            // The last job with that name wins; t stays null when none matches.
            t = s.getName().equals(n) ? s : t;
        }
        assertEquals(MIA, t.getAssignedTo());
        assertEquals(start, t.getScheduledStartTime().longValue());
        // Checks the time of the first alert configuration.
        assertEquals(start + 1800000, (long) t.getAlertConfiguration().iterator().next().getAlertTime());
        assertEquals("Round Rock, TX, USA", t.getAddress().getFullAddress());
        assertEquals("Dock 3", t.getDescription());
        // The two toggles set earlier are stored as a time job and as high priority.
        assertTrue(t.isTimeTask() && t.isHighPrority());

        // Another draft is deleted locally after a confirmation.
        shadowOf(main).clickMenuItem(R.id.add_job);
        AddJobActivity other = start(AddJobActivity.class, shadowOf(main).getNextStartedActivity());
        type(other, R.id.job_name, n + " drop");
        shadowOf(other).clickMenuItem(AddJobActivity.MENU_SAVE_TASK);
        click(main, R.id.jobs_my_desk);
        other = start(AddJobActivity.class, tap(main, n + " drop"));
        // Deleting needs the confirmation that yes() accepts.
        shadowOf(other).clickMenuItem(AddJobActivity.MENU_DELETE_TASK);
        yes();
        assertTrue(other.isFinishing());
        click(main, R.id.jobs_my_desk);
        assertNull(status(main, n + " drop"));
    }

    @Test
    public void workerAcceptsStartsCompletesAndRejects() {
        TeamChatSignUp.signIn("dana");
        JobRequest.getInstance().sync();
        // Waits until the creator's task 7002 is on the device before the sign-in switches
        // accounts.
        waitUntil(() -> TaskManager.getInstance().getTask(7002) != null);
        String n = "Work " + System.nanoTime();
        newJob(n + " timed", LUIS, true, 120);
        // Kept so its id can be looked up after the rejection.
        Task refused = newJob(n + " refused", LUIS, false, 120);
        SlideMainActivity main = openJobs("luis", R.id.jobs_my_desk, n + " refused");
        // The worker sees no counts, and Dana's jobs (7002 is Mia's) left the device with her account.
        assertEquals(View.GONE, main.findViewById(R.id.jobsummarylayout).getVisibility());
        assertNull(TaskManager.getInstance().getTask(7002));

        JobDetailActivity d = detail(main, n + " timed");
        assertEquals("Luis", text(d, R.id.job_assign_to));
        assertEquals("Austin, TX, USA", text(d, R.id.jobs_address));
        // A time job shows the yes string.
        assertEquals(d.getString(R.string.yes), text(d, R.id.jobs_time_job));
        View first = ((ViewGroup) d.findViewById(R.id.job_history)).getChildAt(0);
        // The oldest history entry is creation, and it names the creator.
        assertEquals(TaskEvent.getString(TaskEvent.CREATED), ((TextView) first.findViewById(R.id.operate_description)).getText());
        assertEquals("Dana", ((TextView) first.findViewById(R.id.operater)).getText());
        click(d, R.id.address_drive_to);
        // Drive-to starts some other activity.
        assertNotNull(shadowOf(d).getNextStartedActivity());

        click(d, R.id.btn_accept_job);
        waitUntil(() -> text(d, R.id.job_status).equals("Accepted"));
        click(d, R.id.job_operate_btn);
        waitUntil(() -> text(d, R.id.job_status).equals("Inprogress"));
        // Waits for the job's timer to move off zero.
        waitUntil(() -> !text(d, R.id.current_time).equals(TimeUtil.getTime(0)));
        assertEquals(d.getString(R.string.complete_job), text(d, R.id.job_operate_btn));
        // The list only shows the new status after a refresh.
        refresh(main);
        waitUntil(() -> "Inprogress".equals(status(main, n + " timed")));
        click(d, R.id.job_operate_btn);
        waitUntil(d::isFinishing);
        click(main, R.id.jobs_done);
        assertEquals("Completed", status(main, n + " timed"));

        // A refusal needs a reason; the job leaves the desk and the stand-in holds it as rejected.
        click(main, R.id.jobs_my_desk);
        JobDetailActivity r = detail(main, n + " refused");
        click(r, R.id.btn_reject_job);
        // Rejecting without a note prompts for one.
        assertEquals(r.getString(R.string.no_note_prompt), message());
        type(r, R.id.jobs_feedback_text, "Truck broke down");
        click(r, R.id.btn_reject_job);
        waitUntil(r::isFinishing);
        refresh(main);
        // Both conditions must hold: the job is still stored locally and its row has left the
        // desk.
        waitUntil(() -> TaskManager.getInstance().getTask(refused.getId()) != null && status(main, n + " refused") == null);
        assertEquals(TaskStatus.REJECTED, TaskManager.getInstance().getTask(refused.getId()).getStatus());
    }

    @Test
    public void creatorReassignsEditsClonesAndDeletes() {
        String n = "Own " + System.nanoTime();
        TeamChatSignUp.signIn("dana");
        // Assigned to the creator itself, so it sits on the creator's own desk.
        Task own = newJob(n, DANA, false, 120);
        SlideMainActivity main = openJobs("dana", R.id.jobs_my_desk, n);
        JobDetailActivity d = detail(main, n);
        // Rejecting one's own job with a note moves it to Rejected.
        type(d, R.id.jobs_feedback_text, "No time");
        click(d, R.id.btn_reject_job);
        waitUntil(d::isFinishing);
        refresh(main);
        waitUntil(() -> "Rejected".equals(status(main, n)));

        // Rejected: the creator may send it on again or delete it.
        JobDetailActivity rejected = detail(main, n);
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.job_reassign_action).getVisibility());
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.btn_delete_job).getVisibility());
        click(rejected, R.id.btn_reassign_job);
        AddJobActivity add = start(AddJobActivity.class, shadowOf(rejected).getNextStartedActivity());
        pickWorker(add, "Mia");
        click(add, R.id.job_submit_btn);
        // Assignment is checked in the stored task rather than in the list.
        waitUntil(() -> TaskManager.getInstance().getTask(own.getId()).getAssignedTo() == MIA);
        click(main, R.id.jobs_sent);
        assertEquals("Assigned", status(main, n));

        // Edit an active job that has not started.
        d = detail(main, n);
        shadowOf(d).clickMenuItem(JobDetailActivity.MENU_EDIT_TASK);
        add = start(AddJobActivity.class, shadowOf(d).getNextStartedActivity());
        // The assignee cannot be changed while editing.
        assertFalse(add.findViewById(R.id.job_assign_to).isEnabled());
        type(add, R.id.job_name, n + " v2");
        click(add, R.id.job_submit_btn);
        waitUntil(() -> TaskManager.getInstance().getTask(own.getId()).getName().equals(n + " v2"));

        // Two clones kept as drafts are two jobs.
        click(main, R.id.jobs_sent);
        // The renamed job is reopened from Sent; clones are made from its detail.
        JobDetailActivity edited = detail(main, n + " v2");
        for (int i = 0; i < 2; i++) {
            shadowOf(edited).clickMenuItem(JobDetailActivity.MENU_CLONE_TASK);
            add = start(AddJobActivity.class, shadowOf(edited).getNextStartedActivity());
            assertEquals(n + " v2", text(add, R.id.job_name));
            shadowOf(add).clickMenuItem(AddJobActivity.MENU_SAVE_TASK);
        }
        click(main, R.id.jobs_my_desk);
        List<String> desk = rows(main, R.id.jobname);
        // The distance from the first to the last matching row, plus one: matches at rows 3 and 4
        // give 4 − 3 + 1 = 2.
        assertEquals(2, desk.lastIndexOf(n + " v2") - desk.indexOf(n + " v2") + 1);

        // Delete cancels it on the stand-in; it moves to Done.
        shadowOf(edited).clickMenuItem(JobDetailActivity.MENU_DELETE_TASK);
        yes();
        waitUntil(edited::isFinishing);
        click(main, R.id.jobs_done);
        // The refresh brings in the Cancelled status.
        refresh(main);
        waitUntil(() -> "Cancelled".equals(status(main, n + " v2")));
    }

    @Test
    public void reminderOnAnAcceptedJobRingsAndOpensTheList() throws Exception {
        // As in a new process, the sign-in starts tracking, whose notification holds an intent equal to the reminder's.
        if (TrackingService.getService() != null)
            TrackingService.getService().onDestroy();
        // Signs in as the creator account so that newJob sends the job to LUIS.
        TeamChatSignUp.signIn("dana");
        String n = "Remind " + System.nanoTime();
        // A time job starting in 240 minutes.
        Task job = newJob(n, LUIS, true, 240);
        SlideMainActivity main = openJobs("luis", R.id.jobs_my_desk, n);
        JobDetailActivity d = detail(main, n);
        click(d, R.id.btn_accept_job);
        waitUntil(() -> TaskManager.getInstance().getTask(job.getId()).getStatus() == TaskStatus.ACCEPTED);

        ((ToggleButton) d.findViewById(R.id.task_reminder)).setChecked(true);
        // One hour ahead, rounded down to the minute, so the alarm time is exactly at.
        long at = System.currentTimeMillis() / 60000 * 60000 + 3600000;
        pickTime(d, R.id.jobs_reminder_time, at);
        assertEquals(TimeUtil.getDateFormat(at), text(d, R.id.jobs_reminder_time));

        AlarmManager am = (AlarmManager) d.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = null;
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Picks the alarm whose intent action is the reminder prefix plus the job id; the last
            // match wins, and alarm stays null when none matches.
            alarm = ("ACTION_REMINDERS_TASK_ID" + job.getId()).equals(shadowOf(a.operation).getSavedIntent().getAction()) ? a : alarm;
        }
        assertEquals(at, alarm.triggerAtTime);
        // Fires the reminder as the alarm would.
        alarm.operation.send();
        // Idling runs the work the fired intent posted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) d.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification is taken to be the reminder.
        Notification note = shown.get(shown.size() - 1);
        assertEquals(n + " " + d.getString(R.string.task_not_start), shadowOf(note).getContentText().toString());
        // Starting the main screen from the notification's intent must land on the task list
        // fragment.
        SlideMainActivity opened = start(SlideMainActivity.class, shadowOf(note.contentIntent).getSavedIntent());
        assertTrue(opened.isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_TASK_LIST));
    }

    @Test
    public void taskPushRedrawsTheOpenList() {
        TeamChatSignUp.signIn("dana");
        String n = "Push " + System.nanoTime();
        newJob(n + " a", LUIS, false, 60);
        SlideMainActivity main = openJobs("dana", R.id.jobs_sent, n + " a");
        // Created after the list opened, so it is absent until something reloads the list.
        newJob(n + " b", MIA, false, 60);
        assertNull(status(main, n + " b"));
        // Starts the push service with a RECEIVE intent whose Module is TASK, with flags 0 and
        // start id 1; the list must then redraw without a manual refresh.
        Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("Module", "TASK").putExtra("Message", "New job")).create().startCommand(0, 1);
        waitUntil(() -> "Assigned".equals(status(main, n + " b")));
    }
}
