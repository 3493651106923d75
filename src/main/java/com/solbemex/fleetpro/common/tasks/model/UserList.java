/*
 * Holds a list of User entries stored as a bare JSON array through Gson. fromJson writes Gson's
 * result straight into a new holder's list, and getList replaces a null list with an empty one.
 * Gson gives null for empty input, so a holder parsed from it still yields a usable list.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UserList implements IGson {

	private List<User> list = new ArrayList<User>();

	public UserList() {

	}

	public List<User> getList() {
		if (list == null) {
			list = new ArrayList<User>();
		}
		return list;
	}

	public void clearAll() {
		if (list != null) {
			list.clear();
		}
	}

	public void setUserList(List<User> userList) {
		if (userList != null) {
			list = userList;
		}
	}

	@Override
	public String toJson() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(list);
	}

	public static UserList fromJson(String jsonString) {
		UserList uList = null;
		try {
			Gson gson = new Gson();
			Type listType = new TypeToken<List<User>>() {
			}.getType();
			uList = new UserList();
			uList.list = gson.fromJson(jsonString, listType);
		} catch (Exception e) {
			Log.d(UserList.class.getName(), e.getMessage());
			// Unlike the location list holder, a parse failure here returns null instead of an
			// empty holder, so callers must check for it.
			return null;
		}
		return uList;
	}

}
