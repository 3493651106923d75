/*
 * Holds an in-memory list of Task objects that is converted to and from JSON with Gson, counted by
 * status and sorted in place. fromJson builds an instance from a JSON array and returns an empty
 * instance if parsing throws. toJson writes only the list, so the JSON form is a bare array.
 * sortTask picks one of three comparators by the ORDER_ constants. Each comparator puts
 * high-priority tasks first, then breaks ties by status rank, assignee name or time, ending with
 * Task.timeCompare. The list field can be left null by fromJson, which is why getList recreates it
 * and the other methods check for null.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskList implements IGson{
    /**
     * Values accepted by sortTask; any other value picks no comparator, so the list is left
     * unsorted.
     */
    public static final int ORDER_STATUS = 0;
    public static final int ORDER_ASSIGNEE = 1;
    public static final int ORDER_TIME = 2;

    private List<Task> list = new ArrayList<Task>();

    public TaskList() {
    }

    /**
     * Never returns null: a null list, as fromJson can leave it, is replaced by a new empty list
     * and kept.
     */
    public List<Task> getList() {
        if (list == null)
            this.list = new ArrayList<Task>();
        return list;
    }

    /**
     * A null argument is ignored and the current list stays; a non-null list is stored by
     * reference, not copied.
     */
    public void setTaskList(List<Task> list){
        if (list != null)
            this.list = list;
    }

    public void clearAll(){
        if (list != null)
            list.clear();
    }

    /**
     * Get status count in current tasklist
     */
    public int getStatusCount(TaskStatus status){
        int ret = 0;
        if (list == null)
            return ret;

        for (int i = 0, size = list.size(); i < size; i++){
            Task job = list.get(i);
            if (job.getStatus() == status){
                ret ++;
            }
        }
        return ret;
    }

    @Override
    public String toJson() {
        // Convert object to JSON string
        Gson gson = new GsonBuilder().create();
        // Serializes only the list, so the output is a JSON array of tasks with no wrapper object.
        String objectString = gson.toJson(list);

        return objectString;
    }

    public static TaskList fromJson(String taskString) {
        // Convert json to object;
        TaskList ret = null;
        try {
            Gson gson = new Gson();
            Type collectionType = new TypeToken<List<Task>>(){}.getType();
            ret = new TaskList();
            // Assigns the field directly instead of using setTaskList, so a null result from Gson
            // is stored and later turned into an empty list by getList.
            ret.list = gson.fromJson(taskString, collectionType);

        } catch (Exception e){
            // A parse failure still returns a usable empty TaskList instead of null.
            Log.d(TaskList.class.getName(), e.getMessage());
            ret = new TaskList();
        }
        return ret;
    }

    public void sortTask(int sortType){
        Comparator<Task> comparator = null;

        // Each comparator returns -1 when only lhs is high priority, so high-priority tasks sort
        // ahead of the rest in every mode.
        if (sortType == ORDER_STATUS) {
            comparator = new Comparator<Task>() {
                public int compare(Task lhs, Task rhs) {
                    int ret = 0;
                    try {
                        if (lhs.isHighPrority() && !rhs.isHighPrority())
                            ret = -1;
                        else if (!lhs.isHighPrority() && rhs.isHighPrority())
                            ret = 1;
                        else {
                            // Ties on priority fall to the rank in TaskStatus.ORDER. For example,
                            // CREATED (index 0) against COMPLETED (index 6) gives -1, so created
                            // tasks come first; equal ranks fall to timeCompare.
                            ret = TaskStatus.isMoreImportant(lhs.getStatus(), rhs.getStatus());
                            if (ret == 0) {
                                ret = Task.timeCompare(lhs, rhs);
                            }
                        }
                    } catch (Exception e){
                        // On an exception the comparator returns whatever ret held at that point,
                        // which is 0 if nothing was assigned yet, so the pair is treated as equal.
                        e.printStackTrace();
                    }

                    return ret;
                }
            };
        } else if (sortType == ORDER_ASSIGNEE) {
            comparator = new Comparator<Task>() {
                public int compare(Task lhs, Task rhs) {
                    int ret = 0;
                    try {
                        if (lhs.isHighPrority() && !rhs.isHighPrority())
                            ret = -1;
                        else if (!lhs.isHighPrority() && rhs.isHighPrority())
                            ret = 1;
                        else {
                            // Assignees are looked up by the assignedTo id; if either user is
                            // unknown, the pair is ordered by time only.
                            User user1 = MemberManager.getInstance().getUser(lhs.getAssignedTo());
                            User user2 = MemberManager.getInstance().getUser(rhs.getAssignedTo());
                            if (user1 != null && user2 != null) {
                                String name1 = user1.getUserName();
                                String name2 = user2.getUserName();

                                // getUserName already falls back to the email, so this branch runs
                                // only when either user has neither a non-empty user name nor a
                                // non-empty email. It then compares emails, reading null as "".
                                if (name1 == null || name1.length() == 0 ||
                                        name2 == null || name2.length() == 0) {
                                    String email1 = user1.getEmail() == null ? "" : user1.getEmail();
                                    String email2 = user2.getEmail() == null ? "" : user2.getEmail();
                                    ret = email1.compareTo(email2);
                                    if (ret == 0) {
                                        ret = Task.timeCompare(lhs, rhs);
                                    }

                                } else {
                                    // Plain String.compareTo is case-sensitive, so "Zoe" sorts
                                    // before "adam".
                                    ret = name1.compareTo(name2);
                                    if (ret == 0) {
                                        ret = Task.timeCompare(lhs, rhs);
                                    }
                                }
                            } else {
                                ret = Task.timeCompare(lhs, rhs);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    return ret;
                }
            };
        } else if (sortType == ORDER_TIME) {
            comparator = new Comparator<Task>() {
                public int compare(Task lhs, Task rhs) {
                    int ret = 0;
                    try {
                        if (lhs.isHighPrority() && !rhs.isHighPrority())
                            ret = -1;
                        else if (!lhs.isHighPrority() && rhs.isHighPrority())
                            ret = 1;
                        else {
                            ret = Task.timeCompare(lhs, rhs);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    return ret;
                }
            };
        }

        // Collections.sort is stable, so tasks the comparator ranks equal keep their current
        // relative order.
        if (list != null && comparator != null)
            Collections.sort(list, comparator);
    }
}
