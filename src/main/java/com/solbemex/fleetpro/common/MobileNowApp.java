/*
 * Abstract application base that wires up app-wide services when the process starts and offers
 * shared helpers to the rest of the app. onCreate stores the static instance, then initialises the
 * device layer, network proxy, app folders, GCM registration, providers, analytics, an upgrade
 * check and GPS, in that order. It also tracks the current top activity and a running flag tied to
 * login. It manages a bound tracking service whose connection is kept in a field so it can be
 * unbound later. Subclasses supply the custom font setup and the team chat logout.
 */
package com.solbemex.fleetpro.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.Log;

import com.solbemex.fleetpro.common.account.MobileNowAccountManager;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.gpsreader.GPSManager;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.sdklayer.DeviceAbstraction;
import com.solbemex.fleetpro.common.sdklayer.Device_Android;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.teamchat.contact.GroupManager;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.MsgManager;
import com.solbemex.fleetpro.common.tracking.TrackingService;
import com.solbemex.fleetpro.common.type.ITVActivity;
import com.solbemex.fleetpro.common.upgrade.UpgradeManager;
import com.solbemex.fleetpro.common.util.Util;
import com.google.android.gcm.GCMRegistrar;

public abstract class MobileNowApp extends Application {
	static MobileNowApp applaction;
	ITVActivity currentActivity;
	boolean isAppRunning = false;

	public static final String VERSION = "FUELMAN_PRO";

	public static final String APP_UNMC = "APP_UNMC";
	public static final String APP_FUELMAN = "APP_FUELMAN";
	public static final boolean LEVEL_RELEASE = true;


	public static class CustomFont {
		public static Typeface FONT;
		public static Typeface FONT_BOLD;
	};

	public static String TAG = "com.solbemex.fleetpro.common.MyApplication ";
	public static String TAG_LOG = "MobileNowApp_LOG ";
	public static String TAG_ERROR = "MobileNowApp_EORROR ";
	public static String TAG_SERVER_LOG = "MobileNowApp_LOG_SERVER ";
	public static String GCM_SENDER_ID="YOUR_GCM_SENDER_ID";

	public static MobileNowApp getInstance() {
		return applaction;
	}

	@Override
	public void onCreate() {
		// Set first so that getInstance returns this application to anything the following steps
		// call.
		applaction = this;
		DeviceAbstraction.setInstance(Device_Android.getInstance());
		Proxyer.getInstance().init();
		createAppDir();
		setNotificationIntent();
		ProviderFactory.initialize(this);
		// Falls back to the text Unregistered when no account is stored.
		FlurryLog.initFlurry(
				UserDataManager.getInstance().getAccount() == null ? "Unregistered"
						: UserDataManager.getInstance().getAccount(),
				Util.getAppVersionName());

		UpgradeManager.getInstance().startCheck();

		GPSManager.getInstance().start(this, null);
	}

	protected abstract void initCustomFont();

	public void createAppDir() {
		Util.createDir(Util.getAppPath());
		Util.createDir(Member.PATH);
	}


	public void setTopActivity(ITVActivity top) {
		currentActivity = top;
	}

	private void setNotificationIntent() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		// GCMRegistrar returns an empty string when no id is stored, and that triggers a new
		// registration. The new id arrives later in GCMIntentService.onRegistered.
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, MobileNowApp.GCM_SENDER_ID);
		} else {
			Log.v(TAG, "Already registered :" + regId);
		}

	}

	public String getRegisterID() {
		return GCMRegistrar.getRegistrationId(this);
	}

	public boolean isRegister2GCM() {
		return !GCMRegistrar.getRegistrationId(this).equals("");
	}

	/**
	 * Filled on the first getDeviceID call and reused after that.
	 */
	static String deviceID;
	
	public static String getDeviceID() {
		if (deviceID == null)
			deviceID = Util.getAndroidId();

		return deviceID;
	}

	public Activity getTopActivity() {
		return currentActivity != null ? currentActivity.getActivity() : null;
	}

	/**
	 * False when no top activity has been set.
	 */
	public boolean isTopActivityVisiable() {
		return currentActivity != null ? currentActivity.isVisiable() : false;
	}

	public boolean isRunning() {
		return isAppRunning;
	}

	public void startApp() {
		isAppRunning = true;
	}
	
	/**
	 * Clears the running flag and logs the account out.
	 */
	public void stopApp() {
		isAppRunning = false;
		MobileNowAccountManager.getInstance().logout();
	}
	
	public void shutdown() {
		stopTrackingService();
		GPSManager.getInstance().stop();
	}

	/**
	 * Wipes cached messages, members, groups and tasks, resets the cache folder and removes stored
	 * data.
	 */
	public void clearAllData() {
		MsgManager.getInstance().clearAll();
		MemberManager.getInstance().clearAll();
		GroupManager.getInstance().clearAll();
		TaskManager.getInstance().clearAll();
		UserDataManager.getInstance().resetCacheFolder();
		DataManager.getInstance().removeAll();
	}

	/**
	 * Unregisters from GCM; GCMIntentService.onUnregistered then receives the id.
	 */
	public void cancel() {
		GCMRegistrar.unregister(this);
	}

	/**
	 * Does nothing if the service already exists and is created or bound. Otherwise it binds with
	 * BIND_AUTO_CREATE, which creates the service, and the connection callbacks keep the service's
	 * bound flag in step.
	 */
	public void startTrackingService() {
		TrackingService service = TrackingService.getService();
		if (service != null && (service.isCreated() || service.isBounded())) 
			return;
		Intent intent = new Intent(this, TrackingService.class);
		conn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				TrackingService.getService().setBounded(false);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				TrackingService.getService().setBounded(true);
			}

		};
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The last connection passed to bindService; stopTrackingService needs this same object to
	 * unbind.
	 */
	ServiceConnection conn;

	public void stopTrackingService() {
		TrackingService service = TrackingService.getService();
		// Unbinds only when the service is both created and bound.
		if (service == null || !service.isCreated() || !service.isBounded()) 
			return;
		unbindService(conn);
	}

	public void sessionExpired(Activity from) {
	}
	
	/**
	 * Opens the main activity at the home item. CLEAR_TOP finishes any activities above an
	 * existing instance so that instance comes back to the front.
	 */
	public void jump2MainActivity(Activity from) {
		Intent i = new Intent(from, BaseSlideMainActivity.instanceClass);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra(BaseSlideMainActivity.KEY_INTENT_FRAGMENT_INDEX, BaseSlideMainActivity.MENU_ITEM_HOME);
		from.startActivity(i);
	}

    abstract public void teamChatLogout(Activity from);
}
