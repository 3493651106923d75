package com.solbemex.fleetpro.common.timecard;

import android.os.Bundle;
import android.view.MenuItem;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.BaseFragmentActivity;

/**
 * Timecard screen: hosts TimecardMainFragment (Current and History pages) in R.id.content.
 */
public class TimecardMainActivity extends BaseFragmentActivity {

	/**
	 * Implemented by the timecard screens so their host can refresh them (updateUI) or stop their
	 * refresh (closeView).
	 */
	public interface ActivityListener {
		void updateUI();

		void closeView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timecard_main_activity);

		// A re-created activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content, new TimecardMainFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
