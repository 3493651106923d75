/*
 * Drives a home-screen widget that shows clock-in or clock-out status and a new-message prompt,
 * and turns taps on its buttons back into timecard and team chat actions. Every change arrives as
 * a broadcast: onReceive matches the action string, ignoring case, and either toggles the timecard
 * or only redraws. Each redraw goes through one of four builders, which start from a fresh
 * widget_layout and replace the views of every instance of this provider at once. The builders
 * attach broadcast PendingIntents carrying this class's own action constants to the buttons, so
 * taps come back into onReceive.
 */
package com.solbemex.fleetpro.common;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.solbemex.fleetpro.common.teamchat.talk.MsgManager;
import com.solbemex.fleetpro.common.timecard.BaseItem;
import com.solbemex.fleetpro.common.timecard.TimecardManager;
import com.solbemex.fleetpro.common.timecard.TimecardStartActivity;
import com.solbemex.fleetpro.common.util.Util;

public class MobileNowAppWidgetProvider extends AppWidgetProvider {
	
	/**
	 * The .app actions and NEW_MESSAGE_ACTION_WIDGET only redraw the widget when received; the
	 * builders attach the other .widget actions to buttons, and receiving a clock action also
	 * updates the timecard.
	 */
	public static final String CLOCK_IN_ACTION_APP ="com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.clockin.app";
	public static final String CLOCK_OUT_ACTION_APP ="com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.clockout.app";
	public static final String CLOCK_IN_ACTION_WIDGET ="com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.clockin.widget";
	public static final String CLOCK_OUT_ACTION_WIDGET ="com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.clockout.widget";
	public static final String TEAMCHAT_ACTION_WIDGET ="com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.teamchat.widget";
	public static final String TEAMCHAT_ACTION_APP ="com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.teamchat.app";
	public static final String NEW_MESSAGE_ACTION_WIDGET ="com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.newmessage.widget";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action matches no branch, because equalsIgnoreCase(null) returns false, and goes
		// straight to super.
		final String action = intent.getAction();
		if(CLOCK_IN_ACTION_APP.equalsIgnoreCase(action)) {
			showClockedInState(context);
		} else if(CLOCK_OUT_ACTION_APP.equalsIgnoreCase(action)) {
			showClockedOutState(context);
		} else if(CLOCK_IN_ACTION_WIDGET.equalsIgnoreCase(action)) {
			clockIn(context);
		} else if(CLOCK_OUT_ACTION_WIDGET.equalsIgnoreCase(action)) {
			clockOut(context);
		} else if (TEAMCHAT_ACTION_WIDGET.equalsIgnoreCase(action)) {
			// The new-message prompt is cleared before the main activity opens on the team chat
			// menu item. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
			// activity, and CLEAR_TOP brings an existing instance to the front instead of stacking
			// a new one.
			dimissNewMsgState(context);
			Intent intent2Contact = new Intent(context, BaseSlideMainActivity.instanceClass);
			intent2Contact.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2Contact.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent2Contact.putExtra(BaseSlideMainActivity.KEY_INTENT_FRAGMENT_INDEX, BaseSlideMainActivity.MENU_ITEM_TEAMCHAT);
			context.startActivity(intent2Contact);
		} else if (TEAMCHAT_ACTION_APP.equalsIgnoreCase(action)) {
			dimissNewMsgState(context);
		} else if(NEW_MESSAGE_ACTION_WIDGET.equalsIgnoreCase(action)) {
			showNewMsgState(context);
		}
		// This runs after the custom branches so the framework's standard widget broadcasts, such
		// as updates, still reach onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The appWidgetIds argument is ignored; the ids of every placed instance are looked up
		// instead, so all instances get the same view.
		ComponentName thisWidget = new ComponentName(context, MobileNowAppWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		//update status
		BaseItem lastTimeLogItem = TimecardManager.getInstance().getLastHistoryItem();
		// The running flag of the newest timecard history entry decides whether the clocked-in or
		// clocked-out view is drawn.
		if(lastTimeLogItem.isRuning()) {
			RemoteViews views = buildClockInView(context);
			appWidgetManager.updateAppWidget(allWidgetIds, views);
		} else {
			RemoteViews views = buildClockOutView(context);
			appWidgetManager.updateAppWidget(allWidgetIds, views);
		}
	}
	
	public void clockIn(Context context) {
		// After the toggle, the clocked-in view is drawn directly, without reading the timecard
		// state again.
		TimecardStartActivity.updateTimeCardStatus();
		showClockedInState(context);
	}
	
	public void clockOut(Context context) {
		TimecardStartActivity.updateTimeCardStatus();
		showClockedOutState(context);
	}
	
	public void showClockedInState(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = buildClockInView(context);
		// The ComponentName overload replaces the views of every instance of this provider. Views
		// the builder does not touch, such as the message prompt, show whatever the layout
		// defines.
		appWidgetManager.updateAppWidget(new ComponentName(context, MobileNowAppWidgetProvider.class), views);
	}
	
	public void showClockedOutState(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = buildClockOutView(context);
		appWidgetManager.updateAppWidget(new ComponentName(context, MobileNowAppWidgetProvider.class), views);
	}
	
	/**
	 * Shows the unread count, while the clock buttons still follow the timecard's current state.
	 */
	public void showNewMsgState(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = buildNewMessageView(context);
		appWidgetManager.updateAppWidget(new ComponentName(context, MobileNowAppWidgetProvider.class), views);
	}
	
	public void dimissNewMsgState(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = dismissNewMessageView(context);
		appWidgetManager.updateAppWidget(new ComponentName(context, MobileNowAppWidgetProvider.class), views);
	}
	
	/**
	 * Builds the widget view for the clocked-in state.
	 */
	private RemoteViews buildClockInView(Context context) {
		//view
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		// Only the clock-out button is shown and wired, so a tap can only send
		// CLOCK_OUT_ACTION_WIDGET.
		views.setTextViewText(R.id.widget_status2, Util.getString(R.string.clocked_in));
		views.setViewVisibility(R.id.widget_clockin, View.GONE);
		views.setViewVisibility(R.id.widget_clockout, View.VISIBLE);
		//clock out pending intent
        Intent intent = new Intent();   
        intent.setAction(CLOCK_OUT_ACTION_WIDGET);   
        // Every PendingIntent in this class uses request code 0. They stay distinct because their
        // actions differ, and FLAG_UPDATE_CURRENT keeps one per action, refreshed on each rebuild.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);   
        views.setOnClickPendingIntent(R.id.widget_clockout, pendingIntent);
        //team chat pending intent
        Intent intentHistory = new Intent();   
        intentHistory.setAction(TEAMCHAT_ACTION_WIDGET);   
        PendingIntent pendingHistoryIntent = PendingIntent.getBroadcast(context, 0, intentHistory, PendingIntent.FLAG_UPDATE_CURRENT);   
        // Tapping the status area sends TEAMCHAT_ACTION_WIDGET, which opens team chat.
        views.setOnClickPendingIntent(R.id.widget_status1, pendingHistoryIntent);
        return views;
	}
	
	/**
	 * Same as buildClockInView but inverted: it shows the clocked-out text and wires only the
	 * clock-in button.
	 */
	private RemoteViews buildClockOutView(Context context) {
		//view
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		views.setTextViewText(R.id.widget_status2, Util.getString(R.string.clocked_out));
		views.setViewVisibility(R.id.widget_clockout, View.GONE);
		views.setViewVisibility(R.id.widget_clockin, View.VISIBLE);
		//clock in pending intent
        Intent intent = new Intent();   
        intent.setAction(CLOCK_IN_ACTION_WIDGET);   
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);   
        views.setOnClickPendingIntent(R.id.widget_clockin, pendingIntent);
        //team chat pending intent
        Intent intentHistory = new Intent();   
        intentHistory.setAction(TEAMCHAT_ACTION_WIDGET);   
        PendingIntent pendingHistoryIntent = PendingIntent.getBroadcast(context, 0, intentHistory, PendingIntent.FLAG_UPDATE_CURRENT);   
        views.setOnClickPendingIntent(R.id.widget_status1, pendingHistoryIntent);
        return views;
	}
	
	private RemoteViews buildNewMessageView(Context context) {
		//view
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		// The status area is hidden in favour of the message prompt, so the team chat tap is bound
		// to message_text below rather than to widget_status1.
		views.setViewVisibility(R.id.widget_status1, View.GONE);
		views.setViewVisibility(R.id.message_prompt, View.VISIBLE);
		// Appending an empty string turns the count into text, for example 3 becomes "3".
		views.setTextViewText(R.id.newmessage_count, MsgManager.getInstance().getAllNewMsg() + "");
		// Because updateAppWidget replaces the whole view, the clock state has to be drawn here as
		// well, or the buttons would fall back to the layout defaults.
		BaseItem lastTimeLogItem = TimecardManager.getInstance().getLastHistoryItem();
		if(lastTimeLogItem.isRuning()) {
			views.setTextViewText(R.id.widget_status2, Util.getString(R.string.clocked_in));
			views.setViewVisibility(R.id.widget_clockin, View.GONE);
			views.setViewVisibility(R.id.widget_clockout, View.VISIBLE);
			//clock out pending intent
	        Intent intent = new Intent();   
	        intent.setAction(CLOCK_OUT_ACTION_WIDGET);   
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);   
	        views.setOnClickPendingIntent(R.id.widget_clockout, pendingIntent);
		} else {
			views.setTextViewText(R.id.widget_status2, Util.getString(R.string.clocked_out));
			views.setViewVisibility(R.id.widget_clockout, View.GONE);
			views.setViewVisibility(R.id.widget_clockin, View.VISIBLE);
			//clock in pending intent
	        Intent intent = new Intent();   
	        intent.setAction(CLOCK_IN_ACTION_WIDGET);   
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);   
	        views.setOnClickPendingIntent(R.id.widget_clockin, pendingIntent);
		}
        //team chat pending intent
        Intent intentHistory = new Intent();   
        intentHistory.setAction(TEAMCHAT_ACTION_WIDGET);   
        PendingIntent pendingHistoryIntent = PendingIntent.getBroadcast(context, 0, intentHistory, PendingIntent.FLAG_UPDATE_CURRENT);   
        views.setOnClickPendingIntent(R.id.message_text, pendingHistoryIntent);
        return views;
	}
	
	private RemoteViews dismissNewMessageView(Context context) {
		//view
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		// Brings back the status area and hides the prompt, then redraws the clock state the same
		// way buildNewMessageView does.
		views.setViewVisibility(R.id.widget_status1, View.VISIBLE);
		views.setViewVisibility(R.id.message_prompt, View.GONE);
		BaseItem lastTimeLogItem = TimecardManager.getInstance().getLastHistoryItem();
		if(lastTimeLogItem.isRuning()) {
			views.setTextViewText(R.id.widget_status2, Util.getString(R.string.clocked_in));
			views.setViewVisibility(R.id.widget_clockin, View.GONE);
			views.setViewVisibility(R.id.widget_clockout, View.VISIBLE);
			//clock out pending intent
	        Intent intent = new Intent();   
	        intent.setAction(CLOCK_OUT_ACTION_WIDGET);   
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);   
	        views.setOnClickPendingIntent(R.id.widget_clockout, pendingIntent);
		} else {
			views.setTextViewText(R.id.widget_status2, Util.getString(R.string.clocked_out));
			views.setViewVisibility(R.id.widget_clockout, View.GONE);
			views.setViewVisibility(R.id.widget_clockin, View.VISIBLE);
			//clock in pending intent
	        Intent intent = new Intent();   
	        intent.setAction(CLOCK_IN_ACTION_WIDGET);   
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);   
	        views.setOnClickPendingIntent(R.id.widget_clockin, pendingIntent);
		}
        //team chat pending intent
        Intent intentHistory = new Intent();
        intentHistory.setAction(TEAMCHAT_ACTION_WIDGET);
        PendingIntent pendingHistoryIntent = PendingIntent.getBroadcast(context, 0, intentHistory, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_status1, pendingHistoryIntent);
		return views;
	}
}
