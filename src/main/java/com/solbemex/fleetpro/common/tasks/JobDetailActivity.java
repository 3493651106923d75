/*
 * Shows one task's details and offers only the actions its current status allows. onCreate parses
 * the task from the intent, fillJobValue fills the read-only fields, and initActionUI wires the
 * buttons. updateJobActionUI maps the task's TaskStatus to a panel mode, and updateSelectActionUI
 * shows or hides the matching parts of selectLayout. Each action (accept, reject, start, complete,
 * delete) shows a progress dialog and sends a request through Proxyer. On success, its listener
 * replaces currentTask with the server's copy, stores it through TaskManager, and switches the
 * panel on the UI thread. A one-second Timer shows elapsed time while the task is in progress, and
 * a picked reminder time is saved locally and scheduled through ReminderManager.
 */
package com.solbemex.fleetpro.common.tasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.tasks.model.Address;
import com.solbemex.fleetpro.common.tasks.model.Task;
import com.solbemex.fleetpro.common.tasks.model.TaskAlertConfig;
import com.solbemex.fleetpro.common.tasks.model.TaskEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.tasks.model.TaskStatus;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEventList;
import com.solbemex.fleetpro.common.tasks.reminder.ReminderManager;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkProListener;
import com.solbemex.fleetpro.common.ui.UIUtil;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * handle All Task Jobs status : created, assigned, delivered : accept, reject
 * accepted : start, complete, inprogress : complete, rejected : reassign, delete
 * others : all disable
 * 
 */

public class JobDetailActivity extends BaseActivity implements View.OnClickListener,
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, Animation.AnimationListener {
    /**
     * Bundle key under which onSaveInstanceState stores the task as JSON; onRestoreInstanceState
     * reads it back from the same key.
     */
    public static final String KEY_BACKUP_TASK_FLAG = "KEY_BACKUP_TASK_FLAG";
    /**
     * Intent extra holding the task as JSON. It is read in onCreate and also used to pass the task
     * to AddJobActivity for edit and clone.
     */
    public static final String KEY_CURRENT_TASK = "KEY_CURRENT_TASK";

    /**
     * Panel modes for updateSelectActionUI, not TaskStatus values. updateJobActionUI picks one
     * from the task status: REJECTED gives -1, CREATED/ASSIGNED/DELIVERED give 0, and so on.
     */
    public static final int STATUS_NEED_REASSIGN = -1;
    public static final int STATUS_REJECT_ACCPET_UI = 0;
    public static final int STATUS_START_UI = 1;
    public static final int STATUS_STARTED_UI = 2;
    public static final int STATUS_COMPELE_UI = 3;
    public static final int STATUS_REMINDER_TIME_UI = 4;
    public static final int STATUS_REJECTED_COMPLETED_UI = 5;
    /**
     * Menu item ids. onCreateOptionsMenu also uses each id as the item's order, so clone (1) sorts
     * before edit (2) and delete (3).
     */
    public static final int MENU_CLONE_TASK = 1;
    public static final int MENU_EDIT_TASK = 2;
    public static final int MENU_DELETE_TASK = 3;

    /**
     * The task being displayed. It stays null only if the intent carries no task JSON, yet
     * initActionUI, updateJobActionUI and onResume dereference it without a check, so the screen
     * requires a task extra. Successful accept, start, complete and delete responses replace it
     * with the server's copy.
     */
    private Task currentTask = null;
    private LinearLayout selectLayout;
    private LinearLayout historyLayout;
    private TextView mCurtTimeView;
    private TextView mWorkTimeView;
    /**
     * Reminder time in epoch millis. It stays 0 until fillJobValue finds a stored local reminder
     * or updateDateValue builds one from the pickers.
     */
    private long jobRemindTime = 0;
    /**
     * Non-null only while the in-progress clock is ticking. Every path that stops the clock
     * cancels it and sets it back to null, so STATUS_STARTED_UI can create a fresh one without
     * ever running two at once.
     */
    private Timer mTimer = null;
    /**
     * The bottom_up animation, loaded once and replayed to bring the action panel in. Its listener
     * is this activity, and onAnimationStart is what makes selectLayout visible.
     */
    private Animation selectAnimation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobs_detail);
        setTitle(R.string.jobs_detail);

        // In landscape the activity finishes right away, before any view is looked up, so none of
        // the fields below are set in that case.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        } else {
            if (getIntent() != null) {
                // A missing or empty extra leaves currentTask null.
                String taskJson = getIntent().getStringExtra(KEY_CURRENT_TASK);
                if (taskJson != null && taskJson.length() > 0) {
                    currentTask = Task.fromJson(taskJson);
                }
            }
            selectLayout = (LinearLayout) findViewById(R.id.select_layout);
            historyLayout = (LinearLayout) findViewById(R.id.job_history);
            mCurtTimeView = (TextView) findViewById(R.id.current_time);
            mWorkTimeView = (TextView) findViewById(R.id.job_work_time);
            // The animation must exist before initActionUI, because the focus and touch listeners
            // start it.
            selectAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            selectAnimation.setAnimationListener(this);
            // selectLayout must be assigned before these calls, since initActionUI and
            // updateSelectActionUI look up every action view inside it. getJobHistory sends
            // nothing when the task is null.
            fillJobValue();
            initActionUI();
            getJobHistory(currentTask);
            FlurryLog.addLog("VIEW_TASK_DETAIL");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With no task, nothing is saved and the restore step finds no key.
        if (currentTask != null) {
            outState.putString(KEY_BACKUP_TASK_FLAG, currentTask.toJson());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate, so the restored task is the one later actions, menu
        // checks and onResume use. A missing key leaves the task parsed from the intent in place.
        String taskJson = savedInstanceState.getString(KEY_BACKUP_TASK_FLAG);
        if (taskJson != null) {
            currentTask = Task.fromJson(taskJson);
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the per-second clock before the normal back handling closes the screen.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onBackPressed();
    }

    /**
     * Switches the action panel to one mode. Only the views a case names are touched; the others
     * keep their current visibility. So the result depends on earlier calls: for example,
     * STATUS_COMPELE_UI hides action_title, and only STATUS_REMINDER_TIME_UI makes it visible
     * again.
     */
    private void updateSelectActionUI(int status) {
        switch (status) {
            // Rejected task: only the reassign panel is shown. The delete button appears only when
            // the current user created the task, as checked by isRejectedTask.
            case STATUS_NEED_REASSIGN:
                findViewById(R.id.time_reminder_layout).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_feedback_actoin).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_select_time).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_detail_action).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_reassign_action).setVisibility(View.VISIBLE);
                if (isRejectedTask()) {
                    selectLayout.findViewById(R.id.btn_delete_job).setVisibility(View.VISIBLE);
                } else {
                    selectLayout.findViewById(R.id.btn_delete_job).setVisibility(View.GONE);
                }
                break;
            // Not yet answered: shows the accept/reject feedback panel, where a note is required
            // before rejecting.
            case STATUS_REJECT_ACCPET_UI:
                findViewById(R.id.time_reminder_layout).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_feedback_actoin).setVisibility(View.VISIBLE);
                selectLayout.findViewById(R.id.job_select_time).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_detail_action).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_reassign_action).setVisibility(View.GONE);
                break;
            // Accepted time task: shows the operate button (start) and refreshes the status text
            // from the current task.
            case STATUS_START_UI:
                findViewById(R.id.time_reminder_layout).setVisibility(View.VISIBLE);
                selectLayout.findViewById(R.id.job_feedback_actoin).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_select_time).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_detail_action).setVisibility(View.VISIBLE);
                selectLayout.findViewById(R.id.job_reassign_action).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.job_status)).setText(TaskStatus
                        .getString(currentTask.getStatus()));
                break;
            case STATUS_STARTED_UI:
                // Shows zero elapsed time until the first timer tick replaces it.
                mCurtTimeView.setText(TimeUtil.getTime(0)); // Reset
                // Repeated calls in this mode reuse the running timer instead of stacking another
                // one.
                if (mTimer == null) {
                    mTimer = new Timer();
                    // The first run is immediate, then repeats every 1000 ms on the Timer's own
                    // thread. View updates are therefore posted with runOnUiThread. Example:
                    // started at 10:00:00 and now 10:01:05 gives diff = 65000 ms, which is
                    // formatted into both text views.
                    mTimer.schedule(new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    long diff = System.currentTimeMillis()
                                            - currentTask.getActualStartTime();
                                    mCurtTimeView.setText(TimeUtil.getTime(diff));
                                    // The work-time text is only updated for a positive
                                    // difference. If the device clock is behind the recorded start
                                    // time, it keeps its previous text.
                                    if (diff > 0) {
                                        mWorkTimeView.setText(TimeUtil.getTimeSec(diff, false));
                                    }
                                }
                            });
                        }
                    }, 0, 1000);
                }
                findViewById(R.id.time_reminder_layout).setVisibility(View.GONE);
                ((Button) findViewById(R.id.job_operate_btn)).setText(R.string.complete_job);
                selectLayout.findViewById(R.id.job_feedback_actoin).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_select_time).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_reassign_action).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_detail_action).setVisibility(View.VISIBLE);
                ((TextView) selectLayout.findViewById(R.id.action_title))
                        .setText(R.string.mark_complete_prompt);
                ((TextView) findViewById(R.id.job_status)).setText(TaskStatus
                        .getString(currentTask.getStatus()));
                ((TextView) findViewById(R.id.job_stared_time))
                        .setText(TimeUtil.getTimeWithAMPMFormat(currentTask.getActualStartTime().longValue()));
                break;
            case STATUS_COMPELE_UI:
                // Leaving the started mode stops the clock so it no longer writes to the views.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                // A time task hides the reminder row here; any other task shows it.
                if (currentTask.isTimeTask()) {
                    findViewById(R.id.time_reminder_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.time_reminder_layout).setVisibility(View.VISIBLE);
                }
                selectLayout.findViewById(R.id.action_title).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.task_time_status).setVisibility(View.GONE);
                ((Button) findViewById(R.id.job_operate_btn)).setText(R.string.complete_job);
                findViewById(R.id.job_feedback_actoin).setVisibility(View.GONE);
                findViewById(R.id.job_select_time).setVisibility(View.GONE);
                findViewById(R.id.job_detail_action).setVisibility(View.VISIBLE);
                selectLayout.findViewById(R.id.job_reassign_action).setVisibility(View.GONE);
                break;
            // Reminder-picking mode: shows the pickers and the reminder layout, and hides the
            // action panels. It does not change time_reminder_layout.
            case STATUS_REMINDER_TIME_UI:
                findViewById(R.id.reminder_time_layout).setVisibility(View.VISIBLE);
                selectLayout.findViewById(R.id.action_title).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.action_title)).setText(R.string.choose_time);
                findViewById(R.id.job_feedback_actoin).setVisibility(View.GONE);
                findViewById(R.id.job_detail_action).setVisibility(View.GONE);
                selectLayout.findViewById(R.id.job_reassign_action).setVisibility(View.GONE);
                findViewById(R.id.job_select_time).setVisibility(View.VISIBLE);
                break;
            // Hides the whole panel. Only onAnimationStart sets selectLayout back to visible.
            case STATUS_REJECTED_COMPLETED_UI:
                selectLayout.setVisibility(View.GONE);
                findViewById(R.id.time_reminder_layout).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the read-only task fields once. A null task leaves every view as laid out.
     */
    private void fillJobValue() {
        if (currentTask != null) {
            ((TextView) findViewById(R.id.job_name)).setText(currentTask.getName());
            // An assignee id of 0, or a scheduled start of 0, means no value; that field keeps its
            // layout text.
            if (currentTask.getAssignedTo() != 0) {
                ((TextView) findViewById(R.id.job_assign_to)).setText(MemberManager.getInstance()
                        .getUserByID(currentTask.getAssignedTo()));
            }
            if (currentTask.getScheduledStartTime().longValue() != 0) {
                ((TextView) findViewById(R.id.jobs_time)).setText(TimeUtil
                        .getDateFormat(currentTask.getScheduledStartTime().longValue()));
            }
            // Address
            Address address = currentTask.getAddress();
            // Falls back to the no_data text when the task has no address.
            String addressStr = getString(R.string.no_data);
            if (address != null) {
                addressStr = address.getFullAddress();
            }
            ((TextView) findViewById(R.id.jobs_address)).setText(addressStr);

            // Note - description
            ((TextView) findViewById(R.id.jobs_note)).setText(currentTask.getDescription());

            // Time job
            int timeJobID = (currentTask.isTimeTask()) ? R.string.yes : R.string.no;
            ((TextView) findViewById(R.id.jobs_time_job)).setText(timeJobID);

            // alert time
            HashSet<TaskAlertConfig> alertConfigs = (HashSet<TaskAlertConfig>) currentTask.getAlertConfiguration();
            // The alert row is shown only to the assignee and only when at least one alert
            // configuration exists; the first one returned by the iterator is displayed.
            if (MemberManager.getInstance().isMyId(currentTask.getAssignedTo())
                    && alertConfigs.size() > 0) {
                Iterator<TaskAlertConfig> iterator = alertConfigs.iterator();
                TaskAlertConfig config = iterator.next();
                findViewById(R.id.jobs_alert_time_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.jobs_alert_time)).setText(TimeUtil
                        .getDateFormat(config.getAlertTime().longValue()));
            } else {
                findViewById(R.id.jobs_alert_time_layout).setVisibility(View.GONE);
            }

            // Priority
            int priorityResId = currentTask.isHighPrority() ? R.string.high_priority
                    : R.string.normal_priority;
            ((TextView) findViewById(R.id.jobs_high_priority)).setText(priorityResId);

            // Preloads the stored reminder so the field and jobRemindTime agree before the pickers
            // are ever opened.
            if (currentTask.hasLocalReminderTime()) {
                jobRemindTime = currentTask.getLocalReminderTime();
                ((EditText) findViewById(R.id.jobs_reminder_time)).setText(TimeUtil
                        .getDateFormat(currentTask.getLocalReminderTime()));
            }
        }
    }

    /**
     * Sets the panel for the current status first, then attaches listeners. The action buttons are
     * looked up inside selectLayout, while drive-to and the reminder views come from the whole
     * layout.
     */
    private void initActionUI() {
        updateJobActionUI();
        // button event
        ((Button) selectLayout.findViewById(R.id.btn_accept_job)).setOnClickListener(this);
        ((Button) selectLayout.findViewById(R.id.btn_reject_job)).setOnClickListener(this);
        ((Button) selectLayout.findViewById(R.id.job_operate_btn)).setOnClickListener(this);
        ((Button) selectLayout.findViewById(R.id.btn_reassign_job)).setOnClickListener(this);
        ((Button) selectLayout.findViewById(R.id.btn_delete_job)).setOnClickListener(this);
        findViewById(R.id.address_drive_to).setOnClickListener(this);
        // address icon animation
        Address address = currentTask.getAddress();
        // The address icon only animates when the address is valid, which is the same condition
        // onClick needs to start navigation.
        if (address != null && address.isValid()) {
            final ImageView animationTarget = (ImageView) findViewById(R.id.address_icon);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_center);
            animationTarget.startAnimation(animation);
        }
        // switch button for reminder
        ((ToggleButton) findViewById(R.id.task_reminder))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning the switch on reveals the reminder layout, hides the keyboard
                        // and moves focus to selectLayout. Turning it off hides the layout and
                        // re-derives the panel from the task status.
                        if (isChecked) {
                            findViewById(R.id.reminder_time_layout).setVisibility(View.VISIBLE);
                            Util.hideKeySoftInput(JobDetailActivity.this);
                            selectLayout.requestFocus();
                        } else {
                            findViewById(R.id.reminder_time_layout).setVisibility(View.GONE);
                            updateJobActionUI();
                        }
                    }
                });

        ((EditText) findViewById(R.id.jobs_reminder_time)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens picker mode and slides the panel in. Losing focus returns to
                // the panel for the task's status.
                if (hasFocus) {
                    updateSelectActionUI(STATUS_REMINDER_TIME_UI);
                    Util.hideKeySoftInput(JobDetailActivity.this);
                    fillTimeContent();
                    selectLayout.startAnimation(selectAnimation);
                } else {
                    updateJobActionUI();
                }
            }
        });
        // touch event
        ((EditText) findViewById(R.id.jobs_reminder_time)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on every touch event of the field, not just a tap, and returns true so the
                // EditText never gets its own touch handling. The pickers are opened here instead
                // of text editing.
                updateSelectActionUI(STATUS_REMINDER_TIME_UI);
                Util.hideKeySoftInput(JobDetailActivity.this);
                fillTimeContent();
                v.requestFocus();
                selectLayout.startAnimation(selectAnimation);
                return true;
            }
        });
    }

    private void fillTimeContent() {
        // The time picker starts at the current hour (the minute is left as it is), and the date
        // picker starts at today.
        Calendar calender = Calendar.getInstance();
        selectLayout.findViewById(R.id.select_action_bar).setVisibility(View.VISIBLE);
        // init time picker
        TimePicker timePicker = (TimePicker) findViewById(R.id.time_field);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calender.get(Calendar.HOUR_OF_DAY));
        timePicker.setOnTimeChangedListener(this);
        // init date picker
        DatePicker datePicker = (DatePicker) findViewById(R.id.date_field);
        // The year is hidden; updateDateValue uses the current year, or the next one for a month
        // already past.
        Util.findAndHideDateYear(datePicker);
        int curYears = calender.get(Calendar.YEAR);
        int curMonth = calender.get(Calendar.MONTH);
        int currDay = calender.get(Calendar.DAY_OF_MONTH);
        datePicker.init(curYears, curMonth, currDay, this);
        // button done
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDateValue();
                updateJobActionUI();
            }
        });
    }

    /**
     * Hides the picker bar and time section, then chooses a mode. For example, ACCEPTED with a
     * time task gives STATUS_START_UI, and ACCEPTED without one gives STATUS_COMPELE_UI. Any
     * status not listed, such as a completed one, hides the panel.
     */
    private void updateJobActionUI() {
        selectLayout.findViewById(R.id.select_action_bar).setVisibility(View.GONE);
        findViewById(R.id.job_select_time).setVisibility(View.GONE);
        TaskStatus status = currentTask.getStatus();
        if (status == TaskStatus.CREATED || status == TaskStatus.ASSIGNED
                || status == TaskStatus.DELIVERED) {
            updateSelectActionUI(STATUS_REJECT_ACCPET_UI);
        } else if (status == TaskStatus.ACCEPTED) {
            if (currentTask.isTimeTask()) {
                updateSelectActionUI(STATUS_START_UI);
            } else {
                updateSelectActionUI(STATUS_COMPELE_UI);
            }
        } else if (status == TaskStatus.INPROGRESS) {
            updateSelectActionUI(STATUS_STARTED_UI);
        } else if (status == TaskStatus.REJECTED) {
            updateSelectActionUI(STATUS_NEED_REASSIGN);
        } else {
            updateSelectActionUI(STATUS_REJECTED_COMPLETED_UI);
        }
    }

    /**
     * Picker changes are ignored here; updateDateValue reads both pickers only when Done is
     * pressed.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }

    /**
     * Builds the reminder from the pickers with the current year, or the next year when the picked
     * month is already past. DatePicker months are 0-based
     * like Calendar, e.g. picking 5 March at 14:30 passes (year, 2, 5, 14, 30).
     */
    private void updateDateValue() {
        TimePicker time = (TimePicker) selectLayout.findViewById(R.id.time_field);
        int hour = time.getCurrentHour();
        int min = time.getCurrentMinute();
        DatePicker date = (DatePicker) selectLayout.findViewById(R.id.date_field);
        int day = date.getDayOfMonth();
        int month = date.getMonth();
        Calendar now = Calendar.getInstance();
        int curYears = now.get(Calendar.YEAR);
        // A month earlier than the current one belongs to next year.
        if (month < now.get(Calendar.MONTH)) {
            curYears++;
        }
        // Example: in November (month 10), picking 5 March passes month 2. Since 2 < 10, the year
        // is incremented. A day earlier in the current month keeps the current year, because only
        // the month is compared.
        jobRemindTime = TimeUtil.getMillis(curYears, month, day, hour, min);
        // The time is set on the task before TaskManager.update so the stored copy includes it.
        // ReminderManager then schedules the reminder from that same task.
        currentTask.setLocalReminderTime(jobRemindTime);
        TaskManager.getInstance().update(currentTask);
        ReminderManager.getInstance().addReminder(currentTask);
        ((EditText) findViewById(R.id.jobs_reminder_time)).setText(TimeUtil
                .getDateFormat(jobRemindTime));
    }

    @Override
    protected void onDestroy() {
        // Marks the history listener invalid so a late history response is dropped instead of
        // touching this destroyed screen; its callbacks check mbValid.
        jobHistoryListener.setValid(false);
        // Stop the per-second elapsed timer however the screen was closed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The panel slides in only for the assignee of an unfinished task, or for the creator of a
        // rejected one.
        if ((MemberManager.getInstance().isMyId(currentTask.getAssignedTo()) && !currentTask
                .isCompelted())
                || (MemberManager.getInstance().isMyId(currentTask.getCreatedBy()) && currentTask
                        .isReject())) {
            selectLayout.startAnimation(selectAnimation);
        }
    }

    /**
     * True only for a rejected task created by the current user; this controls the delete button
     * in reassign mode.
     */
    private boolean isRejectedTask() {
        return (currentTask != null && currentTask.isReject() && TaskManager.getInstance()
                .isCreateByMe(currentTask));
    }

    /**
     * True for an active task that has not started and was created by the current user; only then
     * are edit and delete offered in the menu.
     */
    private boolean isTaskNoStart() {
        return (currentTask != null && currentTask.isActiveNoStart() && TaskManager.getInstance()
                .isCreateByMe(currentTask));
    }

    private boolean isEnableClone() {
        return (currentTask != null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit and delete are added only for the creator's unstarted task, while clone is added
        // for any loaded task.
        if (isTaskNoStart()) {
            MenuItem actionItem = menu.add(Menu.NONE, MENU_EDIT_TASK, MENU_EDIT_TASK, R.string.edit);
            actionItem.setIcon(R.drawable.ic_menu_edit);
            actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            actionItem = menu.add(Menu.NONE, MENU_DELETE_TASK, MENU_DELETE_TASK, R.string.delete);
            actionItem.setIcon(R.drawable.ic_menu_delete);
            actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (isEnableClone()) {
            MenuItem actionItem = menu.add(Menu.NONE, MENU_CLONE_TASK, MENU_CLONE_TASK, R.string.clone);
            actionItem.setIcon(R.drawable.ic_menu_copy);
            actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CLONE_TASK:
                launchCloneActivty();
                break;
            case MENU_EDIT_TASK:
                FlurryLog.addLog("ACTION_TASK_EDIT");
                launchEditActivty();
                break;
            case MENU_DELETE_TASK:
                FlurryLog.addLog("ACTION_TASK_CANCEL");
                deleteConfirm();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Every selection, handled or not, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Only the buttons and the drive-to view registered in initActionUI
        // reach here.
        int id = v.getId();
        if (id == R.id.btn_reassign_job) {
            FlurryLog.addLog("ACTION_TASK_REASSIGN");
            launchEditActivty();
        } else if (id == R.id.btn_delete_job) {
            FlurryLog.addLog("ACTION_TASK_CANCEL");
            deleteConfirm();
        } else if (id == R.id.btn_accept_job) {
            FlurryLog.addLog("ACTION_TASK_ACCEPT");
            acceptTask(currentTask);
        } else if (id == R.id.btn_reject_job) {
            FlurryLog.addLog("ACTION_TASK_REJECT");
            EditText noteEditText = (EditText) findViewById(R.id.jobs_feedback_text);
            String note = noteEditText.getText().toString();
            // Rejecting requires a note. With an empty note, an error is shown and no request is
            // sent.
            if (note == null || note.length() == 0) {
                showError(getString(R.string.no_note_prompt));
            } else {
                rejectTask(currentTask, note);
                // The reminder is removed as soon as the reject request is sent, before the server
                // answers.
                ReminderManager.getInstance().removeReminder(currentTask);
            }
        } else if (id == R.id.job_operate_btn) {
            // Start is sent only for a time task that is not already in progress. For example, an
            // accepted time task starts, while an in-progress task or an accepted non-time task
            // completes.
            if (currentTask.getStatus() != TaskStatus.INPROGRESS
                    && currentTask.isTimeTask()) {
                FlurryLog.addLog("ACTION_TASK_START");
                startTask(currentTask);
            } else {
                FlurryLog.addLog("ACTION_TASK_COMPLETE");
                completeTask(currentTask);
            }
            // Either request clears the task's local reminder right away.
            ReminderManager.getInstance().removeReminder(currentTask);
        } else if (id == R.id.address_drive_to) {
            Address address = currentTask.getAddress();
            // An invalid or missing address makes the tap do nothing.
            if (address != null && address.isValid()) {
                UIUtil.driveTo(this, address.getFullAddress(),
                        address.getLatitude(), address.getLongitude());
            }
        }
    }

    public void deleteConfirm() {
        // The delete request is sent only from the positive button; the negative one just closes
        // the dialog.
        showConfirmation(getString(R.string.warning),
                getString(R.string.task_delete_warning), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTask(currentTask);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    private void launchEditActivty() {
        // With no task, only a log line is written and no screen opens.
        if (currentTask == null) {
            Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_ERROR + "currentTask in launchEditActivty is null");
        } else {
            Intent intent = new Intent(this, AddJobActivity.class);
            intent.putExtra(KEY_CURRENT_TASK, currentTask.toJson());
            startActivity(intent);
        }
    }

    private void launchCloneActivty() {
        if (currentTask == null) {
            Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_ERROR + "currentTask in launchCloneActivty is null");
        } else {
            Intent intent = new Intent(this, AddJobActivity.class);
            intent.putExtra(KEY_CURRENT_TASK, currentTask.clone().toJson());
            // Besides the cloned task's JSON, the clone flag is passed under this literal key so
            // AddJobActivity can tell the request apart from an edit.
            intent.putExtra("KEY_CLONE_TASK_FLAG", true);
            startActivity(intent);
        }
    }

    private void acceptTaskSuccessed() {
        // Uses the same choice as the ACCEPTED branch of updateJobActionUI, but with the task
        // returned by the server.
        if (currentTask.isTimeTask()) {
            updateSelectActionUI(STATUS_START_UI);
        } else {
            updateSelectActionUI(STATUS_COMPELE_UI);
        }
    }

    private void rejectTaskSuccessed() {
        Util.hideKeySoftInput(this);
        // The reject response carries no task, so the status is set locally. The task is then
        // deleted from TaskManager and the screen closes.
        currentTask.setStatus(TaskStatus.REJECTED);
        updateSelectActionUI(STATUS_REJECTED_COMPLETED_UI);
        TaskManager.getInstance().delete(currentTask);
        finish();
    }

    private void startTaskSuccessed() {
        updateSelectActionUI(STATUS_STARTED_UI);
    }

    private void completeTaskSuccessed() {
        // Hides the panel, then closes the screen.
        updateSelectActionUI(STATUS_REJECTED_COMPLETED_UI);
        finish();
    }

    private void historyRequestSuccessed(TaskUserEventList list) {
        // A null list or null event list adds nothing.
        if (list != null && list.getList() != null) {
            List<TaskUserEvent> eventList = list.getList();
            if (eventList != null && eventList.size() > 0) {
                // Events are sorted oldest first, so rows are appended in time order.
                Collections.sort(eventList, new Comparator<TaskUserEvent>() {
                    @Override
                    public int compare(TaskUserEvent lhs, TaskUserEvent rhs) {
                        // Returns -1, 1 or 0 by direct comparison, so no long difference has to be
                        // narrowed to an int. For example, times 5 and 9 give -1.
                        return (lhs.getEventTime() < rhs.getEventTime()) ? -1 : (lhs.getEventTime() > rhs
                                .getEventTime()) ? 1 : 0;
                    }
                });
            }
            // Rows are appended after any already in historyLayout; one task_history_item is
            // inflated per event.
            for (TaskUserEvent userEvent : eventList) {
                TaskEvent event = userEvent.getEvent();
                View itemView = View.inflate(this, R.layout.task_history_item, null);
                ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
                TextView operater = (TextView) itemView.findViewById(R.id.operater);
                TextView operaterDes = (TextView) itemView.findViewById(R.id.operate_description);
                TextView operaterTime = (TextView) itemView.findViewById(R.id.operate_time);
                operater.setText(MemberManager.getInstance().getUserByID(userEvent.getUserId()));
                icon.setImageResource(TaskEvent.getStatusResID(event));
                String note = userEvent.getNote();
                // The notes line appears only for a non-empty note and is prefixed with the reason
                // text.
                if (note != null && note.length() > 0) {
                    ((TextView) itemView.findViewById(R.id.notes)).setVisibility(View.VISIBLE);
                    ((TextView) itemView.findViewById(R.id.notes))
                            .setText(getString(R.string.reason) + note);
                }
                operaterDes.setText(TaskEvent.getString(event));
                operaterTime.setText(TimeUtil.getSampleDateStr(userEvent.getEventTime()));

                historyLayout.addView(itemView);
            }
            historyLayout.invalidate();
        }
    }

    /**
     * Handles the read-task response and only logs a failure message. The response is expected as
     * {"result": {"success": ..., "error": {"message": ...}}}, the same shape the other listeners
     * parse.
     */
    RequestManager.RequestListener readTaskListener = new NetworkProListener() {
        @Override
        public void onFailed(String error) {
            dismiss();
            showError(error);
        }

        @Override
        public void onSuccessed(String response) {
            dismiss();
            try {
                // A response without result or success throws here and is swallowed by the empty
                // catch.
                JSONObject result = new JSONObject(response).getJSONObject("result");
                boolean success = result.getBoolean("success");
                if (success == false) {
                    String errorMsg = null;
                    if (result.has("error")) {
                        errorMsg = result.getJSONObject("error").getString("message");
                    } else {
                        errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
                    }
                    Log.v(MobileNowApp.TAG, MobileNowApp.TAG_ERROR + "read task request fail :" + errorMsg);
                }
            } catch (Exception e) {

            }
        }
    };

    public void readTask(Task t) {
        // Sends the read request without showing progress; readTaskListener handles the answer.
        Proxyer.getInstance().readTask(t, readTaskListener);
    }

    /**
     * On success, replaces currentTask with result.task, stores it, and switches the panel on the
     * UI thread. On failure, shows the server's message or the generic one.
     */
    RequestManager.RequestListener acceptTaskListener = new NetworkProListener() {
        @Override
        public void onFailed(String error) {
            dismiss();
            showError(error);
        }

        @Override
        public void onSuccessed(String response) {
            // The progress dialog is dismissed before parsing, so it closes even when the response
            // cannot be parsed.
            dismiss();
            try {
                JSONObject result = new JSONObject(response).getJSONObject("result");
                boolean success = result.getBoolean("success");
                if (success) {
                    currentTask = Task.fromJson(result.getJSONObject("task").toString());
                    TaskManager.getInstance().update(currentTask);
                    // runOnUiThread runs the update at once when already on the UI thread, and
                    // posts it otherwise.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            acceptTaskSuccessed();
                        }
                    });
                } else {
                    String errorMsg = null;
                    if (result.has("error")) {
                        errorMsg = result.getJSONObject("error").getString("message");
                    } else {
                        errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
                    }
                    showError(errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void acceptTask(Task t) {
        // The progress dialog stays up until a listener callback dismisses it.
        showProgress(R.string.waiting, false);
        Proxyer.getInstance().acceptTask(t, acceptTaskListener);
    }

    /**
     * The reject response is only checked for success, and currentTask is not replaced here;
     * rejectTaskSuccessed marks the task rejected locally.
     */
    RequestManager.RequestListener rejectTaskListener = new NetworkProListener() {
        @Override
        public void onFailed(String error) {
            dismiss();
            showError(error);
        }

        @Override
        public void onSuccessed(String response) {
            dismiss();
            try {
                JSONObject result = new JSONObject(response).getJSONObject("result");
                boolean success = result.getBoolean("success");
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rejectTaskSuccessed();
                        }
                    });
                } else {
                    String errorMsg = null;
                    if (result.has("error")) {
                        errorMsg = result.getJSONObject("error").getString("message");
                    } else {
                        errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
                    }
                    showError(errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void rejectTask(Task t, String node) {
        showProgress(R.string.waiting, false);
        // The note typed in the feedback field is sent as the reject reason.
        Proxyer.getInstance().rejectTask(t, node, rejectTaskListener);
    }

    /**
     * On success, stores the server's copy of the task and closes the screen. On failure, shows
     * the message and keeps the screen open.
     */
    RequestManager.RequestListener deleteTaskListener = new NetworkProListener() {
        @Override
        public void onFailed(String error) {
            dismiss();
            showError(error);
        }

        @Override
        public void onSuccessed(String response) {
            dismiss();
            try {
                JSONObject result = new JSONObject(response).getJSONObject("result");
                boolean success = result.getBoolean("success");
                if (success) {
                    currentTask = Task.fromJson(result.getJSONObject("task").toString());
                    TaskManager.getInstance().update(currentTask);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else {
                    String errorMsg = null;
                    if (result.has("error")) {
                        errorMsg = result.getJSONObject("error").getString("message");
                    } else {
                        errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
                    }
                    showError(errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void deleteTask(Task t) {
        showProgress(R.string.waiting, false);
        Proxyer.getInstance().deleteTask(t, deleteTaskListener);
    }

    /**
     * On success, the server's task is expected to carry the actual start time that the elapsed
     * clock in STATUS_STARTED_UI subtracts from.
     */
    RequestManager.RequestListener startTaskListener = new NetworkProListener() {
        @Override
        public void onSuccessed(String response) {
            dismiss();
            try {
                JSONObject result = new JSONObject(response).getJSONObject("result");
                boolean success = result.getBoolean("success");
                if (success) {
                    currentTask = Task.fromJson(result.getJSONObject("task").toString());
                    TaskManager.getInstance().update(currentTask);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startTaskSuccessed();
                        }
                    });
                } else {
                    String errorMsg = null;
                    if (result.has("error")) {
                        errorMsg = result.getJSONObject("error").getString("message");
                    } else {
                        errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
                    }
                    showError(errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(String errorInfo) {
            dismiss();
            showError(errorInfo);
        }
    };

    public void startTask(Task t) {
        showProgress(R.string.waiting, false);
        Proxyer.getInstance().startTask(t, startTaskListener);
    }

    /**
     * On success, stores the completed task and closes the screen via completeTaskSuccessed.
     */
    RequestManager.RequestListener completeTaskListener = new NetworkProListener() {
        @Override
        public void onFailed(String error) {
            dismiss();
            showError(error);
        }

        @Override
        public void onSuccessed(String response) {
            dismiss();
            try {
                JSONObject result = new JSONObject(response).getJSONObject("result");
                boolean success = result.getBoolean("success");
                if (success) {
                    currentTask = Task.fromJson(result.getJSONObject("task").toString());
                    TaskManager.getInstance().update(currentTask);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completeTaskSuccessed();
                        }
                    });
                } else {
                    String errorMsg = null;
                    if (result.has("error")) {
                        errorMsg = result.getJSONObject("error").getString("message");
                    } else {
                        errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
                    }
                    showError(errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void completeTask(Task t) {
        showProgress(R.string.waiting, false);
        Proxyer.getInstance().completeTask(t, completeTaskListener);
    }

    /**
     * History callbacks act only while mbValid is true; onDestroy clears it, so a response
     * arriving after destroy changes nothing.
     */
    NetworkProListener jobHistoryListener = new NetworkProListener() {
        @Override
        public void onFailed(String error) {
            if (mbValid) {
                showError(error);
            }
        }

        @Override
        public void onSuccessed(String response) {
            if (mbValid) {
                try {
                    JSONObject result = new JSONObject(response).getJSONObject("result");
                    boolean success = result.getBoolean("success");
                    if (success) {
                        // The event array under result.eventList is parsed off the UI thread; only
                        // adding the rows is posted to it.
                        final TaskUserEventList list = TaskUserEventList.fromJson(result
                                .getJSONArray("eventList").toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                historyRequestSuccessed(list);
                            }
                        });
                    } else {
                        String errorMsg = null;
                        if (result.has("error")) {
                            errorMsg = result.getJSONObject("error").getString("message");
                        } else {
                            errorMsg = getResources()
                                    .getString(R.string.serviceErrorGenericMsg);
                        }
                        showError(errorMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Requests the event list by task id without a progress dialog. A null task sends nothing.
     */
    public void getJobHistory(Task t) {
        if (t != null) {
            Proxyer.getInstance().listTaskEvent(jobHistoryListener, t.getId());
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Every run of selectAnimation makes the panel visible again, even after
        // STATUS_REJECTED_COMPLETED_UI hid it.
        selectLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

}
