/*
 * Holds one task's data and moves it between three forms: JSON through Gson in toJson and
 * fromJson, Android parcels through writeToParcel and the Parcel constructor, and in-memory copies
 * through clone and copy. The status predicates such as isDone, isSent and isActiveNoStart all
 * read the single status field. isExpired also reads updateTime. For scheduled start, create and
 * local reminder times, a value of zero means unset, and hasScheduleStartTime,
 * hasLocalReminderTime and timeCompare rely on that. The parcel writer and reader must keep the
 * same field order. Enum fields cross the parcel as their getValue codes and come back through
 * fromValue.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Task implements Parcelable,IGson
{
    private long id;
    private String name = "";
    private String description = "";
    private String referenceNumber = "";
    private long companyId;
    private long scheduledStartTime;
    private long scheduledCompleteTime;
    /**
     * Alert settings for this task. TaskAlertConfig equality uses only the alert type, so the set
     * keeps at most one entry per type. It may be null until getAlertConfiguration creates it.
     */
    private Set<TaskAlertConfig> alertConfiguration;
    private boolean startReminder;
    private long startReminderTime;
    private TaskStatus status;
    private Address address;
    private long assignedTo;
    private long assignedTime;
    private TaskWorkflowType workflowType;
    private TaskPriority priority;

    private long actualStartTime;
    private long actualCompeteTime;

    /**
     * Last-change time in milliseconds. isExpired measures a done task's age from it, and
     * TaskComparator sorts tasks by it.
     */
    private long updateTime;
    private long createTime;
    private long createdBy;

    //local
    private long localReminderTime;

    /**
     * Sixty days in milliseconds: 60 × 24 × 60 × 60 × 1000 = 5,184,000,000. The leading 60L makes
     * the whole product long arithmetic; in int it would overflow past 2,147,483,647.
     */
    public final static long VALID_TIME_DONE_TASK = 60L * 24 * 60 * 60 * 1000;

    public Task()
    {
    }

    public long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getReferenceNumber()
    {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber)
    {
        this.referenceNumber = referenceNumber;
    }

    public Long getCompanyId()
    {
        return companyId;
    }

    public void setCompanyId(Long companyId)
    {
        this.companyId = companyId;
    }

    public boolean hasScheduleStartTime()
    {
        // A zero or negative value counts as no scheduled start.
        return scheduledStartTime > 0;
    }

    public Long getScheduledStartTime()
    {
        return scheduledStartTime;
    }

    public void setScheduledStartTime(Long scheduledStartTime)
    {
        this.scheduledStartTime = scheduledStartTime;
    }

    public Long getScheduledCompleteTime()
    {
        return scheduledCompleteTime;
    }

    public void setScheduledCompleteTime(Long scheduledCompleteTime)
    {
        this.scheduledCompleteTime = scheduledCompleteTime;
    }

    public Long getActualStartTime()
    {
        return actualStartTime;
    }

    public void setActualStartTime(Long actualStartTime)
    {
        this.actualStartTime = actualStartTime;
    }

    public Long getActualCompeteTime()
    {
        return actualCompeteTime;
    }

    public void setActualCompeteTime(Long actualCompeteTime)
    {
        this.actualCompeteTime = actualCompeteTime;
    }

    /**
     * Creates and stores an empty set on the first call, so the result is never null. Anything
     * added to the returned set changes this task directly.
     */
    public Set<TaskAlertConfig> getAlertConfiguration()
    {
        if(alertConfiguration == null)
        {

            alertConfiguration = new HashSet<TaskAlertConfig>();
        }

        return alertConfiguration;
    }

    public void setAlertConfiguration(Set<TaskAlertConfig> alertConfiguration)
    {
        this.alertConfiguration = alertConfiguration;
    }

    public boolean hasStartReminder()
    {
        return startReminder;
    }
    public boolean isHighPrority()
    {
        return priority == TaskPriority.HIGH;
    }
    public boolean isTimeTask()
    {
        return workflowType == TaskWorkflowType.TWO_BUTTONS;
    }
    public boolean isUnAssigned()
    {
        return status == TaskStatus.CREATED;
    }

    /**
     * True only for a completed or cancelled task whose updateTime lies more than
     * VALID_TIME_DONE_TASK in the past. For example, a task updated 61 days ago is about 5.27e9 ms
     * old, which exceeds 5.184e9, so it is expired. A task that is not done never expires here.
     */
    public boolean isExpired()
    {
        if (isDone() && (System.currentTimeMillis() - updateTime) > VALID_TIME_DONE_TASK)
        {
            return true;
        }
        return false;
    }

    public void setStartReminder(Boolean startReminder)
    {
        this.startReminder = startReminder;
    }

    public Long getStartReminderTime()
    {
        return startReminderTime;
    }

    public void setStartReminderTime(Long startReminderTime)
    {
        this.startReminderTime = startReminderTime;
    }

    public Address getAddress()
    {
        return address;
    }

    public void setAddress(Address address)
    {
        this.address = address;
    }

    public TaskStatus getStatus()
    {
        return status;
    }

    public void setStatus(TaskStatus status)
    {
        this.status = status;
    }

    public boolean isSent()
    {
        // True for every status other than CREATED, including a null status.
        return status != TaskStatus.CREATED;
    }

    public boolean isCompelted()
    {
        return status == TaskStatus.COMPLETED;
    }

    public boolean isCancelled()
    {
        return status == TaskStatus.CANCELLED;
    }

    public boolean isDone()
    {
        return isCompelted() || isCancelled();
    }

    public boolean isCreated()
    {
        return status == TaskStatus.CREATED;
    }

    public boolean isReject()
    {
        return status == TaskStatus.REJECTED;
    }

    public boolean isNoRemind()
    {
        // Every status other than ACCEPTED counts as no-remind, a null status included.
        return status != TaskStatus.ACCEPTED;
    }

    public boolean isActiveNoStart()
    {
        return (status == TaskStatus.ACCEPTED || status == TaskStatus.ASSIGNED || status == TaskStatus.DELIVERED);
    }

    public long getAssignedTo()
    {
        return assignedTo;
    }

    public void setAssignedTo(long assignedTo)
    {
        this.assignedTo = assignedTo;
    }

    public long getAssignedTime()
    {
        return assignedTime;
    }

    public void setAssignedTime(long assignedTime)
    {
        this.assignedTime = assignedTime;
    }

    public TaskWorkflowType getWorkflowType()
    {
        return workflowType;
    }

    public void setWorkflowType(TaskWorkflowType workflowType)
    {
        this.workflowType = workflowType;
    }

    public TaskPriority getPriority()
    {
        return priority;
    }

    public void setPriority(TaskPriority priority)
    {
        this.priority = priority;
    }

    public long getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy)
    {
        this.createdBy = createdBy;
    }

    public Long getUpdateTime()
    {
        return updateTime;
    }

    public long getCreateTime()
    {
        return createTime;
    }

    public void setUpdateTime(Long updateTime)
    {
        this.updateTime = updateTime;
    }

    @Override
    public int hashCode()
    {
        // The hash uses only the id, so two tasks with the same id hash alike whatever their other
        // fields hold.
        return new Long(id).hashCode();
    }

    public String toJson()
    {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    /**
     * Returns null when Gson cannot parse the string, after logging the exception message at debug
     * level.
     */
    public static Task fromJson(String taskString)
    {
        Task task = null;
        try
        {
            Gson gson = new GsonBuilder().create();
            task = gson.fromJson(taskString, Task.class);
        }
        catch (Exception e)
        {
            Log.d(Task.class.getName(), e.getMessage() );
        }
        return task;
    }

    public void setLocalReminderTime(long localReminderTime)
    {
        this.localReminderTime = localReminderTime;
    }

    public long getLocalReminderTime()
    {
        return localReminderTime;
    }

    public boolean hasLocalReminderTime()
    {
        return localReminderTime > 0;
    }

    /**
     * Builds a new task from the name, company, schedule, alert, reminder, address, assignee,
     * workflow and priority fields only. The id, status, description, reference number, actual
     * times, assigned time, creator, update, create and local reminder times stay at their
     * constructor defaults. The alert set is a new set holding the same config objects. The
     * address is rebuilt through a JSON round trip, so the clone does not share it with the
     * original.
     */
    public Task clone()
    {
        Task newTask = new Task();

        newTask.name = this.name;
        newTask.companyId = this.companyId;
        newTask.scheduledStartTime = this.scheduledStartTime;
        newTask.scheduledCompleteTime = this.scheduledCompleteTime;
        if(this.alertConfiguration != null)
        {
            newTask.alertConfiguration = new HashSet<TaskAlertConfig>(this.alertConfiguration);
        }
        newTask.startReminder = this.startReminder;
        newTask.startReminderTime = this.startReminderTime;
        if(this.address != null)
        {
            newTask.address = Address.fromJson(this.address.toJson());
        }
        newTask.assignedTo = this.assignedTo;
        newTask.workflowType = this.workflowType;
        newTask.priority = this.priority;

        return newTask;
    }

    /**
     * Overwrites every field of targetTask with the value from sourceTask. The alert set and the
     * address are assigned by reference, so both tasks share those objects afterwards. Does
     * nothing if either argument is null.
     */
    public static void copy(Task sourceTask, Task targetTask)
    {
        if(sourceTask == null || targetTask == null)
        {
            return;
        }
        targetTask.id = sourceTask.id;
        targetTask.name = sourceTask.name;
        targetTask.description = sourceTask.description;
        targetTask.referenceNumber = sourceTask.referenceNumber;
        targetTask.companyId = sourceTask.companyId;
        targetTask.scheduledStartTime = sourceTask.scheduledStartTime;
        targetTask.scheduledCompleteTime = sourceTask.scheduledCompleteTime;
        targetTask.actualStartTime = sourceTask.actualStartTime;
        targetTask.actualCompeteTime = sourceTask.actualCompeteTime;
        targetTask.alertConfiguration = sourceTask.alertConfiguration;
        targetTask.startReminder = sourceTask.startReminder;
        targetTask.startReminderTime = sourceTask.startReminderTime;
        targetTask.address = sourceTask.address;
        targetTask.status = sourceTask.status;
        targetTask.assignedTo = sourceTask.assignedTo;
        targetTask.assignedTime = sourceTask.assignedTime;
        targetTask.workflowType = sourceTask.workflowType;
        targetTask.priority = sourceTask.priority;
        targetTask.createdBy = sourceTask.createdBy;
        targetTask.updateTime = sourceTask.updateTime;
        targetTask.createTime = sourceTask.createTime;
        targetTask.localReminderTime = sourceTask.localReminderTime;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Fields go out in the exact order the Parcel constructor reads them, so a field added or
        // moved here must be mirrored there. localReminderTime is carried by copy and by JSON, but
        // it is not written to the parcel.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(referenceNumber);
        dest.writeLong(companyId);
        dest.writeLong(scheduledStartTime);
        dest.writeLong(scheduledCompleteTime);
        dest.writeLong(actualStartTime);
        dest.writeLong(actualCompeteTime);

        // The set is flattened to a list because Parcel writes typed lists. A null set goes out as
        // an empty list and comes back as an empty set.
        ArrayList<TaskAlertConfig> alerts = new ArrayList<TaskAlertConfig>();

        if(alertConfiguration != null)
        {
            Iterator<TaskAlertConfig> itr = alertConfiguration.iterator();
            while (itr.hasNext())
            {
                alerts.add(itr.next());
            }
        }
        dest.writeTypedList(alerts);

        // The boolean is stored as a single byte, 1 or 0, and the reader treats only 1 as true.
        dest.writeByte((byte) (startReminder ? 1 : 0));

        dest.writeLong(startReminderTime);

        dest.writeParcelable(address, 0);
        // Enums are written as their integer codes and rebuilt on the reading side with fromValue.
        dest.writeInt(status.getValue());

        dest.writeLong(assignedTo);
        dest.writeLong(assignedTime);

        dest.writeInt(workflowType.getValue());
        dest.writeInt(priority.getValue());

        dest.writeLong(createdBy);
        dest.writeLong(updateTime);
        dest.writeLong(createTime);
    }

    // static field for Parcelable.Creator
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>()
    {
        @Override
        public Task createFromParcel(Parcel in)
        {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size)
        {
            return new Task[size];
        }
    };

    // Orders by scheduled start time, falling back to create time; later times come first
    public static int timeCompare(Task task1, Task task2)
    {
        long time1, time2;

        time1 = task1.getScheduledStartTime() > 0 ? task1.getScheduledStartTime() : task1.getCreateTime();
        time2 = task2.getScheduledStartTime() > 0 ? task2.getScheduledStartTime() : task2.getCreateTime();

        // A task with no usable time, meaning no scheduled start and a zero create time, sorts
        // before any timed task, and two such tasks tie. For example, task1 with start 0 and
        // create 500 against task2 with start 300 compares times 500 and 300, returns -1, and puts
        // task1 first.
        if (time1 == 0 && time2 > 0)
        {
            return -1;
        }
        else if (time1 > 0 && time2 == 0)
        {
            return 1;
        }
        else if (time1 == 0 && time2 == 0)
        {
            return 0;
        }

        if (time1 < time2)
        {
            return 1;
        }
        else if (time1 > time2)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; any mismatch would shift every
     * later read onto the wrong field.
     */
    public Task(Parcel in)
    {
        setId(in.readLong());
        setName(in.readString());
        setDescription(in.readString());
        setReferenceNumber(in.readString());
        setCompanyId(in.readLong());
        setScheduledStartTime(in.readLong());
        setScheduledCompleteTime(in.readLong());
        setActualStartTime(in.readLong());
        setActualCompeteTime(in.readLong());

        ArrayList<TaskAlertConfig> taskAlertConfigs = new ArrayList<TaskAlertConfig>();
        in.readTypedList(taskAlertConfigs, TaskAlertConfig.CREATOR);
        // Turning the list back into a HashSet collapses configs that share an alert type into one
        // entry.
        this.alertConfiguration = new HashSet<TaskAlertConfig>(taskAlertConfigs);

        startReminder = (in.readByte() == 1);
        startReminderTime = in.readLong();
        this.address = in.readParcelable(Address.class.getClassLoader());
        status = TaskStatus.fromValue(in.readInt());
        assignedTo = in.readLong();
        assignedTime = in.readLong();
        workflowType = TaskWorkflowType.fromValue(in.readInt());
        priority = TaskPriority.fromValue(in.readInt());
        createdBy = in.readLong();
        updateTime = in.readLong();
        createTime = in.readLong();
    }

}
