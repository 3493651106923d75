/*
 * Lets the user type an address, geocodes it in the background and asks the site provider for
 * sites around the first match. Pressing the keyboard's search key runs performSearch, which hides
 * the keyboard, rejects blank input, cancels any unfinished GetLocationTask, starts a new one and
 * shows the host activity's progress indicator. The task reports back through queryCompleted,
 * which dismisses progress and posts work to the fragment's handler: load sites within a clamped
 * radius and record the search in history. Site-fetch outcomes arrive as local broadcasts on
 * receivers registered in onStart and unregistered in onStop. Only a failure broadcast produces a
 * toast.
 */
package com.solbemex.fleetpro.common.poi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.poi.model.GetLocationCallback;
import com.solbemex.fleetpro.common.poi.model.GetLocationTask;
import com.solbemex.fleetpro.common.poi.model.SiteDealManager;
import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.poi.provider.SiteProvider;
import com.solbemex.fleetpro.common.type.BaseFragmentActivity;

public class SearchFragment extends Fragment implements GetLocationCallback {
	/**
	 * Holds the typed address; it is read when the search starts and read again in queryCompleted
	 * to store the history entry.
	 */
	EditText searchEditField;
    Geocoder gc;
	/**
	 * Only the latest geocoding task is kept here; each new search replaces it after cancelling
	 * the previous one if it has not finished.
	 */
	GetLocationTask geoTask;
	/**
	 * Created with the fragment instance; the geocoding callback and both receivers post their UI
	 * work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Fetched again from ProviderFactory on every site load rather than once at creation.
	 */
	private SiteProvider siteProvider;
	/**
	 * Both receivers are created fresh in onStart and set to null in onStop, so they exist only
	 * while the fragment is started.
	 */
	private SiteDataUpdateSuccessBroadcastReceiver siteDataUpdateSuccessBroadcastReceiver;
	private SiteDataUpdateFailureBroadcastReceiver siteDataUpdateFailureBroadcastReceiver;

	@Override
	public View onCreateView(LayoutInflater _Inflater, ViewGroup _Container, Bundle _State) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = _Inflater.inflate(R.layout.search_fragment, _Container, false);
		searchEditField = (EditText)v.findViewById(R.id.editAddress);
		
		searchEditField.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    // Only the IME search action starts a lookup; returning false for any other action
			    // leaves it to the default editor handling.
			    if (actionId == EditorInfo.IME_ACTION_SEARCH){
			        performSearch();
			        handled = true;
			    }
			    return handled;
			}
		});

		return (v);
	}


    private void performSearch(){
    	FlurryLog.addLog("ACTION_POI_SEARCH");

		// The keyboard is hidden before the input is checked, so it closes even when the search is
		// rejected.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditField.getWindowToken(), 0);
		if (searchEditField == null) {
			// Something is loony and this shouldn't never happen...
			showErrorAlert(R.string.generalError);

		} else {
			String addressInput = searchEditField.getText().toString();
			
			// Whitespace-only text counts as empty: "   " trims to length 0, shows the error toast
			// and starts no task.
			if (addressInput == null || addressInput.trim().length() == 0) {
				showErrorAlert(R.string.gei_code_error1);
			} else {
		    	// An earlier lookup that is still running is cancelled before the new one begins,
		    	// so only one task is active at a time.
		    	if(geoTask != null && geoTask.getStatus() != AsyncTask.Status.FINISHED){
		    		geoTask.cancel(true);
		    	}
				geoTask = new GetLocationTask(this);
		    	geoTask.execute(addressInput);
				// Progress is shown with cancel enabled and stays up until queryCompleted hides
				// it.
				showProgress(getResources().getString(R.string.search_indicator_msg), true);
			}
		}
    }

	/**
	 * Delegates only when the host is a BaseFragmentActivity; any other host shows nothing.
	 */
	public void showProgress(String _info, boolean _isEnableCancel) {
		Activity a = getActivity();
		if (a instanceof BaseFragmentActivity) {
			BaseFragmentActivity bfactivity = (BaseFragmentActivity)a;			
			bfactivity.showProgress(_info, _isEnableCancel);			
		}
	}	

	protected void hideProgress() {
		Activity a = getActivity();
		if (a instanceof BaseFragmentActivity) {
			BaseFragmentActivity bfactivity = (BaseFragmentActivity)a;			
			bfactivity.dismiss();			
		}
	}

    private void showErrorAlert(int _ErrorResId) {
    	String msg = getResources().getString(_ErrorResId);
    	showErrorAlert(msg);
    }

    private void showErrorAlert(String _Msg) {
		// Builds the toast with the application instance as its context rather than the fragment's
		// activity.
		Toast toast = Toast.makeText(MobileNowApp.getInstance(), _Msg, Toast.LENGTH_LONG);
		toast.show();
    }

	/**
	 * Reads the search radius as a string, parses it, clamps it to 1–25 miles and truncates it to
	 * an int. For example, "40" becomes 25, "0.5" becomes 1, "7.9" becomes 7, and an unparsable or
	 * null value keeps the default of 25 because the exception is swallowed.
	 */
	private void loadSitesForLatLon(double _lat, double _lon) {
		Coordinate currentSearchCoordinate = new Coordinate(_lat, _lon);
		
		siteProvider = ProviderFactory.getSiteProvider();		
		
		double distMiles = 25.0; // default.
		String radius = SiteDealManager.getInstance().getSearchRadius();
		
		try{			
			distMiles = Double.parseDouble(radius);	
		} catch (Exception e){			
			// just catch.
		}
		
		if(distMiles > 25.0){
			distMiles = 25.0;
		}else if(distMiles < 1.0){
			distMiles = 1.0;
		}
		int nSearchRadius = (int)distMiles;
		siteProvider.fetchSites(currentSearchCoordinate, nSearchRadius, 0, 0, 0, 0, 0, 0);
	}

    @Override
    public void onStart() {
        super.onStart();
        
		// The intent actions here must match the ones the site provider broadcasts, or no outcome
		// is ever received.
		siteDataUpdateSuccessBroadcastReceiver = new SiteDataUpdateSuccessBroadcastReceiver();
		siteDataUpdateFailureBroadcastReceiver = new SiteDataUpdateFailureBroadcastReceiver();

		// onStart and onStop both go through the application context, so unregistering hits the
		// same LocalBroadcastManager the receivers were registered with.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
		lbm.registerReceiver(siteDataUpdateSuccessBroadcastReceiver, new IntentFilter("com.solbemex.fleetpro.common.sites_update_success"));
		lbm.registerReceiver(siteDataUpdateFailureBroadcastReceiver, new IntentFilter("com.solbemex.fleetpro.common.sites_update_failure"));
    }

    @Override
    public void onStop() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
		lbm.unregisterReceiver(siteDataUpdateSuccessBroadcastReceiver);
		lbm.unregisterReceiver(siteDataUpdateFailureBroadcastReceiver);
		siteDataUpdateSuccessBroadcastReceiver = null;
		siteDataUpdateFailureBroadcastReceiver = null;
		
		// A pending geocoding lookup is cancelled together with the receiver teardown.
		this.cancelGeoTask();
        super.onStop();
    }

	@Override
	public void queryCompleted(final Address[] _Addr) {
		// Progress is dismissed at once; the result handling that follows is posted through the
		// handler.
		hideProgress();
		handler.post(new Runnable() {
			public void run() {
				// Only the first address is used. A null array or a null first entry shows the "no
				// match" toast instead.
				if (_Addr != null && _Addr[0] != null) {
					
		        	if (_Addr != null && _Addr[0] != null) {
		        		// Any exception from loading sites or saving history is printed and
		        		// swallowed, so the user sees no message for it.
		        		try {
							loadSitesForLatLon(_Addr[0].getLatitude(), _Addr[0].getLongitude());
							// History stores the trimmed text currently in the field, paired with
							// the matched coordinates.
							ProviderFactory.getLocationSearchSuggestionProvider().addHistoricSearchLocation(
									searchEditField.getText().toString().trim(), _Addr[0].getLatitude(), _Addr[0].getLongitude());
						} catch (Exception e) {
							e.printStackTrace();
						}
		        	}
								
				} 
				else {
					// no match.
					showErrorAlert(R.string.empty_search_error);	
					
				}
			}
		});
	}
	

	@Override
	public void onDestroy() {
		this.cancelGeoTask();
		super.onDestroy();
	}	
		
	/**
	 * Does nothing when no task exists or the task has already finished, so calling it from both
	 * onStop and onDestroy is harmless.
	 */
	void cancelGeoTask(){
	   	if(geoTask != null && geoTask.getStatus() != AsyncTask.Status.FINISHED){
    		geoTask.cancel(true);
    	}
    }	
	
	private class SiteDataUpdateSuccessBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					
				}
			});
		}
	}


	/**
	 * A failed site update shows the "no sites" toast, posted through the fragment's handler.
	 */
	private class SiteDataUpdateFailureBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showErrorAlert(R.string.no_sites_error);	
				}
			});
		}
	}
}
