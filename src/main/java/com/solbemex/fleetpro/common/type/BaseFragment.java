/*
 * Base fragment offering a change listener plus toast, alert and progress helpers, with dialogs
 * shown as DialogFragments tagged "dialog" or "progress". mAlertDialog and mProgressAlert hold
 * what is on screen, and every dialog helper first calls dismissDialog, which closes both. The
 * nested MyAlertDialogFragment and ProgressAlert store their text in argument Bundles and build
 * the real dialog in onCreateDialog. findViewById looks up views in the fragment's root view,
 * which is cached on first use.
 */
package com.solbemex.fleetpro.common.type;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.solbemex.fleetpro.common.R;

public class BaseFragment extends Fragment {

	protected FragmentListener mFragmentListener;
	protected View rootView;
	
	DialogFragment mAlertDialog;
	ProgressAlert  mProgressAlert;
	
	static public interface FragmentListener {
		int MENU_ITEM_HOME = 0;
		void onFragmentChanged(int id);
	}

	/**
	 * The framework recreates fragments through the no-argument constructor below, which leaves
	 * the listener null until setFragmentListener is called.
	 */
	public BaseFragment(FragmentListener fragmentListener) {
		this.mFragmentListener = fragmentListener;
	}

	public BaseFragment() {

	}
	
	public void setFragmentListener(FragmentListener listener)
	{
		this.mFragmentListener = listener;
	}

	public void showToast(String msg, int duration) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), msg, duration).show();
			}
		});
	}

	public void showToast(final int msgId, final int duration) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), msgId, duration).show();
			}
		});
	}
	
	protected void showDialog(int msgId)
	{
		showDialog(getString(msgId));
	}
	
	protected void showDialog(String msg)
	{
		dismissDialog();
		final String msg_internal = msg;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAlertDialog = MyAlertDialogFragment.newInstance(msg_internal);
		        mAlertDialog.show(getFragmentManager(), "dialog");
	        }
		});

	}	
	
	protected void showDialog(String title,String msg)
	{
		dismissDialog();
		// Unlike the one-argument form, this shows the dialog on the calling thread, so call it
		// from the UI thread.
		mAlertDialog = MyAlertDialogFragment.newInstance(title,msg);
        mAlertDialog.show(getFragmentManager(), "dialog");

	}	
	
	protected void showDialog(final String title,final String msg, final OnClickListener noListener, final OnClickListener yesListener)
	{
		dismissDialog();
		mAlertDialog = MyAlertDialogFragment.newInstance(title,msg,noListener,yesListener);
        mAlertDialog.show(getFragmentManager(), "dialog");
	}
	
	protected void showDialog(final int titleId,final int msgID, final OnClickListener noListener, final OnClickListener yesListener)
	{
		showDialog(getString(titleId),getString(msgID),noListener,yesListener);
	}
	
	
	protected void showProgressDialog(int msgId,boolean isEnableCancel)
	{
		showProgressDialog(getString(msgId),isEnableCancel);
	}
	
	protected void showProgressDialog(String msg, boolean isEnableCancel)
	{
		dismissDialog();
		final String msg_internal = msg;
		final boolean enable_cancel = isEnableCancel;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mProgressAlert = ProgressAlert.newInstance(msg_internal,enable_cancel);
				mProgressAlert.show(getFragmentManager(), "progress");
	        }
		});
	}	
	
	protected void dismissDialog() {
		// Without an activity there is no UI thread to post to, so nothing is dismissed.
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				if( mAlertDialog != null )
				{
					// dismissAllowingStateLoss works even after the activity has saved its state,
					// where a plain dismiss would throw.
					mAlertDialog.dismissAllowingStateLoss();
					mAlertDialog = null;				
				}			
				
				if( mProgressAlert != null )
				{
					mProgressAlert.dismissAllowingStateLoss();
					mProgressAlert = null;				
				}					
			}
		});

	}
	
	public View findViewById(int id)
	{
		// The root view is looked up once and reused; call this only after the view exists, since
		// getView returns null before that.
		if(rootView == null)
		{
			rootView = getView();
		}
		
		return rootView.findViewById(id);
	}
	

	public static class MyAlertDialogFragment extends DialogFragment {

		public static DialogFragment newInstance(String msg ) {
			return newInstance(null,msg);
		}
		
		public static DialogFragment newInstance(final String title, final String msg ) {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			// Info dialogs cannot be cancelled with the back key; the yes/no form below keeps the
			// default.
			frag.setCancelable(false);
			Bundle args = new Bundle();
			// With no title stored, onCreateDialog reads null and sets no title.
			if( title != null )
			{
				args.putString("title", title);
			}
			args.putString("msg", msg);
			frag.setArguments(args);
			return frag;
		}
		
		public static DialogFragment newInstance(final String title, final String msg, final OnClickListener noListener, final OnClickListener yesListener ) {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			Bundle args = new Bundle();
			if( title != null )
			{
				args.putString("title", title);
			}
			args.putString("msg", msg);
			frag.setArguments(args);
			frag.mNoListener = noListener;
			frag.mYesListener = yesListener;
			return frag;
		}		
		
		
		private OnClickListener mNoListener = null;
		private OnClickListener mYesListener = null;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");
			String msg = getArguments().getString("msg");			
			AlertDialog dialog;
			// With no No listener there is one OK button that calls mYesListener. Otherwise yes
			// sits on the negative button and NO on the positive one; for example, showDialog(t,
			// m, no, yes) shows both buttons, with yes wired to the negative slot.
			if (mNoListener == null) {
				dialog =   new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.ok, mYesListener).create();

			} else {
				dialog = new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(R.string.yes, mYesListener)
						.setPositiveButton(R.string.NO, mNoListener).create();
			}
			
			if( title != null )
			{
				dialog.setTitle(title);
			}
			
			dialog.setMessage(msg);
			
			return dialog;
		}
	}

	public static class ProgressAlert extends DialogFragment {

		public static ProgressAlert newInstance(String msg,boolean isEnableCancel) {
			ProgressAlert frag = new ProgressAlert();
			Bundle args = new Bundle();
			args.putString("msg", msg);
			args.putBoolean("enablecancel", isEnableCancel);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			String msg = getArguments().getString("msg");
			// getBoolean yields false when the key is missing.
			boolean isEnableCancel = getArguments().getBoolean("enablecancel"); 
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(msg);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
	     	// Cancelability is set on the fragment, which applies it to the dialog it shows.
	     	setCancelable(isEnableCancel);
			return progressDialog;
		}
	
	}
}
