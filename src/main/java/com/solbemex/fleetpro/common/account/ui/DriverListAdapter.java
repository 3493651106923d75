/*
 * Fills list rows for drivers with a description, a driver ID and a reset button. The button is
 * hidden when the account manager disables driver-ID reset, and its tag carries the Driver so a
 * click handler can find it. Row views are cached in a holder kept in the row's tag and reused
 * when rows are recycled.
 */
package com.solbemex.fleetpro.common.account.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.MobileNowAccountManager;
import com.solbemex.fleetpro.common.account.model.Driver;

import java.util.List;

public class DriverListAdapter extends ArrayAdapter<Driver> {
	private int mTextViewResourceId;
	private Context mContext;
	private List<Driver> mDrivers; 
	
	public DriverListAdapter(Context context, int textViewResourceId, List<Driver> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mTextViewResourceId = textViewResourceId;
		mDrivers = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CardHolder holder = null;
		if (v == null) {
			v = View.inflate(mContext, mTextViewResourceId, null);
			holder = new CardHolder();
			holder.description = (TextView) v.findViewById(R.id.description);
			holder.driverid = (TextView) v.findViewById(R.id.driverid);
			holder.reset = (Button) v.findViewById(R.id.reset);
			v.setTag(holder);
		} else {
			holder = (CardHolder) v.getTag();
		}

		Driver item = mDrivers.get(position);
		// Visibility is set on every call because a recycled row keeps whatever state its last use
		// left.
		if (MobileNowAccountManager.getInstance().isDisableResetDriverId()) {
			holder.reset.setVisibility(View.GONE);
		} else {
			holder.reset.setVisibility(View.VISIBLE);
		}
		if (item != null) {
			holder.description.setText(item.description);
			// Joining with an empty string hands setText a CharSequence built from driverid.
			holder.driverid.setText(item.driverid + "");
			// Lets the reset button's click handler get the driver for this row.
			holder.reset.setTag(item);
		}
		return v;
	}
	
	class CardHolder {
		TextView description;
		TextView driverid;		
		Button reset;		
	}	
}
