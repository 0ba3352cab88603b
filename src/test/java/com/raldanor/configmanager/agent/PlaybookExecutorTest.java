package com.raldanor.configmanager.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raldanor.harbor.settings.HarborAuthSettings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybookExecutorTest {
    private final BlockingQueue<Report> reports = new LinkedBlockingQueue<>();
    private final HarborAuthSettings settings = new HarborAuthSettings(RuntimeEnvironment.getApplication());
    private PlaybookExecutor executor;

    @Before
    public void setUp() {
        executor = new PlaybookExecutor();
        executor.addListener(reports::add);
        executor.eraseReportedTasks();
    }

    @After
    public void tearDown() {
        executor.stop();
    }

    static String rename(String id, String version, String nick) {
        return "{\"ID\":\"" + id + "\",\"Type\":\"DeviceRename\",\"Version\":\"" + version + "\",\"Arguments\":"
                + (nick == null ? "{}" : "{\"DeviceNick\":\"" + nick + "\"}") + "}";
    }

    /** Runs a playbook and returns the first report that holds all the given task results. */
    private String run(String tasks, String... results) throws InterruptedException {
        executor.applyJsonPlaybook("{\"Tasks\":[" + tasks + "]}");
        while (true) {
            Report report = reports.poll(10, TimeUnit.SECONDS);
            assertNotNull("no report", report);
            String json = report.toJson();
            boolean all = true;
            for (String result : results) {
                all &= json.contains(result);
            }
            if (all) {
                return json;
            }
        }
    }

    @Test
    public void unknownTypeAndBrokenTaskStillReportTheRest() throws Exception {
        String json = run(rename("a", "1", "kitchen") + ",{\"ID\":\"b\",\"Type\":\"Teleport\",\"Arguments\":{}},"
                + rename("c", "1", null), "\"taskID\":\"a\",\"isSuccess\":true", "\"taskID\":\"c\",\"isSuccess\":false");
        assertFalse(json.contains("\"b\""));
        assertEquals("kitchen", settings.getDeviceNickName());
    }

    @Test
    public void sameTaskVersionRunsOnceAndReportsOnlyTheCurrentPlaybook() throws Exception {
        run(rename("d", "1", "one"), "\"taskID\":\"d\"");
        settings.setDeviceNickName("changed");
        assertTrue(run(rename("d", "1", "one"), "\"taskID\":\"d\"").contains("\"isSuccess\":true"));
        assertEquals("changed", settings.getDeviceNickName());

        run(rename("d", "2", "two"), "\"version\":\"2\"");
        assertEquals("two", settings.getDeviceNickName());

        assertFalse(run(rename("e", "1", "e"), "\"taskID\":\"e\"").contains("\"taskID\":\"d\""));
    }
}
