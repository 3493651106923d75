/*
 * Static wrappers around FlurryAgent analytics. initFlurry or setUserId tag the user, and start
 * and stop bracket a session using the profile's Flurry ID. The addLog overloads record untimed
 * events with zero, one or two string parameters. Timed events are opened by startTimedLog and
 * closed by endTimedLog using the same event name.
 */
package com.solbemex.fleetpro.common.log;

import android.content.Context;

import com.solbemex.fleetpro.common.AppProfile;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryLog
{
    /**
     * 60 * 1000 milliseconds, that is, one minute.
     */
    public static final int CONTINUE_TIME = 60 * 1000;

    public static void initFlurry(String userId, String versionCode)
    {
        FlurryAgent.setUserId(userId);
        FlurryAgent.setVersionName(versionCode);
    }

    public static void start(Context context)
    {
        FlurryAgent.onStartSession(context, AppProfile.getInstance().getFlurryID());
    }

    public static void stop(Context context)
    {
        FlurryAgent.onEndSession(context);
    }

    public static void setUserId(String userId)
    {
        FlurryAgent.setUserId(userId);
    }

    public static void addLog(String name)
    {
        FlurryAgent.logEvent(name, false);
    }

    public static void addLog(String name, String key, String values)
    {
        Map<String, String> params = new HashMap();
        params.put(key, values);
        FlurryAgent.logEvent(name, params, false);
    }

    /**
     * If key equals key1, the map keeps only values1, because the second put replaces the first.
     */
    public static void addLog(String name, String key, String values, String key1, String values1)
    {
        Map<String, String> params = new HashMap();
        params.put(key, values);
        params.put(key1, values1);
        FlurryAgent.logEvent(name, params, false);
    }

    public static void startTimedLog(String name)
    {
        FlurryAgent.logEvent(name, true);
    }

    public static void endTimedLog(String name)
    {
        FlurryAgent.endTimedEvent(name);
    }

}
