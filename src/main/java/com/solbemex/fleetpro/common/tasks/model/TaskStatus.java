/*
 * Defines the task lifecycle states with numeric codes 1 to 8, plus helpers that map a state to a
 * display label, an icon resource and a sort rank. The rank comes from ORDER rather than from the
 * numeric code, and TaskList's status sort uses it through isMoreImportant. JSON conversion uses
 * Gson's default enum handling.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.IGson;
import com.solbemex.fleetpro.common.util.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public enum TaskStatus implements IGson {
    CREATED(1), ASSIGNED(2), DELIVERED(3), ACCEPTED(4), REJECTED(5), INPROGRESS(6), COMPLETED(7), CANCELLED(8);
    /**
     * Sort ranking used by isMoreImportant. It puts REJECTED right after CREATED and ahead of
     * ASSIGNED, although REJECTED's numeric code is 5.
     */
    public static TaskStatus[] ORDER = {CREATED, REJECTED, ASSIGNED, DELIVERED, ACCEPTED, INPROGRESS, COMPLETED, CANCELLED};

    public int getValue() {
        return value;
    }

    private int value;

    /**
     * Looks up a state by numeric code; 0 or any value above 8 gives null.
     */
    public static TaskStatus fromValue(int value) {
        for(TaskStatus status : values()) {
            if(value == status.getValue()) {
                return status;
            }
        }

        return null;
    }

    private TaskStatus(int value){
        this.value = value;
    }

    public String toJson() {
        // Convert object to JSON string
        Gson gson = new GsonBuilder().create();
        String objectString = gson.toJson(this);
        return objectString;
    }

    public static TaskStatus fromJson(String jsonString) {
        // Convert json to object;
        TaskStatus ret = null;
        try {
            Gson gson = new GsonBuilder().create();
            // On a parse exception ret stays null.
            ret = gson.fromJson(jsonString, TaskStatus.class);
        } catch (Exception e) {
            Log.d(TaskStatus.class.getName(), e.getMessage());
        }
        return ret;
    }

    /**
     * Labels are fixed English strings; null or any unlisted state falls back to the localized
     * no_data resource.
     */
    public static String getString(TaskStatus status){
        if (status == TaskStatus.CREATED)
            return "Created";
        else if (status == TaskStatus.ASSIGNED)
            return "Assigned";
        else if (status == TaskStatus.DELIVERED)
            return "Delivered";
        else if (status == TaskStatus.ACCEPTED)
            return "Accepted";
        else if (status == TaskStatus.REJECTED)
            return "Rejected";
        else if (status == TaskStatus.INPROGRESS)
            return "Inprogress";
        else if (status == TaskStatus.CANCELLED)
            return "Cancelled";
        else if (status == TaskStatus.COMPLETED)
            return "Completed";
        else
            return Util.getString(R.string.no_data);
    }

    /**
     * DELIVERED shares the assigned icon, and null or unknown states also get the assigned icon
     * rather than none.
     */
    public static int getStatusResID(TaskStatus status){
        if (status == TaskStatus.CREATED)
            return R.drawable.icon_jobs_list_status_unassigned;
        else if (status == TaskStatus.ASSIGNED)
            return R.drawable.icon_jobs_list_status_assigned;
        else if (status == TaskStatus.DELIVERED)
            return R.drawable.icon_jobs_list_status_assigned;
        else if (status == TaskStatus.ACCEPTED)
            return R.drawable.icon_jobs_list_status_accepted;
        else if (status == TaskStatus.REJECTED)
            return  R.drawable.icon_jobs_list_status_rejected;
        else if (status == TaskStatus.INPROGRESS)
            return R.drawable.icon_jobs_list_status_in_progress;
        else if (status == TaskStatus.CANCELLED)
            return R.drawable.icon_jobs_list_status_cancelled;
        else if (status == TaskStatus.COMPLETED)
            return R.drawable.icon_jobs_list_status_completed;
        else
            return R.drawable.icon_jobs_list_status_assigned;           //Important, set the default to assigned!
    }

    /**
     * Returns -1, 0 or 1 by comparing positions in ORDER, with the lower position first, for use
     * as a comparator result. For example, REJECTED (index 1) against ASSIGNED (index 2) gives -1.
     * A status missing from ORDER, such as null, keeps index -1 and ranks ahead of all others; two
     * nulls compare equal.
     */
    public static int isMoreImportant(TaskStatus status1, TaskStatus status2){

        int index1 = -1;
        int index2 = -1;
        for (int i = 0; i< ORDER.length; i++){
            if (status1 == ORDER[i])
                index1 = i;
            if (status2 == ORDER[i])
                index2 = i;
        }

        if (index1 > index2)
            return 1;
        else if (index1 < index2)
            return -1;
        else
            return 0;
    }


}
