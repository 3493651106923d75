// Stand-in for the GCM client library's GCMBroadcastReceiver, for this build. It passes every
// intent it receives to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setComponent(new ComponentName(context.getPackageName(), GCMRegistrar.SERVICE_CLASS));
		context.startService(service);
	}
}
