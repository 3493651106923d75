/*
 * Holds one chat contact: names, account, user ID, phone number, approval status, unread count and
 * an avatar stored as a file in a shared icon folder. A member is built from plain values, copied
 * from another member, or parsed from a server JSON object, which may carry a base64 avatar that
 * is written to disk. getIcon prefers the logged-in user's own icon, otherwise decodes the local
 * file once and caches it. Custom serialization writes a fixed subset of fields, and readObject
 * must read them back in the same order.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.graphics.Bitmap;
import android.util.Base64;

import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.util.FileUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class Member implements Serializable {

	private static final long serialVersionUID = 7403667007955973610L;

	/**
	 * Pixel width and height passed to Util.zoomImageFile when decoding an avatar.
	 */
	public static final int USERICON_SIZE = 96;
	public static final String SELECT_GROUP = "SELECT_GROUP";
	public static final String SELECT_MEMEBER_NAME = "SELECT_MEMEBER_NAME";
	public static final String SELECT_MEMEBER_ID = "SELECT_MEMEBER_ID";
	/**
	 * The value-based and copy constructors always set NORMAL; the JSON constructor keeps whatever
	 * "status" holds.
	 */
	public static final String STATUS_NORMAL = "NORMAL";
	public static final String STATUS_PENDING_SELF_APPROVE = "PENDING_SELF_APPROVE";
	public static final String STATUS_PENDING_OTHER_APPROVE = "PENDING_OTHER_APPROVE";
	public static final String STATUS_REJECTED_BY_SELF = "REJECTED_BY_SELF";
	public static final String STATUS_REJECTED_BY_OTHER = "REJECTED_BY_OTHER";
	
	public Member(String name, String lastName, String firstName, String account, String id, String ptn, String url) {
		mName = name;
		mLastName = lastName;
		mFirstName = firstName;
		mStatus = STATUS_NORMAL;
		mAccount = account;
		mUserID = id; 
		mPtn = ptn;
		// The file name comes from the user ID, e.g. ID "42" gives PATH + "user_42.jpg".
		mIconPath = PATH+"user_"+mUserID+".jpg"; 
		mImageUrl = url;
	}
	
	public Member(Member member) {
		mName = member.mName;
		mLastName = member.mLastName;
		mFirstName = member.mFirstName;
		// The copy resets status to NORMAL; the unread count starts at 0 and the cached bitmap
		// starts null.
		mStatus = STATUS_NORMAL;
		mAccount = member.mAccount;
		mUserID = member.mUserID; 
		mPtn = member.mPtn;
		mIconPath = member.mIconPath; 
		mImageUrl = member.mImageUrl;
	}
	
	public Member(JSONObject item) {
		try {
			// optString returns an empty string for missing keys, so absent fields become ""
			// rather than null.
			mName = item.optString("userName");
			mLastName = item.optString("lastName");
			mFirstName = item.optString("firstName");
			mAccount = item.optString("email");
			mUserID = item.optString("id");
			mPtn = item.optString("ptn");
			mStatus = item.optString("status");
			String name = "user_"+mUserID+".jpg";
			mIconPath = PATH+name;
			mImageUrl = item.optString("imageUrl");
			// The canonical path check rejects IDs that resolve outside the icon folder, e.g. one
			// containing "../". The catch below then sets mIconPath to null, so hasLocalImage is
			// false and no image is saved.
			if(!isInsideIconFolder(mIconPath)) {
				throw new IOException("Invalid user id: " + mUserID);
			}
			
			String imageStr = item.optString("image");
			// The image is only decoded and saved when the field is non-blank; a decode or save
			// failure also reaches the catch and clears mIconPath.
			if(imageStr != null && imageStr.trim().length() > 0) {
				byte[] imageData = Base64.decode(imageStr, Base64.NO_WRAP);
				
				FileUtil.save(PATH, name, imageData);
			}
		} catch(Exception ex) {
			mIconPath = null;
			ex.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparison. Requiring the base plus a
	 * separator rejects the folder itself and siblings such as "icon2".
	 */
	private static boolean isInsideIconFolder(String path) throws IOException {
		String base = new File(PATH).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
	
	public boolean hasLocalImage() {
		return mIconPath == null ? false : FileUtil.isExit(mIconPath);
	}
	
	public void clearImageData() {
		if(hasLocalImage()) {
			FileUtil.delete(new File(mIconPath));
		}
	}
	
	public String getName() {
		if(mName == null || mName.length()==0)
			return mAccount;
		return mName;
	}
	
	public String getLastName() {
		return mLastName;
	}
	
	public String getFirstName() {
		if(mFirstName == null || mFirstName.length()==0)
			return mAccount;
		return mFirstName;
	}

	public String getUserId() {
		return mUserID;
	}

	public long getUserLongID() {
		// Throws NumberFormatException for a non-numeric ID, including the empty string a JSON
		// object without "id" yields.
		return Long.parseLong(mUserID);
	}

	public String getPTN() {
		return mPtn;
	}

	public String getStatus() {
		return mStatus;
	}
	
	public String getAccount() {
		return mAccount;
	}

	public String getIconPath() {
		return mIconPath;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}

	public Bitmap getIcon() {
		// For the logged-in user's own entry, UserDataManager's icon wins; mUserID must be
		// non-null here.
		if(mUserID.contentEquals(UserDataManager.getInstance().getUserID())) {
			Bitmap icon = UserDataManager.getInstance().getUserIcon();
			if(icon != null) {
				return icon;
			}
		}
		if(hasLocalImage()) {
			// Decoded once and cached; reLoadIcon refreshes the cache after the file changes.
			if(mIcon == null) {
				mIcon = Util.zoomImageFile(mIconPath, USERICON_SIZE, USERICON_SIZE);
			}
			return mIcon;
		} else {
			return null;
		}
	}
	
	public void reLoadIcon() {
		if(mIconPath != null) {
			mIcon = Util.zoomImageFile(mIconPath, USERICON_SIZE, USERICON_SIZE);
		}
	}

	public void setNewCnt(int nCnt) {
		mNewCnt = nCnt;
	}

	public void addNewCnt() {
		mNewCnt++;
	}
	
	public int getNewCnt() {
		return mNewCnt;
	}
	
	/**
	 * Only these seven values are written. lastName, firstName, imageUrl and the cached bitmap are
	 * not, so they are null after reading back.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mName);
        out.writeObject(mUserID);
        out.writeObject(mAccount);
        out.writeObject(mIconPath);
        out.writeObject(mPtn);
        out.writeInt(mNewCnt);
        out.writeObject(mStatus);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	mName = (String) in.readObject();
    	mUserID = (String) in.readObject();
    	mAccount = (String) in.readObject();
    	mIconPath = (String) in.readObject();
    	mPtn = (String) in.readObject();;
    	mNewCnt = in.readInt();
    	mStatus = (String) in.readObject();
    }

	String mName;
	String mLastName;
	String mFirstName;
	String mUserID;
	String mAccount;
	String mPtn;
	String mStatus;
	String mIconPath;
	String mImageUrl;
	int mNewCnt;

	Bitmap mIcon;

	/**
	 * Evaluated once at class initialization from Util.getAppPath; every avatar file lives under
	 * this folder.
	 */
	public static final String PATH = Util.getAppPath() + "icon/";
}
