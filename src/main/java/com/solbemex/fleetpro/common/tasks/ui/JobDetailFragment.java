/*
 * Shows one task's fields in views inflated from jobs_detail_field. onCreateView looks the views
 * up, and updateJobDetail fills them later.
 */
package com.solbemex.fleetpro.common.tasks.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.tasks.model.Task;

public class JobDetailFragment extends Fragment {
	private TextView nameView;
	private TextView assignView;
	private TextView timeView;
	private TextView addressView;
	private TextView noteView;
	private ToggleButton timeJobButton;
	private ToggleButton highPriorityButton;

	/**
	 * The argument bundle is empty, so the fragment starts without any task, and data arrives only
	 * through updateJobDetail.
	 */
	public static JobDetailFragment newInstance() {
		JobDetailFragment f = new JobDetailFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.jobs_detail_field, container,
				false);
		nameView = (TextView) view.findViewById(R.id.job_name);
		assignView = (TextView) view.findViewById(R.id.job_assign_to);
		timeView = (TextView) view.findViewById(R.id.jobs_time);
		addressView = (TextView) view.findViewById(R.id.jobs_address);
		noteView = (TextView) view.findViewById(R.id.jobs_note);
		timeJobButton = (ToggleButton) view.findViewById(R.id.jobs_time_job);
		highPriorityButton = (ToggleButton) view.findViewById(R.id.jobs_high_priority);
		return view;
	}

	/**
	 * Each view is checked for null because this may be called before onCreateView has run, in
	 * which case nothing is shown. The task itself must not be null.
	 */
	public void updateJobDetail(final Task t) {
		if(nameView != null){
			nameView.setText(t.getName());
		}
		if(assignView != null){
			assignView.setText(t.getAssignedTo()+ "");
		}
		if(timeView != null){
			// The start time is written as its plain long value. Appending an empty string turns
			// the numbers into text.
			timeView.setText(t.getScheduledStartTime() + "");
		}
		if(addressView != null){
			addressView.setText(t.getAddress().toString());
		}
		if(noteView != null){
		}
		if(timeJobButton != null){
		}
		if(highPriorityButton != null){
		}
	}
}
