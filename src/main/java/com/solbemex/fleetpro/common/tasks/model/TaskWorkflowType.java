/*
 * Enumerates two task workflow modes with codes 0 and 1 and converts them to and from JSON with
 * Gson.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public enum TaskWorkflowType implements IGson {
    ONE_BUTTON(0), TWO_BUTTONS(1);

    public int getValue() {
        return value;
    }

    int value;

    /**
     * Any code other than 0 or 1 returns null.
     */
    public static TaskWorkflowType fromValue(int value) {
        for(TaskWorkflowType type : values()) {
            if(value == type.getValue()) {
                return type;
            }
        }

        return null;
    }

    private TaskWorkflowType(int value){
        this.value = value;
    }

    public String toJson() {
        // Convert object to JSON string
        Gson gson = new GsonBuilder().create();
        // Gson writes the constant's name, for example "TWO_BUTTONS", not its code.
        String objectString = gson.toJson(this);

        return objectString;
    }

    public static TaskWorkflowType fromJson(String jsonString) {
        // Convert json to object;
        TaskWorkflowType ret = null;
        try {
            Gson gson = new GsonBuilder().create();
            ret = gson.fromJson(jsonString, TaskWorkflowType.class);
        } catch (Exception e) {
            // A parse exception leaves the result null.
            Log.d(TaskWorkflowType.class.getName(), e.getMessage());
        }
        return ret;
    }

}
