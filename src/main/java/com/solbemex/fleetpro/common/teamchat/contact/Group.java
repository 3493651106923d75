/*
 * Models a chat group as an id, a name, a creator id, member user ids and an unread-message
 * counter. A group is built in one of two ways. From a name and a Member list, the id and creator
 * stay null until setID and setCreatorID fill them after the server answers. From a server JSON
 * record, all of them are read at once. Member ids live in one Vector that getMembersID hands out
 * directly, so a caller that changes it changes the group.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable
{
	private Vector<Integer> membersID;
	private String mName;
	private String mID;
	private String mCreatorID;
	private int newMsgCnt;

	public Group(String name, Vector<Member> members)
	{
		membersID = new Vector<Integer>();

		mName = name;

		for (int i = 0; i < members.size(); i++)
		{
			Member m = members.get(i);

			membersID.add(Integer.valueOf(m.getUserId()));
		}
	}

	/**
	 * Expects the keys id, name, creatorUserId and memberList. On a missing or mistyped key the
	 * exception is printed, fields not yet read stay null, and the member list keeps only the ids
	 * read so far.
	 */
	public Group(JSONObject object)
	{
		membersID = new Vector<Integer>();
		try
		{
			mID = object.getString("id");
			mName = object.getString("name");
			mCreatorID = object.getString("creatorUserId");

			JSONArray idList = object.getJSONArray("memberList");
			for (int i = 0; i < idList.length(); i++)
			{
				membersID.add(idList.getInt(i));
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void setID(String id)
	{
		mID = id;
	}

	public String getID()
	{
		return mID;
	}

	public String getName()
	{
		return mName;
	}

	public void setCreatorID(String id)
	{
		mCreatorID = id;
	}

	public String getCreatorID()
	{
		return mCreatorID;
	}

	/**
	 * Joins quoted ids with commas and no trailing comma, e.g. members 3 and 7 give "3","7"; an
	 * empty group gives an empty string.
	 */
	public String getMembersIDString()
	{
		StringBuffer idListValue = new StringBuffer();
		int size = membersID.size();
		for (int i = 0; i < size; i++)
		{
			if (i == size - 1)
			{
				idListValue.append("\"");
				idListValue.append(membersID.get(i));
				idListValue.append("\"");
				break;
			}
			idListValue.append("\"");
			idListValue.append(membersID.get(i));
			idListValue.append("\",");
		}

		return idListValue.toString();
	}

	public Vector<Integer> getMembersID()
	{
		return membersID;
	}

	/**
	 * Appends each member's id without checking whether it is already present.
	 */
	public void addMembers(Vector<Member> members)
	{
		int size = members.size();
		for (int i = 0; i < size; i++)
		{
			membersID.add(Integer.valueOf(members.get(i).getUserId()));
		}
	}

	public void addNewMsgCnt()
	{
		newMsgCnt++;
	}
	public void setNewMsgCnt(int count) {
		newMsgCnt = count;
	}

	public int getNewMsgCnt()
	{
		return newMsgCnt;
	}

	public int getMemberSize()
	{
		return membersID != null ? membersID.size() : 0;
	}
}
