/*
 * Lists the task history events with integer codes 1 to 10. Each event maps to an English label
 * and to a drawable icon for display. fromValue scans every constant and returns null for an
 * unknown code. fromJson returns null when Gson cannot parse its input, after logging the
 * exception message at debug level.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.IGson;
import com.solbemex.fleetpro.common.util.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public enum TaskEvent implements IGson {
    CREATED (1),
    ASSIGNED (2),
    RECEIVED (3),
    READ (4),
    ACCEPTED (5),
    REJECTED (6),
    STARTED  (7),
    CANCELLED (8),
    COMPLETED (9),
    UPDATED (10);

    private int value;

    private TaskEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static TaskEvent fromValue(int val) {
        for (TaskEvent v : values()) {
            if (val == v.getValue()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Gson writes an enum as its constant name, not as the integer code from getValue.
     */
    public String toJson()
    {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    public static TaskEvent fromJson(String jsonString)
    {
        TaskEvent event = null;
        try
        {
            Gson gson = new GsonBuilder().create();
            event = gson.fromJson(jsonString, TaskEvent.class);
        }
        catch (Exception e)
        {
            Log.d(TaskEvent.class.getName(), e.getMessage() );
        }
        return event;
    }

    public static String getString(TaskEvent event)
    {
            // All ten constants have a label here, so only a null event reaches the fallback,
            // which reads the no_data string resource through Util.
            return  (event == TaskEvent.CREATED ? "Created" : (event == TaskEvent.ASSIGNED ? "Assigned" :
                    (event == TaskEvent.RECEIVED  ? "Received" : (event == TaskEvent.READ  ? "Read"  :
                            (event == TaskEvent.ACCEPTED ? "Accepted" : (event == TaskEvent.REJECTED ? "Rejected" :
                                    (event == TaskEvent.STARTED ? "Started" : (event == TaskEvent.CANCELLED ? "Cancelled" :
                                            (event == TaskEvent.COMPLETED ? "Completed" : (event == TaskEvent.UPDATED ? "Updated" :
                                                    Util.getString(R.string.no_data)))))))))));

    }

    public static int getStatusResID(TaskEvent event)
    {
        // STARTED maps to the in-progress icon. A null event falls back to the same icon as
        // CREATED.
        return (event == TaskEvent.CREATED ? R.drawable.icon_task_history_created : (event == TaskEvent.ASSIGNED ? R.drawable.icon_task_history_assigned :
                (event == TaskEvent.RECEIVED  ? R.drawable.icon_task_history_received : (event == TaskEvent.READ  ? R.drawable.icon_task_history_read  :
                        (event == TaskEvent.ACCEPTED ? R.drawable.icon_task_history_accepted : (event == TaskEvent.REJECTED ? R.drawable.icon_task_history_rejected :
                                (event == TaskEvent.STARTED ? R.drawable.icon_task_history_in_progress : (event == TaskEvent.CANCELLED ? R.drawable.icon_task_history_cancelled :
                                        (event == TaskEvent.COMPLETED ? R.drawable.icon_task_history_completed : (event == TaskEvent.UPDATED ? R.drawable.icon_task_history_updated : R.drawable.icon_task_history_created))))))))));
    }
}
