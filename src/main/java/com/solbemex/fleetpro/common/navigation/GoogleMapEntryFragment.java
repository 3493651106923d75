package com.solbemex.fleetpro.common.navigation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.solbemex.fleetpro.common.util.Util;

/**
 * This fragment is used as the entry of navigation using GoogleMap. PreReq to use GoogleMap for navigation is
 * GoogleMap app on the device. This entry fragment first tells the user GoogleMap is not found and ask him to get it
 * from the Market place.
 *
 */
public class GoogleMapEntryFragment extends BaseFragment
{
  // /////////////////////////////////////////////
  // Constants
  // /////////////////////////////////////////////

  /** Google map package name */
  public static final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";

  /** Google map market uri */
  public static final String GOOGLE_MAPS_MARKET_URI = "market://search?q=" + GOOGLE_MAPS_PACKAGE_NAME;

  // /////////////////////////////////////////////
  // Public Methods
  // /////////////////////////////////////////////
  public GoogleMapEntryFragment(FragmentListener listener)
  {
    super(listener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
	  rootView =  inflater.inflate(R.layout.naventry, container,false);

	    // show message
	    StringBuffer message = new StringBuffer();
	    message.append(getString(R.string.NAVENTRY_GOOGLE_MAPS_NOT_FOUND)).append("\n\n")
	        .append(getString(R.string.NAVENTRY_NEW_TN_INSTALL));
	    TextView text = (TextView) findViewById(R.id.naventrymessage);
	    text.setText(message.toString());

	    Button continueButton = (Button) findViewById(R.id.continubtn);
	    continueButton.setOnClickListener(new View.OnClickListener()
	    {

	      @Override
	      public void onClick(View v)
	      {
	        if (!isGoogleMapInstalled())
	        {
	          // foward to market place to install GoogleMaps
	          installGoogleMap();
	        }
	      }
	    });

	    Button cancelButton = (Button) findViewById(R.id.cancelbtn);
	    cancelButton.setOnClickListener(new View.OnClickListener()
	    {

	      @Override
	      public void onClick(View v)
	      {
	    	  if (mFragmentListener == null)
	    	        mFragmentListener = (FragmentListener) getActivity();
	    	    mFragmentListener.onFragmentChanged(FragmentListener.MENU_ITEM_HOME);
	      }
	    });

	  return rootView;
  }

  // /////////////////////////////////////////////
  // Private Methods
  // /////////////////////////////////////////////
  /**
   * Check if Googlemap is installed.
   *
   * @return true if the GoogleMap package is installed
   */
  private boolean isGoogleMapInstalled()
  {
    boolean installed = false;
    try
    {
      getActivity().getPackageManager().getApplicationInfo(GOOGLE_MAPS_PACKAGE_NAME, 0);
      installed = true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      installed = false;
    }
    return installed;
  }

  /**
   * Forward to market place. Market place will start if not started
   */
  private void installGoogleMap()
  {
    Util.launchIntent(Intent.ACTION_VIEW, GOOGLE_MAPS_MARKET_URI);
  }

}
