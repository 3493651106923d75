/*
 * Drives a form for creating, editing, cloning or reassigning a job. A task passed as JSON fills
 * the widgets and the state fields mJobTime, mJobAlertTime, assignID and mAddress. Touching or
 * focusing the time, alert time or assignee field opens a bottom panel holding either date and
 * time pickers or a grid of team members, and each pick writes back into those fields. composeTask
 * turns the form into a Task, which the menu saves locally and the submit button sends to the
 * service through createTask or updateTask. A separate request fetches each user's last task event
 * so the member grid can show status.
 */
package com.solbemex.fleetpro.common.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.tasks.autocomplete.AutoCompleteRequest;
import com.solbemex.fleetpro.common.tasks.autocomplete.PlacesAutoCompleteAdapter;
import com.solbemex.fleetpro.common.tasks.model.Address;
import com.solbemex.fleetpro.common.tasks.model.Task;
import com.solbemex.fleetpro.common.tasks.model.TaskAlertConfig;
import com.solbemex.fleetpro.common.tasks.model.TaskAlertTypeEnum;
import com.solbemex.fleetpro.common.tasks.model.TaskEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.tasks.model.TaskPriority;
import com.solbemex.fleetpro.common.tasks.model.TaskStatus;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEventList;
import com.solbemex.fleetpro.common.tasks.model.TaskWorkflowType;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.tasks.model.UserList;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkProListener;
import com.solbemex.fleetpro.common.ui.CustomCompleteTextView;
import com.solbemex.fleetpro.common.ui.UIUtil;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.fleetpro.common.util.image.ImageDownloadManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddJobActivity extends BaseActivity implements
		View.OnTouchListener, View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, View.OnFocusChangeListener, 
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Ids for the save and delete items that onCreateOptionsMenu adds and onOptionsItemSelected
	 * handles.
	 */
	public static final int MENU_SAVE_TASK = Menu.FIRST;
	public static final int MENU_DELETE_TASK = Menu.FIRST + 1;
	/**
	 * Intent extra: when true, composeTask gives the task a fresh id and the delete item is not
	 * offered.
	 */
	public static final String KEY_CLONE_TASK_FLAG = "KEY_CLONE_TASK_FLAG";
	/**
	 * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads, so the clone
	 * flag and task JSON survive recreation.
	 */
	public static final String KEY_BACKUP_CLONE_FLAG = "KEY_BACKUP_CLONE_FLAG";
	public static final String KEY_BACKUP_TASK_FLAG = "KEY_BACKUP_TASK_FLAG";
	/**
	 * Intent extra holding the task as JSON; only a non-empty value is parsed into currentTask.
	 */
	public static final String KEY_CURRENT_TASK = "KEY_CURRENT_TASK";
	
	/**
	 * Bottom panel that selectAnimation makes visible and the handlers hide with GONE.
	 */
	LinearLayout selectLayout;
	/**
	 * Which field, jobs_time or jobs_alert_time, the open picker writes to in updateDateValue.
	 */
	int currentTimeID;
	ScrollView scrollField;
	LinearLayout selectContent;
	GridView workers;
	
	Address mAddress;
	
	/**
	 * -1 means no time was picked; composeTask then leaves the scheduled start unset and adds no
	 * alert configuration.
	 */
	private long mJobTime = -1L;
	private long mJobAlertTime = -1L;
	/**
	 * -1 means nobody is assigned; composeTask refuses to build a task for submit in that case.
	 */
	private long assignID = -1L;
	
	private Button submitBtn;
	
	WorkersAdapter mWorkersAdapter;
	
	Animation selectAnimation;
	
	private Task currentTask;
	
	boolean mbCloneTask;
	
	/**
	 * Created with the activity on the main thread; the listeners post navigation through it.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Handles the updateTask reply. On success the task returned by the service replaces
	 * currentTask in TaskManager and the app returns to the main screen. On an unsuccessful
	 * result, the server's error message is shown, or a generic one when none is given.
	 */
	RequestManager.RequestListener updateTaskListener = new NetworkProListener() {
		
		@Override
		public void onSuccessed(String jsonStrResult) {
			dismiss();
			
			try {
				JSONObject obj = new JSONObject(jsonStrResult);
				// The reply is expected as {"result": {"success": ..., "task" or "error": ...}}; a
				// missing key throws and lands in the catch below.
				obj = obj.getJSONObject("result");
				boolean bSuccess = obj.getBoolean("success");
				if (bSuccess) {
					JSONObject taskJsonObj = obj.getJSONObject("task");
					final Task t = Task.fromJson(taskJsonObj.toString()); 
					// The old local copy is removed and the service's version stored in its place.
					TaskManager.getInstance().delete(currentTask);
					TaskManager.getInstance().save(t);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							MobileNowApp.getInstance().jump2MainActivity(AddJobActivity.this);							
						}
					});
				} else {
					String msg = null;
					if (obj.has("error")) {
						JSONObject err = obj.getJSONObject("error");
						msg = err.getString("message");
					}
					if (msg == null) {
						msg = getResources().getString(R.string.serviceErrorGenericMsg);
					}
					showError(msg);
				}
				
				
			} catch (Exception e) {
				// Parsing errors are only printed; the progress dialog was already dismissed
				// above, so the form stays usable.
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailed(String errorCode) {
			dismiss();
			showError(errorCode);
		}
	};
	

	/**
	 * Handles the createTask reply. It works like updateTaskListener, but currentTask may be null
	 * for a brand-new job. Only a reassigned task returns to the main screen; otherwise the
	 * activity finishes back to its caller.
	 */
	RequestManager.RequestListener createTaskListener = new NetworkProListener() {

		@Override
		public void onSuccessed(String jsonStrResult) {
			dismiss();
			
			try {
				JSONObject obj = new JSONObject(jsonStrResult);
				obj = obj.getJSONObject("result");
				boolean bSuccess = obj.getBoolean("success");
				if (bSuccess) {
					JSONObject taskJsonObj = obj.getJSONObject("task");
					final Task t = Task.fromJson(taskJsonObj.toString()); 
					if (currentTask != null) {
						TaskManager.getInstance().delete(currentTask);
					}
					TaskManager.getInstance().save(t);
					
					if (isReAssign()) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								MobileNowApp.getInstance().jump2MainActivity(AddJobActivity.this);
							}
						});						
					} else {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								finish();
							}
						});
					}
				} else {
					String msg = null;
					if (obj.has("error")) {
						JSONObject err = obj.getJSONObject("error");
						msg = err.getString("message");
					}
					if (msg == null) {
						msg = getResources().getString(R.string.serviceErrorGenericMsg);
					}
					showError(msg);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		public void onFailed(String errorCode) {
			dismiss();
			showError(errorCode);
		}
	};

	/**
	 * Handles the reply to getLastJobEvent, which runs without a progress dialog. On success it
	 * caches the events in MemberManager, where fillAssignContent later loads them, and refreshes
	 * the grid if it is already built.
	 */
	NetworkProListener getLastJobEventListener = new NetworkProListener() {

		@Override
		public void onSuccessed(String jsonStrResult) {
			try {
				JSONObject obj = new JSONObject(jsonStrResult);
				obj = obj.getJSONObject("result");
				boolean bSuccess = obj.getBoolean("success");
				
				if (bSuccess) {
					JSONArray eventList = obj.getJSONArray("eventList");
					final TaskUserEventList list = TaskUserEventList.fromJson(eventList.toString());
					
					if (list != null) {
						MemberManager.getInstance().storeUserStatusList(list);
						// The adapter is refreshed on the UI thread, since this callback is not
						// assumed to run there.
						AddJobActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
							// mWorkersAdapter stays null until the assignee panel has been opened
							// once.
							if (mWorkersAdapter != null) {
								mWorkersAdapter.notifyDataSetChanged(list.getList());							
							}
							}
						});
					}

				} else {
					String msg = null;
					if (obj.has("error")) {
						JSONObject err = obj.getJSONObject("error");
						msg = err.getString("message");
					}
					if (msg == null) {
						msg = getResources().getString(R.string.serviceErrorGenericMsg);
					}
					
					showError(msg);
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailed(String errorCode) {
			// Reports the failure only while mbValid holds; onDestroy calls setValid(false) on
			// this listener.
			if (mbValid) {
				dismiss();
				showError(errorCode);				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.job_add);
		setTitle(R.string.jobs_add_detail);
		
		// The intent decides the mode: a clone flag and an optional task to prefill.
		if (getIntent() != null) {
			mbCloneTask = getIntent().getBooleanExtra(KEY_CLONE_TASK_FLAG, false);
			String taskJson = getIntent().getStringExtra(KEY_CURRENT_TASK);
			if (taskJson != null && taskJson.length() > 0) {
				currentTask = Task.fromJson(taskJson);
			}
		}
		
		// On recreation the clone flag is read again from the bundle under KEY_CLONE_TASK_FLAG.
		if (savedInstanceState != null) {
			mbCloneTask = savedInstanceState.getBoolean(KEY_CLONE_TASK_FLAG, false);
		}

		CustomCompleteTextView autoCompView = (CustomCompleteTextView) findViewById(R.id.jobs_address);
		// The adapter is kept in a field so the item click below can read the chosen suggestion.
		autoCompView.setAdapter(placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(this,
				R.layout.list_item));
		autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				// The chosen suggestion is resolved to an Address on a background thread and
				// stored in mAddress.
				searchPlacesAsync(placesAutoCompleteAdapter.getItem(position));
			}
		});		
		submitBtn = (Button) findViewById(R.id.job_submit_btn);
		if (submitBtn != null) {
			submitBtn.setOnClickListener(this);
		}
		
		selectLayout = (LinearLayout) findViewById(R.id.select_layout);
		selectContent = (LinearLayout) findViewById(R.id.select_content);
		scrollField = (ScrollView) findViewById(R.id.scroll_field);
		
		// Touching the time, alert time or assignee field opens the panel; touching any of the
		// other registered views hides it.
		findViewById(R.id.job_name).setOnTouchListener(this);
		findViewById(R.id.job_assign_to).setOnTouchListener(this);
		findViewById(R.id.jobs_time).setOnTouchListener(this);
		findViewById(R.id.jobs_address).setOnTouchListener(this);
		findViewById(R.id.jobs_note).setOnTouchListener(this);
		findViewById(R.id.jobs_alert_time).setOnTouchListener(this);
		
		// Focus changes open the same panels as touches, for when focus arrives without a touch.
		findViewById(R.id.job_assign_to).setOnFocusChangeListener(this);
		findViewById(R.id.jobs_address).setOnFocusChangeListener(this);

		findViewById(R.id.jobs_alert_time).setOnFocusChangeListener(this);

		
		((ToggleButton) findViewById(R.id.jobs_time_job)).setOnCheckedChangeListener(this);
		((ToggleButton) findViewById(R.id.jobs_high_priority)).setOnCheckedChangeListener(this);
		((ToggleButton) findViewById(R.id.jobs_not_started_by_alert)).setOnCheckedChangeListener(this);
		
		// onAnimationStart is what makes the panel visible, so every caller opens it by starting
		// this animation.
		selectAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);		
		selectAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				selectLayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// Filled after all listeners are attached, so the values come from the intent's task.
		if (currentTask != null) {
			fillJobValue();
		}
		
		// Asks for the latest event of every known user, used to show status in the assignee grid.
		getLastJobEvent();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_BACKUP_CLONE_FLAG, mbCloneTask);
		if (currentTask != null) {
			outState.putString(KEY_BACKUP_TASK_FLAG, currentTask.toJson());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Runs after onCreate, so a task restored here replaces the one parsed from the intent.
		mbCloneTask = savedInstanceState.getBoolean(KEY_BACKUP_CLONE_FLAG, false);
		String taskJson = savedInstanceState.getString(KEY_BACKUP_TASK_FLAG);
		if (taskJson != null) {
			currentTask = Task.fromJson(taskJson);
		}
	}

	/**
	 * Copies currentTask into the widgets and also into mJobTime, assignID, mAddress and
	 * mJobAlertTime, so composeTask sees those values even if the user never reopens a picker. A
	 * zero assignee or zero start time is treated as unset. The assignee field is locked when the
	 * task is active but not started.
	 */
	public void fillJobValue() {
		if (currentTask != null) {
			((TextView)findViewById(R.id.job_name)).setText(currentTask.getName());
			if (currentTask.getAssignedTo() != 0) {
				assignID = currentTask.getAssignedTo();
				TextView textView = ((TextView)findViewById(R.id.job_assign_to));
				// getUserByID supplies the display text shown for the assignee id.
				textView.setText(MemberManager.getInstance().getUserByID(assignID));
				if (isActiveNoStart()) {
					textView.setFocusable(false);
					textView.setEnabled(false);
					textView.setTextColor(Color.GRAY);
				}
			}
			if (currentTask.getScheduledStartTime() != 0) {
				mJobTime = currentTask.getScheduledStartTime();
				((TextView)findViewById(R.id.jobs_time)).setText(TimeUtil.getDateFormat(mJobTime));
			}
			
			mAddress = currentTask.getAddress();
			if (mAddress != null) {
				((TextView)findViewById(R.id.jobs_address)).setText(mAddress.getFullAddress());
			}
			((TextView)findViewById(R.id.jobs_note)).setText(currentTask.getDescription());
			((ToggleButton)findViewById(R.id.jobs_time_job)).setChecked(currentTask.isTimeTask());
			
			((ToggleButton)findViewById(R.id.jobs_time_job)).setChecked(currentTask.isTimeTask());
			
			// The configuration is cast to a HashSet, and only the first element found by
			// iteration is shown; composeTask itself never builds more than one.
			HashSet<TaskAlertConfig> alertConfigList = (HashSet<TaskAlertConfig>) currentTask.getAlertConfiguration();
			if (alertConfigList.size() > 0) {
				Iterator<TaskAlertConfig> iter = alertConfigList.iterator();
				TaskAlertConfig config = iter.next();
				((ToggleButton) findViewById(R.id.jobs_not_started_by_alert)).setChecked(true);
				mJobAlertTime = config.getAlertTime();
				((TextView)findViewById(R.id.jobs_alert_time)).setText(TimeUtil.getDateFormat(mJobAlertTime));
			}

			((ToggleButton)findViewById(R.id.jobs_high_priority)).setChecked(currentTask.isHighPrority());
		}
	}
	
	/**
	 * Asks before deleting; yes removes the task from TaskManager only and closes the screen, no
	 * does nothing.
	 */
	public void deleteConfirm() {
		showConfirmation(getString(R.string.warning), getString(R.string.task_delete_warning), 				
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TaskManager.getInstance().delete(currentTask);
						AddJobActivity.this.finish();
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Focus goes to the panel so that no text field takes it and brings up the keyboard when
		// the screen resumes.
		selectLayout.requestFocus();
		Util.hideKeySoftInput(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Local save: composeTask with bForSubmit false only requires a name, so a draft may
			// have no assignee or alert time.
			case MENU_SAVE_TASK: {
				FlurryLog.addLog("ACTION_TASK_ADD_SAVE");
				Task t = composeTask(null, false);
				if (t != null) {
					TaskManager.getInstance().save(t);
					this.finish();
				}
				// Save consumes the event; delete and home fall through to the default handling.
				return true;
			}
			
			case MENU_DELETE_TASK: {
				deleteConfirm();
				break;
			}
			case android.R.id.home: {
				this.finish();
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reassigned and active-but-not-started tasks can only be sent with the submit button, so
		// they get no local save. Delete is offered only for draft tasks that are not being
		// cloned.
		if (!isReAssign() && !isActiveNoStart()) {
			MenuItem saveMI = menu.add(Menu.NONE, MENU_SAVE_TASK, Menu.FIRST, R.string.save);
			saveMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (isDraftTask() && !mbCloneTask) {
			MenuItem deleteMI = menu.add(Menu.NONE, MENU_DELETE_TASK, Menu.FIRST + 1,
					R.string.delete);
			deleteMI.setIcon(R.drawable.ic_menu_delete);
			deleteMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	/**
	 * Returns true for the fields that open a picker, which consumes the touch so the field does
	 * not take a cursor or keyboard. Every other view keeps its normal touch handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		boolean bHandle = false;
		if (id == R.id.jobs_time) {
			currentTimeID = R.id.jobs_time;
			((TextView) findViewById(R.id.select_title)).setText(R.string.choose_time);
			Util.hideKeySoftInput(this);
			// The picker starts at the current job time; fillTimeContent skips building it when
			// the value is 0.
			fillTimeContent(mJobTime);
			v.requestFocus();
			selectLayout.startAnimation(selectAnimation);

			bHandle = true;
		} else if (id == R.id.job_assign_to) {
			((TextView) findViewById(R.id.select_title)).setText(R.string.choose_assignto);
			Util.hideKeySoftInput(this);
			fillAssignContent();
			v.requestFocus();
			selectLayout.startAnimation(selectAnimation);
			bHandle = true;
		} else if (id == R.id.job_name) {
			selectLayout.setVisibility(View.GONE);
		} else if (id == R.id.select_layout) {
			selectLayout.setVisibility(View.GONE);
		} else if (id == R.id.jobs_address) {
			selectLayout.setVisibility(View.GONE);						
		} else if (id == R.id.jobs_note) {
			selectLayout.setVisibility(View.GONE);			
		} else if (id == R.id.jobs_alert_time) {
			currentTimeID = R.id.jobs_alert_time;
			( (TextView) findViewById(R.id.select_title)).setText(R.string.choose_time);
			Util.hideKeySoftInput(this);
			fillTimeContent(mJobAlertTime);
			v.requestFocus();
			selectLayout.startAnimation(selectAnimation);
			bHandle = true;			
		}

		
		return bHandle;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_done) {
			selectLayout.setVisibility(View.GONE);
		} else if (id == R.id.job_submit_btn) { // here submit to service

			FlurryLog.addLog("ACTION_TASK_ADD_SUBMIT");
			showProgress(R.string.waiting, false);
			// Reassigned and active-but-not-started tasks are updated in place from currentTask,
			// keeping its status. Every other case is sent as a new task with status CREATED.
			if (isReAssign() || isActiveNoStart()) {
				Task t = composeTask(currentTask, true);
				if (t != null) {
					Proxyer.getInstance().updateTask(t, updateTaskListener);
				}				
			} else {
				Task t = composeTask(null, true);
				if (t != null) {
					Proxyer.getInstance().createTask(t, createTaskListener);
				}
			}
		}
	}

	/**
	 * True only for an existing task in the active-not-started state.
	 */
	private boolean isActiveNoStart() {
		return (currentTask != null && currentTask.isActiveNoStart());
	}

	public boolean isReAssign() {
		return currentTask != null && currentTask.isReject();
	}
	
	public boolean isDraftTask() {
		return (currentTask != null && currentTask.isCreated());
	}
	
	/**
	 * Only the alert toggle acts at once; the other two toggles are read when composeTask runs.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.jobs_time_job) {
		} else if (id == R.id.jobs_high_priority) {
		} else if (R.id.jobs_not_started_by_alert == id) {
			if (isChecked) {
				findViewById(R.id.alert_time_layout).setVisibility(View.VISIBLE);
				// The alert time is prefilled with the job time; for example, a job at 14:00 gets
				// an alert time of 14:00 until the user picks another.
				if (mJobTime > 0) {
					mJobAlertTime = mJobTime;
					((TextView) findViewById(R.id.jobs_alert_time)).setText(TimeUtil.getDateFormat(mJobTime));				
				}
			} else {
				// Clearing the alert time means composeTask attaches no alert configuration.
				mJobAlertTime = -1L;	
				findViewById(R.id.alert_time_layout).setVisibility(View.GONE);
				selectLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		updateDateValue();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		updateDateValue();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Mirrors onTouch for focus gained without a touch; losing focus changes nothing.
		int id = v.getId();
		if (id == R.id.jobs_time) {
			if (hasFocus) {
				currentTimeID = R.id.jobs_time;
				Util.hideKeySoftInput(this);
				((TextView) findViewById(R.id.select_title)).setText(R.string.choose_time);
				fillTimeContent(mJobTime);
				selectLayout.startAnimation(selectAnimation);
			}

		} else if (id == R.id.job_assign_to) {
			if (hasFocus) {
				((TextView) findViewById(R.id.select_title)).setText(R.string.choose_assignto);
				Util.hideKeySoftInput(this);
				fillAssignContent();
				selectLayout.startAnimation(selectAnimation);				
			}

		} else if (R.id.job_name == id) {
		} else if (R.id.select_layout == id) {
		} else if (R.id.jobs_address == id) {
		} else if (R.id.jobs_alert_time == id) {
			if (hasFocus) {
				currentTimeID = R.id.jobs_alert_time;
				( (TextView) findViewById(R.id.select_title)).setText(R.string.choose_time);
				Util.hideKeySoftInput(this);
				fillTimeContent(mJobAlertTime);
				selectLayout.startAnimation(selectAnimation);				
			}
		} 
	}
	
	/**
	 * Builds a fresh two-column member grid each time the panel opens. Member statuses come from
	 * the list that getLastJobEventListener cached. Without being logged in, only a toast is
	 * shown; with no members the method returns early and the panel keeps its earlier content.
	 */
	private void fillAssignContent() {
		if (!LoginManager.getInstance().isLogined()) {
			Toast.makeText(this, getString(R.string.login_first), Toast.LENGTH_LONG).show();

		} else {
			workers = new GridView(this);
			workers.setNumColumns(2);
			workers.setGravity(Gravity.CENTER);
			workers.setBackgroundColor(Color.BLACK);
			final Vector<Member> members = MemberManager.getInstance().getMembers();
			TaskUserEventList userStatusList = MemberManager.getInstance().loadUserStatusList();
			if (members != null && members.size() != 0) {
				workers.setAdapter(mWorkersAdapter = new WorkersAdapter(members, userStatusList.getList()));
			} else {
				return;
			}
			
			workers.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			// In this mode Done only hides the panel, through onClick.
			findViewById(R.id.btn_done).setOnClickListener(AddJobActivity.this);
			selectContent.removeAllViews();
			selectContent.addView(workers);
			
		}
	} 
	
	/**
	 * Puts date and time pickers set to mTime into the panel, with a Done button that closes the
	 * panel only when updateDateValue accepts the time.
	 */
	private void fillTimeContent(long mTime) {
		if (mTime == 0) {
			return;
		}
		
		Calendar c = Calendar.getInstance();
		View view = View.inflate(this, R.layout.select_time, null);
		TimePicker time = (TimePicker) view.findViewById(R.id.time_field);
		time.setIs24HourView(true);
		time.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		DatePicker date = (DatePicker) view.findViewById(R.id.date_field);
		// The year is hidden so that only month, day and time are chosen.
		findAndHideDateYear(date);

		UIUtil.time2Picker(mTime, date, time);		
		
		findViewById(R.id.btn_done).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A time in the past leaves the panel open, showing the message from
						// updateDateValue.
						if (updateDateValue()) {
							selectLayout.setVisibility(View.GONE);							
						}
					}
				});
		selectContent.removeAllViews();
		selectContent.addView(view);
	} 
	
	/**
	 * Reads the pickers currently in the panel and writes the time to the field named by
	 * currentTimeID. When the panel holds the member grid there is no time picker, and the method
	 * returns true without changes. A time earlier than now is rejected with a message; for
	 * example, picking a moment one minute ago leaves mJobTime as it was and returns false.
	 */
	private boolean updateDateValue() {
		View view = selectContent;	
		boolean bUpdate = false;
		TimePicker timeField = (TimePicker) view.findViewById(R.id.time_field);
		if (timeField == null) {
			bUpdate = true;
		} else {
			DatePicker dateField = (DatePicker) view.findViewById(R.id.date_field);
			long time = UIUtil.picker2Time(dateField, timeField);
			if (time < System.currentTimeMillis()) {
				showInfo(getString(R.string.error_time_older_than_current));
			} else {
				bUpdate = true;
				if (currentTimeID == R.id.jobs_time) {
					mJobTime = time;
					((TextView) findViewById(R.id.jobs_time)).setText(TimeUtil.getDateFormat(mJobTime));
				} else if (currentTimeID == R.id.jobs_alert_time) {
					mJobAlertTime = time;
					((TextView) findViewById(R.id.jobs_alert_time)).setText(TimeUtil.getDateFormat(mJobAlertTime));
				}
			}
		}
		return bUpdate;
	} 
	
	/**
	 * Copies both lists, so changes the caller makes afterwards do not reach the grid; null is
	 * treated as empty. Each member is shown with their own event from the status list, and members
	 * without one get only the completed icon.
	 */
	class WorkersAdapter extends BaseAdapter {
		/**
		 * The copies taken in the constructor; statusList is swapped out by notifyDataSetChanged.
		 */
		Vector<Member> members;
		List<TaskUserEvent> statusList;
			
		public WorkersAdapter(Vector<Member> mbs, List<TaskUserEvent> status) {
			if (mbs == null) {
				mbs = new Vector<Member>();
			}
			
			if (status == null) {
				status = new ArrayList<TaskUserEvent>();
			}
			members = new Vector<Member>(mbs);
			statusList = new ArrayList<TaskUserEvent>(status);
		}
		
		/**
		 * A null or empty list keeps the previous statuses, but the grid is still redrawn.
		 */
		public void notifyDataSetChanged(List<TaskUserEvent> status) {
			if (status != null && status.size() != 0) {
				statusList = new ArrayList<TaskUserEvent>(status);								
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			// No item objects are exposed; each cell handles its own click in getView.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override		
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemObj obj = null;
			// View-holder pattern: child views are looked up once per inflated cell and reused
			// through the tag.
			if (convertView == null) {
				obj	= new ItemObj();
				convertView = View.inflate(AddJobActivity.this, R.layout.works_item, null);
				obj.workerName = (TextView) convertView.findViewById(R.id.worker_name);
				obj.workerIcon = (ImageView) convertView.findViewById(R.id.worker_photo);
				obj.workerStatus = (ImageView) convertView.findViewById(R.id.worker_status);
				obj.workerstatusText = (TextView) convertView.findViewById(R.id.worker_status_text);
				obj.workerTime = (TextView) convertView.findViewById(R.id.worker_time);
				convertView.setTag(obj);
			} else {
				obj = (ItemObj) convertView.getTag();
			}
			
			final Member member = members.get(position);
			if (member != null) {
				String name = member.getName();
				obj.workerName.setText(name);
				
				Bitmap icon = member.getIcon();
				// The icon is chosen in order: the member's cached bitmap, then a download from
				// the image URL, then the default icon.
				if (icon !=  null) {
					obj.workerIcon.setImageBitmap(icon);
				} else if (member.getImageUrl() != null ) {
					ImageDownloadManager.getInstance().download(member.getImageUrl(), obj.workerIcon, member.getIconPath(), false);
				} else {
					obj.workerIcon.setImageResource(R.drawable.defult_icon);
				}
				
				// Reset first because cells are recycled and may still show another member's
				// status.
				obj.workerStatus.setImageResource(R.drawable.icon_jobs_dashboard_status_completed);
				obj.workerstatusText.setText("");
				obj.workerTime.setText("");
				// The member's user id must be numeric; parseLong throws on any other value.
				TaskUserEvent userEvent = TaskUserEventList.getTaskUserEvent(statusList, Long.parseLong(member.getUserId()));
				if (userEvent != null) {
					String status = TaskEvent.getString(userEvent.getEvent());
					obj.workerstatusText.setText(status);
					obj.workerTime.setText(TimeUtil.getDateFormat(userEvent.getEventTime()));
					obj.workerStatus.setImageResource(TaskEvent.getStatusResID(userEvent.getEvent()));
				}
				
				final String memberName = name;
				// Tapping a cell records that member as assignee, shows the name and closes the
				// panel.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						assignID = Long.parseLong(member.getUserId());
						((EditText) findViewById(R.id.job_assign_to)).setText(memberName);
						selectLayout.setVisibility(View.GONE);						
					}
				});
			}
			
			return convertView;
		}
		
		class ItemObj {
			TextView workerName;
			ImageView workerIcon;
			ImageView workerStatus;
			TextView workerstatusText;
			TextView workerTime;
		}
	}
	
	/**
	 * Builds a Task from the form, or returns null after showing a message. Checks run in order:
	 * the name must be non-empty; for submit, a checked alert toggle needs an alert time and an
	 * assignee must be chosen. With bForSubmit false only the name is checked, so a menu save with
	 * just a name yields a CREATED task with no assignee.
	 */
	public Task composeTask(Task originalTask, boolean bForSubmit) {
		Task t = null;
		
		String taskName = ((EditText) findViewById(R.id.job_name)).getText().toString();
		String taskNote = ((EditText) findViewById(R.id.jobs_note)).getText().toString();
		boolean bTimeTask = ((ToggleButton)findViewById(R.id.jobs_time_job)).isChecked();
		boolean bTimeAlert = ((ToggleButton)findViewById(R.id.jobs_not_started_by_alert)).isChecked();
		boolean bHighPriority = ((ToggleButton)findViewById(R.id.jobs_high_priority)).isChecked();
		
		if (taskName == null || taskName.length() == 0) {
			showInfo(R.string.task_name_empty_error);
			
		} else if (bForSubmit && bTimeAlert && mJobAlertTime == -1) {
			showInfo(R.string.task_time_alert_empty_error);
			
		} else if (bForSubmit && assignID == -1) {
			showInfo(R.string.task_assigner_empty_error);
			
		} else {
			t = new Task();
						
			if (originalTask != null) {
				// A given original is changed in place rather than copied, so the edits land on
				// that object itself.
				t = originalTask;
			}
			
			User user = UserDataManager.getInstance().getUser();

			// An existing task keeps its id; a new one or a clone takes the current time in
			// milliseconds as its id.
			if (currentTask != null && !mbCloneTask) {
				t.setId(currentTask.getId());
			} else {
				t.setId(System.currentTimeMillis());				
			}
			
			t.setName(taskName);
			t.setDescription(taskNote);
			// the task's reference number is left empty
			t.setReferenceNumber("");  
			t.setCompanyId(user.getCompanyId());
			// A time still at -1 is not set, so the task keeps whatever start time it already had.
			if (mJobTime != -1) {
				t.setScheduledStartTime(mJobTime);
			}
			if (originalTask != null) {
				t.setStatus(originalTask.getStatus());
			} else {
				t.setStatus(TaskStatus.CREATED);
			}
			if (assignID != -1) {
				t.setAssignedTo(assignID);
			}
			// A time task uses the two-button workflow; any other uses one button.
			t.setWorkflowType(bTimeTask ? TaskWorkflowType.TWO_BUTTONS : TaskWorkflowType.ONE_BUTTON);
			t.setPriority(bHighPriority ? TaskPriority.HIGH : TaskPriority.NORMAL);
			t.setCreatedBy(user.getId());
			t.setUpdateTime(System.currentTimeMillis());
			// When an alert time exists, the configuration is replaced by a single
			// NOT_STARTED_BY_TIME alert at that time.
			if (mJobAlertTime != -1) {
				HashSet<TaskAlertConfig> config = new HashSet<TaskAlertConfig>();
				TaskAlertConfig c = new TaskAlertConfig();
				c.setAlertTime(mJobAlertTime);
				c.setSet(true);
				c.setAlertType(TaskAlertTypeEnum.NOT_STARTED_BY_TIME);
				config.add(c);
				t.setAlertConfiguration(config);
			}
			
			// mAddress may be null, or may still be waiting on the background place search.
			t.setAddress(mAddress);
		}
		
		return t;
	}
	
	
	/**
	 * Sends a single request for the last task event of every cached user; with no cached users
	 * nothing is sent.
	 */
	public void getLastJobEvent() {
		
		UserList userList = MemberManager.getInstance().loadUserList();
		if (userList == null || userList.getList() == null || userList.getList().size() == 0) {
			return;
		}
		
		ArrayList<Long> userIds = new ArrayList<Long>();
		for (User u:userList.getList()) {
			userIds.add(Long.valueOf(u.getId()));
		}
		Proxyer.getInstance().getLastTaskEvent(getLastJobEventListener, userIds);
	}
	
	/**
	 * Hides the year field by reading the picker's private fields through reflection. Each name is
	 * tried in turn, and a name the picker does not have throws; the exception is printed and the
	 * next name is still tried.
	 */
	private void findAndHideDateYear(DatePicker datepicker) {
		final String[] YearViewIds = new String[] { "mYearPicker", "mYearSpinner" };

		for (int i = 0; i < YearViewIds.length; i++) {
			try {
				Field datePickerComponentsField = DatePicker.class.getDeclaredField(YearViewIds[i]);
				datePickerComponentsField.setAccessible(true);
				View yearView = (View) datePickerComponentsField.get(datepicker);
				yearView.setVisibility(View.GONE);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
		PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
	
		/**
		 * mAddress changes only when the search returns; until then it holds the earlier value.
		 */
		private void searchPlacesAsync(final String input) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					mAddress = AutoCompleteRequest.searchPlaces(input);
				}
			}).start();
		}

		
		   /**
		    * The first back press asks before leaving; repeated key events go to the default
		    * handling.
		    */
		   @Override
		   public boolean onKeyDown(int keyCode, KeyEvent event) {
		      if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
		    	  exitConfirm();
		         return true;
		      }
		      return super.onKeyDown(keyCode, event);
		   }
		
		   /**
		    * Yes closes the screen without saving or submitting anything.
		    */
		   public void exitConfirm() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.discard_task_confirm_title);
				alertDialogBuilder
						.setMessage(R.string.discard_task_confirm)
						.setPositiveButton(R.string.YES,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										AddJobActivity.this.finish();
									}
								})
						.setNegativeButton(R.string.NO,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// if this button is clicked, just close
										// the dialog box and do nothing
									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		
			@Override
			protected void onDestroy() {
				// The listener is invalidated before the activity goes away, so a late failure
				// reply does not try to show an error.
				getLastJobEventListener.setValid(false);
				super.onDestroy();
			}
	
}
