/*
 * Handles single-result replies from RequestManager and passes the raw response text to
 * subclasses. A session-expired error stops processing and queues a warning for the next resumed
 * screen. Any other top-level error is only logged, and the response still reaches onSuccessed, so
 * subclasses must check success themselves. Unparseable replies go to onFailed with a generic
 * parse-failure message.
 */
package com.solbemex.fleetpro.common.type;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkProListener implements RequestManager.RequestListener {
	private static final String TAG = NetworkProListener.class.getName();

	public static final String ERROR_INVALID_SESSION_ID = "ERROR_INVALID_SESSION_ID";
	public static final String ERROR_NO_RECORD_USER = "ERROR_NO_RECORD_USER";

	/**
	 * Protected so subclasses can read the flag that setValid changes.
	 */
	protected boolean mbValid = true;
	
	public NetworkProListener() {
	}

	@Override
	public void requestFailed(String error) {
		Log.v(TAG, MobileNowApp.TAG_ERROR + error);
		onFailed(error);
	}

	@Override
	public synchronized void requestSuccessed(String response) {
		JSONObject resultObj = null;
		try {
			JSONObject responseObj = new JSONObject(response);
			resultObj = responseObj.getJSONObject("result");
			if (!resultObj.getBoolean("success")) {
				String errorCode = resultObj.getJSONObject("error").getString(
						"code");
				String errorInfo = resultObj.getJSONObject("error").getString(
						"message");
				Log.v(TAG, MobileNowApp.TAG_ERROR + errorInfo);
				if (errorCode.contentEquals(ERROR_INVALID_SESSION_ID)) {
					showDialog(errorInfo);
					// For an expired session neither onSuccessed nor onFailed is called; the
					// deferred dialog is the only outcome.
					return;
				}
			}
			
			// The raw string is passed on, so subclasses parse the JSON again.
			onSuccessed(response);
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing result or success key also reaches this branch, not just malformed JSON.
			onFailed(Util.getString(R.string.parse_fail));
		}
	}

	public abstract void onFailed(String error);
	
	public abstract void onSuccessed(String response);

	public void setValid(boolean bValid) {
		Log.v(MobileNowApp.TAG, MobileNowApp.TAG_LOG + "setValid:" + bValid);
		mbValid = bValid;
	}
	
	private void showDialog(final String msg) {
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
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									MobileNowApp.getInstance().sessionExpired(activity);
								}
							};
							
							// Only BaseActivity and BaseFragmentActivity screens show the warning;
							// on any other top activity nothing appears.
							if(activity instanceof BaseActivity) {
								((BaseActivity)activity).showInfo(
										Util.getString(R.string.warning), 
										msg,
										listener);
							} else if(activity instanceof BaseFragmentActivity) {
								((BaseFragmentActivity)activity).showInfo(
										Util.getString(R.string.warning), 
										msg,
										listener);
							}
						}
					});
				}
			});
		}
	}
}
