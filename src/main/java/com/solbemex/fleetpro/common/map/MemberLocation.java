/*
 * One member's reported position, built from a gpsList entry. It is Serializable, which lets
 * MapSyncManager persist a vector of them through DataManager. Coordinates are held both as
 * doubles and as microdegree ints for map use. The label, name and icon come from MemberManager by
 * user ID, and equality depends only on userId.
 */
package com.solbemex.fleetpro.common.map;

import android.graphics.Bitmap;

import com.solbemex.fleetpro.common.tasks.model.TaskUserEvent;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class MemberLocation implements Serializable
{
    public MemberLocation()
    {
    }

    @Override
    public String toString()
    {
        return " mem-loc:" + name + "  " + lat + ":" + lon;
    }

    public MemberLocation(int index, JSONObject item)
    {
        if (item != null)
        {
            try
            {
                if (item.length() > 0)
                {
                    // getString and getJSONObject throw when userId or gps is missing. The catch
                    // then leaves every later field at its default, including mIndex 0.
                    userId = item.getString("userId");
                    JSONObject gps = item.getJSONObject("gps");
                    // optDouble returns NaN for a missing value. The E6 fields are set only when
                    // both values are numbers; otherwise they stay 0.
                    lat = gps.optDouble("latitude");
                    lon = gps.optDouble("longitude");
                    time = gps.optLong("gpsTime");
                    if (!Double.isNaN(lat) && !Double.isNaN(lon))
                    {
                        mlatE6 = Util.doubleToIntE6(lat);
                        mlonE6 = Util.doubleToIntE6(lon);
                    }
                    mIndex = index;
                    // The device label is resolved once, at parse time, so a later name change in
                    // MemberManager does not show here.
                    mDeviceLabel = MemberManager.getInstance().getUserName(userId);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public MemberLocation(TaskUserEvent event)
    {

    }

    public int getLatE6()
    {
        return mlatE6;
    }

    public int getLonE6()
    {
        return mlonE6;
    }

    public String getDetailPosition()
    {
        return mDetailPosition;
    }

    public String getLabelString()
    {
        // Index 2 with label "Driver" gives "3" + Util.POINT + " Driver"; a null label shows N/A.
        return String.valueOf(mIndex + 1) + Util.POINT + " " + (mDeviceLabel == null ? "N/A" : mDeviceLabel);
    }

    public String getName()
    {
        return mDeviceLabel;
    }

    public String getDateString()
    {
        return TimeUtil.getSampleDateStr(time);
    }

    public long getDate()
    {
        return time;
    }

    public Bitmap getImg()
    {
        return MemberManager.getInstance().getMemberIcon(userId);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof MemberLocation))
        {
            return false;
        }
        MemberLocation loc = (MemberLocation) o;

        // Two locations for the same user are equal whatever their coordinates or time; null IDs
        // equal only each other.
        return loc.userId == null ? userId == null : loc.userId.equals(userId);
    }

    int mlatE6;
    int mlonE6;
    String mDeviceLabel;
    String mDetailPosition;
    public int mIndex = 0;

    String name;
    long time;
    double lat;
    double lon;
    String userId;

    /**
     * Fields are written in a fixed order that readObject must mirror exactly. Adding or
     * reordering a field here without the same change there breaks reloading of previously stored
     * locations.
     */
    private void writeObject(ObjectOutputStream output) throws IOException
    {
        output.writeInt(mlatE6);
        output.writeInt(mlonE6);

        output.writeObject(mDeviceLabel);
        output.writeObject(mDetailPosition);
        output.writeObject(name);
        output.writeLong(time);
        output.writeDouble(lat);
        output.writeDouble(lon);
        output.writeObject(userId);

        output.writeInt(mIndex);
    }

    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException
    {
        mlatE6 = input.readInt();
        mlonE6 = input.readInt();

        mDeviceLabel = (String) input.readObject();
        mDetailPosition = (String) input.readObject();
        name = (String) input.readObject();
        time = input.readLong();
        lat = input.readDouble();
        lon = input.readDouble();
        userId = (String) input.readObject();

        mIndex = input.readInt();
    }
}
