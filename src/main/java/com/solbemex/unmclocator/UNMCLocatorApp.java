/*
 * An Application subclass that sets up the shared framework for this app and answers its app-level
 * calls. onCreate installs the app profile, the main activity class and the static instance before
 * the base class starts, then loads fonts. With a stored login, it also registers the contacts
 * observer and starts tracking. Other methods track the top activity and a running flag, read the
 * GCM registration, clear the data managers, and send an expired session back to the main
 * activity.
 */
package com.solbemex.unmclocator;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.util.Log;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.account.MobileNowAccountManager;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.teamchat.contact.GroupManager;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.MsgManager;
import com.solbemex.fleetpro.common.type.ITVActivity;
import com.solbemex.fleetpro.common.util.Util;
import com.google.android.gcm.GCMRegistrar;

public class UNMCLocatorApp extends MobileNowApp {
    public static String TAG = "com.solbemex.fuelmansitelocator.login.teamchat.p2talk.MyApplication";
    public static String TAG_LOG = "MobileNowApp_LOG";
    public static String TAG_ERROR = "MobileNowApp_EORROR";
    public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    static UNMCLocatorApp applaction;
    static String deviceID;
    ITVActivity currentActivity;
    MyContentObserver contentObserver = null;
    boolean isAppRunning = false;

    public UNMCLocatorApp() {
    }

    public static UNMCLocatorApp getInstance() {
        return applaction;
    }

    @Override
    public void onCreate() {
        // These are set before super.onCreate(), so the profile, the main activity class and
        // getInstance() are already in place for anything the base class runs there.
        AppProfile.setInstance(new UNMCLocatorProfile());
        BaseSlideMainActivity.instanceClass = SlideMainActivity.class;
        applaction = this;
        super.onCreate();
        initCustomFont();
        if (LoginManager.getInstance().isLogined()) {
            // A stored team-chat login: start what the sign-in starts.
            addContactListener();
            startTrackingService();
        }
    }

    @Override
    protected void initCustomFont() {
        // createFromAsset throws if an asset is missing, which would end onCreate.
        CustomFont.FONT = Typeface.createFromAsset(MobileNowApp.getInstance().getAssets(), "fonts/helveticaneue.ttf");
        CustomFont.FONT_BOLD = Typeface.createFromAsset(MobileNowApp.getInstance().getAssets(),
                "fonts/helveticaneue_bold.ttf");
    }

    @Override
    public void setTopActivity(ITVActivity activity) {
        currentActivity = activity;
    }

    private void setNotificationIntent() {
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest was properly set up during the development
        // phase.
        GCMRegistrar.checkManifest(this);

        // GCMRegistrar returns an empty id while the device is not registered, so register runs
        // only then; an existing id is only logged.
        String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
            GCMRegistrar.register(this, GCM_SENDER_ID);
        } else {
            Log.v(TAG, "Already registered :" + regId);
        }

    }

    @Override
    public String getRegisterID() {
        return GCMRegistrar.getRegistrationId(this);
    }

    @Override
    public boolean isRegister2GCM() {
        // Registered means a non-empty stored id, the same test used in setNotificationIntent.
        return !GCMRegistrar.getRegistrationId(this).equals("");
    }

    public static String getDeviceID() {
        // Read once, then cached in a static field for the life of the process.
        if (deviceID == null) {
            deviceID = Util.getAndroidId();
        }
        return deviceID;
    }

    @Override
    public Activity getTopActivity() {
        // Null until setTopActivity has been given an activity.
        return currentActivity != null ? currentActivity.getActivity() : null;
    }

    @Override
    public boolean isTopActivityVisiable() {
        return currentActivity != null ? currentActivity.isVisiable() : false;
    }

    @Override
    public boolean isRunning() {
        return isAppRunning;
    }

    @Override
    public void startApp() {
        isAppRunning = true;
    }

    @Override
    public void stopApp() {
        // Besides clearing the running flag, this logs the account out.
        isAppRunning = false;
        MobileNowAccountManager.getInstance().logout();
    }

    public void exit() {
    }

    @Override
    public void shutdown() {
        exit();
        // exit() does nothing here, so this simply ends the process with status 0.
        System.exit(0);
    }

    @Override
    public void clearAllData() {
        MsgManager.getInstance().clearAll();
        MemberManager.getInstance().clearAll();
        GroupManager.getInstance().clearAll();
        TaskManager.getInstance().clearAll();
        UserDataManager.getInstance().resetCacheFolder();
        DataManager.getInstance().removeAll();
    }

    @Override
    public void cancel() {
        GCMRegistrar.unregister(this);
    }

    public void addContactListener() {
        // The null check makes repeated calls register only one observer; passing true also
        // reports changes to rows under the phone content URI.
        if (contentObserver == null) {
            contentObserver = new MyContentObserver();
            this.getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true,
                    contentObserver);
        }
    }

    public void cancelContactListener() {
        if (contentObserver != null) {
            this.getContentResolver().unregisterContentObserver(contentObserver);
            // Nulling the field lets addContactListener register again later.
            contentObserver = null;
        }
    }

    @Override
    public void teamChatLogout(Activity activity) {

    }

    @Override
    public void sessionExpired(final Activity activity) {
        Intent intent = new Intent(activity, BaseSlideMainActivity.instanceClass);
        // CLEAR_TOP reuses a main activity already in the task and finishes the activities above
        // it; the extra marks the launch as a session expiry.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("KEY_SESSION_EXPIRED", true);
        activity.startActivity(intent);

    }

    class MyContentObserver extends ContentObserver {

        public MyContentObserver() {
            // With no Handler, onChange runs on whatever thread delivers the change instead of
            // being posted to a looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Contact changes are pushed only while a user is logged in.
            if (LoginManager.getInstance().isLogined()) {
                Proxyer.getInstance().updateContactPtnForUser();
            }
        }
    }
}
