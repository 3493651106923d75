/*
 * Shows the same timecard screen as a fragment, with the same clock button, wage dialog and redraw
 * logic as the activity. The refresh loop follows the page lifecycle here: onResume, onViewCreated
 * and becoming visible call updateTimer, while onPause and becoming hidden call stopTimer.
 * stopTimer clears isRunning and the thread field. The loop keeps running only while isRunning is
 * set and the thread field still refers to itself, so a stopped thread exits and the next
 * updateTimer starts a new one. Redraws touch views only while runnable is non-null and isRunning
 * is set. It also declares ActivityListener, with updateUI and closeView.
 */
package com.solbemex.fleetpro.common.timecard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.solbemex.fleetpro.common.util.Util;

public class TimecardStartFragment extends BaseFragment {
	/**
	 * Marked volatile so the loop thread sees stopTimer's null and updateTimer's replacement
	 * thread.
	 */
	volatile Thread thread;
	/**
	 * Set by updateTimer and cleared by stopTimer. It is read by both the loop and
	 * updateSelfStatus.
	 */
	boolean isRunning;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.timecard_new2, container, false);
		rootView.findViewById(R.id.status_clkin).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.status_clkout).setOnClickListener(onClickListener);
		// Only the buttons are set here; the status views are filled on the first tick.
		updateButton();
		
		((TextView) rootView.findViewById(R.id.hourrate)).setText(TimecardManager.getInstance().getHourrateStr());
		rootView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(TimecardManager.getInstance().isCLKIN() == false){
					showInputDialog();
				}else{
					Toast toast = Toast.makeText(getActivity(), "Please clock out to edit hourly wage.", Toast.LENGTH_LONG);
					toast.show();
				}
			}

		});

		return rootView;
	}


	/**
	 * Same clock-in and clock-out logic as the activity.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String projectName = "default";
			float hourRate = TimecardManager.getInstance().getHourrate();
			String note = "none";

			BaseItem lastItem = TimecardManager.getInstance().getLastHistoryItem();
			BaseItem current = new BaseItem(projectName, hourRate, note);
			boolean isClockedIn = lastItem.isRuning();
			if (isClockedIn) {
				lastItem.setTime(lastItem.start_time, System.currentTimeMillis());
				lastItem.setStopLocation();
				lastItem.income = TimecardManager.getInstance().getCurIncome();
				TimecardManager.getInstance().saveStatus(lastItem);
			} else {
				current.setTime(System.currentTimeMillis(), -1);
				current.setStartLocation();
				updateTimer();
				TimecardManager.getInstance().saveStatus(current);
			}

			Intent intent = new Intent();
			intent.setAction(isClockedIn ? 
					"com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.clockout.app":
					"com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.clockin.app");
			// The broadcast goes through the host, so getActivity() must be non-null, which means
			// the fragment is attached when clicked.
			getActivity().sendBroadcast(intent);

			updateButton();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Pausing stops the ticks; onResume restarts them.
		stopTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The widget may have clocked in or out while this page was away.
		updateButton();
		// After onPause, the thread is null, so this starts a new loop.
		updateTimer();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Starts ticking before super runs. updateSelfStatus uses getView(), which is available
		// once onCreateView has returned.
		updateTimer();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	/**
	 * Same behaviour as the activity's static helper: it saves a new item, either closing the
	 * running shift now or opening one at now.
	 */
	public static void updateTimeCardStatus() {
		String projectName = "default";
		float hourRate = TimecardManager.getInstance().getHourrate();
		String note = "none";
		
		BaseItem lastItem = TimecardManager.getInstance().getLastHistoryItem();
		BaseItem current = new BaseItem(projectName, hourRate, note);

		if (lastItem.isRuning()) {
			current.setTime(lastItem.start_time, System.currentTimeMillis());
			current.income = TimecardManager.getInstance().getCurIncome();
		} else {
			current.setTime(System.currentTimeMillis(), -1);
		}
		TimecardManager.getInstance().saveStatus(current);
	}

	void startTimer() {
		updateTimer();

	}

	/**
	 * The old loop is not notified. It sees the null thread after its current wait of up to 450 ms
	 * and exits.
	 */
	void stopTimer() {
		isRunning = false;
		thread = null;
	}

	// Refreshes the status about every 450 ms while the timer is running.
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Captured so the loop condition and the wait monitor stay tied to this thread after
			// the field is nulled or replaced.
			Thread self = Thread.currentThread();
			// Both conditions are needed. If stopTimer and then updateTimer run within one wait,
			// isRunning is true again, but the field holds a new thread, so the old loop still
			// exits. Only one loop keeps posting.
			while (isRunning && thread == self) {
				Message message = new Message();
				handler.sendMessage(message);
				// updateTimer notifies whatever the field holds, which is self while this loop is
				// the live one.
				synchronized (self) {
					try {
						self.wait(450);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * Created with the fragment on the main thread, so handleMessage may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			updateSelfStatus();
			super.handleMessage(msg);
		};
	};

	/**
	 * Visibility inside a pager drives the loop: shown starts or wakes it, hidden stops it.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			updateUI();
		} else {
			stopTimer();
		}
	}

	void updateSelfStatus() {
		// After closeView nulls runnable, or once stopTimer has run (the view may be gone), ticks no
		// longer touch the views.
		if (runnable != null && isRunning) {
			((TextView) getView().findViewById(R.id.starttime)).setText(TimecardUtil.getStartTimeWithAMPMFormat());
			String ret = TimecardManager.getInstance().getTimePastStr();
			((TextView) findViewById(R.id.timer)).setText(ret);
			((TextView) findViewById(R.id.income)).setText("$"
					+ TimecardManager.getInstance().getCurIncome());
			// The running shift is fed into the totals on each tick, as in the activity.
			if (TimecardManager.getInstance().isCLKIN()) {
				BaseItem item = TimecardManager.getInstance()
						.getLastHistoryItem();
				TCStatisticsManager.getInstance().update(item.start_time,
						System.currentTimeMillis(),
						item.hourRate);
			}

			((TextView) findViewById(R.id.tc_today))
					.setText(TCStatisticsManager.getInstance()
							.getTodayHour());
			((TextView) findViewById(R.id.tc_week))
					.setText(TCStatisticsManager.getInstance()
							.getWeekHour());
			((TextView) findViewById(R.id.tc_month))
					.setText(TCStatisticsManager.getInstance()
							.getMonthHour());
			((TextView) findViewById(R.id.tc_today_income))
					.setText(TCStatisticsManager.getInstance()
							.getTodayIncome());
			((TextView) findViewById(R.id.tc_week_income))
					.setText(TCStatisticsManager.getInstance()
							.getWeekIncome());
			((TextView) findViewById(R.id.tc_month_income))
					.setText(TCStatisticsManager.getInstance()
							.getMonthIncome());
		}
	}
	
	/**
	 * Same mapping as the activity: STATUS_CLK_IN shows clock-out, anything else shows clock-in.
	 */
	void updateButton() {
		int curStatus = TimecardManager.getInstance().getCurStatus();
		switch (curStatus) {
		case TimecardManager.STATUS_CLK_IN:
			findViewById(R.id.status_clkin).setVisibility(View.GONE);
			findViewById(R.id.status_clkout).setVisibility(View.VISIBLE);
			break;
		default:
			findViewById(R.id.status_clkin).setVisibility(View.VISIBLE);
			findViewById(R.id.status_clkout).setVisibility(View.GONE);
			break;
		}
	}

	protected void updateTimer() {
		// Set before the thread starts so the new loop's first check passes.
		isRunning = true;
		if (thread == null) {
			thread = new Thread(runnable);
			thread.start();
		}

		// Locks the thread just stored or read, so notify holds the monitor the loop waits on.
		synchronized (thread) {
			try {
				thread.notify();
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	};

	public void updateUI() {
		updateTimer();
	}

	
	/**
	 * Callbacks through which a host can ask the page to refresh or to drop its runnable.
	 */
	public interface ActivityListener {
		void updateUI();
		void closeView();
	}

	
	/**
	 * Same input rules as the activity: blank input is ignored, unparsable input is dropped and
	 * the text, with a decimal comma turned into a dot, is saved. A value of 1000 or more shows a message without reopening the dialog.
	 */
	void showInputDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
        View view = Util.inflate(R.layout.tchourrate);
        
        // Prefills with two decimals using a dot, for example "12.50".
        String valString = String.format(Locale.US, "%.2f", TimecardManager.getInstance().getHourrate());
        ((EditText)view.findViewById(R.id.hourrate)).setText(valString);
        ((EditText)view.findViewById(R.id.hourrate)).setSelection(valString.length());
        
        builder.setTitle("Hourly Wage($)");  
        builder.setView(view);
        builder.setPositiveButton("OK",  
                new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                		String val = ((EditText)view.findViewById(R.id.hourrate)).getText().toString().replace(',', '.');
                		if(val.trim().length() > 0){
                    		try {
								float floatVal = Float.parseFloat(val);
								// Values below 1000 are saved as text and the label is refreshed
								// from the manager.
								if(floatVal < 1000){
									TimecardManager.getInstance().saveHourrate(val);
		                    		((TextView) findViewById(R.id.hourrate)).setText(TimecardManager.getInstance().getHourrateStr());
								}else{
									DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {  
											showInputDialog();
										}
									};
									showDialog("Hourly wage cannot exceed $1000!");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
                		}
                    }  
                });  
        builder.setNegativeButton("Cancel",  
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {  
                                dialog.cancel(); 
                            }  
                        });  
        builder.show(); 

	}
	
	/**
	 * The loop does not read runnable, so a running thread keeps posting until stopTimer, but
	 * updateSelfStatus then skips the views. A thread created afterwards has a null target, so its
	 * run returns at once.
	 */
	public void closeView() {
		runnable = null;
	}

	
}
