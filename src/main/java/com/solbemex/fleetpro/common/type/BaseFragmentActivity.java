/*
 * FragmentActivity version of the base activity. It tracks foreground state, registers itself as
 * top activity and runs a pending ActivityCallback on resume, brackets the Flurry session in
 * onStart and onStop, and offers toast and dialog helpers posted through runOnUiThread. Here
 * showProgress closes both dialogs first, button and title text are literal strings, and showError
 * accepts an optional listener. Titles go to the action bar on Honeycomb and later, and
 * refreshTitle also rebuilds the options menu.
 */
package com.solbemex.fleetpro.common.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.type.ActivityCallback.IActivityCallback;
import com.solbemex.fleetpro.common.util.Util;

public class BaseFragmentActivity extends FragmentActivity implements ITVActivity {

	protected ProgressDialog progressDialog;
	protected AlertDialog dialog;
	/**
	 * True only between onResume and onPause.
	 */
	boolean visiable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.actionbar_title);
		// setTitle with a resource id resolves the text and ends in the CharSequence override
		// below.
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
		// getCallback clears the pending callback, so it runs once even if several activities
		// resume.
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
		// Closes both the old progress dialog and any alert before the new spinner is posted; the
		// posted runnables run in call order.
		dismiss();
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = new ProgressDialog(BaseFragmentActivity.this);
				progressDialog.setMessage(info);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(isEnableCancel);
				progressDialog.show();
			}
		});
	}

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
				Toast.makeText(BaseFragmentActivity.this, msg, duration).show();
			}

		});
	}

	public void showToast(final int msgId, final int duration) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(BaseFragmentActivity.this, msgId, duration).show();
			}
		});
	}
	
	public void showInfo(final String title ,final String msg, final OnClickListener listener)
	{
		dismiss();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Not cancelable, so only the OK button closes it.
				dialog = new AlertDialog.Builder(BaseFragmentActivity.this)
					.setTitle(title)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("OK", listener).create();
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
				dialog = new AlertDialog.Builder(BaseFragmentActivity.this).setMessage(msg).setPositiveButton(
						"OK", null).create();
				dialog.show();
			}
		});
	}

	public void showInfo(final String msg) {
		dismiss();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				dialog = new AlertDialog.Builder(BaseFragmentActivity.this).setMessage(msg).setPositiveButton(
						"OK", null).create();
				dialog.show();
			}
		});
	}

	public void showError(final String msg) {
		// A null listener leaves OK closing the dialog and nothing else.
		showError(msg, null);
	}
	
	public void showError(final String msg, final OnClickListener listener ) {
		dismiss();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog = new AlertDialog.Builder(BaseFragmentActivity.this).setTitle("Error").setMessage(msg).setPositiveButton(
						"OK", listener).create();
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
		FlurryLog.start(this);
	}
	
	protected void onStop()
	{
		super.onStop();
		FlurryLog.stop(this);
	}
	
	@Override
	public void setTitle(final CharSequence title)
	{
		// From API 11 the title goes to the action bar; older versions set the window title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			getActionBar().setTitle(title);
		} else {
			super.setTitle(title);
		}
	}

	public void refreshTitle(CharSequence title) {
		setTitle(title);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// invalidateOptionsMenu exists from API 11, and it makes the options menu be prepared
			// again for the new title.
			invalidateOptionsMenu();
		}
	}
}
