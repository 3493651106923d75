/*
 * Orders tasks by updateTime in descending order, so the most recently updated task comes first;
 * equal times compare as 0.
 */
package com.solbemex.fleetpro.common.tasks.model;

import java.util.Comparator;

public class TaskComparator implements Comparator<Task>
{
    @Override
    public int compare(Task lhs, Task rhs)
    {
        if(lhs.getUpdateTime() < rhs.getUpdateTime())
        {
            return 1;
        }
        else if(lhs.getUpdateTime() > rhs.getUpdateTime())
        {
            return -1;
        }
        else {
            return  0;
        }

    }
}
