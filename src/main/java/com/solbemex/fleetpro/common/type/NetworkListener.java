/*
 * Handles replies from RequestManager that bundle several server calls under one result object. It
 * stores a positive lastUpdateTime as the team chat update time. A session-expired error is turned
 * into a warning dialog that waits for the next resumed screen. Each entry in responseList goes
 * either to onFailed or, by its method name, to a data manager and then to onSuccessed. Subclasses
 * supply only onFailed and onSuccessed.
 */
package com.solbemex.fleetpro.common.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.map.MapSyncManager;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.teamchat.contact.GroupManager;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.MsgManager;
import com.solbemex.fleetpro.common.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkListener implements RequestManager.RequestListener {
	private static final String TAG = NetworkListener.class.getName();

	public static final String ERROR_INVALID_SESSION_ID = "ERROR_INVALID_SESSION_ID";
	public static final String ERROR_NO_RECORD_USER = "ERROR_NO_RECORD_USER";

	public NetworkListener() {
	}

	@Override
	public void requestFailed(String error) {
		Log.v(TAG, MobileNowApp.TAG_ERROR + error);
		// Transport failures have no method name, so onFailed receives null as the method.
		onFailed(null, error);
	}

	@Override
	public synchronized void requestSuccessed(String response) {
		JSONObject resultObj = null;
		try {
			JSONObject responseObj = new JSONObject(response);
			resultObj = responseObj.getJSONObject("result");
			if(resultObj.has("lastUpdateTime")) {
				long updateTime = resultObj.getLong("lastUpdateTime");
				if(updateTime > 0) {
					UserDataManager.getInstance().setUpdateTime("KEY_UPDATE_TEAMCHAT_TIME", updateTime);
				}
			}
			// A failed top-level result only raises the session dialog; other top-level error
			// codes are not reported, and processing still goes on to responseList.
			if (!resultObj.getBoolean("success")) {
				String errorCode = resultObj.getJSONObject("error").getString(
						"code");
				String errorInfo = resultObj.getJSONObject("error").getString(
						"message");
				if (errorCode.contentEquals(ERROR_INVALID_SESSION_ID)) {
					showDialog(errorInfo);
				} 
			}
			
			// Example: entries [getMessage ok, getContactList failed] give MsgManager.addMsgs then
			// onSuccessed for the first, then onFailed(code, message) for the second.
			JSONArray array = resultObj.getJSONArray("responseList");
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				if (!entry.getBoolean("success")) {
					JSONObject errorObj = entry.getJSONObject("error");
					onFailed(errorObj.getString("code"), errorObj.getString("message"));
					continue;
				} else {
					String name = entry.getString("method");
					parseData(name, entry);
				}
			}
			
		} catch (JSONException e) {
			// A missing key anywhere, including responseList, lands here; entries handled before
			// the bad one have already been delivered.
			e.printStackTrace();
			onFailed(null, Util.getString(R.string.parse_fail));
		}
	}

	private void parseData(String name, JSONObject result) {
		// Unknown method names skip the managers but still reach onSuccessed.
		if(name.equals("messageservice.getMessage")) {
			MsgManager.getInstance().addMsgs(result);
		} else if(name.equals("messageservice.getContactList")) {
			MemberManager.getInstance().addMembers(result);
		} else if(name.equals("messageservice.getChatGroup")) {
			GroupManager.getInstance().addGroup(result);
		} else if(name.equals("messageservice.updateLocation")) {
			MapSyncManager.getInstance().addLocations(result);
		} 
		
		onSuccessed(name, result);
	}

	public abstract void onFailed(String method, String error);
	
	public abstract void onSuccessed(String method, JSONObject response);

	private void showDialog(final String msg) {
		// Nothing is shown when nobody is logged in; otherwise the dialog waits for
		// BaseListActivity.onResume and goes to the top activity, if there is one.
		if(LoginManager.getInstance().isLogined()) {
			// Deferred until the next activity resumes
			ActivityCallback.getInstance().setCallback(new ActivityCallback.IActivityCallback(){
				public void onCall() {
					final Activity activity = MobileNowApp.getInstance()
							.getTopActivity();
					if(activity == null) {
						return;
					}
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog dialog = new AlertDialog.Builder(
									activity)
									.setTitle(R.string.warning)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													MobileNowApp.getInstance().sessionExpired(activity);
												}
											}).setCancelable(false)
									.setMessage(msg).create();
							dialog.show();
						}
					});
				}
			});
		}
	}
}
