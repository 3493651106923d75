/*
 * Maps task priority levels to the integers 0, 5 and 10 and converts them to and from JSON with
 * Gson.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public enum TaskPriority implements IGson {
    LOW(0), NORMAL(5), HIGH(10);

    public int getValue() {
        return value;
    }

    int value;

    /**
     * Returns null for any value other than 0, 5 or 10, for example 3.
     */
    public static TaskPriority fromValue(int value) {
        for(TaskPriority priority : values()) {
            if(value == priority.getValue()) {
                return priority;
            }
        }

        return null;
    }

    private TaskPriority(int value){
        this.value = value;
    }

    public String toJson() {
        // Convert object to JSON string
        Gson gson = new GsonBuilder().create();
        // Gson writes an enum constant by its name, so HIGH becomes "HIGH", not 10.
        String objectString = gson.toJson(this);

        return objectString;
    }

    public static TaskPriority fromJson(String jsonString) {
        // Convert json to object;
        TaskPriority ret = null;
        try {
            Gson gson = new GsonBuilder().create();
            ret = gson.fromJson(jsonString, TaskPriority.class);
        } catch (Exception e) {
            // On a parse exception the result stays null.
            Log.d(TaskPriority.class.getName(), e.getMessage());
        }
        return ret;
    }

}
