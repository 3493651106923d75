/*
 * Runs the timecard screen as an activity: clock-in and clock-out buttons, the current shift's
 * start time, elapsed time and income, and today, week and month totals from TCStatisticsManager.
 * A background thread posts an empty Message to a Handler about every 450 ms, and the handler
 * redraws every status view on the main thread. updateTimer starts that thread once and afterwards
 * only notifies it to tick early. A clock button click either closes the last history item or
 * saves a new open one through TimecardManager, then broadcasts a clock-in or clock-out action and
 * swaps which button is visible. closeView ends the loop by nulling the runnable field.
 */
package com.solbemex.fleetpro.common.timecard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.BaseFragmentActivity;
import com.solbemex.fleetpro.common.util.Util;

public class TimecardStartActivity extends BaseFragmentActivity implements
		TimecardMainActivity.ActivityListener {
	/**
	 * Created lazily by updateTimer and never reset here. It is also the monitor that the loop
	 * waits on and that updateTimer notifies.
	 */
	Thread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both buttons share one listener. The layout holds both, and updateButton decides which
		// one is visible.
		setContentView(R.layout.timecard_new2);
		findViewById(R.id.status_clkin).setOnClickListener(onClickListener);
		findViewById(R.id.status_clkout).setOnClickListener(onClickListener);
		// Draws the status once and sets the buttons before the refresh thread's first tick.
		init();
		updateTimer();
		((TextView) findViewById(R.id.hourrate)).setText(TimecardManager.getInstance().getHourrateStr());
		findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The wage can only be edited while not clocked in.
				if(TimecardManager.getInstance().isCLKIN() == false){
					showInputDialog();
				}else{
					Toast toast = Toast.makeText(TimecardStartActivity.this, "Please clock out to edit hourly wage.", Toast.LENGTH_LONG);
					toast.show();
				}
			}

		});

	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String projectName = "default";
			float hourRate = TimecardManager.getInstance().getHourrate();
			String note = "none";

			// The result is dereferenced without a null check, so this code needs
			// getLastHistoryItem to return an item.
			BaseItem lastItem = TimecardManager.getInstance().getLastHistoryItem();
			// Built on every click but saved only in the clock-in branch.
			BaseItem current = new BaseItem(projectName, hourRate, note);
			boolean isClockedIn = lastItem.isRuning();
			if (isClockedIn) {
				// Clocking out keeps the original start time, stamps the end as now, records the
				// stop location and fixes the income at the current computed value before saving.
				lastItem.setTime(lastItem.start_time, System.currentTimeMillis());
				lastItem.setStopLocation();
				lastItem.income = TimecardManager.getInstance().getCurIncome();
				TimecardManager.getInstance().saveStatus(lastItem);
			} else {
				// An end time of -1 is what this code passes for an item that is still open.
				current.setTime(System.currentTimeMillis(), -1);
				current.setStartLocation();
				// The tick this triggers is handled on the main thread after this click handler
				// returns, so the redraw already sees the status saved below.
				updateTimer();
				TimecardManager.getInstance().saveStatus(current);
			}

			Intent intent = new Intent();
			// Chosen by the state before the click: a shift that was running produces the
			// clock-out action.
			intent.setAction(isClockedIn ? 
					"com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.clockout.app":
					"com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.clockin.app");
			sendBroadcast(intent);

			// Runs after saveStatus so the visible button matches the new status.
			updateButton();
		}
	};

	/**
	 * STATUS_CLK_IN shows only the clock-out button. Any other status shows only clock-in.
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

	/**
	 * Saves a fresh item instead of updating lastItem. If a shift is running, the new item copies
	 * its start, ends now and carries the current income. Otherwise the new item opens at now.
	 * Unlike the click handler, it stamps no location.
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

	void init() {
		updateSelfStatus();
		updateButton();

	}

	// Refreshes the status about every 450 ms until closeView() clears the runnable.
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The field is re-read on each pass, so after closeView the loop exits once its
			// current wait of up to 450 ms ends.
			while (runnable != null) {
				// The handler ignores the message content; only its arrival matters.
				Message message = new Message();
				handler.sendMessage(message);
				// wait must hold the thread's monitor. A notify from updateTimer on the same
				// object cuts the wait short for an immediate refresh.
				synchronized (thread) {
					try {
						thread.wait(450);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates it, which is the main
	 * thread for an activity field, so the views can be touched here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			updateSelfStatus();
			super.handleMessage(msg);
		};
	};

	void updateSelfStatus() {
		((TextView) findViewById(R.id.starttime)).setText(TimecardUtil.getStartTimeWithAMPMFormat());
		String ret = TimecardManager.getInstance().getTimePastStr();
		((TextView) findViewById(R.id.timer)).setText(ret);
		((TextView) findViewById(R.id.income)).setText("$"
				+ TimecardManager.getInstance().getCurIncome());
		// While clocked in, the open interval from its start to now is pushed on every tick, so
		// the day, week and month totals include the running shift.
		if (TimecardManager.getInstance().isCLKIN()) {
			BaseItem item = TimecardManager.getInstance().getLastHistoryItem();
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

	/**
	 * The first call creates and starts the loop thread. Later calls only notify it. notify needs
	 * the monitor held, hence the synchronized block.
	 */
	protected void updateTimer() {
		if (thread == null) {
			thread = new Thread(runnable);
			thread.start();
		}

		synchronized (thread) {
			try {
				thread.notify();
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Refreshing for the listener just wakes the loop.
	 */
	public void updateUI() {
		updateTimer();
	}

	void showInputDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        View view = Util.inflate(R.layout.tchourrate);  
        // Locale.US keeps the decimal separator a dot on any device. For example, 12.5 shows as
        // "12.50", and the cursor is placed at the end.
        String valString = String.format(Locale.US, "%.2f", TimecardManager.getInstance().getHourrate());
        ((EditText)view.findViewById(R.id.hourrate)).setText(valString);
        ((EditText)view.findViewById(R.id.hourrate)).setSelection(valString.length());
        
        builder.setTitle("Hourly Wage($)");  
        builder.setView(view);
        builder.setPositiveButton("OK",  
                new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                		// "12,50" becomes "12.50" so that Float.parseFloat accepts it.
                		String val = ((EditText)view.findViewById(R.id.hourrate)).getText().toString().replace(',', '.');
                		// Blank input is ignored and unparsable input is caught and dropped. The
                		// text, with a decimal comma turned into a dot, is saved, not the parsed float.
                		if(val.trim().length() > 0){
                    		try {
								float floatVal = Float.parseFloat(val);
								// Any parsed value below 1000 is saved, so 999.99 passes and 1000
								// takes the error branch. That branch gives showError a listener
								// that reopens this dialog.
								if(floatVal < 1000){
									TimecardManager.getInstance().saveHourrate(val);
		                    		((TextView) findViewById(R.id.hourrate)).setText(TimecardManager.getInstance().getHourrateStr());
								}else{
									DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {  
											showInputDialog();
										}
									};
									showError("Hourly wage cannot exceed $1000!", listener);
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
	 * Only the runnable is cleared; the thread field stays set. A later updateTimer therefore just
	 * notifies the finished thread and does not start refreshing again.
	 */
	public void closeView() {
		runnable = null;
	}

	
}
