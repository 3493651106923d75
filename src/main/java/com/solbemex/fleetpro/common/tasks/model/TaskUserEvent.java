package com.solbemex.fleetpro.common.tasks.model;

import com.solbemex.fleetpro.common.type.IGson;

/**
 * One entry of a task's or a user's event history, as the server sends it.
 */
public class TaskUserEvent implements IGson {
    private long userId;
    private TaskEvent event;
    private long eventTime;
    private String note;
    private Gps location;

    public long getUserId() {
        return userId;
    }

    public TaskEvent getEvent() {
        return event;
    }

    public long getEventTime() {
        return eventTime;
    }

    public String getNote() {
        return note;
    }

    public Gps getLocation() {
        return location;
    }
}
