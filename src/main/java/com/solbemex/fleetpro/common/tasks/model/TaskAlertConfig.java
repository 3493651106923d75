/*
 * Holds one alert setting for a task: an alert type, a set flag and an alert time. It converts to
 * JSON through Gson and to an Android parcel. Equality and the hash use only the alert type, so a
 * Set of these keeps one entry per type.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class TaskAlertConfig implements Parcelable, IGson
{
    private TaskAlertTypeEnum alertType;
    private boolean set;
    private long alertTime;

    public TaskAlertConfig(){}

    public TaskAlertConfig(final Parcel in)
    {
        // Reads the type code, the flag byte and then the time, the same order writeToParcel uses.
        alertType = TaskAlertTypeEnum.fromValue(in.readInt());
        set = in.readByte() == 1;
        alertTime = in.readLong();
    }


    public TaskAlertTypeEnum getAlertType()
    {
        return alertType;
    }

    public void setAlertType(TaskAlertTypeEnum alertType)
    {
        this.alertType = alertType;
    }

    public boolean isSet()
    {
        return set;
    }

    public void setSet(boolean set)
    {
        this.set = set;
    }

    public Long getAlertTime()
    {
        return alertTime;
    }

    public void setAlertTime(Long alertTime)
    {
        this.alertTime = alertTime;
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals: only the type counts, and a null type hashes to 0.
        return alertType == null ? 0 : alertType.hashCode();
    }

    @Override
    public boolean equals(Object object)
    {
        boolean equals = false;
        TaskAlertConfig taskAlertConfig = object instanceof TaskAlertConfig ? (TaskAlertConfig) object : null;
        if (taskAlertConfig != null)
        {
            // Two configs with the same type are equal even when their set flags or times differ.
            // Two configs with null types also count as equal.
            equals = (this.getAlertType() == null ? taskAlertConfig.getAlertType() == null : this.getAlertType().equals(taskAlertConfig.getAlertType()));
        }
        return equals;
    }

    public String toJson()
    {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    /**
     * Returns null when Gson cannot parse the string, after logging the exception message at debug
     * level.
     */
    public static TaskAlertConfig fromJson(String jsonString)
    {
        TaskAlertConfig AlertConfig = null;
        try
        {
            Gson gson = new GsonBuilder().create();
            AlertConfig = gson.fromJson(jsonString, TaskAlertConfig.class);
        }
        catch (Exception e)
        {
            Log.d(TaskAlertConfig.class.getName(), e.getMessage());
        }
        return AlertConfig;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null type is written as -1. TaskAlertTypeEnum has no constant with code -1, so
        // fromValue returns null and the null type survives the round trip.
        dest.writeInt(alertType == null ? -1 : alertType.getValue());
        dest.writeByte((byte) (set ? 1 : 0));
        dest.writeLong(alertTime);
    }

    public static final Parcelable.Creator<TaskAlertConfig> CREATOR = new Parcelable.Creator<TaskAlertConfig>()
    {
        @Override
        public TaskAlertConfig createFromParcel(Parcel in)
        {
            return new TaskAlertConfig(in);
        }

        @Override
        public TaskAlertConfig[] newArray(int size)
        {
            return new TaskAlertConfig[size];
        }
    };
}
