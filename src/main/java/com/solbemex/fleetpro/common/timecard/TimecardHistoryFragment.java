/*
 * Shows the timecard history as a page of the timecard pager, listing date header rows and
 * work-record rows from HistoryManager. onCreateView inflates the layout, attaches the adapter and
 * calls updateUI. updateUI reloads the rows into the shared array and switches between the list
 * and an empty-state warning. When the page becomes visible, setUserVisibleHint makes this
 * fragment the manager's listener and refreshes it, and clearRMS refreshes it after the manager
 * clears its records.
 */
package com.solbemex.fleetpro.common.timecard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

public class TimecardHistoryFragment extends BaseFragment implements HistoryManager.RMSListener, TimecardMainActivity.ActivityListener {
	Vector<HistoryItem> array;

	HistoryAdpter mAdapter;

	public interface ActivityListener {
		public void updateUI();

		public void closeView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.historylist, container, false);
		mAdapter = new HistoryAdpter(getActivity());
		ListView listView = (ListView) findViewById(R.id.listview);
		// No list divider; rows are separated by each row's info_splite view.
		listView.setDividerHeight(0);
		listView.setAdapter(mAdapter);
		FlurryLog.addLog("VIEW_TIMELOG_HISTORY");
		// Called here so array is filled and the empty-state views are set before the list first
		// draws.
		updateUI();
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Reloads whenever the page becomes visible, so records added from the other page appear.
		// The shown page takes the clear callback, not the tab host's unseen copy of this page.
		if (isVisibleToUser == true) {
			HistoryManager.getInstance().setListener(this);
			// The hint can arrive before onCreateView has built the adapter and views; in that
			// case the refresh is skipped and onCreateView loads the data itself.
			if (mAdapter != null)
				updateUI();
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters so HistoryManager no longer calls back into this destroyed fragment.
		HistoryManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	/**
	 * Checks only the upper bound; getView uses it with position + 1 to see whether the next row
	 * is another record of the same date.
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
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			if (item == null) {
				// Inflated through Util without the parent view group.
				item = Util.inflate(R.layout.tc_history_item);
			}

			HistoryItem alert = array.get(position);
			TextView subjustText = (TextView) item.findViewById(R.id.alertitemsubject);
			// A date item shows only the header, and any other item shows only the info block;
			// both branches set every visibility because recycled views may carry either state.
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
				// Income is shown as the raw string form of the field, and the rate is formatted
				// to two decimals.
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
		// Takes the manager's current vector as the new row source, then redraws.
		array = HistoryManager.getInstance().getSpliteDateItem();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		// Example: after a clear the manager returns zero rows, so the empty warning shows and the
		// list is hidden; with any rows the reverse applies.
		if(array.size()==0){
			findViewById(R.id.empty_warning).setVisibility(View.VISIBLE);
			findViewById(R.id.listview).setVisibility(View.GONE);
		}else{
			findViewById(R.id.listview).setVisibility(View.VISIBLE);
			findViewById(R.id.empty_warning).setVisibility(View.GONE);
		}
	}

	@Override
	public void closeView() {

	}

	@Override
	public void clearRMS() {
		if (mAdapter != null) {
			// Skipped until onCreateView has built the adapter and views.
			updateUI();
		}
	}
}
