/*
 * Process-wide singleton that periodically sends this device's location and holds the members'
 * latest locations for the map. startSync runs request on a Timer thread immediately and then
 * every five minutes. request hands the last GPS fix to Proxyer with this object as the callback.
 * addLocations parses a gpsList response into MemberLocation entries, narrows them to the chat
 * member IDs given to setChatMemberIDs, and persists the result under KEY_MEMBERS_LOCATION, which
 * the constructor reloads. A popup selection points at one of the held locations.
 */
package com.solbemex.fleetpro.common.map;

import android.location.Location;

import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.gpsreader.GPSManager;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.type.NetworkListener;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSyncManager extends NetworkListener
{
    static MapSyncManager instance = new MapSyncManager();

    Timer timer;
    /**
     * 1 * 5 * 60 * 1000 = 300,000 milliseconds.
     */
    public static int FIVE_MINUTES = (1 * 5 * 60 * 1000);
    Vector<MemberLocation> locations;
    MemberLocation popupLocation;
    Vector<String> chatMemberId;

    public static final String KEY_MEMBERS_LOCATION = "KEY_MEMBERS_LOCATION";

    public static MapSyncManager getInstance()
    {
        return instance;
    }

    private MapSyncManager()
    {
        locations = new Vector<MemberLocation>();

        // load member location from saved one
        Object obj = DataManager.getInstance().get(KEY_MEMBERS_LOCATION);
        if (obj != null)
        {
            // Replaces the empty vector with the persisted one, so locations from the last session
            // are available before any new response.
            locations = (Vector<MemberLocation>) obj;
        }
    }

    public void clear()
    {
        if (locations != null)
        {
            locations.clear();
        }
    }

    public void request()
    {
        Location loc = GPSManager.getInstance().getLast();
        if (loc == null)
        {
            // With no fix yet, a placeholder is sent: time and speed are -1, and latitude and
            // longitude are 0.
            loc = new Location("updateLocation");
            loc.setTime(-1);
            loc.setLatitude(0);
            loc.setLongitude(0);
            loc.setSpeed(-1);
        }
        Proxyer.getInstance().updateLocation(loc, this);
    }

    public Vector<MemberLocation> getMembers()
    {
        return locations;
    }

    public MapInfo getCurMapInfo()
    {
        return MapUtil.getMapInfo(locations);
    }

    /**
     * Sends the last fix now and then every FIVE_MINUTES until stopSync. A running sync is
     * restarted.
     */
    public void startSync()
    {
        stopSync();
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                request();
            }
        }, 0, FIVE_MINUTES);
    }

    public void stopSync()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    public boolean isReceived()
    {
        // True once any location is held, including locations reloaded from storage at
        // construction.
        return locations.size() > 0;
    }

    public void setPopup(int index)
    {
        // -1 clears the selection. An index at or beyond the vector size leaves the current popup
        // unchanged.
        if (index == -1)
        {
            popupLocation = null;
        }
        else if (index < locations.size())
        {
            popupLocation = locations.get(index);
        }
    }

    public MemberLocation getPopup()
    {
        return popupLocation;
    }

    public void exit()
    {
        stopSync();
        // Held locations are kept; only the timer, the chat filter and the popup are reset.
        chatMemberId = null;
        popupLocation = null;
    }

    void setChatMemberIDs(Vector<String> ids)
    {
        chatMemberId = ids;
        // Filters the locations already held right away, and remembers the IDs so that
        // addLocations applies them to later batches.
        locations = filterMembers(locations, ids);
    }

    /**
     * Keeps only the first location of each member whose id is in chatMemberId.
     */
    private Vector<MemberLocation> filterMembers(Vector<MemberLocation> locations, Vector<String> chatMemberId)
    {
        // A null or empty ID list disables filtering: the input vector is returned as is,
        // duplicates included.
        if (chatMemberId == null || chatMemberId.size() == 0)
        {
            return locations;
        }
        // Example: IDs {"a"} with locations for a, b and a again yield only the first a entry.
        Vector<MemberLocation> list = new Vector<MemberLocation>();

        HashSet<String> ids = new HashSet<String>();
        if (chatMemberId != null && chatMemberId.size() > 0)
        {
            for (String id : chatMemberId)
            {
                ids.add(id);
            }
        }

        if (locations != null)
        {
            HashSet<String> seenUserIds = new HashSet<String>();
            for (MemberLocation ml : locations)
            {
                // seenUserIds.add returns false for a repeated userId, so only the first entry per
                // member survives, in input order.
                if (ids.contains(ml.userId) && seenUserIds.add(ml.userId))
                {
                    list.add(ml);
                }
            }
        }

        return list;
    }

    public void addLocations(JSONObject object)
    {
        try
        {
            JSONArray gpsList = object.getJSONArray("gpsList");
            Vector<MemberLocation> list = new Vector<MemberLocation>();
            for (int i = 0; i < gpsList.length(); i++)
            {
                JSONObject item = gpsList.getJSONObject(i);
                // Each entry keeps its array position from before filtering as its index, so
                // labels can skip numbers once members are dropped.
                MemberLocation info = new MemberLocation(i, item);
                list.add(info);
            }

            // A JSONException on any item aborts the whole batch, leaving the previous locations
            // and the stored copy untouched.
            locations = filterMembers(list, chatMemberId);

            DataManager.getInstance().put(KEY_MEMBERS_LOCATION, locations);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onSuccessed(String method, JSONObject item)
    {
        // Results are not processed.
        try
        {
            method.contentEquals("messageservice.updateLocation");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailed(String errorCode, String errorInfo)
    {
        // Location errors are ignored.
    }
}
