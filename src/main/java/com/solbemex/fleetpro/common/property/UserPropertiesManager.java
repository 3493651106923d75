package com.solbemex.fleetpro.common.property;

import com.solbemex.fleetpro.common.database.DataManager;

/**
 * Tracking properties of the user, read from DataManager; a key that was never stored gives its
 * default. Times and intervals are in minutes, the motion threshold in meters (0 turns
 * motion-based sending off).
 */
public class UserPropertiesManager {
    static final String KEY_ENABLE_MILEAGE = "KEY_PROPERTY_ENABLE_MILEAGE";
    static final String KEY_DISABLE_TRACKING = "KEY_PROPERTY_DISABLE_TRACKING";
    static final String KEY_MOTION_BASED_THRESHOLD = "KEY_PROPERTY_MOTION_BASED_THRESHOLD";
    static final String KEY_MAX_MOTION_TIME_THRESHOLD = "KEY_PROPERTY_MAX_MOTION_TIME_THRESHOLD";
    static final String KEY_MIN_MOTION_TIME_THRESHOLD = "KEY_PROPERTY_MIN_MOTION_TIME_THRESHOLD";
    static final String KEY_RECORDING_INTERVAL = "KEY_PROPERTY_RECORDING_INTERVAL";
    static final String KEY_SENDING_INTERVAL = "KEY_PROPERTY_SENDING_INTERVAL";

    private static UserPropertiesManager instance = new UserPropertiesManager();

    public static UserPropertiesManager getInstance() {
        return instance;
    }

    public boolean isEnableMileage() {
        return getBoolean(KEY_ENABLE_MILEAGE, false);
    }

    /**
     * Tracking is on unless this is stored as true.
     */
    public boolean isDisableTracking() {
        return getBoolean(KEY_DISABLE_TRACKING, false);
    }

    public int getMotionBasedThreshold() {
        return getInt(KEY_MOTION_BASED_THRESHOLD, 0);
    }

    public int getMaxMotionTimeThreshold() {
        return getInt(KEY_MAX_MOTION_TIME_THRESHOLD, 15);
    }

    public int getMinMotionTimeThreshold() {
        return getInt(KEY_MIN_MOTION_TIME_THRESHOLD, 1);
    }

    /**
     * Must stay above 0: a zero recording interval makes the recording thread loop without
     * waiting, and a zero sending interval sends only when woken.
     */
    public int getRecordingInterval() {
        return getInt(KEY_RECORDING_INTERVAL, 1);
    }

    public int getSendingInterval() {
        return getInt(KEY_SENDING_INTERVAL, 5);
    }

    private boolean getBoolean(String key, boolean defValue) {
        Object value = DataManager.getInstance().get(key);
        return value != null ? (Boolean) value : defValue;
    }

    private int getInt(String key, int defValue) {
        Object value = DataManager.getInstance().get(key);
        return value != null ? (Integer) value : defValue;
    }
}
