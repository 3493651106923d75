/*
 * Receives Google Cloud Messaging callbacks and turns each push into a data sync plus a status-bar
 * notification. onMessage drops pushes while no user is logged in. Otherwise it reads the Message
 * and Module extras, maps the module name to a sync request and a slide-menu item, and posts a
 * notification that opens the main activity at that item. Each notification takes a new id from a
 * shared static counter, and clearNotification cancels them all once any has been posted. The
 * registration callbacks only log and store the context.
 */
package com.solbemex.fleetpro.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.request.JobRequest;
import com.solbemex.fleetpro.common.request.UserSyncRequest;
import com.solbemex.fleetpro.common.teamchat.talk.ChatRequest;
import com.solbemex.fleetpro.common.util.Util;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public final static int BASE_SERVER_NOTIFICATION_ID = 1000;
	/**
	 * Incremented after each posted notification, so separate pushes show as separate
	 * notifications rather than replacing one another.
	 */
	public static int CURRENT_NOTIFICATION_ID = BASE_SERVER_NOTIFICATION_ID;
	/**
	 * Works out to 2000, a range above the push ids.
	 */
	public final static int BASE_REMINDER_NOTIFICATION_ID = BASE_SERVER_NOTIFICATION_ID + 1000;
	/**
	 * These values are indices into PushTypes, so the order of that array must match them.
	 */
	private static final int PUSH_TYPE_CHAT = 0;
	private static final int PUSH_TYPE_TASK = 1;
    private static final int PUSH_TYPE_TEAM = 2;

	public static String TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.GCMIntentService";
	private Context context;

	public GCMIntentService() {
		super(MobileNowApp.GCM_SENDER_ID);
	}

    /**
     * Module names are matched exactly and case-sensitively, and each name's position gives its
     * push type.
     */
    CharSequence[] PushTypes = { "CHAT", "TASK", "TEAM"};

	@Override
	protected void onError(Context context, String errorId) {
		this.context = context;
		Log.i(TAG, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		this.context = context;
		String message = "";
		String type = "";
		Log.v(TAG, MobileNowApp.TAG_ERROR + "GCMIntentService: received a push.");
		// Without a login the push is dropped: no sync and no notification.
		if (!LoginManager.getInstance().isLogined())
			return;
		// A missing extras bundle throws here. The values then stay empty, which gives the default
		// message and the sync-everything path below.
		try {
			message = intent.getExtras().getString("Message");
			type = intent.getExtras().getString("Module");
		} catch(Exception e) {
			e.printStackTrace();
			Log.v(TAG, MobileNowApp.TAG_ERROR + "GCMIntentService: " + e.toString());
		}
		// For example, a null or one-character message is shown as the new_message string instead.
		if (message == null || message.length() <= 1)
			message = Util.getString(R.string.new_message);

		// slide menu item to open from the notification
		int item = BaseSlideMainActivity.MENU_ITEM_HOME;
		// An empty, null or one-character type syncs both chat and tasks and opens the home item.
		if(type != null && type.length()>1) {
			// A module name not in PushTypes keeps this default and is handled as chat, so for
			// example "ALERT" syncs chat and opens the team chat item.
			int ipushtype=PUSH_TYPE_CHAT;
			for(int i = 0; i < PushTypes.length ;i++ ) {		
				if (type.equals(PushTypes[i] )) {
					ipushtype = i;
					break;
				}
			}
			switch(ipushtype) {
			case PUSH_TYPE_CHAT:
				item = BaseSlideMainActivity.MENU_ITEM_TEAMCHAT;
				handleChatUpdate();
				break;
			case PUSH_TYPE_TASK:
				// TEAM pushes open the same item.
				item = BaseSlideMainActivity.MENU_ITEM_TASK_LIST;
				handleTaskUpdate();
				break;
            case PUSH_TYPE_TEAM:
                item = BaseSlideMainActivity.MENU_ITEM_TASK_LIST;
                handleTeamUpdate();
                break;
			default:
				handleChatUpdate();
				break;
			}
		}
		else {
			handleChatUpdate();
			handleTaskUpdate();
		}
		
		Log.v(TAG, MobileNowApp.TAG + "push message: " + message);
		Log.v(TAG, MobileNowApp.TAG + "push type:" + type);
		sendNotification(message,item);
	}

    private void handleTeamUpdate() {
        UserSyncRequest.getInstance().sync();
    }

    private void handleTaskUpdate() {
		JobRequest.getInstance().sync();
	}

	private void handleChatUpdate() {
		ChatRequest.getInstance().sync();
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.v(TAG, "register id: " + registrationId);
		this.context = context;
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v(TAG, "unregister id: " + registrationId);
		this.context = context;
	}

	/**
	 * Builds a notification that, when tapped, brings up the main activity with the chosen menu
	 * item in its extras, then vibrates the device.
	 */
	private void sendNotification(String message,int item) {
		
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create the pending intents and other components of the Notification.
		int icon = R.drawable.app_icon;
		CharSequence tickerText = message;
		long when = 0;
		CharSequence appName = this.getText(R.string.app_name);
		Notification notification = new Notification(icon, tickerText, when);
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS
				| Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(this,BaseSlideMainActivity.instanceClass);
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK is required because the activity is started from a service context. CLEAR_TOP
		// reuses an existing main activity by finishing the activities above it.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra(BaseSlideMainActivity.KEY_INTENT_FRAGMENT_INDEX,
				item);
		// The request code is the menu item, so notifications for different items keep their own
		// PendingIntent and each opens the index of its own push.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, item,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, appName, message, pendingIntent);
		// Post-increment: the first push uses id 1000, the next 1001, and so on.
		notificationManager.notify(CURRENT_NOTIFICATION_ID++, notification);
		Util.vibrate(500);
	}
	
    public static void clearNotification() {
    	// Calls cancelAll only if at least one push notification has been posted since the process
    	// started. cancelAll removes every notification this app shows, not just the push range.
    	if (CURRENT_NOTIFICATION_ID > BASE_SERVER_NOTIFICATION_ID) {
    		NotificationManager notificationManager = (NotificationManager) MobileNowApp.getInstance().getSystemService(NOTIFICATION_SERVICE);
    		notificationManager.cancelAll();
    	}
    }
}
