/*
 * Holds a list of UserGps entries and turns it into and out of a bare JSON array with Gson.
 * fromJson builds a new holder and replaces its list. getList recreates an empty list whenever the
 * parsed result left the list null.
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

public class UserLatestLocationList  implements IGson{

	private List<UserGps> list = new ArrayList<UserGps>();

	public UserLatestLocationList() {

	}

	public List<UserGps> getList() {
		if (list == null) {
			list = new ArrayList<UserGps>();
		}
		return list;
	}

	@Override
	public String toJson() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(list);
	}

	/**
	 * Any parse failure is logged and yields an empty holder, so this method never returns null. A
	 * holder built from input that Gson parses to null still has a usable list through getList.
	 */
	public static UserLatestLocationList fromJson(String jsonString) {
		UserLatestLocationList uList = null;
		try {
			Gson gson = new Gson();
			Type listType = new TypeToken<List<UserGps>>() {
			}.getType();
			uList = new UserLatestLocationList();
			uList.list = gson.fromJson(jsonString, listType);
		} catch (Exception e) {
			Log.d(UserLatestLocationList.class.getName(), e.getMessage());
			return new UserLatestLocationList();
		}
		return uList;
	}

}
