/*
 * With task 303 already marked running, the run must return false before it fetches any page or
 * writes a run row, and it must leave the running flag in place.
 */
package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class BotTaskRunningTest {

    @Test
    public void aTaskRunningOnThisServerStopsTheRun() throws Exception {
        HttpServer server = BotTestSupport.server(exchange -> BotTestSupport.send(exchange, "page"));
        BotTestSupport.settings("task_id=303");
        // Inserted after settings, which deletes this task's rows.
        BotTestSupport.execute("INSERT INTO tasks_tsk VALUES (1, 1, 303, 1, TRUE)");

        assertFalse(BotTestSupport.run("http://127.0.0.1:" + server.getAddress().getPort() + "/"));

        assertEquals(0, BotTestSupport.hits("/"));
        assertEquals(0, BotTestSupport.query("SELECT 1 FROM runs_rns WHERE rns_task_id=303").size());
        assertEquals(1, BotTestSupport.query("SELECT 1 FROM tasks_tsk WHERE tsk_task_id=303 AND tsk_running").size());
        server.stop(0);
    }
}
