/*
 * Base list screen that tracks whether it is in the foreground, registers itself as the app's top
 * activity on resume and runs any pending activity callback at that point. It also provides
 * progress, alert and toast helpers. These helpers can be called from any thread, because each one
 * hands its UI work to runOnUiThread. The progress dialog and the alert dialog each live in one
 * field, so each new one replaces the previous one, and dismiss() closes both. Analytics logging
 * opens in onStart and closes in onStop.
 */
package com.solbemex.fleetpro.common.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.util.Util;

public class BaseListActivity extends ListActivity implements
		ITVActivity {
	protected ProgressDialog progressDialog;
	/**
	 * True from onResume until the next onPause, finish, finishActivity or onDestroy; isVisiable
	 * reports it.
	 */
	private boolean visiable = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.actionbar_title);

		Util.setUpActionBar(this);

	}

	@Override
	public void finish() {
		super.finish();

		visiable = false;
	}

	@Override
	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);

		visiable = false;
	}

	public boolean isVisiable() {
		return visiable;
	}
	
	protected void onDestroy(){
		visiable = false;
		super.onDestroy();
	}
	
	protected void onResume() {
		super.onResume();
		
		visiable = true;
		
		// Registering as top activity lets the network listeners' deferred session dialogs find
		// this screen to show on.
		MobileNowApp.getInstance().setTopActivity(this);
		
		// Run a pending callback (e.g. a delayed dialog) now that this activity is on top
		ActivityCallback.IActivityCallback call = ActivityCallback.getInstance().getCallback();
		if(call != null) {
			Log.v("tag", "show dialog delay");
			call.onCall();
		}
	}
	
	protected void onPause() {
		super.onPause();
		
		visiable = false;
	}

	/**
	 * Show progress dialog
	 * @param id
	 * @param isEnableCancel
	 */
	public void showProgress(int id, boolean isEnableCancel) {
		showProgress(getString(id), isEnableCancel);
	}

	/**
	 * Holds the alert from showConfirmation, showInfo or showError so dismiss() can close it; each
	 * of those methods overwrites it.
	 */
	AlertDialog dialog;
	/**
	 * Show progress dialog
	 * @param info
	 * @param isEnableCancel
	 */
	public void showProgress(final String info, final boolean isEnableCancel) {
		// Called from the UI thread, runOnUiThread runs this block at once; from any other thread
		// it posts the block to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Each call closes and replaces any progress dialog still shown, so dismiss()
				// reaches the only one on screen.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(
						BaseListActivity.this);
				progressDialog.setMessage(info);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(isEnableCancel);
				progressDialog.show();
			}
		});
	}

	/**
	 * Dismiss progress dialog and alert dialog
	 */
	public void dismiss() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Nulling both fields makes repeated dismiss() calls harmless and stops a later
				// show call from dismissing a dialog that is already gone.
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

	/**
	 * Show toast info.
	 * 
	 * @param msg
	 * @param duration
	 *            : Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 */
	public void showToast(final String msg, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseListActivity.this, msg, duration).show();
			}
		});
	}

	/**
	 * Show toast info.
	 * 
	 * @param msg
	 * @param duration
	 *            : Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 */
	public void showToast(final int msg, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseListActivity.this, msg, duration).show();
			}
		});
	}

	/**
	 * Show AlertDialog info.
	 * 
	 * @param title
	 * @param msg
	 */
	public void showConfirmation(final String title, final String msg, final DialogInterface.OnClickListener listener1) {
		// dismiss() and the block below both go through runOnUiThread, so they run in call order:
		// old dialogs close and the fields clear before the new alert is stored in dialog.
		dismiss();

		runOnUiThread(new Runnable() {
			public void run() {
				dialog = new AlertDialog.Builder(BaseListActivity.this)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(
								R.string.yes,
								listener1)
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									// No only closes the dialog; the caller's listener receives
									// only the Yes click.
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create();
				
				dialog.show();
			}
		});
	}
	
	/**
	 * Show AlertDialog info.
	 * 
	 * @param title
	 * @param msg
	 */
	public void showInfo(final String title, final String msg, final DialogInterface.OnClickListener listener) {
		dismiss();
		
		runOnUiThread(new Runnable() {
			public void run() {
				dialog = new AlertDialog.Builder(BaseListActivity.this)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(
								"OK",
								listener)
						.create();
				
				dialog.show();
			}
		});
	}

	/**
	 * Show AlertDialog info.
	 * 
	 * @param msg
	 */
	public void showInfo(final String msg) {
		dismiss();
		
		runOnUiThread(new Runnable() {
			public void run() {
				// With a null listener the OK button just closes the dialog.
				dialog = new AlertDialog.Builder(BaseListActivity.this)
						.setMessage(msg)
						.setPositiveButton(
								"OK",
								null).create();
				
				dialog.show();
			}
		});
	}

	/**
	 * Show AlertDialog error.
	 * 
	 * @param msg
	 */
	public void showError(final String msg) {
		dismiss();
		
		runOnUiThread(new Runnable() {
			public void run() {
				dialog = new AlertDialog.Builder(BaseListActivity.this)
						.setTitle("Error")
						.setMessage(msg)
						.setPositiveButton(
								"OK",
								null).create();
				
				dialog.show();
			}
		});

	}

	@Override
	public Activity getActivity() {
		return this;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with FlurryLog.stop in onStop, so logging covers the span in which the screen is
		// started.
		FlurryLog.start(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryLog.stop(this);
	}
}
