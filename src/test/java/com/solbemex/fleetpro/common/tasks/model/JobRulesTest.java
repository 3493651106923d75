/*
 * Checks three job rules through TaskManager and TaskList: how stored jobs split into desk, sent
 * and done tabs for the signed-in user, how each sort order arranges a mixed list, and which
 * finished jobs are dropped once stored. Jobs come from JSON built by the job helper. The
 * signed-in user lives on the UserDataManager singleton, so the same stored jobs can be split
 * again after switching users. TaskManager is a shared singleton, so the tests that store jobs
 * clear it before and after.
 */
package com.solbemex.fleetpro.common.tasks.model;

import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules the job list rests on: which tab a job falls in, the sort orders and when done jobs expire. */
@RunWith(RobolectricTestRunner.class)
public class JobRulesTest {
    /**
     * User ids for the tests, plus HOUR and DAY in milliseconds (DAY = 86,400,000); HOUR is a
     * long, so 24 * HOUR cannot overflow int.
     */
    static final long DANA = 1001, LUIS = 1002, MIA = 1003, HOUR = 3600000, DAY = 24 * HOUR;
    final long now = System.currentTimeMillis();

    static Task job(String name, String status, long createdBy, long assignedTo) {
        // The id is the name's hashCode masked to its low 24 bits, which keeps it non-negative and
        // different for most different names. updateTime is the current time, so a freshly built
        // job never counts as old.
        return Task.fromJson("{\"id\":" + (name.hashCode() & 0xffffff) + ",\"name\":\"" + name + "\",\"status\":\"" + status
                + "\",\"createdBy\":" + createdBy + ",\"assignedTo\":" + assignedTo + ",\"priority\":\"NORMAL\",\"updateTime\":"
                + System.currentTimeMillis() + "}");
    }

    static void signedInAs(long id) {
        // Only id and companyId are set, and that is all the tab rules need here.
        UserDataManager.getInstance().setUser(User.fromJson("{\"id\":" + id + ",\"companyId\":501}"));
    }

    static List<String> names(TaskList list) {
        List<String> out = new ArrayList<String>();
        for (Task t : list.getList()) {
            out.add(t.getName());
        }
        return out;
    }

    static TaskList listOf(Task... tasks) {
        TaskList list = new TaskList();
        list.getList().addAll(Arrays.asList(tasks));
        return list;
    }

    @Test
    public void eachJobFallsInTheTabOfItsCreatorAndAssignee() {
        signedInAs(DANA);
        TaskManager jobs = TaskManager.getInstance();
        jobs.clearAll();
        jobs.storeTaskList(listOf(job("draft", "CREATED", DANA, 0), job("sent", "ASSIGNED", DANA, LUIS),
                job("refused", "REJECTED", DANA, LUIS), job("mine", "DELIVERED", LUIS, DANA),
                job("refusedByMe", "REJECTED", LUIS, DANA), job("self", "ACCEPTED", DANA, DANA),
                job("done", "COMPLETED", DANA, LUIS), job("dropped", "CANCELLED", LUIS, DANA),
                job("others", "INPROGRESS", LUIS, MIA)));
        // DANA's desk holds her draft, her job that LUIS refused, the job assigned to her, and her
        // job to herself. "sent" still waits on LUIS, so it goes to the sent tab. The finished
        // jobs and the LUIS-to-MIA job stay off her desk. The lists keep the order in which the
        // jobs were stored.
        assertEquals(Arrays.asList("draft", "refused", "mine", "self"), names(jobs.getMyDeskJobs()));
        assertEquals(Arrays.asList("sent"), names(jobs.getMySentJos()));
        assertEquals(Arrays.asList("done", "dropped"), names(jobs.getMyDoneJos()));

        // Nothing is stored again: the same jobs must split differently as soon as the signed-in
        // user changes.
        signedInAs(LUIS);
        // For LUIS, a job assigned to him and his own job that was rejected land on his desk. His
        // jobs waiting on others land in sent.
        assertEquals(Arrays.asList("sent", "refusedByMe"), names(jobs.getMyDeskJobs()));
        assertEquals(Arrays.asList("mine", "others"), names(jobs.getMySentJos()));
        // Completed and cancelled jobs go to the done tab of both their creator and their
        // assignee.
        assertEquals(Arrays.asList("done", "dropped"), names(jobs.getMyDoneJos()));
        jobs.clearAll();
    }

    @Test
    public void sortsPutHighPriorityFirstThenStatusAssigneeOrTime() {
        signedInAs(DANA);
        // Member names are loaded so the assignee order can compare "Luis" with "Mia".
        MemberManager.getInstance().storeUserList(UserList.fromJson(
                "[{\"id\":1002,\"userName\":\"Luis\",\"companyId\":501},{\"id\":1003,\"userName\":\"Mia\",\"companyId\":501}]"));
        Task high = job("high", "ASSIGNED", DANA, MIA);
        high.setPriority(TaskPriority.HIGH);
        high.setScheduledStartTime(now + HOUR);
        Task started = job("started", "INPROGRESS", DANA, MIA);
        started.setScheduledStartTime(now + 3 * HOUR);
        Task refused = job("refused", "REJECTED", DANA, LUIS);
        refused.setScheduledStartTime(now + HOUR);
        // No start time: its create time counts.
        Task assigned = Task.fromJson(job("assigned", "ASSIGNED", DANA, LUIS).toJson().replace("}", ",\"createTime\":" + (now + 2 * HOUR) + "}"));
        TaskList list = listOf(started, refused, high, assigned);

        list.sortTask(TaskList.ORDER_STATUS);
        // HIGH priority beats every other key. After it, status puts REJECTED before ASSIGNED
        // before INPROGRESS. By time the order is latest first: +3 h, +2 h, +1 h. By assignee, the
        // two jobs for Luis come before the one for Mia.
        assertEquals(Arrays.asList("high", "refused", "assigned", "started"), names(list));
        list.sortTask(TaskList.ORDER_TIME);
        assertEquals(Arrays.asList("high", "started", "assigned", "refused"), names(list));
        list.sortTask(TaskList.ORDER_ASSIGNEE);
        assertEquals(Arrays.asList("high", "assigned", "refused", "started"), names(list));
    }

    @Test
    public void doneJobsExpireSixtyDaysAfterTheirLastChange() {
        signedInAs(DANA);
        Task recent = job("recent", "COMPLETED", DANA, LUIS);
        // At 11 days the job is inside the 60-day limit; the 61-day jobs are past it. The 100-day
        // INPROGRESS job shows that only COMPLETED and CANCELLED jobs expire.
        recent.setUpdateTime(now - 11 * DAY);
        Task old = job("old", "COMPLETED", DANA, LUIS);
        old.setUpdateTime(now - 61 * DAY);
        Task oldDropped = job("oldDropped", "CANCELLED", DANA, LUIS);
        oldDropped.setUpdateTime(now - 61 * DAY);
        Task oldActive = job("oldActive", "INPROGRESS", DANA, LUIS);
        oldActive.setUpdateTime(now - 100 * DAY);

        TaskManager jobs = TaskManager.getInstance();
        jobs.clearAll();
        jobs.storeTaskList(listOf(recent, old, oldDropped, oldActive));
        assertEquals(Arrays.asList("recent", "oldActive"), names(jobs.getAllJobs()));
        jobs.clearAll();
    }
}
