/*
 * Shows a list of ready-made chat texts and returns the one the user picks to the caller under
 * PRETEXT_STRING_KEY with RESULT_OK. The list comes from DataManager when a saved copy exists and
 * otherwise from the pre_text_list resource. New texts are added through AutoTextAddActivity.
 * Every add or delete saves the whole list back, and from then on the stored copy replaces the
 * resource defaults.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.type.BaseListActivity;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

public class AutoTextActivity extends BaseListActivity implements
		AdapterView.OnItemClickListener {
	public static final String AUTO_TEXT_ADDED = "AUTO_TEXT_ADDED";
	/**
	 * Shared by reference with the adapter, so changing it and then notifying the adapter updates
	 * the rows.
	 */
	Vector<String> mTextList = new Vector<String>();

	TextListAdapter adapter;
	public static final String PRETEXT_STRING_KEY = "PRETEXT_STRING_KEY";
	public static final String PRETEXT_INPUT_STRING_KEY = "PRETEXT_INPUT_STRING_KEY";
	private static final int MENU_DELETE = 0;
	private static final int MENU_SEND = 1;
	/**
	 * Set when a context menu opens and read when one of its items is chosen, so the chosen action
	 * applies to the long-pressed row.
	 */
	int mCurrentPosition;
	public static final int REQUEST_CODE_ADD_NEW = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auto_textlist);

		Object obj = DataManager.getInstance().get(AUTO_TEXT_ADDED);
		if (obj != null) {
			// The stored object must be the Vector<String> that this activity saves under
			// AUTO_TEXT_ADDED.
			mTextList = ((Vector<String>) obj);
		} else {
			String[] list = this.getResources()
					.getStringArray(R.array.pre_text_list);

			// The resource defaults are not saved here; they stay unsaved until the first add or
			// delete.
			for (int i = 0; i < list.length; i++) {
				mTextList.add(list[i]);
			}
		}
		FlurryLog.addLog("VIEW_PREDEFINED_TEXT", "SIZE",
				"" + mTextList.size());

		ListView listView = getListView();
		listView.setAdapter(adapter = new TextListAdapter(this, mTextList));
		listView.setOnItemClickListener(this);

		registerForContextMenu(listView);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case REQUEST_CODE_ADD_NEW:
			// add a new auto text
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// Reads the text that AutoTextAddActivity put under AUTO_TEXT_ADDED, the same
					// key under which the whole list is saved.
					String ret = data.getExtras().getString(AUTO_TEXT_ADDED);
					mTextList.add(ret);
					DataManager.getInstance().put(AUTO_TEXT_ADDED, mTextList);
					Util.hideKeySoftInput(this);
					adapter.notifyDataSetChanged();

				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.addtext, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		String text = mTextList.get(position);
		sendText(text);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		mCurrentPosition = info.position;
		menu.setHeaderTitle(mTextList.get(mCurrentPosition));

		menu.add(0, MENU_SEND, 0, getString(R.string.send_text));
		menu.add(0, MENU_DELETE, 0, getString(R.string.delete_text));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE:
			// Removes the row at the position recorded in onCreateContextMenu, then refreshes the
			// list and saves the shortened version.
			mTextList.remove(mCurrentPosition);
			adapter.notifyDataSetChanged(mTextList);
			DataManager.getInstance().put(AUTO_TEXT_ADDED, mTextList);
			
			return true;
		case MENU_SEND:
			FlurryLog.addLog("ACTION_SELECT_PREDEFINED_TEXT");
			sendText(mTextList.get(mCurrentPosition));
			return true;
		}

		return super.onContextItemSelected(item);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.addtext) {
			Intent intent = new Intent(this, AutoTextAddActivity.class);
			startActivityForResult(intent, REQUEST_CODE_ADD_NEW);
			return true;
		} else if (itemId == android.R.id.home) {
			finish();
			return true;
		} else {
			return false;
		}
	}

	private void sendText(String text) {
		Intent intent = new Intent();
		intent.putExtra(PRETEXT_STRING_KEY, text);
		// Hands the text back to the launching activity and closes this screen; tapping a row and
		// the Send menu item both end here.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
