/*
 * Keeps the app's single cached TaskList and persists it as JSON under the DataManager key
 * "KEY_TASK_LIST". The eager singleton loads the stored list and drops expired tasks as soon as
 * the class is initialized. Every accessor reloads through loadTaskList only when the cache is
 * null. The getters build new TaskList views filtered against the signed-in user's id from
 * UserDataManager, and these views hold the same Task objects as the cache. save, update, delete
 * and checkTaskExpiration write the whole list back after each change. storeTaskList merges an
 * incoming batch into the cache, and checkTaskExpiration then persists it.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.tasks.reminder.ReminderManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {
    /**
     * Shared cache used by every method; storeTaskList can replace it wholesale, and loadTaskList
     * fills it when it is null.
     */
    TaskList mTaskList;
    /**
     * Created during class initialization, so the stored list is read and pruned the first time
     * TaskManager is used.
     */
    static TaskManager instance = new TaskManager();
    private TaskManager()
    {
        // loadTaskList assigns mTaskList itself; this assignment stores the same object again.
        mTaskList = loadTaskList();
        checkTaskExpiration();
    }

    public static TaskManager getInstance()
    {
        return instance;
    }

    public boolean isCreateByMe(Task task){

        User user = UserDataManager.getInstance().getUser();
        // Compares the task's creator id with the current user's id; getUser() must return a user
        // here, or getId() throws NullPointerException.
        return task.getCreatedBy() == user.getId();
    }

    public boolean isTaskForMe(Task task){

        User user = UserDataManager.getInstance().getUser();
        return task.getAssignedTo() == user.getId();
    }

    public Task getTask(long taskID)
    {
        if (mTaskList == null)
            mTaskList = loadTaskList();

        for (Task task : mTaskList.getList())
        {
            if (task.getId() == taskID)
                return task;
        }

        return null;
    }

    public TaskList getAllJobs(){

        if (mTaskList == null)
            mTaskList = loadTaskList();

        return mTaskList;
    }

    public TaskList getOthersJobs(){

        if (mTaskList == null)
            mTaskList = loadTaskList();

        TaskList myList = new TaskList();
        // Tasks not assigned to the current user go into a fresh TaskList, while the Task objects
        // themselves stay shared with the cache.
        long userId = UserDataManager.getInstance().getUserLongID();
        List<Task> jobs = myList.getList();
        List<Task> lst = mTaskList.getList();
        if (lst != null) {
            for (Task task : lst) {
                if (task.getAssignedTo() != userId)
                    jobs.add(task);
            }
        }
        return myList;
    }

    public TaskList getMyDeskJobs(){

        if (mTaskList == null)
            mTaskList = loadTaskList();

        long userId = UserDataManager.getInstance().getUserLongID();

        TaskList myList = new TaskList();
        List<Task> jobs = myList.getList();
        List<Task> lst = mTaskList.getList();
        if (lst != null) {
            for (Task task : lst) {
                if (task.isCancelled() || task.isCompelted())
                    continue;
                //condition to put job to my desk.
                // 1. assigned to me, not rejected
                // 2. created by me, but rejected
                // 3. created by me and still in created state
                if (((task.getAssignedTo() == userId && !task.isReject())
                        || (task.getCreatedBy() == userId && task.isReject())
                        || (task.isCreated() && task.getCreatedBy() == userId)))
                    jobs.add(task);
            }
        }
        return myList;
    }

    public TaskList getMySentJos(){

        if (mTaskList == null)
            mTaskList = loadTaskList();

        long userId = UserDataManager.getInstance().getUserLongID();
        TaskList myList = new TaskList();
        List<Task> jobs = myList.getList();
        List<Task> lst = mTaskList.getList();
        if (lst != null) {
            for (Task task : lst) {

                if (task.getCreatedBy() == userId && task.getAssignedTo() == userId) {
                    //Weired case, user created and assigned herself/himself, won't show to sent job
                    continue;
                }

                //condition to put job to my sent job
                // 1. created by me and sent, not rejected, completed or cancelled
                if (task.getCreatedBy() == userId && task.isSent() && !task.isReject() && !task.isCompelted() && !task.isCancelled()) {
                    // Once such a task is rejected it leaves this list and, by rule 2 of
                    // getMyDeskJobs, appears on the creator's desk instead.
                    jobs.add(task);
                }
            }
        }
        return myList;
    }

    public TaskList getMyDoneJos(){

        if (mTaskList == null)
            mTaskList = loadTaskList();

        TaskList myList = new TaskList();
        List<Task> jobs = myList.getList();
        List<Task> lst = mTaskList.getList();
        if (lst != null) {
            for (Task task : lst) {

                //condition to put done job
                // 1. task.isDone();
                if (task.isDone()){
                    // Only Task.isDone is checked, not the user, so done tasks of every user are
                    // returned.
                    jobs.add(task);
                }
            }
        }
        return myList;
    }

    /**
     * Empties the cached list in memory only and writes nothing to DataManager. The stored JSON
     * stays until the next save, update, delete or expiration check.
     */
    public void clearAll(){
        if (mTaskList != null)
            mTaskList.clearAll();
    }

    public synchronized void storeTaskList(TaskList taskList){

        if (taskList == null)
            return;
        if (taskList.getList() == null)
            return;

        List<Task> lst = taskList.getList();
        // Reminders are set up from the incoming batch before the empty check, so even an empty
        // batch reaches ReminderManager; the method then returns without touching the cache.
        ReminderManager.getInstance().initTaskReminder(lst);
        if (lst.size() == 0){
            return;
        }

        if (mTaskList == null)
            mTaskList = loadTaskList();

        List<Task> localList = mTaskList.getList();
        if (localList == null || localList.size() == 0){
            // With an empty cache, the incoming TaskList object itself becomes the cache, so the
            // caller's instance is shared.
            mTaskList = taskList;
            checkTaskExpiration();
            return;
        }

        // localSize is fixed before the loop, so tasks appended below are never matched again; two
        // incoming tasks with the same new id are both appended.
        int localSize = localList.size();

        for (Task task : lst){
            boolean bHas = false;
            for (int i = 0; i< localSize; i++){
                Long localID = localList.get(i).getId();
                Long newID = task.getId();
                // Ids are matched by Long value, and a task with a null id never matches, so it is
                // always appended. For example, cached ids [1, 2] and incoming ids [2, 3] give [1,
                // incoming 2, 3].
                if (localID != null && newID != null && localID.compareTo(newID) == 0){
                    localList.set(i, task);
                    bHas = true;
                    break;
                }
            }

            if (!bHas){
                localList.add(task);
            }
        }

        // This call also writes the merged list to DataManager, which is the only persistence step
        // in storeTaskList.
        checkTaskExpiration();
    }

    public TaskList loadTaskList()
    {
        if (mTaskList == null) {
            try {
                // If reading throws, mTaskList stays null and the check below replaces it with an
                // empty list.
                String taskJson = DataManager.getInstance().getString("KEY_TASK_LIST");
                mTaskList = TaskList.fromJson(taskJson);
            } catch (Exception e){
                e.printStackTrace();
            }

            if (mTaskList == null){
                mTaskList = new TaskList();
            }
        }

        return mTaskList;
    }

    public void save(Task job)
    {
        if (mTaskList == null)
            mTaskList = loadTaskList();

        List<Task> list = mTaskList.getList();
        boolean bFound = false;
        for (int i = 0; i < list.size(); i++) {
            Task task = list.get(i);
            // Replaces the first entry whose id matches job's by ==, or appends job when none
            // matches, then persists the whole list.
            if (task.getId() == job.getId()) {
                list.set(i, job);
                bFound = true;
                break;
            }
        }

        if (!bFound) {
            mTaskList.getList().add(job);
        }

        DataManager.getInstance().put("KEY_TASK_LIST", mTaskList.toJson());
    }

    public void update(Task job)
    {
        if (mTaskList == null)
            mTaskList = loadTaskList();

        for (Task task : mTaskList.getList())
        {
            if (task.getId() == job.getId())
            {
                // Task.copy is applied to the first entry with a matching id. When no entry
                // matches, nothing changes, but the list is still written back.
                Task.copy(job, task);
                break;
            }
        }
        DataManager.getInstance().put("KEY_TASK_LIST", mTaskList.toJson());
    }

    public void delete(Task job)
    {
        if (mTaskList == null)
            mTaskList = loadTaskList();

        for (Task task : mTaskList.getList())
        {
            if (task.getId() == job.getId())
            {
                // The break right after remove is required, because continuing the for-each after
                // removing from the list can throw ConcurrentModificationException.
                mTaskList.getList().remove(task);
                break;
            }
        }

        DataManager.getInstance().put("KEY_TASK_LIST", mTaskList.toJson());
    }

    public void checkTaskExpiration(){

        if (mTaskList == null)
            mTaskList = loadTaskList();

        // Builds a new list of non-expired tasks and swaps it in, instead of removing from the
        // list being iterated.
        List<Task> tasks = new ArrayList<>();

        for (Task task : mTaskList.getList())
        {
            if (task.isExpired())
                Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_LOG + task.getName() + task.getId() + " is expired. removed!");
            else
                tasks.add(task);
        }

        mTaskList.setTaskList(tasks);
        // Persists even when nothing expired, so every call rewrites the stored JSON.
        DataManager.getInstance().put("KEY_TASK_LIST", mTaskList.toJson());
    }
}
