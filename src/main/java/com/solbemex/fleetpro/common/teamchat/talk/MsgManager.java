/*
 * Keeps the chat message history in memory as two lists: one for one-to-one messages and one for
 * group messages. Both lists are loaded from DataManager when the singleton is built and written
 * back after each change. Server batches enter through addMsgs, which parses each item, bumps
 * unread counters here and in the member or group manager, appends it via addMsg, then notifies
 * observers and stores the batch's message IDs. Each list is capped at 500 by dropping the oldest
 * entries and deleting their attached files. Query methods filter the lists by conversation, and
 * the last-message lookups scan from the end to find the newest match.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.teamchat.contact.Group;
import com.solbemex.fleetpro.common.teamchat.contact.GroupManager;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.util.FileUtil;

import java.util.Observable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgManager extends Observable{
	
	public final String TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.MsgManager";
	
	public static String RECEIVE_ID_KEY = "RECEIVE_ID_KEY";
	
	public static String LATEST_TIME_KEY = "LATEST_TIME_KEY";
	public static String MEMBER_MESSAGE_LIST_KEY = "MEMBER_MESSAGE_LIST_KEY";
	public static String GROUP_MESSAGE_LIST_KEY = "GROUP_MESSAGE_LIST_KEY";
	
	/**
	 * Enforced by the limited...Element methods, which remove from index 0, so the oldest messages
	 * go first.
	 */
	public final int MAX_MEMBER_MSG_COUNT = 500;
	public final int MAX_GROUP_MSG_COUNT = 500;
	
	private static MsgManager instance = new MsgManager();
	/**
	 * Counts every message received through addMsgs since the last resetNewMsg, across all
	 * conversations.
	 */
	int newMsgCount = 0;
		
	Vector<MsgData> memberMsgs;
	Vector<MsgData> groupMsgs;
	/**
	 * Holds one message between setForwardData and getForwardData; reading it does not clear it.
	 */
	MsgData forwardData;
	
	/**
	 * Lists saved by earlier runs are trimmed on load, so a stored list of 520 comes back as its
	 * newest 500.
	 */
	private MsgManager() {
		Object memberMsg = DataManager.getInstance().get(MEMBER_MESSAGE_LIST_KEY);		
		Object groupMsg = DataManager.getInstance().get(GROUP_MESSAGE_LIST_KEY);		
		if(memberMsg != null){
			memberMsgs = (Vector)memberMsg;
			limitedMemberElement();
		}else{
			memberMsgs = new Vector();
		}
		if(groupMsg != null){
			groupMsgs = (Vector)groupMsg;
			limitedGroupElement();
		}else{
			groupMsgs = new Vector();
		}
	}

	public static MsgManager getInstance() {
		return instance;
	}
	
	private void saveReceiveID(String idList){
		DataManager.getInstance().put(RECEIVE_ID_KEY, idList);
	}
	
	public String getReceiveID(){
		String receiveID = DataManager.getInstance().getString(RECEIVE_ID_KEY);
		if(receiveID == null){
			receiveID = "";
		}
		return receiveID;
	}
	
	/**
	 * Does nothing when the object has no messageList. For a batch with IDs 7 and 9 the saved
	 * receive ID is "7","9", each ID in quotes and separated by a comma; an empty array saves an
	 * empty string. A JSONException partway through leaves the earlier items added but skips both
	 * the observer notice and the ID save.
	 */
	public synchronized void addMsgs(JSONObject jsObj) {
		if (jsObj.has("messageList")) {
			try {
				JSONArray listArray = jsObj.getJSONArray("messageList");
				StringBuffer serverMsgIds = new StringBuffer();
				for(int i=0; i<listArray.length(); i++ ){
					JSONObject item = listArray.getJSONObject(i);
					MsgData data = new MsgData(item);
					newMsgCount++;
					// Unread counts go to the sender for single messages and to the receiving
					// group for group messages; other send models only count toward newMsgCount.
					if(data.getSendModel() == MsgData.SEND_SINGLE){
						MemberManager.getInstance().addMsgCnt(data.getSenderID());
					}else if(data.getSendModel() == MsgData.SEND_GROUP){
						GroupManager.getInstance().addNewMsgCnt(data.getReceiveGroupID());
					}
					addMsg(data);
					serverMsgIds.append("\"" + data.getMsgID() +"\"");
					if(i<listArray.length()-1){
						serverMsgIds.append(",");
					}
				}
				notifyAllObs();
				saveReceiveID(serverMsgIds.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null messages and those with a send model other than single or group are dropped. The list
	 * is stored before trimming, and the trim stores it again only when it removed entries.
	 */
	public void addMsg(MsgData data){
		if(data != null){
			if(data.getSendModel() == MsgData.SEND_SINGLE){
				memberMsgs.add(data);
				DataManager.getInstance().put(MEMBER_MESSAGE_LIST_KEY, memberMsgs);
				limitedMemberElement();
			}else if(data.getSendModel() == MsgData.SEND_GROUP){
				groupMsgs.add(data);
				DataManager.getInstance().put(GROUP_MESSAGE_LIST_KEY, groupMsgs);
				limitedGroupElement();
			}
		}
	}
	
	/**
	 * Requires a current member. When that member is the user, the self-chat list is returned;
	 * otherwise the result holds messages the member sent plus those the user sent to the member,
	 * in stored order.
	 */
	public Vector<MsgData> getMemberMsgList() {
		Member mb = MemberManager.getInstance().getCurMember();
		Vector<MsgData> list = new Vector<MsgData>();
		String myUserID = UserDataManager.getInstance().getUserID();
		String talk2ID = mb.getUserId();
		if(talk2ID.contentEquals(myUserID)){
			list = getMyMsgList();
		}else{
			for(int i=0; i<memberMsgs.size(); i++){
				MsgData data = memberMsgs.get(i);
				if(data.getSendModel() == MsgData.SEND_GROUP){
					continue;
				}
				if(data.getSenderID().contentEquals(talk2ID) || 
						(data.getSenderID().contentEquals(myUserID) && data.getReceiveUserID() != null && data.getReceiveUserID().contentEquals(talk2ID))) {
					list.add(data);
				}
			}
		}
		return list;
	}
	
	/**
	 * Keeps any single message whose sender and receiver IDs are equal; it does not compare them
	 * with the user's own ID.
	 */
	private Vector<MsgData> getMyMsgList(){
		Vector<MsgData> list = new Vector<MsgData>();
		for(int i=0; i<memberMsgs.size(); i++){
			MsgData data = memberMsgs.get(i);
			if(data.getSendModel() == MsgData.SEND_GROUP){
				continue;
			}
			String sendID = data.getSenderID();
			String recvID = data.getReceiveUserID();
			if(sendID != null && recvID != null && sendID.contentEquals(recvID)){
				list.add(data);
			}
		}
		return list;
	}
	
	/**
	 * Returns the given group's messages in stored order, oldest first.
	 */
	public Vector<MsgData> getMsgList(String groupID) {
		Vector<MsgData> list = new Vector<MsgData>();
		for(int i=0; i<groupMsgs.size(); i++){
			MsgData data = groupMsgs.get(i);
			if(data.getSendModel() == MsgData.SEND_GROUP && data.getReceiveGroupID().equals(groupID)) {
				list.add(data);
			}
		}
		return list;
	}
	
	public int getAllNewMsg(){
		return newMsgCount;
	}
	
	public void resetNewMsg(){
		newMsgCount = 0;
	}
	/**
	 * Scans newest first and returns the latest message the user sent to themself, or null.
	 */
	public MsgData getLastMyMsg() {
		String myUserID = UserDataManager.getInstance().getUserID();
		for(int i=memberMsgs.size()-1; i>=0; i--) {
			MsgData data = memberMsgs.get(i);
			if(data.getSendModel() == MsgData.SEND_GROUP){
				continue;
			}
			if(data.getSenderID().contentEquals(myUserID)
					&& data.getReceiveUserID() != null && data.getReceiveUserID().contentEquals(myUserID)) {
				return data;
			}
		}
		return null;
	}
	
	/**
	 * Uses the same match rule as getMemberMsgList but walks backwards and stops at the newest
	 * hit; returns null for a null member or when nothing matches.
	 */
	public MsgData getLastMsgData(Member member) {
		if(member != null){
			String myUserID = UserDataManager.getInstance().getUserID();
			String userID = member.getUserId();
			if(myUserID.contentEquals(userID)){
				return getLastMyMsg();
			}
			for(int i=memberMsgs.size()-1; i>=0; i--) {
				MsgData data = memberMsgs.get(i);
				if(data.getSendModel() == MsgData.SEND_GROUP){
					continue;
				}
				if(data.getSenderID().contentEquals(userID) || 
						(data.getSenderID().contentEquals(myUserID) && data.getReceiveUserID() != null && data.getReceiveUserID().contentEquals(userID))) {
					return data;
				}
			}
		}
		return null;
	}
	
	public MsgData getLastMsgData(Group group){
		for(int i=groupMsgs.size()-1; i>=0; i--) {
			MsgData data = groupMsgs.get(i);
			if(data.getSendModel() == MsgData.SEND_GROUP && data.getReceiveGroupID().contentEquals(group.getID())) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Returns the newest one-to-one message from any conversation, or null.
	 */
	public MsgData getLastMsgData() {
		for(int i=memberMsgs.size()-1; i>=0; i--) {
			MsgData data = memberMsgs.get(i);
			if(data.getSendModel() == MsgData.SEND_SINGLE){
				return data;
			}
		}
		return null;
	}

	/**
	 * Deletes the files of non-text messages before emptying the list, then stores the empty list
	 * so a reload does not bring the messages back.
	 */
	public synchronized void clearMemberMsg() {
		if (memberMsgs == null || memberMsgs.size() == 0) {
			return;
		}
		MsgData data = null;
		for(int i=0; i<memberMsgs.size(); i++){
			data = memberMsgs.get(i);
			if(data.getType() != MsgData.TEXT_MSG){
				FileUtil.delete(data.getFilename());
			}
		}
		memberMsgs.clear();
		DataManager.getInstance().put(MEMBER_MESSAGE_LIST_KEY, memberMsgs);
	}

	public void clearGroupMsg() {
		if (groupMsgs == null || groupMsgs.size() == 0) {
			return;
		}
		MsgData data = null;
		for(int i=0; i<groupMsgs.size(); i++){
			data = groupMsgs.get(i);
			if(data.getType() != MsgData.TEXT_MSG){
				FileUtil.delete(data.getFilename());
			}
		}
		groupMsgs.clear();
		DataManager.getInstance().put(GROUP_MESSAGE_LIST_KEY, groupMsgs);
	}
	
	public void clearAll(){
		clearMemberMsg();
		clearGroupMsg();
	}

	public void notifyAllObs() {
		setChanged();
		notifyObservers();
	}

	/**
	 * The value compared is each message's send time, so every one-to-one message with that time
	 * is marked sent; group messages are not searched.
	 */
	public void setSentFlag(long msgID) {
		for(int i=0; i<memberMsgs.size(); i++){
			if(memberMsgs.get(i).getSendTime() == msgID){
				memberMsgs.get(i).setSendStatus(true);
			}
		}
	}
	
	/**
	 * Acts only when over the cap. Each pass deletes the oldest entry's file unless it is a text
	 * message, then removes the entry; the trimmed list is stored once at the end.
	 */
	public synchronized void limitedMemberElement() {
		if (memberMsgs != null && memberMsgs.size() > MAX_MEMBER_MSG_COUNT) {
			while(memberMsgs.size() > MAX_MEMBER_MSG_COUNT){
				MsgData data = memberMsgs.get(0);
				if(data.getType() != MsgData.TEXT_MSG){
					FileUtil.delete(data.getFilename());
				}
				memberMsgs.remove(0);
			}
			DataManager.getInstance().put(MEMBER_MESSAGE_LIST_KEY, memberMsgs);
		}
	}
	
	public synchronized void limitedGroupElement(){
		if (groupMsgs != null && groupMsgs.size() > MAX_GROUP_MSG_COUNT) {
			while(groupMsgs.size() > MAX_GROUP_MSG_COUNT){
				MsgData data = groupMsgs.get(0);
				if(data.getType() != MsgData.TEXT_MSG){
					FileUtil.delete(data.getFilename());
				}
				groupMsgs.remove(0);
			}
			DataManager.getInstance().put(GROUP_MESSAGE_LIST_KEY, groupMsgs);
		}
	}
	
	public void setForwardData(MsgData data){
		forwardData = data;
	}
	
	public MsgData getForwardData(){
		return forwardData;
	}
}
