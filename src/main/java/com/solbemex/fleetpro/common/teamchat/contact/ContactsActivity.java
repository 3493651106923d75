/*
 * Shows the team chat contact list as a full screen and routes taps into chats or group creation.
 * onCreate builds a ContactListAdapter and adds the user's own entry. When the user has no friends
 * it resets the stored update time, then starts a server update behind a progress dialog. The
 * listener refreshes the list on the main thread through the handler when the contact list call
 * succeeds. The adapter sits in a static field so the nested receiver can refresh it on
 * new-message notifications while this activity is on top. onResume reloads the rows, clears the
 * global unread count and resets the member selection.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.map.MapSyncManager;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.settings.Perference;
import com.solbemex.fleetpro.common.settings.UpdateActivity;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.ChatActivity;
import com.solbemex.fleetpro.common.teamchat.talk.MsgManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkListener;

import org.json.JSONObject;

public class ContactsActivity extends BaseActivity {
	public static final String TAG = "com.solbemex.fleetpro.common.teamchat.contact.ContactsActivity";

	public static final int MEMBER_GROUP = 0;
	public static final int REQUEST_CODE_LOGOUT = 1000;

	private ListView contactList;
	private Handler handler = new Handler();
	/**
	 * Static so that ContactsRefreshReceiver, which has no activity reference, can reach the live
	 * adapter. onDestroy clears it only if it still belongs to this instance.
	 */
	private static ContactListAdapter contactAdapter;

	private AdapterView.OnItemClickListener mContactClickedHandler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is the adapter's ItemObject, whose index is relative to the group or member
			// vector rather than to the list position.
			ContactListAdapter.ItemObject itemObj = (ContactListAdapter.ItemObject) parent.getItemAtPosition(position);

			if (!itemObj.isTitle()) {
				if (itemObj.isGroup()) {
					// The selection and unread reset are made on the shared managers before
					// ChatActivity starts; the intent itself carries only the SELECT_GROUP flag.
					GroupManager.getInstance().setCurtGroup(itemObj.getIndex());
					GroupManager.getInstance().clearMsgCnt();
				} else if (itemObj.isMember()) {
					MemberManager.getInstance().setCurMember(itemObj.getIndex());
					MemberManager.getInstance().clearMsgCnt();
				} else if (itemObj.isNoGroup()) {
					// The placeholder row opens group creation instead of a chat.
					startActivity(new Intent(ContactsActivity.this, GroupCreateActivity.class));
					return;
				}
				Intent intent = new Intent(ContactsActivity.this, ChatActivity.class);
				intent.putExtra("SELECT_GROUP", itemObj.isGroup());
				startActivity(intent);
			}
		}

	};

	NetworkListener listener = new NetworkListener() {

		@Override
		public void onSuccessed(String method, final JSONObject item) {
			try {
				// Only the contact list call posts a refresh; any other method name posts nothing.
				if (method.contentEquals("messageservice.getContactList")) {
					// Posted through the handler created with this activity, so the list is
					// touched on the main thread rather than on the network callback's thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							Log.v(ContactsActivity.TAG, MobileNowApp.TAG + item.toString());
							int contactSize = MemberManager.getInstance().getMembers().size();
							int groupSize = GroupManager.getInstance().getGroups().size();
							FlurryLog.addLog("VIEW_CONTACTS", "CONTACT_COUNT",
									"" + contactSize, "GROUP_COUNT", "" + groupSize);
							// Skips the refresh when another activity is on top or onDestroy has
							// cleared the adapter; the progress dialog is still dismissed.
							if (contactAdapter != null && MobileNowApp.getInstance().getTopActivity() instanceof ContactsActivity) {
								contactAdapter.refreshAll();
							}
							dismiss();
						}

					});
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailed(String errorCode, String errorInfo) {
			Log.v(ContactsActivity.TAG, MobileNowApp.TAG + errorInfo);
			// A failure only closes the progress dialog, and the list keeps its previous rows.
			handler.post(new Runnable() {

				@Override
				public void run() {
					dismiss();
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		contactList = (ListView) findViewById(R.id.contacts_list);
		contactAdapter = new ContactListAdapter(ContactsActivity.this);
		contactList.setAdapter(contactAdapter);
		contactList.setOnItemClickListener(mContactClickedHandler);

		// Adds the user's own entry to the shared member list. The adapter built above picks it up
		// on the refresh in onResume.
		MemberManager.getInstance().addSelf();
		if (!MemberManager.getInstance().hasFriend()) {
			// sync contact force
			UserDataManager.getInstance().resetUpdateTime("KEY_UPDATE_TEAMCHAT_TIME");
		}
		// Completion arrives through listener, which dismisses the progress dialog shown next.
		Proxyer.getInstance().update(listener);

		showProgress(R.string.refreshing_contact, false);
		if (Perference.getInstance().isEnablePosition()) {
			MapSyncManager.getInstance().startSync();
		}
		findViewById(R.id.search).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reads the adapter back from the list, so the static field points at this instance's
		// adapter even if another instance replaced it.
		contactAdapter = (ContactListAdapter) contactList.getAdapter();
		contactAdapter.refreshAll();
		// reset new message count
		if (MsgManager.getInstance().getAllNewMsg() != 0) {
			// When any messages are unread, clears the count and broadcasts the widget provider's
			// action so the widget can update.
			MsgManager.getInstance().resetNewMsg();
			Intent newMsgIntent = new Intent();
			newMsgIntent
					.setAction("com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.teamchat.app");
			MobileNowApp.getInstance().sendBroadcast(newMsgIntent);
		}
		// Resets the current member to the manager's no-selection flag whenever the list becomes
		// visible again.
		MemberManager.getInstance().setCurMember(MemberManager.NO_SELECT_FLAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static field only when it still holds this activity's adapter, which leaves a
		// newer instance's adapter in place.
		if (contactAdapter == contactList.getAdapter()) {
			contactAdapter = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contact_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity but leaves ret false.
		boolean ret = false;
		if (item.getItemId() == R.id.action_refresh) {
			FlurryLog.addLog("ACTION_REFRESH");
			showProgress(R.string.refreshing_contact, false);
			Proxyer.getInstance().update(listener);
			ret = true;
		} else if (item.getItemId() == R.id.action_addcontact) {
			startActivity(new Intent(this, AddFriendActivity.class));
			ret = true;
		} else if (item.getItemId() == R.id.action_create_group) {
			startActivity(new Intent(this, GroupCreateActivity.class));
			ret = true;
		} else if (item.getItemId() == R.id.action_profile) {
			startActivity(new Intent(this, UpdateActivity.class));
			ret = true;
		} else if (android.R.id.home == item.getItemId()) {
			// finish activity
			finish();
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_CODE_LOGOUT with RESULT_OK acts; any other request code passes through the
		// switch unhandled.
		switch (requestCode) {
			case REQUEST_CODE_LOGOUT:
				if (resultCode == RESULT_OK) {
					MobileNowApp.getInstance().teamChatLogout(this);
				}
				break;
		}
	}

	/**
	 * Refreshes the static adapter on the notification action, but only when the adapter is set
	 * and a ContactsActivity is the top activity.
	 */
	public static class ContactsRefreshReceiver extends BroadcastReceiver {

		public static final String NOTIFICATION_ACTION = "com.solbemex.fleetpro.common.teamchat.talk.NOTIFICATOIN";

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().contentEquals(NOTIFICATION_ACTION)) {

				if (contactAdapter != null
						&& MobileNowApp.getInstance().getTopActivity() instanceof ContactsActivity) {
					Log.v(TAG, MobileNowApp.TAG + "update contacts.");
					// refresh all
					contactAdapter.refreshAll();
				}
			}
		}
	}
}
