/*
 * Network listener singleton that Proxyer calls back after a sync. When a message or contact-list
 * request succeeds, it broadcasts a chat notification intent. It also notifies the home-screen
 * widget, unless the team chat screen is already on show.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.type.NetworkListener;

import org.json.JSONObject;

public class ChatRequest extends NetworkListener {
	public static final String TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.talk.ChatRequest";
	public static ChatRequest getInstance() {
		return instance;
	}

	static ChatRequest instance = new ChatRequest();

	public void sync() {
		Proxyer.getInstance().update(this);
	}

	public void onSuccessed(String action, JSONObject obj) {
		if (action.contentEquals("messageservice.getMessage")
				|| action.contentEquals("messageservice.getContactList")) {
			Intent localIntent = new Intent();
			localIntent.setAction("com.solbemex.fleetpro.common.teamchat.talk.NOTIFICATOIN");
			MobileNowApp.getInstance().sendBroadcast(localIntent);

			// The widget broadcast is skipped only when a visible top activity is either not a
			// BaseSlideMainActivity or is showing the team chat item. It is sent when no activity
			// is visible, or when the main screen shows a different menu item.
			Activity activity = MobileNowApp.getInstance().getTopActivity();
			if (activity != null && MobileNowApp.getInstance().isTopActivityVisiable()) {
				if (!(activity instanceof BaseSlideMainActivity)
						|| ((BaseSlideMainActivity)activity).isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT))
					return;
			}
				Log.v(TAG, MobileNowApp.TAG + "send broadcast to udpate chat message.");

				Intent intent = new Intent();
				intent.setAction("com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.newmessage.widget");
				MobileNowApp.getInstance().sendBroadcast(intent);
		}
	}

	public void onFailed(String action, String errString) {
		Log.v(TAG, MobileNowApp.TAG + errString);
	}
}
