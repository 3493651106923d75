/*
 * Keeps the app's single contact roster as an Observable singleton: the chat members
 * (memberslist), invitations sent (inviteList) and received (beInvitedList), the member currently
 * being talked to, and cached user, status and location lists. Each list is saved to DataManager
 * under its own key and restored from it in the constructor. Members arrive in two ways:
 * addMembers routes each JSON contact through addMember by its status, and storeUserList merges
 * users and then rebuilds memberslist in fillMemberData, which puts self at index 0. Only
 * addMembers notifies observers.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.graphics.Bitmap;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEventList;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.tasks.model.UserGps;
import com.solbemex.fleetpro.common.tasks.model.UserLatestLocationList;
import com.solbemex.fleetpro.common.tasks.model.UserList;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberManager extends Observable {

	public final String TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.MemberManager"; 
	public static String INVITE_LIST_KEY = "INVITE_LIST_KEY";
	public static String BE_INVITED_LIST_KEY = "BE_INVITED_LIST_KEY";
	public static String CONTACT_LIST_KEY = "CONTACT_LIST_KEY";
	public static String CURRENT_TALK_KEY = "CURRENT_TALK_KEY";
	/**
	 * Negative sentinel indexes for setCurMember. Both clear the current member and its stored
	 * index, so they can never clash with a real list position.
	 */
	public static int GROUP_FLAG = -1;
	public static int NO_SELECT_FLAG = -2;
	/**
	 * addSelf keeps the signed-in user at this position of memberslist. hasFriend depends on that,
	 * and so does updateSelf, which reloads this entry's icon.
	 */
	public static final int SELF_MEMBER_INDEX = 0;

	/**
	 * Built eagerly when the class loads, so the constructor's DataManager reads run at that
	 * moment.
	 */
	private static MemberManager instance = new MemberManager();
	Vector<Member> inviteList;
	Vector<Member> beInvitedList;
	Vector<Member> memberslist;


	UserList mUserList;
	UserLatestLocationList mUserGpsList;
	TaskUserEventList mUserStatusList;


	/**
	 * The current chat partner. It is null when nothing is selected or a group is selected.
	 */
	private Member mMember;

	/**
	 * loadUserList runs first so mUserList is never null afterwards. The stored vectors are cast
	 * unchecked. The stored current index is reapplied through setCurMember, which leaves mMember
	 * null if the restored list is too short.
	 */
	private MemberManager() {
		loadUserList();

		Object contactData = DataManager.getInstance().get(CONTACT_LIST_KEY);
		if (contactData != null) {
			memberslist = (Vector<Member>) contactData;
		} else {
			memberslist = new Vector<Member>();
		}
		
		Object inviteData = DataManager.getInstance().get(INVITE_LIST_KEY);
		if (inviteData != null) {
			inviteList = (Vector<Member>) inviteData;
		} else {
			inviteList = new Vector<Member>();
		}

		Object beInvitedData = DataManager.getInstance().get(BE_INVITED_LIST_KEY);
		if (beInvitedData != null) {
			beInvitedList = (Vector<Member>) beInvitedData;
		} else {
			beInvitedList = new Vector<Member>();
		}

		Object curTalkIndex = DataManager.getInstance().get(CURRENT_TALK_KEY);
		if(curTalkIndex != null){
			setCurMember((Integer) curTalkIndex);
		}
		else
		{
			setCurMember(NO_SELECT_FLAG);
		}		
	}
	
	public static MemberManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Vector.get throws for an index outside 0..size-1.
	 */
	public Member getMember(int index){
		return memberslist.get(index);
	}
	public Member getMember(String id) {
		for (int i = 0; i < memberslist.size(); i++) {
			if (memberslist.get(i).getUserId().contentEquals(id)) {
				return memberslist.get(i);
			}
		}		
		return null;
	}
	
	/**
	 * Every entry with a matching id is incremented, not just the first.
	 */
	public void addMsgCnt(String userID){
		for (int i = 0; i < memberslist.size(); i++) {
			if (memberslist.get(i).getUserId().contentEquals(userID)) {
				memberslist.get(i).addNewCnt();
			}
		}
	}
	/**
	 * Only the current partner's counter is reset. With no selection this does nothing.
	 */
	public void clearMsgCnt(){
		if(mMember != null)
			mMember.setNewCnt(0);
	}
	
	public String getUserName(String useID){
		for (int i = 0; i < memberslist.size(); i++) {
			if (memberslist.get(i).getUserId().contentEquals(useID)) {
				String userName = memberslist.get(i).getName();
				return userName;
			}
		}	
		return null;
	}


	/**
	 * An index at or past the list size is ignored and the previous mMember stays. A valid index
	 * also zeroes that member's new-message count and persists the index so the constructor can
	 * restore it.
	 */
	public void setCurMember(int index) {
		if(index == GROUP_FLAG){
			mMember= null;
			DataManager.getInstance().delete(CURRENT_TALK_KEY);
		} else if (index == NO_SELECT_FLAG) {
			mMember= null;
			DataManager.getInstance().delete(CURRENT_TALK_KEY);
		} else if(index < memberslist.size())
		{
			mMember= memberslist.get(index);	
			mMember.setNewCnt(0);
			DataManager.getInstance().put(CURRENT_TALK_KEY, index);
		}
	}
	public Member getCurMember(){
		return mMember;
	}
	
	public Bitmap getMemberIcon(String userID){  
		for (int i = 0; i < memberslist.size(); i++) {			
			Member member = memberslist.get(i);
			if (member.getUserId().contentEquals(userID)) {
				return member.getIcon();
			}
		}  
		return null;
	}

	/**
	 * There are three cases. Self already at index 0 does nothing. Self found elsewhere (for
	 * example at 3) is removed and a fresh Member built from UserDataManager's user is inserted at
	 * 0, shifting the others up. Self absent (-1) is just inserted at 0. The list is saved only
	 * when it changed.
	 */
	public void addSelf() {
		User t_user;
		int index = indexOfMember(UserDataManager.getInstance().getUserID());
		if (index != SELF_MEMBER_INDEX ) {
			if(index > 0){
				memberslist.remove(index);
			}			
			t_user = UserDataManager.getInstance().getUser();
			memberslist.add(SELF_MEMBER_INDEX, new Member(t_user.getUserName(), t_user.getLastName(), t_user.getFirstName(), t_user
					.getEmail(), Long.toString(t_user.getId()), t_user.getPtn(), t_user.getImageUrl()));
			DataManager.getInstance().put(CONTACT_LIST_KEY, memberslist);
		}
	}

	/**
	 * The count includes self, so a size above 1 means at least one other contact.
	 */
	public boolean hasFriend() {
		return memberslist != null && memberslist.size() > 1;
	}

	/**
	 * Reads the "contactList" array and feeds each entry to addMember. An exception (for example a
	 * missing array or a bad entry) stops the loop but keeps the entries already handled. All
	 * three lists are then saved and observers notified anyway.
	 */
	public synchronized void addMembers(JSONObject json) {

		JSONArray jsonArray;
		try {
			jsonArray = json.getJSONArray("contactList");
			if (json == null || json.length() == 0) {
				return;
			}
			for (int i = 0; i < jsonArray.length(); i++) {

				addMember(new Member(jsonArray.getJSONObject(i)));
			}
		} catch (Exception e) {
			Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_ERROR + "addMembers: " + e);
		}
		DataManager.getInstance().put(CONTACT_LIST_KEY, memberslist);		
		DataManager.getInstance().put(BE_INVITED_LIST_KEY, beInvitedList);
		DataManager.getInstance().put(INVITE_LIST_KEY, inviteList);
		setChanged();
		notifyObservers();
	}

	/**
	 * Status decides which list changes. PENDING_SELF_APPROVE adds to beInvitedList and
	 * REJECTED_BY_SELF removes from it. PENDING_OTHER_APPROVE adds to inviteList and
	 * REJECTED_BY_OTHER removes from it. Any other non-null status counts as a contact: the member
	 * leaves both invitation lists and is inserted or replaced in memberslist. A null status is
	 * only logged.
	 */
	private void addMember(Member member) {
		
		String status = member.getStatus();
		int index;
		if (status == null) {
			Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_ERROR + "status == null");
		} else if (status.contentEquals("PENDING_SELF_APPROVE")) {
			index = indexOfMember(beInvitedList, member);
			if (index == -1) {
				beInvitedList.add(member);
			}
		} else if (status.contentEquals("REJECTED_BY_SELF")) {
			index = indexOfMember(beInvitedList, member);
			if (index != -1) {
				beInvitedList.remove(index);
			}
		} else if (status.contentEquals("PENDING_OTHER_APPROVE")) {
			index = indexOfMember(inviteList, member);
			if (index == -1) {
				inviteList.add(member);
			}
		} else if (status.contentEquals("REJECTED_BY_OTHER")) {
			index = indexOfMember(inviteList, member);
			if (index != -1) {
				inviteList.remove(index);
			}
		} else {
			index = indexOfMember(beInvitedList, member);
			if (index != -1) {
				beInvitedList.remove(index);
			}
			index = indexOfMember(inviteList, member);
			if (index != -1) {
				inviteList.remove(index);
			}
			// Replacing in place keeps the member's position, so a stored CURRENT_TALK index still
			// points to the same person. The old entry's image data is cleared only when both URLs
			// are non-null and differ.
			index = indexOfMember(memberslist, member);
			if (index != -1) {
				
				String oldImageUrl = memberslist.get(index).getImageUrl();
				if(member.getImageUrl()!=null&&oldImageUrl!=null&&!member.getImageUrl().contentEquals(oldImageUrl)){
					memberslist.get(index).clearImageData();					
				}
				
				// Re-points the current partner at the new object, so getCurMember does not keep
				// returning the replaced one.
				if (mMember == memberslist.get(index)) {
					mMember = member;
				}
				memberslist.remove(index);
				memberslist.add(index, member);
			}else{
				memberslist.add(member);
			}			
		}
	}

	public Vector<Member> getBeInvitedList() {
		return beInvitedList;
	}

	public Vector<Member> getInvitedList() {
		return inviteList;
	}

	/**
	 * On an empty list, addSelf first guarantees an entry at index 0.
	 */
	public void updateSelf() {
		if(memberslist.size() == 0)
			getInstance().addSelf();
		
		Member member = memberslist.get(SELF_MEMBER_INDEX);
		if (member != null) {
			member.reLoadIcon();
		}
	}

	/**
	 * Matches on user id only. Returns -1 when no entry matches.
	 */
	public int indexOfMember(Vector<Member> list, Member member) {
		for (int index = 0; index < list.size(); index++) {
			if (list.get(index).getUserId().equals(member.getUserId())) {
				return index;
			}
		}
		return -1;
	}

	public int indexOfMember(String userID) {
		for (int index = 0; index < memberslist.size(); index++) {
			if (memberslist.get(index).getUserId().equals(userID)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * With only self (or nothing) in the list, the roster is first rebuilt from the user list. The
	 * caller gets a new vector of new Member objects built from each entry, so adding to or
	 * removing from it leaves memberslist unchanged.
	 */
	public Vector<Member> getMembers() {
		if(memberslist == null || memberslist.size() <= 1){
			fillMemberData();
		}
		Vector<Member> memberCopies = new Vector<Member>();
		if(memberslist != null){
			for(int index = 0; index < memberslist.size(); index++){
				Member member = memberslist.get(index);
				memberCopies.add(new Member(member));
			}			
		}
		return memberCopies;
	}

	/**
	 * Builds a quoted, comma-separated id list, for example ids 1 and 7 give "1","7". An empty
	 * list gives an empty string.
	 */
	public String getMembersID() {
		StringBuffer idList = new StringBuffer();
		int size = memberslist.size();
		for (int i = 0; i < size; i++) {
			if (i == size - 1) {
				idList.append("\"");
				idList.append(memberslist.get(i).getUserId());
				idList.append("\"");
				break;
			}
			idList.append("\"");
			idList.append(memberslist.get(i).getUserId());
			idList.append("\",");
		}
		return idList.toString();
	}

	/**
	 * Same format as the instance version, for any given vector.
	 */
	public static String getMembersID(Vector<Member> members) {
		StringBuffer idList = new StringBuffer();
		int size = members.size();
		for (int i = 0; i < size; i++) {
			if (i == size - 1) {
				idList.append("\"");
				idList.append(members.get(i).getUserId());
				idList.append("\"");
				break;
			}
			idList.append("\"");
			idList.append(members.get(i).getUserId());
			idList.append("\",");
		}
		return idList.toString();
	}

	/**
	 * Returns contacts whose id is not among the group's member ids. Ids are compared as ints, so
	 * a non-numeric user id throws NumberFormatException.
	 */
	public Vector<Member> getBarringMembers(Group group) {
		Vector<Member> retMembers = new Vector<Member>();
		Vector<Integer> membersID = group.getMembersID();
		int memberSize = memberslist.size();
		int size = membersID.size();
		boolean bHas;
		for (int i = 0; i < memberSize; i++) {
			bHas = false;
			Member member = memberslist.get(i);
			for (int j = 0; j < size; j++) {
				if (membersID.get(j).intValue() == Integer.parseInt(member
						.getUserId())) {
					bHas = true;
					break;
				}
			}
			if (bHas == false) {
				retMembers.add(member);
			}
		}
		return retMembers;
	}

	/**
	 * Results follow the group's id order. Group ids with no matching contact are skipped.
	 */
	public Vector<Member> getGroupMembers(Group group) {
		Vector<Member> members = new Vector<Member>();
		Vector<Integer> membersID = group.getMembersID();
		int size = membersID.size();

		for (int i = 0; i < size; i++) {
			for (int j = 0; j < memberslist.size(); j++) {
				if (Integer.parseInt(memberslist.get(j).getUserId()) == membersID
						.get(i).intValue()) {
					members.add(memberslist.get(j));
					break;
				}
			}
		}
		return members;
	}

	/**
	 * Same lookup as getGroupMembers for GroupManager's current group. It returns an empty vector
	 * when no group is current.
	 */
	public Vector<Member> getCurtGroupMembers() {
		Vector<Member> members = new Vector<Member>();

		Group group = GroupManager.getInstance().getCurtGroup();
		if (group != null) {
			Vector<Integer> membersID = group.getMembersID();
			int size = membersID.size();

			for (int i = 0; i < size; i++) {
				for (int j = 0; j < memberslist.size(); j++) {
					if (Integer.parseInt(memberslist.get(j).getUserId()) == membersID
							.get(i).intValue()) {
						members.add(memberslist.get(j));
						break;
					}
				}
			}
		}
		return members;
	}

	/**
	 * Matches the decimal string of Id and clears the image data before removal. Nothing is
	 * persisted or notified here.
	 */
	public synchronized void deleteMember(long Id) {
		
		String stringID = String.valueOf(Id);
		for (int i = 0; i < memberslist.size(); i++) {
			if (memberslist.get(i).getUserId().contentEquals(stringID)) {
				memberslist.get(i).clearImageData();
				memberslist.remove(i);
			}
		}			
		
	}
	
	/**
	 * Only in-memory data is cleared. The DataManager entries, mMember and mUserGpsList stay.
	 * mUserList is emptied rather than nulled, so loadUserList will not reload it from storage.
	 */
	public void clearAll(){
		if(memberslist!=null)
			memberslist.clear();
		if(inviteList != null)
			inviteList.clear();
		if(beInvitedList != null)
			beInvitedList.clear();
		
		if(mUserList != null)
			mUserList.clearAll();
		
		if(mUserStatusList != null)
			mUserStatusList.clearAll();
		
		
	}

	/**
	 * An empty or null list is ignored, so an empty server reply cannot wipe the roster.
	 */
	public void storeUserList(UserList userList) {
		if (userList == null || userList.getList() == null || userList.getList().size() == 0) {
			return;
		}

		mergeUserList(userList);		
		fillMemberData();
	}

	/**
	 * With no list loaded yet, the incoming list becomes the list after deleted users are dropped.
	 * Otherwise each incoming user is merged one by one through updateUser. Either way the result
	 * is saved as JSON under "KEY_USER_LIST".
	 */
	private void mergeUserList(UserList uselist) {

		if (mUserList == null) {
			removeDeletedUser(uselist);
			mUserList = uselist;
			DataManager.getInstance().put("KEY_USER_LIST", mUserList.toJson());
			return;
		} else {
			if (uselist != null ) {
				List<User> newUsers = uselist.getList();
				for (int i = 0; i < newUsers.size(); i++) {
					User newUser = newUsers.get(i);
					updateUser(newUser);
					
				}
			}
			DataManager.getInstance().put("KEY_USER_LIST", mUserList.toJson());
		}

	}
	
	/**
	 * Loops over a copy so removals from the real list do not shift the indexes being walked.
	 */
	private void removeDeletedUser(UserList userList){
		List<User> newUsers = userList.getList();
		List<User> tempUsers = new ArrayList<User>(userList.getList());
		for (int i = 0, size = tempUsers.size(); i < size; i++) {
			User user = tempUsers.get(i);
			
			if(user.isDeleted()){
				newUsers.remove(user);
			}				
		}		
	}
	

	/**
	 * Users are matched by numeric id. A deleted user is dropped from both the roster and the
	 * list. A changed user replaces the old one and is upserted as a member. An unknown
	 * non-deleted user is appended. An unknown deleted user is ignored.
	 */
	private void updateUser(User user){
		if(mUserList == null || mUserList.getList() == null || user == null){
			return;
		}
		List<User> userlist = mUserList.getList();
		for (int index = 0; index < userlist.size(); index++){
			User oldUser = userlist.get(index);
			if(oldUser.getId() == user.getId()){		
				if(user.isDeleted()){				
					deleteMember(user.getId());
					userlist.remove(index);
				}else{
					userlist.set(index, user);	
					addMember(createMemberByUser(user));
				}				
				return;
			}			
		}
		
		if(!user.isDeleted()){	
			userlist.add(user);
			addMember(createMemberByUser(user));
		}
		
	}
	
	private Member createMemberByUser(User user){
		if(user==null){
			return null;
		}
		return new Member(user.getUserName(), user.getLastName(), user.getFirstName(), user.getEmail(), Long.toString(user.getId()), user.getPtn(), user.getImageUrl());
	}


	/**
	 * Rebuilds memberslist from the user list. After the clear, addSelf always inserts self at 0,
	 * then every other user follows in user-list order. The current partner is reselected by id
	 * because positions may change: for example, a partner moving from index 2 to 5 leads to
	 * setCurMember(5), which stores 5 and points mMember at the new object.
	 */
	private synchronized void fillMemberData() {
		loadUserList();
		List<User> users = mUserList.getList();
		memberslist.clear();
		addSelf();
		long myID = UserDataManager.getInstance().getUserLongID();
		for (int i = 0; i < users.size(); i ++) {
			
			User user = users.get(i);
			if (user.getId() == myID) {
				continue;
			}
			memberslist.add(createMemberByUser(user));			
		}
		if (mMember != null && indexOfMember(mMember.getUserId()) != -1) {
			setCurMember(indexOfMember(mMember.getUserId()));
		}
		DataManager.getInstance().put(CONTACT_LIST_KEY, memberslist);
	}

	/**
	 * Loads lazily from "KEY_USER_LIST". A parse failure or missing data yields an empty UserList,
	 * so the result is never null.
	 */
	public UserList loadUserList() {
		if (mUserList == null) {
			try {
				mUserList = UserList.fromJson(DataManager.getInstance().getString("KEY_USER_LIST"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mUserList == null) {
				mUserList = new UserList();
			}
		}
		return mUserList;
	}

	/**
	 * The new list replaces the old one rather than merging with it. Empty input is ignored.
	 */
	public void storeUserStatusList(TaskUserEventList userStatusList) {
		if (userStatusList == null || userStatusList.getList() == null || userStatusList.getList().size() == 0) {
			return;
		}
		mUserStatusList = userStatusList;
		DataManager.getInstance().put("KEY_USER_STATUS_LIST", mUserStatusList.toJson());

	}

	/**
	 * Same lazy load-or-empty pattern as loadUserList, under "KEY_USER_STATUS_LIST".
	 */
	public TaskUserEventList loadUserStatusList() {
		if (mUserStatusList == null) {
			try {
				mUserStatusList = TaskUserEventList.fromJson(DataManager.getInstance().getString("KEY_USER_STATUS_LIST"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mUserStatusList == null) {
				mUserStatusList = new TaskUserEventList();
			}
		}
		return mUserStatusList;
	}

	/**
	 * Replaces the cached locations and saves them under "KEY_USER_GPS_LIST". Empty input is
	 * ignored.
	 */
	public void storeUserLocationList(UserLatestLocationList userGpsList) {
		if (userGpsList == null || userGpsList.getList() == null || userGpsList.getList().size() == 0) {
			return;
		}
		mUserGpsList = userGpsList;
		DataManager.getInstance().put("KEY_USER_GPS_LIST", mUserGpsList.toJson());
	}

	/**
	 * Lazy load from storage. It falls back to an empty list, never null.
	 */
	public UserLatestLocationList getUserGps() {
		if (mUserGpsList == null) {
			try {
				mUserGpsList = UserLatestLocationList.fromJson(DataManager.getInstance().getString(
						"KEY_USER_GPS_LIST"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mUserGpsList == null) {
				mUserGpsList = new UserLatestLocationList();
			}
		}
		return mUserGpsList;
	}

	public boolean isMyId(long userId) {
		User self = UserDataManager.getInstance().getUser();
		return self.getId() == userId;
	}

	/**
	 * loadUserList guarantees a non-null list. Returns the first user with this id, or null.
	 */
	public User getUser(long userId) {
		
		loadUserList();
		if (mUserList == null || mUserList.getList() == null) {
			Log.v(MobileNowApp.TAG_ERROR, MobileNowApp.TAG_ERROR + "didn't find the userid: " + userId);
			return null;
		}
		List<User> list = mUserList.getList();
		for (User item : list) {
			if (item.getId() == userId) {
				return item;
				
			}
		}
		return null;
	}
	
	/**
	 * A user that cannot be found is shown with the deleted-user string resource. A null or empty
	 * user name falls back to the email.
	 */
	public String getUserByID(long userId) {
		User user = getUser(userId);
		if (user == null) {
			return Util.getString(R.string.deleted_user);
		}
		String userName = user.getUserName();
		if (userName == null || userName.length() <= 0) {
			userName = user.getEmail();
		}
		return userName;
	}

	/**
	 * Returns the first event for the user, or null for a null list or no match.
	 */
	public static TaskUserEvent getLocationEvent(List<TaskUserEvent> eventsList, long userId) {
		if (eventsList == null) {
			return null;
		}
		int size = eventsList.size();
		for (int i = 0; i < size; i++) {
			TaskUserEvent event = eventsList.get(i);
			if (event.getUserId() == userId) {
				return event;
			}
		}
		return null;
	}

	/**
	 * Returns the first entry for the user. Null or empty input gives null.
	 */
	public static UserGps getUserGps(List<UserGps> gpsList, long userId) {
		if (gpsList == null || gpsList.size() == 0) {
			return null;
		}
		for (UserGps item : gpsList) {
			if (item.getUserId() == userId) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * An unknown user counts as not logged in.
	 */
	public boolean isLogined(long userId) {
		User user = getUser(userId);
		return user != null ? user.isLogined() : false;
	}
}
