/*
 * Feeds JSON playbooks to PlaybookExecutor and collects each Report through a listener into a
 * blocking queue. Tests then check the report's JSON and the nick stored in HarborAuthSettings.
 * Each test gets a fresh executor with its record of reported tasks erased, and stops it
 * afterwards.
 */
package com.raldanor.configmanager.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raldanor.configmanager.agent.tasks.Task;
import com.raldanor.configmanager.agent.tasks.TaskDescription;
import com.raldanor.configmanager.agent.tasks.TaskFactory;
import com.raldanor.harbor.settings.HarborAuthSettings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybookExecutorTest {
    private final BlockingQueue<Report> reports = new LinkedBlockingQueue<>();
    private final HarborAuthSettings settings = new HarborAuthSettings(RuntimeEnvironment.getApplication());
    private PlaybookExecutor executor;

    @Before
    public void setUp() {
        executor = new PlaybookExecutor();
        executor.addListener(reports::add);
        // Without the erase, a task ID and version seen by an earlier test could be treated as
        // already run here.
        executor.eraseReportedTasks();
    }

    @After
    public void tearDown() {
        executor.stop();
    }

    /**
     * Builds one DeviceRename task as JSON; a null nick gives empty Arguments, which the tests
     * expect to be reported as a failure.
     */
    static String rename(String id, String version, String nick) {
        return "{\"ID\":\"" + id + "\",\"Type\":\"DeviceRename\",\"Version\":\"" + version + "\",\"Arguments\":"
                + (nick == null ? "{}" : "{\"DeviceNick\":\"" + nick + "\"}") + "}";
    }

    /** Runs a playbook and returns its report, which holds all the given task results. */
    private String run(String tasks, String... results) throws InterruptedException {
        executor.applyJsonPlaybook("{\"Tasks\":[" + tasks + "]}");
        // Waits up to 10 seconds for the next report; every expected result must be in that one
        // report.
        Report report = reports.poll(10, TimeUnit.SECONDS);
        assertNotNull("no report", report);
        String json = report.toJson();
        for (String result : results) {
            assertTrue(json, json.contains(result));
        }
        return json;
    }

    @Test
    public void unknownTypeAndBrokenTaskStillReportTheRest() throws Exception {
        // Slow task creation: the first task finishes before the next is made, and the one report still waits for all.
        ReflectionHelpers.setField(executor, "taskFactory", new TaskFactory() {
            @Override
            public Task getTask(TaskDescription description) {
                LockSupport.parkNanos(300_000_000L);
                return super.getTask(description);
            }
        });
        String json = run(rename("a", "1", "kitchen") + ",{\"ID\":\"b\",\"Type\":\"Teleport\",\"Arguments\":{}},"
                + rename("c", "1", null), "\"taskID\":\"a\",\"isSuccess\":true", "\"taskID\":\"c\",\"isSuccess\":false");
        // The task of unknown type Teleport is left out of the report entirely, not reported as
        // failed.
        assertFalse(json.contains("\"b\""));
        assertEquals("kitchen", settings.getDeviceNickName());
    }

    @Test
    public void sameTaskVersionRunsOnceAndReportsOnlyTheCurrentPlaybook() throws Exception {
        run(rename("d", "1", "one"), "\"taskID\":\"d\"");
        // The nick is changed by hand, then the same ID and version come again: reported as
        // success, and the nick stays "changed", so the task did not run.
        settings.setDeviceNickName("changed");
        assertTrue(run(rename("d", "1", "one"), "\"taskID\":\"d\"").contains("\"isSuccess\":true"));
        assertEquals("changed", settings.getDeviceNickName());

        // A new version of the same ID runs again and sets the nick.
        run(rename("d", "2", "two"), "\"version\":\"2\"");
        assertEquals("two", settings.getDeviceNickName());

        // A report covers only the current playbook's tasks, not ones reported earlier.
        assertFalse(run(rename("e", "1", "e"), "\"taskID\":\"e\"").contains("\"taskID\":\"d\""));
    }
}
