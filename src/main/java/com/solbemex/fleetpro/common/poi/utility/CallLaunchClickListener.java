/*
 * Opens the phone dialer with a stored number when a dialog button is clicked.
 */
package com.solbemex.fleetpro.common.poi.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class CallLaunchClickListener implements
		DialogInterface.OnClickListener {
	private String phoneNumber;
	private Context context;
	
	public CallLaunchClickListener(String phoneNumber, Context context) {
		this.phoneNumber = phoneNumber;
		this.context = context;
	}
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// ACTION_DIAL only fills in the dialer, so the user still confirms the call; phoneNumber
		// must not be null.
		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.trim()));
		context.startActivity(callIntent);
	}
}
