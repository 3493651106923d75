/*
 * Wraps a list of TaskUserEvent objects that is converted to and from JSON as a bare array, and
 * offers a lookup of one user's event in any such list. fromJson returns an empty instance on a
 * parse error, and getList recreates the list when Gson leaves it null.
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

public class TaskUserEventList implements IGson{
    private List<TaskUserEvent> list = new ArrayList<TaskUserEvent>();

    public List<TaskUserEvent> getList() {
        if (list == null)
            this.list = new ArrayList<TaskUserEvent>();
        return list;
    }

    public void clearAll(){
        if (list != null)
            list.clear();
    }

    /**
     * Static and works on any list passed in. Returns the first event whose user id equals userID,
     * or null for a null or empty list or when nothing matches.
     */
    public static TaskUserEvent getTaskUserEvent(List<TaskUserEvent> lst, long userID){

        if (lst == null || lst.size() == 0)
            return null;

        for (TaskUserEvent event : lst){
            if (event.getUserId() == userID)
                return event;
        }
        return null;
    }

    @Override
    public String toJson() {
        // Convert object to JSON string
        Gson gson = new GsonBuilder().create();
        String objectString = gson.toJson(list);

        return objectString;
    }

    public static TaskUserEventList fromJson(String taskString) {
        // Convert json to object;
        TaskUserEventList ret = null;
        try {
            Gson gson = new Gson();
            Type collectionType = new TypeToken<List<TaskUserEvent>>(){}.getType();
            ret = new TaskUserEventList();
            // Assigned directly, so a null result from Gson is stored until getList replaces it.
            ret.list = gson.fromJson(taskString, collectionType);

        } catch (Exception e){
            Log.d(TaskUserEventList.class.getName(), e.getMessage());
            ret = new TaskUserEventList();
        }
        return ret;
    }
}
