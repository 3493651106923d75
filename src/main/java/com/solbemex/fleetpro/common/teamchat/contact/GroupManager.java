package com.solbemex.fleetpro.common.teamchat.contact;

import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.database.DataManager;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupManager {
	public static final String GROUP_LIST_KEY = "GROUP_LIST_KEY";
	public static final String GROUP_CURRENT_KEY = "GROUP_CURRENT_KEY";
	public static final String GROUP_NEW_COUNT = "GROUP_NEW_COUNT";

	/**
	 * Built eagerly at class load; the constructor restores the saved group list and current index
	 * from DataManager.
	 */
	private static GroupManager instance = new GroupManager();
    private GroupManager()
    {
    	Object objGroups = DataManager.getInstance().get(GROUP_LIST_KEY);
    	Object objCur = DataManager.getInstance().get(GROUP_CURRENT_KEY);

    	if(objGroups != null)
    	{
    		mGroups = (Vector<Group>)objGroups;
    	}

		if(objCur != null && mGroups != null)
		{
			// The saved index is used only while it is still inside the restored list; otherwise
			// there is no current group.
			if(mGroups.size() > (Integer)objCur)
				mCurrentGroup = mGroups.get((Integer)objCur);
		}
    }
    
    public static GroupManager getInstance() {
        return instance;
    }	

    /**
     * Replaces the whole list with the received one, keeping each group's unread count when its ID
     * was already known. Lookups run against the old list because mGroups is swapped only after
     * the loop. If parsing fails, the old list is kept and saved again.
     */
    public void addGroup(JSONObject jsonData) {
    	try {
    		Log.v("tag", MobileNowApp.TAG_LOG + jsonData.toString());		
    		JSONArray groupList = jsonData.getJSONArray("chatGroupList");
    		Vector<Group> groups = new Vector<Group>();
    		for(int i=0; i<groupList.length(); i++)
    		{
    			JSONObject item = groupList.getJSONObject(i);
    			Group group = new Group(item);
    			
    			// see if is old group
    			Group oldGroup = getGroupByID(group.getID());
    			if(oldGroup!= null)
    			{
    				int cnt = oldGroup.getNewMsgCnt();
    				group.setNewMsgCnt(cnt);
    			}
    			groups.add(group);
    		}
    		mGroups = groups;
    	} catch(Exception ex) {}
    	
    	DataManager.getInstance().put(GROUP_LIST_KEY, mGroups);
	}

    public Group getGroupByID(String ID)
    {
    	for(int i=0; i<mGroups.size(); i++)
		{
			if(mGroups.get(i).getID().contentEquals(ID))
			{
				return mGroups.get(i);
			}
		}
    	return null;
    }
    
	/**
	 * Unlike the other overloads, this one does not save the list to DataManager.
	 */
	public void addGroup(String groupName, Vector<Member> members) {
		mGroups.add(new Group(groupName, members));
	}

	public void addGroup(Group group) {
		mGroups.add(group);

		DataManager.getInstance().put(GROUP_LIST_KEY, mGroups);
	}
	
	/**
	 * Removes the group whose ID matches the current group, then clears the current group; needs a
	 * current group whenever the list is non-empty.
	 */
	public void removeGroup() {
		for(int i=0; i<mGroups.size(); i++)
		{
			if(mGroups.get(i).getID().equals(mCurrentGroup.getID()))
			{
				mGroups.remove(i);
				DataManager.getInstance().put(GROUP_LIST_KEY, mGroups);
				break;
			}
		}
		mCurrentGroup = null;
	}

	public Vector<Group> getGroups() {
		return mGroups;
	}
    
	/**
	 * Out-of-range positions are ignored and leave the current group unchanged. The index is
	 * stored so the constructor can restore it.
	 */
	public void setCurtGroup(int position) {
    	if(position<0 || position>=mGroups.size())
    		return;
		DataManager.getInstance().put(GROUP_CURRENT_KEY, position);
    	mCurrentGroup = mGroups.get(position);
    }
    
	public Group getCurtGroup() {
    	return mCurrentGroup;
    }
    
	public String getCurtGroupID() {
    	return mCurrentGroup.getID();
    }

	/**
	 * Applies to every group with the given ID; counts are not saved here.
	 */
	public void addNewMsgCnt(String strGroupID) {
    	for(int i=0; i<mGroups.size(); i++)
    	{
    		if(mGroups.get(i).getID().equals(strGroupID))
    		{
    			mGroups.get(i).addNewMsgCnt();
    		}
    	}
    }

	public void setNewMsgCnt(String strGroupID, int cnt) {
    	for(int i=0; i<mGroups.size(); i++)
    	{
    		if(mGroups.get(i).getID().equals(strGroupID))
    		{
    			mGroups.get(i).setNewMsgCnt(cnt);
    		}
    	}
    }
	
	public void clearMsgCnt() {
    	if(mCurrentGroup == null)
    		return;
		
    	setNewMsgCnt(mCurrentGroup.getID(), 0);
	}
	
    public void clearAll() {
		if(mGroups == null || mGroups.size() == 0)
			return;

    	mGroups.clear();
    	
    	DataManager.getInstance().delete(GROUP_LIST_KEY);
    }
    
    private Group mCurrentGroup;
    
	private Vector<Group> mGroups = new Vector<Group>();

}
