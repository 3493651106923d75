/*
 * Lists the task alert types with fixed integer codes 0 to 2, which are used in parcels. fromValue
 * scans every constant and returns null for any code that matches none, such as the -1 written for
 * a missing type.
 */
package com.solbemex.fleetpro.common.tasks.model;

import com.solbemex.fleetpro.common.type.IGson;

public enum TaskAlertTypeEnum implements IGson {

    NOT_STARTED_BY_TIME(0),
    NOT_COMPLETED_BY_TIME(1),
    NOT_ACCEPTED_BY_TIME(2);

    private int value;

    private TaskAlertTypeEnum(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    public static TaskAlertTypeEnum fromValue(int val)
    {
        for(TaskAlertTypeEnum v : values())
        {
            if (val == v.getValue())
            {
                return v;
            }
        }
        return null;
    }
}
