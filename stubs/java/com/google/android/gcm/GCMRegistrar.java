// Stand-in for the GCM client library's GCMRegistrar, for this build. There is no push server
// here: register makes a local id, stores it and hands it to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String SERVICE_CLASS = "com.solbemex.fleetpro.common.GCMIntentService";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// This stub checks only the API level; the library's checkDevice also throws when the
		// Google Services Framework package is not installed.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * This stub only looks for the receiver class among the declared receivers, while the library
	 * also checks the manifest's permissions and the receiver's intent filters.
	 */
	public static void checkManifest(Context context) {
		String receiver = GCMBroadcastReceiver.class.getName();
		try {
			ActivityInfo[] receivers = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
			if (receivers != null) {
				for (ActivityInfo info : receivers) {
					if (receiver.equals(info.name)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + context.getPackageName());
		}
		throw new IllegalStateException("No receiver " + receiver + " in the manifest of " + context.getPackageName());
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		setRegistrationId(context, regId);
		context.startService(registrationIntent(context).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		setRegistrationId(context, "");
		context.startService(registrationIntent(context).putExtra(EXTRA_UNREGISTERED, regId));
	}

	private static Intent registrationIntent(Context context) {
		return new Intent(ACTION_REGISTRATION).setComponent(new ComponentName(context.getPackageName(), SERVICE_CLASS));
	}

	private static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
	}
}
