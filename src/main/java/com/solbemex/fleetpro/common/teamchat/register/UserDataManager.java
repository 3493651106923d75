/*
 * Keeps the signed-in user's profile, credentials, session and onboarding flags in one
 * process-wide instance. Each setter writes its value through to DataManager, and each getter
 * reads it back lazily on first use, so values survive restarts while repeat reads stay in memory.
 * The user's icon is a JPEG under the app path, with a separate temporary file for an icon being
 * edited. Saving to the temporary file and then calling updateUserIcon replaces the current icon,
 * while getUserIcon caches a 96x96 scaled copy that writes to the current icon clear.
 */
package com.solbemex.fleetpro.common.teamchat.register;

import android.graphics.Bitmap;
import android.util.Base64;

import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.util.FileUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.io.File;

public class UserDataManager {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and returns the same
	 * object on every call.
	 */
	private static UserDataManager instance = new UserDataManager();

	public static UserDataManager getInstance() {
		return instance;
	}

	/**
	 * Storage keys passed to DataManager; they are instance fields, so callers reach them through
	 * getInstance().
	 */
	public final String KEY_USER_ID = "KEY_USER_ID";
	public final String KEY_USER_ACCOUNT = "KEY_USER_ACCOUNT";
	public final String KEY_USER_PASSWORD = "KEY_USER_PASSWORD";
	public final String KEY_USER_NICKNAME = "KEY_USER_NICKNAME";
	public final String KEY_USER_PTN = "KEY_USER_PTN";
	public final String KEY_USER_SESSION_ID = "KEY_USER_SESSION_ID";
	public final String KEY_USER_IF_VERIFY = "KEY_USER_IF_VERIFY";
	public final String KEY_FUEL_TYPE_SETTING = "KEY_FUEL_TYPE_SETTING";

	/**
	 * Keys for the per-kind sync timestamps read by getUpdateTime and cleared by resetUpdateTime.
	 */
	public static final String KEY_UPDATE_USER_TIME = "KEY_UPDATE_USER_TIME";
	public static final String KEY_UPDATE_TASK_TIME = "KEY_UPDATE_TASK_TIME";
	public static final String KEY_UPDATE_TEAMCHAT_TIME = "KEY_UPDATE_TEAMCHAT_TIME";

	/**
	 * In-memory copies; null means not yet loaded, so the matching getter reads DataManager on its
	 * next call.
	 */
	private String mUserID = null;
	private String mAccount = null;
	private String mSession = null;
	private String mPtn = null;
	private String mNickname = null;
	private String mPassword = null;
	private long mUpdateTime = 0;
	private boolean mbAcceptTerms = false;
	private boolean mbIntroduced = false;
	private User mUser = null;

	private UserDataManager() {

	}

	public void resetCacheFolder() {

		// Nothing happens when the directory does not exist. Deleting it also removes both icon
		// files, but myselfBmpCache is left as is, so cleanMySelfCache must run before getUserIcon
		// rereads the file.
		File dir = new File(Util.getAppPath());
		if (dir.exists()) {
			try {
				FileUtil.delete(dir);
				// Recreates the now empty directory so that later writes such as saveUserIcon have
				// a folder to write into.
				dir.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mUpdateTime = 0;
	}

	public void setUser(User user) {
		// Stores the user as JSON under KEY_USER_DATA so that getUser can rebuild it after a
		// restart.
		mUser = user;
		DataManager.getInstance().put("KEY_USER_DATA",
				user.toJson());
	}

	public User getUser() {
		// If the stored value is missing or fails to parse, the exception is printed and mUser
		// stays null, so the next call tries again.
		if (mUser == null) {
			try {
				mUser = User.fromJson(DataManager.getInstance().getString("KEY_USER_DATA"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mUser;
	}

	public String getUserEmail() {
		User user = getUser();
		return (user == null ? null : user.getEmail());
	}

	public long getUserLongID() {

		User user = getUser();
		// -1 marks "no user"; getUserID turns it into the string "-1".
		return (user == null ? -1 : user.getId());
	}

	public String getUserID() {
		long id = getUserLongID();
		return String.valueOf(id);
	}

	public void setAcceptTerms(boolean bAccept) {
		mbAcceptTerms = bAccept;
		DataManager.getInstance().put("KEY_USER_ACCEPT_TERMS",
				Boolean.valueOf(bAccept));
	}

	public void setIntroduced(boolean bIntroduced) {
		mbIntroduced = bIntroduced;
		DataManager.getInstance().put("KEY_USER_INTRODUCTION",
				Boolean.valueOf(bIntroduced));
	}

	public void setUserID(String id) {
		mUserID = id;
		DataManager.getInstance().put(KEY_USER_ID, id);
	}

	public void setNickname(String name) {
		mNickname = name;
		DataManager.getInstance().put(KEY_USER_NICKNAME, name);
	}

	public void setAccount(String account) {
		mAccount = account;
		DataManager.getInstance().put(KEY_USER_ACCOUNT, account);
	}

	public void setPassword(String pwd) {
		mPassword = pwd;
		DataManager.getInstance().put(KEY_USER_PASSWORD, pwd);
	}

	public void setPTN(String ptn) {
		mPtn = ptn;
		DataManager.getInstance().put(KEY_USER_PTN, ptn);
	}

	public void setSessionID(String id) {
		mSession = id;
		DataManager.getInstance().put(KEY_USER_SESSION_ID, id);
	}

	public void verifyAccount(boolean bVerified) {
		DataManager.getInstance().put(KEY_USER_IF_VERIFY,
				Boolean.valueOf(bVerified));
	}

	public void finishFuelTypeSet(boolean bSet) {
		DataManager.getInstance().put(KEY_FUEL_TYPE_SETTING, Boolean.valueOf(bSet));
	}

	public void setUpdateTime(String key, long time) {
		DataManager.getInstance().put(key, Long.valueOf(time));
	}

	public void resetUpdateTime(String key) {
		if (key == null) {
			setUpdateTime(KEY_UPDATE_USER_TIME, 0);
			setUpdateTime(KEY_UPDATE_TASK_TIME, 0);
			setUpdateTime(KEY_UPDATE_TEAMCHAT_TIME, 0);
		}
		setUpdateTime(key, 0);
	}

	public String getNickname() {
		if (mNickname == null)
			mNickname = DataManager.getInstance().getString(KEY_USER_NICKNAME);
		return mNickname;
	}

	public String getAccount() {
		if (mAccount == null)
			mAccount = DataManager.getInstance().getString(KEY_USER_ACCOUNT);
		return mAccount;
	}

	public String getPassword() {
		if (mPassword == null)
			mPassword = DataManager.getInstance().getString(KEY_USER_PASSWORD);
		return mPassword;
	}

	public String getPTN() {
		if (mPtn == null)
			mPtn = DataManager.getInstance().getString(KEY_USER_PTN);
		return mPtn;
	}

	public String getSessionID() {
		if (mSession == null)
			mSession = DataManager.getInstance().getString(KEY_USER_SESSION_ID);
		return mSession;
	}

	public boolean isTermAccept() {
		// A true in-memory flag answers without a lookup; otherwise the stored Boolean decides,
		// and a missing key reads as false.
		if (mbAcceptTerms) {
			return true;
		} else {
			Boolean bAccept = (Boolean) DataManager.getInstance().get(
					"KEY_USER_ACCEPT_TERMS");
			return (bAccept == null ? false : bAccept);
		}
	}

	public boolean isIntroduced() {
		if (mbIntroduced) {
			return true;
		} else {
			Boolean bIntroduced = (Boolean) DataManager.getInstance().get(
					"KEY_USER_INTRODUCTION");
			return (bIntroduced == null ? false : bIntroduced);
		}
	}

	public boolean isVerified() {
		// Unlike the terms and introduction flags, verification has no in-memory copy and is read
		// from DataManager on every call.
		Boolean verified = (Boolean) DataManager.getInstance().get(
				KEY_USER_IF_VERIFY);
		return (verified == null ? false : verified);
	}

	public boolean isFuelTypeSet() {
		Boolean set = (Boolean) DataManager.getInstance().get(
				KEY_FUEL_TYPE_SETTING);
		return (set == null ? false : set);
	}

	public long getDefaultTime() {
		return 0;
	}

	public long getUpdateTime(String key) {
		// Falls back to 0 when the key was never stored. The cast requires the stored value to be
		// a Long, which is what setUpdateTime writes.
		long time = getDefaultTime();
		Object obj = DataManager.getInstance().get(key);
		if (obj != null) {
			time = ((Long) (obj)).longValue();
		}
		return time;
	}

	public final String USER_ICON_FILE = "usericon.jpg";
	public final String USER_ICON_TEMP_FILE = "temp_usericon.jpg";

	Bitmap myselfBmpCache;

	public void cleanMySelfCache() {
		myselfBmpCache = null;
	}

	public Bitmap getUserIcon() {

		if (myselfBmpCache == null) {

			// Decodes the icon file scaled to 96x96 and keeps the result until a save, an update
			// or cleanMySelfCache clears it.
			myselfBmpCache = Util
					.zoomImageFile(getUserFile(),
							96,
							96);
		}
		return myselfBmpCache;
	}

	public void saveUserIcon(Bitmap bmp) {

		File userFile = new File(getUserFile());
		FileUtil.bitmap2file(bmp, userFile);

		// Drops the cached bitmap so the next getUserIcon reads the file just written.
		myselfBmpCache = null;
	}

	public String getUserIconData(boolean update) {
		Bitmap bitmap = null;
		// With update set, a pending temporary icon takes precedence; if getTempUserIcon returns
		// null, the current icon is sent instead.
		if (update) {
			bitmap = getTempUserIcon();
		}

		if (bitmap == null) {
			bitmap = getUserIcon();
		}

		byte[] data = Util.bitmap2Bytes(bitmap);
		// NO_WRAP keeps the Base64 text on a single line with no line breaks.
		String faceData = Base64.encodeToString(data, Base64.NO_WRAP);
		return faceData;
	}

	public String getUserFile() {
		// The file name is appended directly to the app path string, so no separator is added
		// here.
		return Util.getAppPath() + USER_ICON_FILE;
	}

	public String getTempUserIconFile() {
		return Util.getAppPath() + USER_ICON_TEMP_FILE;
	}

	public void updateUserIcon() {
		File temp = new File(getTempUserIconFile());
		if (temp != null && temp.exists()) {

			// overwrite current icon with temp icon; a failed copy keeps the temp icon
			if (!Util.copyFile(temp, new File(getUserFile())))
				return;

			// Reached only after a successful copy: the cache is cleared so the new icon gets
			// decoded, then the temporary file is removed.
			myselfBmpCache = null;

			temp.delete();
		}
	}

	public void saveTempUserIcon(Bitmap bmp) {

		File tempFile = new File(getTempUserIconFile());
		FileUtil.bitmap2file(bmp, tempFile);

	}

	public void deleteTempUserIcon() {

		File temp = new File(getTempUserIconFile());
		if (temp != null && temp.exists()) {

			temp.delete();
		}

	}

	public Bitmap getTempUserIcon() {

		// Not cached, so each call decodes the temporary file again.
		Bitmap bitmap = Util.zoomImageFile(getTempUserIconFile(),
				96, 96);

		return bitmap;
	}
}
