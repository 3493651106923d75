/*
 * Offers one process-wide key-value store backed by a BaseRecorder named root_db, with the KEY_
 * constants as the keys callers use. Reads and writes go through the single instance, and a null
 * value means delete, so storing null and deleting a key have the same effect. removeAll clears
 * the store but first snapshots a fixed set of keys and writes them back afterwards, so those
 * entries outlive a clear.
 */
package com.solbemex.fleetpro.common.database;

public class DataManager {
    public static final String KEY_DEVICE_LIST = "KEY_DEVICE_LIST";
    public static final String KEY_TASK_LIST = "KEY_TASK_LIST";
    public static final String KEY_USER_LIST = "KEY_USER_LIST";
    public static final String KEY_USER_GPS_LIST = "KEY_USER_GPS_LIST";
    public static final String KEY_USER_STATUS_LIST = "KEY_USER_STATUS_LIST";
    public static final String KEY_PASSWORD = "KEY_PASSWORD";
    public static final String KEY_LOGIN_NAME = "KEY_LOGIN_NAME";
    public static final String KEY_SERVER = "KEY_SERVER";
    public static final String KEY_SERVER_INDEX = "KEY_SERVER_INDEX";
    public static final String KEY_USER_DATA = "KEY_USER_DATA";
    public static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";
    public static final String KEY_ACCOUNT_PASSWORD = "KEY_ACCOUNT_PASSWORD";
    public static final String KEY_ACCOUNT_TOKEN = "KEY_ACCOUNT_TOKEN";
    public static final String KYE_ACCOUNT_TOKEN_TTL = "KYE_ACCOUNT_TOKEN_TTL";
    public static final String KYE_ACCOUNT_TOKEN_BASE = "KYE_ACCOUNT_TOKEN_BASE";
    public static final String KEY_ACCOUNT_LOCK_REASONS = "KEY_ACCOUNT_LOCK_REASONS";
    public static final String KEY_ACCOUNT_DOMAIN_USERNAME = "KEY_ACCOUNT_DOMAIN_USERNAME";
    public static final String KEY_ACCOUNT_DISABLE_LOCK = "KEY_ACCOUNT_DISABLE_LOCK";
    public static final String KEY_ACCOUNT_DISABLE_UNLOCK = "KEY_ACCOUNT_DISABLE_UNLOCK";
    public static final String KEY_ACCOUNT_DISABLE_RESETDRIVERID = "KEY_ACCOUNT_DISABLE_RESETDRIVERID";
    public static final String KEY_USER_ACCEPT_TERMS = "KEY_USER_ACCEPT_TERMS";
    public static final String KEY_LOGIN_ACCOUNT_HISTORY= "KEY_LOGIN_ACCOUNT_HISTORY";
    public static final String KEY_ENABLE_MVIEWER_GPS = "KEY_ENABLE_MVIEWER_GPS";
    public static final String KEY_FUEL_TYPE_SETTING = "KEY_FUEL_TYPE_SETTING";
    public static final String KEY_USER_INTRODUCTION = "KEY_USER_INTRODUCTION";
    /**
     * The stored key text ends in 9 and differs from the constant name, as do the next five; the
     * recorder matches on this text, so changing it leaves values saved under the old text
     * unreachable.
     */
    public static final String KEY_LAST_TIMECARD_INFO = "KEY_LAST_TIMECARD_INFO9";
    public static final String KEY_TIMECARD_HISTORY = "KEY_TIMECARD_HISTORY9";
    public static final String KEY_TIMECARD_TODAY_HOUR = "KEY_TIMECARD_TODAY9";
    public static final String KEY_TIMECARD_WEEK_HOUR = "KEY_TIMECARD_WEEK9";
    public static final String KEY_TIMECARD_MONTH_HOUR = "KEY_TIMECARD_MONTH9";
    public static final String KEY_TIMECARD_HOUR_RATE = "KEY_TIMECARD_HOURRATE9";

    /**
     * Created eagerly when the class loads; the constructor is package-private, so code outside
     * this package reaches the store only through getInstance.
     */
    static DataManager instance = new DataManager();
    BaseRecorder recorder = new BaseRecorder("root_db");

    public static DataManager getInstance() {
        return instance;
    }

    DataManager() {
    }

    public Object get(String key) {
        if (key == null)
            return null;
        return recorder.get((Object) key);
    }

    /**
     * The cast throws ClassCastException if the key holds a non-String value, for example one
     * stored through put(String, Object).
     */
    public String getString(String key) {
        if (key == null)
            return null;
        return (String) recorder.get((Object) key);
    }

    /**
     * A null value removes the key instead of storing null; the Object overload below behaves the
     * same way.
     */
    public void put(String key, String value) {
        if(value == null)
            delete(key);
        else
            recorder.put(key, value);
    }

    public void put(String key, Object value) {
        if (value == null)
            delete(key);
        else
            recorder.put(key, value);
    }

    public void delete(String key) {
        recorder.remove(key);
    }

    /**
     * Delete all stored data, keeping the timecard, server, terms, introduction,
     * account and login history entries listed below
     */
    public void removeAll() {
        // These are the 20 keys to keep; KEY_SERVER_INDEX, KEY_LOGIN_NAME, KEY_PASSWORD and the
        // list keys are not here, so their values are lost.
        String[] keyCache = {KEY_LAST_TIMECARD_INFO, KEY_TIMECARD_HISTORY, KEY_TIMECARD_TODAY_HOUR,
                KEY_TIMECARD_WEEK_HOUR, KEY_TIMECARD_MONTH_HOUR, KEY_TIMECARD_HOUR_RATE, KEY_SERVER,
                KEY_USER_ACCEPT_TERMS, KEY_USER_INTRODUCTION, KEY_ACCOUNT_NAME, KEY_ACCOUNT_PASSWORD,
                KEY_ACCOUNT_TOKEN, KYE_ACCOUNT_TOKEN_TTL, KYE_ACCOUNT_TOKEN_BASE, KEY_ACCOUNT_LOCK_REASONS,
                KEY_ACCOUNT_DOMAIN_USERNAME, KEY_ACCOUNT_DISABLE_LOCK, KEY_ACCOUNT_DISABLE_UNLOCK,
                KEY_ACCOUNT_DISABLE_RESETDRIVERID, KEY_LOGIN_ACCOUNT_HISTORY};
        Object[] cache = new Object[keyCache.length];
        // The snapshot is taken before the clear because the values cannot be read afterwards.
        for(int i = 0; i < keyCache.length; i++)
            cache[i] = this.get(keyCache[i]);

        recorder.removeAll();

        // Restoring through put means a key that had no value (null from get) goes to delete
        // rather than being stored as null.
        for(int i = 0; i < keyCache.length; i++)
            this.put(keyCache[i], cache[i]);
    }
}
