/*
 * Shows the timecard history as one list in which date header rows and work-record rows are
 * interleaved, read from the HistoryManager singleton. onCreate builds the adapter and registers
 * this activity as the manager's listener, and onDestroy unregisters it. onResume calls updateUI,
 * which swaps in a fresh row vector and notifies the adapter; clearRMS does the same once the
 * adapter exists. The adapter reads the outer array field directly, so getCount reports zero until
 * the first updateUI.
 */
package com.solbemex.fleetpro.common.timecard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.type.BaseListActivity;

import java.util.Vector;

public class TCHistoryActivity extends BaseListActivity implements HistoryManager.RMSListener, TimecardMainActivity.ActivityListener {
	/**
	 * Stays null until updateUI runs in onResume.
	 */
	Vector<HistoryItem> array;

	HistoryAdpter mAdapter;

	private AdapterView.OnItemClickListener mAlertClickedHandler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.historylist);
		mAdapter = new HistoryAdpter(this);
		setListAdapter(mAdapter);
		getListView().setDividerHeight(1);
		getListView().setOnItemClickListener(mAlertClickedHandler);
		registerForContextMenu(getListView());
		setTitle("Timecard History");
		// This overrides the height of 1 set above, so rows get no list divider and are separated
		// only by each row's info_splite view.
		getListView().setDividerHeight(0);
		// Registers this activity with HistoryManager, which lets the manager call clearRMS on it.
		HistoryManager.getInstance().setListener(this);
		FlurryLog.addLog("VIEW_TIMELOG_HISTORY");
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}

	@Override
	public void onDestroy() {
		HistoryManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	/**
	 * Checks only the upper bound; getView calls it with position + 1 to peek at the next row, and
	 * it needs array to be non-null, which holds once the adapter is drawing rows.
	 */
	boolean isVaildItem(int index) {
		return index < array.size();
	}

	public class HistoryAdpter extends BaseAdapter {
		Context mContext;

		public HistoryAdpter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return array != null ? array.size() : 0;
		}

		public Object getItem(int position) {
			// Returns the position itself, not the HistoryItem at that position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			if (item == null) {
				LayoutInflater inflater = getLayoutInflater();
				item = inflater.inflate(R.layout.tc_history_item, parent, false);
			}

			// A date item fills the date header and hides the info block; any other item fills the
			// info block and hides the header, since recycled views may carry either state.
			HistoryItem alert = array.get(position);
			TextView subjustText = (TextView) item.findViewById(R.id.alertitemsubject);
			if (alert.isDateItem()) {
				item.findViewById(R.id.info).setVisibility(View.GONE);
				item.findViewById(R.id.date).setVisibility(View.VISIBLE);
				item.findViewById(R.id.info_splite).setVisibility(View.GONE);
				((TextView) item.findViewById(R.id.date)).setText(alert.getTitle());
			} else {
				subjustText.setText(alert.getTitle());
				item.findViewById(R.id.info).setVisibility(View.VISIBLE);
				item.findViewById(R.id.date).setVisibility(View.GONE);
				TextView dataText = ((TextView) item.findViewById(R.id.alertitemdate));
				dataText.setText("" + TimecardUtil.getTimePastStr(alert.start_time, alert.end_time));
				TextView income = (TextView) item.findViewById(R.id.income);
				// Income is shown as the raw string form of the field, while the rate below is
				// formatted to two decimals.
				income.setText("$" + alert.income);
				TextView rate = (TextView) item.findViewById(R.id.hourrate);
				rate.setText(String.format("$%.2f", alert.hourRate));
				// show the separator only when the next row belongs to the same date
				if (isVaildItem(position + 1) && array.get(position + 1).isDateItem() == false)
					item.findViewById(R.id.info_splite).setVisibility(View.VISIBLE);
				else
					item.findViewById(R.id.info_splite).setVisibility(View.GONE);
			}
			return item;
		}

	}

	public void updateUI() {
		// Replaces the reference with the manager's current vector instead of editing the old one,
		// then asks the list to redraw.
		array = HistoryManager.getInstance().getSpliteDateItem();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void closeView() {

	}

	@Override
	public void clearRMS() {
		if (mAdapter != null) {
			// Skipped until onCreate has built the adapter.
			updateUI();
		}
	}
}
