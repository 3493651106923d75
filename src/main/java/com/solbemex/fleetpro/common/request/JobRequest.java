package com.solbemex.fleetpro.common.request;

import android.content.Intent;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.tasks.JobsMainFragment;
import com.solbemex.fleetpro.common.tasks.model.TaskList;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.NetworkProListener;

import org.json.JSONObject;

/**
 * Fetches the task changes after a task push, stores them as the jobs list does, then tells the
 * jobs list to refresh.
 */
public class JobRequest extends NetworkProListener {
	public static final String TAG = "com.solbemex.fleetpro.common.request.JobRequest";

	static JobRequest instance = new JobRequest();

	public static JobRequest getInstance() {
		return instance;
	}

	public void sync() {
		Proxyer.getInstance().listTask(this);
	}

	@Override
	public void onFailed(String error) {
		Log.v(TAG, MobileNowApp.TAG_ERROR + error);
	}

	/**
	 * Reads {"result": {"success": ..., "taskList": [...], "serverTime": ...}} like
	 * JobsMainFragment.
	 */
	@Override
	public void onSuccessed(String response) {
		try {
			JSONObject res = (new JSONObject(response)).getJSONObject("result");
			if (res.getBoolean("success")) {
				TaskList tl = TaskList.fromJson(res.getJSONArray("taskList").toString());
				UserDataManager.getInstance().setUpdateTime("KEY_UPDATE_TASK_TIME", res.getLong("serverTime"));
				TaskManager.getInstance().storeTaskList(tl);
				refreshJobsList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells an open jobs list to redraw, through the manifest's RefreshTaskReceiver.
	 */
	static void refreshJobsList() {
		Intent intent = new Intent(MobileNowApp.getInstance(), JobsMainFragment.RefreshTaskReceiver.class);
		intent.setAction(JobsMainFragment.RefreshTaskReceiver.NOTIFICATION_ACTION);
		MobileNowApp.getInstance().sendBroadcast(intent);
	}
}
