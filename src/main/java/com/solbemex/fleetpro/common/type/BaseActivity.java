/*
 * Base activity that records whether it is in the foreground, registers itself as the app's top
 * activity on resume and runs any callback left pending in ActivityCallback. Subclasses get
 * helpers for progress spinners, toasts and alert dialogs, and each helper posts its work through
 * runOnUiThread so background threads may call it. The progressDialog and dialog fields hold what
 * is on screen, and the alert helpers call dismiss first so a new dialog replaces the old one.
 * onStart and onStop open and close the Flurry session.
 */
package com.solbemex.fleetpro.common.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.type.ActivityCallback.IActivityCallback;
import com.solbemex.fleetpro.common.util.Util;

public class BaseActivity extends Activity implements ITVActivity {

	protected ProgressDialog progressDialog;
	AlertDialog dialog;
	/**
	 * True only between onResume and onPause; ITVActivity callers read it through isVisiable.
	 */
	boolean visiable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.actionbar_title);
		Util.setUpActionBar(this);
		visiable = false;
	}

	@Override
	protected void onDestroy() {
		visiable = false;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		visiable = true;
		MobileNowApp.getInstance().setTopActivity(this);		
		// Delivers a callback that was set while no visible activity could run it; getCallback
		// clears it, so a later resume will not run it again.
		IActivityCallback callback = ActivityCallback.getInstance().getCallback();
		if( callback != null )
		{
			Log.v("tag","show dialog delay");
			callback.onCall();
		}
	}
	  
	
	@Override
	protected void onPause() {
		super.onPause();
		visiable = false;
	}

	public void showProgress(int textId, boolean enableCancel) {
		showProgress(getString(textId), enableCancel);
	}

	public void showProgress(final String info, final boolean isEnableCancel) {

		runOnUiThread(new Runnable() {
			public void run() {
				// Replaces only an earlier progress dialog; an open alert dialog stays on screen.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(BaseActivity.this);
				progressDialog.setMessage(info);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(isEnableCancel);
				progressDialog.show();
			}
		});
	}

	/**
	 * Dismisses and clears both dialog fields, so calling it when nothing is shown does nothing.
	 */
	public void dismiss() {

		runOnUiThread(new Runnable() {
			public void run() {

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});

	}

	public void showToast(final String msg, final int duration) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, msg, duration).show();
			}

		});
	}

	public void showToast(final int msgId, final int duration) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, msgId, duration).show();
			}
		});
	}
	
	public void showInfo(final String title ,final String msg, final OnClickListener listener)
	{
		// dismiss posts its runnable before this one, so the old dialogs close before dialog is
		// reassigned; on the UI thread both run at once in call order.
		dismiss();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Not cancelable, so the back key cannot close it and only the OK button does.
				dialog = new AlertDialog.Builder(BaseActivity.this)
					.setTitle(title)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, listener).create();
				dialog.show();
				
			}
		});
	}
	
	public void showConfirmation(final String title ,final String msg, final OnClickListener listener1,final OnClickListener listener2)
	{
		dismiss();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialog = new AlertDialog.Builder(BaseActivity.this)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(R.string.yes, listener1)
					.setNegativeButton(R.string.no,listener2).create();
				dialog.show();
				
			}
		});
	}
	
	public void showConfirmation(final String title ,final String msg, final OnClickListener listener1)
	{
		dismiss();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialog = new AlertDialog.Builder(BaseActivity.this)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(R.string.yes, listener1)
					.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			             @Override
			             public void onClick(DialogInterface dialog, int which) {
			            	 dialog.dismiss();
			             }
			         }).create();
				dialog.show();
				
			}
		});
	}
	

	public void showInfo(int msgId) {
		dismiss();
		final String msg = getString(msgId);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A null listener means OK just closes the dialog.
				dialog = new AlertDialog.Builder(BaseActivity.this).setMessage(msg).setPositiveButton(
						R.string.ok, null).create();
				dialog.show();
			}
		});
	}

	public void showInfo(final String msg) {
		dismiss();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				dialog = new AlertDialog.Builder(BaseActivity.this).setMessage(msg).setPositiveButton(
						R.string.ok, null).create();
				dialog.show();
			}
		});
	}

	public void showError(final String msg) {
		dismiss();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog = new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.error).setMessage(msg).setPositiveButton(
						R.string.ok, null).create();
				dialog.show();
			}
		});	
	}

	@Override
	public boolean isVisiable() {
		return visiable;
	}

	@Override
	public Activity getActivity() {
		return this;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with FlurryLog.stop in onStop, once per start and stop of the activity.
		FlurryLog.start(this);
	}
	
	protected void onStop()
	{
		super.onStop();
		FlurryLog.stop(this);
	}
}
