/*
 * Keeps the login flag and a short history of account IDs in a process-wide singleton. Both are
 * persisted through DataManager and reloaded when the instance is built at class load.
 * setLoginFlag stores the flag and, on logout, clears notifications and reminders.
 * saveLoginHistory skips duplicates and caps the history, and saveSelfImage writes the user's
 * Base64 image to the user file.
 */
package com.solbemex.fleetpro.common.login;

import android.util.Base64;

import com.solbemex.fleetpro.common.GCMIntentService;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.tasks.reminder.ReminderManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.json.JSONObject;

public class LoginManager
{
    protected static final String TAG = "com.solbemex.fleetpro.common.login.teamchat.talk.LoginManager";

    public final String KEY_LOGINED = "KEY_LOGINED";
    /**
     * Created eagerly, so DataManager must be usable by the time this class is first touched.
     */
    private static LoginManager instance = new LoginManager();

    private boolean bLogin;

    Vector<String> accounts = new Vector<String>();

    public static LoginManager getInstance()
    {
        return instance;
    }

    private LoginManager()
    {
        Object obj = DataManager.getInstance().get(KEY_LOGINED);
        if (obj != null)
        {
            bLogin = (Boolean) obj;
        }

        // A missing history comes back as null and is replaced by an empty vector, so later calls
        // can iterate it directly.
        accounts = (Vector<String>) DataManager.getInstance().get("KEY_LOGIN_ACCOUNT_HISTORY");
        if (accounts == null)
        {
            accounts = new Vector<String>();
        }
    }

    public void setLoginFlag(boolean flag)
    {
        bLogin = flag;
        DataManager.getInstance().put(KEY_LOGINED, bLogin);

        if (!bLogin)
        {
            // Close all of notifications on logout
            GCMIntentService.clearNotification();
            ReminderManager.getInstance().removeAll();
        }

        // Enable or disable the boot receiver according to login status
        ReminderManager.getInstance().enableBootReceiver(bLogin);
    }

    public boolean isLogined()
    {
        return bLogin;
    }

    /**
     * save self logged member image
    */
    public void saveSelfImage(JSONObject userObject)
    {
        File file = new File(UserDataManager.getInstance().getUserFile());
        // optString yields an empty string when the key is absent, which the check below treats as
        // no image, leaving any existing file untouched.
        String buffer = userObject.optString("image");
        if (buffer == null || buffer.contentEquals(""))
        {
            return ;
        }

        byte[] bytes = Base64.decode(buffer, Base64.NO_WRAP);
        try
        {
            // Overwrites the whole file. The finally block closes the stream even when the write
            // fails, and any error is only printed.
            FileOutputStream fos = new FileOutputStream(file);

            try
            {
                fos.write(bytes);
            }
            finally
            {
                fos.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     *  Save account ID to history
     */
    public void saveLoginHistory(String account)
    {
        for (String s : accounts)
        {
            if (s.contentEquals(account))
            {
                // already exist return.
                return;
            }
        }

        accounts.add(account);
        // The cap is checked after adding: with 10 stored IDs a new one makes 11, so index 0, the
        // oldest, is dropped to get back to 10.
        final int C_MAX = 10;
        if (accounts.size() > C_MAX)
        {
            accounts.remove(0);
        }

        DataManager.getInstance().put("KEY_LOGIN_ACCOUNT_HISTORY", accounts);
    }

    public Vector<String> getAccount()
    {
        return accounts;
    }

    public static interface Listener
    {
        public void onSuccessed();

        public void onFail(String desc);
    }
}
