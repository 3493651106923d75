package com.solbemex.fleetpro.common.request;

import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.tasks.model.UserList;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.NetworkProListener;

import org.json.JSONObject;

/**
 * Fetches the company's user changes (after a team push, a team-chat sign-in or when a team entry
 * opens), merges them into MemberManager, then tells the jobs list to refresh.
 */
public class UserSyncRequest extends NetworkProListener {
	public static final String TAG = "com.solbemex.fleetpro.common.request.UserSyncRequest";

	static UserSyncRequest instance = new UserSyncRequest();

	public static UserSyncRequest getInstance() {
		return instance;
	}

	public void sync() {
		Proxyer.getInstance().getCompanyUsers(this);
	}

	/**
	 * As sync(), then runs done on the reply's thread once the users are stored.
	 */
	public void sync(final Runnable done) {
		Proxyer.getInstance().getCompanyUsers(new NetworkProListener() {
			@Override
			public void onFailed(String error) {
				UserSyncRequest.this.onFailed(error);
			}

			@Override
			public void onSuccessed(String response) {
				UserSyncRequest.this.onSuccessed(response);
				done.run();
			}
		});
	}

	@Override
	public void onFailed(String error) {
		Log.v(TAG, MobileNowApp.TAG_ERROR + error);
	}

	/**
	 * Reads {"result": {"success": ..., "userList": [...], "serverTime": ...}}, the same shape as
	 * the task list reply.
	 */
	@Override
	public void onSuccessed(String response) {
		try {
			JSONObject res = (new JSONObject(response)).getJSONObject("result");
			if (res.getBoolean("success")) {
				UserList ul = UserList.fromJson(res.getJSONArray("userList").toString());
				UserDataManager.getInstance().setUpdateTime(UserDataManager.KEY_UPDATE_USER_TIME, res.getLong("serverTime"));
				MemberManager.getInstance().storeUserList(ul);

				// Job rows name their users.
				JobRequest.refreshJobsList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
