/*
 * Shows the user's tasks in a pull-to-refresh list split into three tabs (my desk, sent, done),
 * with a selectable sort order and a panel of counts per status. onActivityCreated commits a child
 * list fragment and starts a server fetch. onResume wires that fragment's list view, builds the
 * adapter and selects the current tab. Tab buttons, sort labels, pull-to-refresh results and the
 * static RefreshTaskReceiver all re-read the tab's list from TaskManager, sort it by mOrderType
 * and push it into the shared adapter. The tab, order, list, adapter and summary layout are
 * static, so the receiver can update them without a fragment instance.
 */
package com.solbemex.fleetpro.common.tasks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager.RequestListener;
import com.solbemex.fleetpro.common.tasks.model.Task;
import com.solbemex.fleetpro.common.tasks.model.TaskComparator;
import com.solbemex.fleetpro.common.tasks.model.TaskList;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.tasks.model.TaskStatus;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.tasks.ui.TaskListAdapter;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.solbemex.fleetpro.common.type.NetworkProListener;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobsMainFragment extends BaseFragment implements OnClickListener, AnimationListener {
	
	/**
	 * Bundle key under which onSaveInstanceState stores mCurCheckPosition; onActivityCreated reads
	 * it back with a default of 0.
	 */
	public static final String BACKUP_CURRENT_TANK_INDEX = "BACKUP_CURRENT_TANK_INDEX";
	
	private Button jobsMyDesk;
	private Button jobsSent;
	private Button jobsDone;

	private PullToRefreshListFragment mPullRefreshListFragment;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	
	/**
	 * Raw list position of the last tapped row, set in showDetails before the header offset is
	 * removed, and kept across instance-state saves.
	 */
	private int mCurCheckPosition = 0;
	/**
	 * Tab indices; switchTo accepts only values from INDEX_MY_DESK to INDEX_DONE inclusive.
	 */
	private static final int INDEX_MY_DESK = 0;
	private static final int INDEX_SENT = 1;
	private static final int INDEX_DONE = 2;
	/**
	 * Static so the static receiver reloads the same tab, and so the selected tab outlives a
	 * recreated fragment.
	 */
	static int mCurrentTab = INDEX_MY_DESK;
	
	// Sort order, one of TaskList's ORDER_* values
	static int mOrderType = TaskList.ORDER_TIME;
	/**
	 * Overwritten by every getTaskList call, so code that sorts mTaskList right after getTaskList
	 * is sorting the list that call returned.
	 */
	static TaskList mTaskList;

	/**
	 * Created in initTasksUI; while it is still null the receiver skips its update, because no
	 * list UI exists yet.
	 */
	static TaskListAdapter mAdapter;
	/**
	 * Hidden in onActivityCreated for workers; refreshSummary writes counts only while this layout
	 * is VISIBLE.
	 */
	static LinearLayout mSummaryLayout;
	
	/**
	 * Handler with no arguments binds to the looper of the thread that constructs the fragment;
	 * the network callbacks post their UI work through it.
	 */
	private Handler handler = new Handler();
	
	/**
	 * True while the sort panel is open; flipped by the sort button and read in onAnimationEnd to
	 * decide whether to hide the panel after the slide.
	 */
	private boolean bEnableSort = false;
	LayoutAnimationController animationController;
	LinearLayout mSortAction;

	/**
	 * Reloads the list only when the top activity is a visible BaseSlideMainActivity showing the
	 * task-list menu item; in any other state the broadcast is ignored. It uses only static
	 * fields, so it needs no fragment reference.
	 */
	public static class RefreshTaskReceiver extends BroadcastReceiver
	{
		public final static String NOTIFICATION_ACTION = "com.solbemex.fleetpro.common.tasks.JobsMainFragment.NOTIFICATOIN";
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().contentEquals(NOTIFICATION_ACTION))
			{
				if(mAdapter != null)
				{
					boolean bRefresh = false;
					Activity topActivity = MobileNowApp.getInstance().getTopActivity();
					if(topActivity instanceof BaseSlideMainActivity
							&& MobileNowApp.getInstance().isTopActivityVisiable()
							&& ((BaseSlideMainActivity)topActivity).isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_TASK_LIST))
						bRefresh =true;
					if(bRefresh)
					{
						Log.v(MobileNowApp.TAG, MobileNowApp.TAG+"RefreshTaskReceiver to udpate task.");
						// Same steps as updateTasksUI: re-read the tab's list from TaskManager,
						// sort it by the current order, hand it to the adapter, then recount the
						// summary.
						getTaskList(mCurrentTab);
						mTaskList.sortTask(mOrderType);
						mAdapter.notifyDataSetChanged(mTaskList.getList());
						refreshSummary(mTaskList);
					}
				}
			}
		}

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.jobs_main_fragment, container, false);

		jobsMyDesk = (Button)rootView.findViewById(R.id.jobs_my_desk);
		jobsSent = (Button)rootView.findViewById(R.id.jobs_sent);
		jobsDone = (Button)rootView.findViewById(R.id.jobs_done);
		
		try
		{
			// Each null check skips listener setup for a button the layout does not contain.
			if (jobsMyDesk != null) {
				jobsMyDesk.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						FlurryLog.addLog("ACTION_TASK_BTN_MY_DESK");
						switchTo(INDEX_MY_DESK);
					}	
				});
			}
			if (jobsSent != null) {
				jobsSent.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						FlurryLog.addLog("ACTION_TASK_BTN_SENT");
						switchTo(INDEX_SENT);
					}	
				});
			}
			if (jobsDone != null) {
				jobsDone.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						FlurryLog.addLog("ACTION_TASK_BTN_DONE");
						switchTo(INDEX_DONE);
					}	
				});
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		FlurryLog.addLog("VIEW_TASK_LIST");
		// Without this, onCreateOptionsMenu is not called and the add-job item never appears.
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.job_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// add_job opens AddJobActivity with no extras; every other item goes to the superclass.
		if(item.getItemId() == R.id.add_job)
		{
			FlurryLog.addLog("VIEW_TASK_ADD");
			startActivity(new Intent(getActivity(), AddJobActivity.class));
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BACKUP_CURRENT_TANK_INDEX, mCurCheckPosition);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must run first, since it assigns actualListView and mPullRefreshListView, which the next
		// two lines use.
		setupPullRefreshFragment();
		actualListView.invalidate();
		updateTasksUI();
	}

	/**
	 * Runs its body while mPullRefreshListView is null or does not belong to the current child
	 * list fragment. Later resumes just reuse the views. It relies on the child list fragment
	 * committed in onActivityCreated.
	 */
	private void setupPullRefreshFragment() {
		if (mPullRefreshListView == null
				|| mPullRefreshListView != mPullRefreshListFragment.getPullToRefreshListView()) {
			mPullRefreshListView = mPullRefreshListFragment
					.getPullToRefreshListView();

			mPullRefreshListView
					.setOnRefreshListener(new OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Pulling re-fetches from the server; listTaskHandler ends the refresh
							// animation on both success and failure.
							listTask();
						}
					});
			actualListView = mPullRefreshListView.getRefreshableView();
			actualListView.setDivider(null);

			actualListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// showDetails subtracts one from this position before indexing the task list.
					showDetails(position);
				}
			});

			initTasksUI();
			
			// switchTo restyles the tab buttons and runs updateTasksUI, which reapplies mOrderType
			// on top of initTasksUI's TaskComparator sort.
			switchTo(mCurrentTab);

			// Shows the list instead of the list fragment's progress indicator.
			mPullRefreshListFragment.setListShown(true);
			actualListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mSummaryLayout = (LinearLayout)findViewById(R.id.jobsummarylayout);
		User u = UserDataManager.getInstance().getUser();
		if(u.isWorker())
		{
			mSummaryLayout.setVisibility(View.GONE);
		}
		// A new child fragment on each call; because its list view differs from the stored one,
		// setupPullRefreshFragment rewires listeners and adapter on the next resume.
		mPullRefreshListFragment = new PullToRefreshListFragment();

		FragmentManager fragmentManager = this.getChildFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.frag_ptr_list, mPullRefreshListFragment).commit();

		if (savedInstanceState != null) {
			mCurCheckPosition = savedInstanceState.getInt(
					BACKUP_CURRENT_TANK_INDEX, 0);
		}

		mSortAction = (LinearLayout)findViewById(R.id.sort_action_layout);
		((ImageView)findViewById(R.id.sort_btn)).setOnClickListener(this);
		((TextView)findViewById(R.id.sort_by_status)).setOnClickListener(this);
		((TextView)findViewById(R.id.sort_by_assignee)).setOnClickListener(this);
		((TextView)findViewById(R.id.sort_by_time)).setOnClickListener(this);
		mSortAction.setOnClickListener(this);
		
		// The layout animation plays on mSortAction's children at each startLayoutAnimation call;
		// onClick swaps in a left or right slide, and this fragment gets the end callback.
		animationController =  AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_right_to_left_slide);
		mSortAction.setLayoutAnimation(animationController);
		mSortAction.setLayoutAnimationListener(this);
		// First server fetch; the result arrives asynchronously in listTaskHandler.
		listTask();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Opening widens the sort root to MATCH_PARENT and shows the panel before sliding it in.
		// Closing only starts the slide out; onAnimationEnd then hides the panel and shrinks the
		// root back to WRAP_CONTENT because bEnableSort is false.
		if(id==R.id.sort_btn)
		{
			bEnableSort = !bEnableSort;
			if(bEnableSort)
			{
				LinearLayout root = (LinearLayout)findViewById(R.id.sort_root_layout);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams )root.getLayoutParams();
				layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				((ImageView)v).setImageResource(R.drawable.sort_menu_icon_open);
				
				Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
				animationController.setAnimation(a);
				mSortAction.setVisibility(View.VISIBLE);
				mSortAction.startLayoutAnimation();
				
			}
			else
			{
				((ImageView)v).setImageResource(R.drawable.sort_menu_icon_closed);
				
				Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right);
				animationController.setAnimation(a);
				mSortAction.startLayoutAnimation();
				mSortAction.invalidate();
				
			}
		}
		else if(id==R.id.sort_by_status)
		{
			// Picking the label that is already selected resets it and then bolds it again, so it
			// stays highlighted and the list is simply re-sorted.
			updateLastSortLabel();
			((TextView)findViewById(R.id.sort_by_status)).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView)findViewById(R.id.sort_by_status)).setTextColor(Color.WHITE);
			sortTaskList(TaskList.ORDER_STATUS);
		}
		else if(id==R.id.sort_by_assignee)
		{
			updateLastSortLabel();
			sortTaskList(TaskList.ORDER_ASSIGNEE);
			((TextView)findViewById(R.id.sort_by_assignee)).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView)findViewById(R.id.sort_by_assignee)).setTextColor(Color.WHITE);
		}
		else if(id==R.id.sort_by_time)
		{
			updateLastSortLabel();
			sortTaskList(TaskList.ORDER_TIME);
			((TextView)findViewById(R.id.sort_by_time)).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView)findViewById(R.id.sort_by_time)).setTextColor(Color.WHITE);
		}
	}
	/**
	 * Resets the label of the previous sort choice to normal style. It must run before
	 * sortTaskList changes mOrderType, because it reads the old value. Any value other than
	 * ORDER_ASSIGNEE or ORDER_TIME resets the status label.
	 */
	private void updateLastSortLabel()
	{

		TextView lastText = null;
		if(mOrderType==TaskList.ORDER_TIME)
		{
			lastText = (TextView)findViewById(R.id.sort_by_time);
		}
		else if(mOrderType==TaskList.ORDER_ASSIGNEE)
		{
			lastText = (TextView)findViewById(R.id.sort_by_assignee);
		}
		else
			lastText = (TextView)findViewById(R.id.sort_by_status);
		
		lastText.setTypeface(Typeface.DEFAULT);
		// Red normal-weight text marks an unselected sort label; the selected one is bold white.
		lastText.setTextColor(getResources().getColor(R.color.red_e91f2e));
	}
	/**
	 * Opens JobDetailActivity for the tapped task, or AddJobActivity if the task is unassigned;
	 * either way the task is passed as JSON under KEY_CURRENT_TASK.
	 */
	private void showDetails(int index) {
		mCurCheckPosition = index;
		Intent i = new Intent();
		i.setClass(getActivity(), JobDetailActivity.class);
		// List positions run one ahead of task indices, so position 1 maps to task 0.
		index = index - 1;
		if (mTaskList != null && mTaskList.getList()!=null && mTaskList.getList().size() != 0) {
			// An out-of-range index, such as -1 from position 0, still starts JobDetailActivity,
			// but with no task extra.
			if (index >= 0 && index < mTaskList.getList().size())
			{
				Task currentTask = mTaskList.getList().get(index);
				if (currentTask.isUnAssigned())
				{
					i.setClass(getActivity(), AddJobActivity.class);
					i.putExtra("KEY_CURRENT_TASK", currentTask.toJson());
				} else
					i.putExtra("KEY_CURRENT_TASK", currentTask.toJson());
			}
		}
		startActivity(i);
		
	}

	/**
	 * Returns the TaskManager list for the tab and stores it in mTaskList; a tab outside 0 to 2
	 * leaves mTaskList as it was and returns it.
	 */
	public static TaskList getTaskList(int tab)
	{
		if (tab == INDEX_MY_DESK) {
			mTaskList = TaskManager.getInstance().getMyDeskJobs();
		} else if (tab == INDEX_SENT) {
			mTaskList = TaskManager.getInstance().getMySentJos();
		} else if (tab == INDEX_DONE) {
			mTaskList = TaskManager.getInstance().getMyDoneJos();
		}
		return mTaskList;
	}
	/**
	 * Records the order, then updateTasksUI re-reads and sorts the current tab's list with it.
	 */
	public void sortTaskList(int orderType)
	{
		mOrderType = orderType;
		updateTasksUI();
	}
	
	/**
	 * Builds the adapter from a TaskComparator-sorted list; if the TaskList is null, mAdapter and
	 * the list view's adapter are left unchanged.
	 */
	private void initTasksUI()
	{
		TaskList taskList = getTaskList(mCurrentTab);
		if (taskList != null ) 
		{
			if(taskList.getList()!=null)
				Collections.sort(taskList.getList(), new TaskComparator());
			
			mAdapter = new TaskListAdapter(getActivity(),
					R.layout.job_list_item, taskList.getList());

			actualListView.setAdapter(mAdapter);
			refreshSummary(taskList);
		}
	}
	/**
	 * Needs mAdapter and mPullRefreshListView to be set; a null list or null inner list leaves the
	 * UI as it is.
	 */
	private void updateTasksUI()
	{
		TaskList taskList = getTaskList(mCurrentTab);
		if (taskList != null && taskList.getList()!=null ) 
		{
			// mTaskList and taskList are the same object here, because getTaskList assigned it
			// just above.
			mTaskList.sortTask(mOrderType);
			
			mAdapter.notifyDataSetChanged(mTaskList.getList());

			refreshSummary(taskList);
			mPullRefreshListView.invalidate();
		}
	}

	/**
	 * Static so the receiver can call it. Each count view missing from the layout is skipped.
	 */
	static public void refreshSummary(TaskList taskList)
	{
		if (mSummaryLayout.getVisibility() == View.VISIBLE)
		{
			TextView notassignedView = (TextView) mSummaryLayout.findViewById(R.id.num_notassigned);
			TextView acceptedView = (TextView) mSummaryLayout.findViewById(R.id.num_accepted);
			TextView rejectedView = (TextView) mSummaryLayout.findViewById(R.id.num_rejected);
			TextView inprogressView = (TextView) mSummaryLayout.findViewById(R.id.num_inprogress);
			TextView assignedView = (TextView) mSummaryLayout.findViewById(R.id.num_assigned);
			TextView completedView = (TextView) mSummaryLayout.findViewById(R.id.num_completed);

			if(notassignedView!=null)
				notassignedView.setText("" + taskList.getStatusCount(TaskStatus.CREATED));
			if(acceptedView!=null)
				acceptedView.setText("" + taskList.getStatusCount(TaskStatus.ACCEPTED));
			if(rejectedView!=null)
				rejectedView.setText("" + taskList.getStatusCount(TaskStatus.REJECTED));
			if(inprogressView!=null)
				inprogressView.setText("" + taskList.getStatusCount(TaskStatus.INPROGRESS));
			if(assignedView!=null)
			{
				// The assigned figure combines two statuses; for example 3 ASSIGNED and 2
				// DELIVERED tasks show 5.
				int count = taskList.getStatusCount(TaskStatus.ASSIGNED) + taskList.getStatusCount(TaskStatus.DELIVERED); 
				assignedView.setText("" +count);
			}
			if(completedView!=null)
				completedView.setText("" + taskList.getStatusCount(TaskStatus.COMPLETED));
		}
	}
	
	/**
	 * Ignores any tab outside the three indices. Otherwise exactly one button gets the active
	 * colours and bold type, and the other two get the inactive style, before the list is
	 * reloaded.
	 */
	public void switchTo(int tab)
	{
		if (tab >= INDEX_MY_DESK && tab <= INDEX_DONE)
		{
			mCurrentTab = tab;
			if (tab == INDEX_MY_DESK) {
				
				jobsDone.setBackgroundColor(getResources().getColor(R.color.job_main_header_inactive));
				jobsDone.setTextColor(getResources().getColor(R.color.job_sectional_tabs_inactive));
				jobsDone.setTypeface(Typeface.DEFAULT);
				
				jobsSent.setBackgroundColor(getResources().getColor(R.color.job_main_header_inactive));
				jobsSent.setTextColor(getResources().getColor(R.color.job_sectional_tabs_inactive));
				jobsSent.setTypeface(Typeface.DEFAULT);
				
				jobsMyDesk.setBackgroundColor(getResources().getColor(R.color.job_main_header_active));
				jobsMyDesk.setTextColor(getResources().getColor(R.color.job_sectional_tabs_active));
				jobsMyDesk.setTypeface(Typeface.DEFAULT_BOLD);
			} else if (tab == INDEX_SENT) {
				jobsDone.setBackgroundColor(getResources().getColor(R.color.job_main_header_inactive));
				jobsDone.setTextColor(getResources().getColor(R.color.job_sectional_tabs_inactive));
				jobsDone.setTypeface(Typeface.DEFAULT);
				
				jobsSent.setBackgroundColor(getResources().getColor(R.color.job_main_header_active));
				jobsSent.setTextColor(getResources().getColor(R.color.job_sectional_tabs_active));
				jobsSent.setTypeface(Typeface.DEFAULT_BOLD);
				
				jobsMyDesk.setBackgroundColor(getResources().getColor(R.color.job_main_header_inactive));
				jobsMyDesk.setTextColor(getResources().getColor(R.color.job_sectional_tabs_inactive));
				jobsMyDesk.setTypeface(Typeface.DEFAULT);
				
			} else {
				jobsDone.setBackgroundColor(getResources().getColor(R.color.job_main_header_active));
				jobsDone.setTextColor(getResources().getColor(R.color.job_sectional_tabs_active));
				jobsDone.setTypeface(Typeface.DEFAULT_BOLD);
				
				jobsSent.setBackgroundColor(getResources().getColor(R.color.job_main_header_inactive));
				jobsSent.setTextColor(getResources().getColor(R.color.job_sectional_tabs_inactive));
				jobsSent.setTypeface(Typeface.DEFAULT);
				
				jobsMyDesk.setBackgroundColor(getResources().getColor(R.color.job_main_header_inactive));
				jobsMyDesk.setTextColor(getResources().getColor(R.color.job_sectional_tabs_inactive));
				jobsMyDesk.setTypeface(Typeface.DEFAULT);
				
			}

			updateTasksUI();
		}
	}

	private void listTask() {

		// Asynchronous; the result comes back through listTaskHandler.
		Proxyer.getInstance().listTask(listTaskHandler);
	}
	
	/**
	 * UI work from both callbacks is posted to handler, so list updates and onRefreshComplete run
	 * on the handler's thread rather than on the thread the callback arrives on.
	 */
	RequestListener listTaskHandler = new NetworkProListener() {

		@Override
		public void onFailed(final String message) {
	
			handler.post(new Runnable () {

				@Override
				public void run() {
					Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_ERROR + message);
					mPullRefreshListView.onRefreshComplete();
				}});
		}

		@Override
		public void onSuccessed(String jsonRes) {
			
			try {
				// Expects {"result": {"success": ..., "taskList": [...], "serverTime": ...}}. The
				// list and update time are stored before the UI update is posted. A parse error is
				// printed and ends the refresh.
				JSONObject res = (new JSONObject(jsonRes)).getJSONObject("result");

				boolean success = res.getBoolean("success");
				if (success) {
					JSONArray taskList = res.getJSONArray("taskList");
					TaskList tl = TaskList.fromJson(taskList.toString());
					// Stores the server's timestamp under KEY_UPDATE_TASK_TIME.
					UserDataManager.getInstance().setUpdateTime("KEY_UPDATE_TASK_TIME", res.getLong("serverTime"));
					TaskManager.getInstance().storeTaskList(tl);
					
					handler.post(new Runnable () {

						@Override
						public void run() {
							// updateTasksUI re-reads the tab's list from TaskManager, so it shows
							// the list stored just above.
							updateTasksUI();
							mPullRefreshListView.onRefreshComplete();
						}});
				} else {
					// An unsuccessful reply passes the whole response body to onFailed, which logs
					// it and ends the refresh.
					onFailed(jsonRes);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse failure, such as a missing "result" key, ends the refresh the same
				// way.
				onFailed(e.getMessage());
			}
		}
	};

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs only after the closing slide; after an opening slide the panel stays visible and
		// the root stays wide.
		if(!bEnableSort)
		{
			mSortAction.setVisibility(View.GONE);
			LinearLayout root = (LinearLayout)findViewById(R.id.sort_root_layout);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams )root.getLayoutParams();
			layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
