/*
 * Lets the user type one new ready-made text and returns it to AutoTextActivity under
 * AUTO_TEXT_ADDED with RESULT_OK. The home button returns RESULT_CANCELED with no data.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.type.BaseActivity;

public class AutoTextAddActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auto_textadd);
		Button addBtn = (Button) findViewById(R.id.save);
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field is read when Save is pressed, so whatever the box holds at that moment
				// is what gets returned.
				EditText editAdd = (EditText) findViewById(R.id.autotext_edit_add);
				String text = editAdd.getText().toString();
				// Blank input shows a toast and keeps the screen open, so an empty string is never
				// returned.
				if (text == null || text.length() < 1) {
					Toast.makeText(AutoTextAddActivity.this,
							R.string.no_text_send, Toast.LENGTH_LONG).show();
				} else {
					FlurryLog.addLog("ACTION_ADD_PREDEFINED_TEXT");
					Intent intent = new Intent();
					intent.putExtra(AutoTextActivity.AUTO_TEXT_ADDED, text);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return false;
	}
}
