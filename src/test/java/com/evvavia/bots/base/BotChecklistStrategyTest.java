/*
 * Runs a whole bot run against a local HTTP server, with the DATABASE checklist strategy and two
 * web threads. It then checks which pages were fetched and how often, the stored run status, and
 * that the checklist table was dropped.
 */
package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class BotChecklistStrategyTest {

    @Test
    public void theDatabaseChecklistCrawlsThePagesToTheEnd() throws Exception {
        // A link too long to be saved comes first; the links after it are saved all the same.
        HttpServer server = BotTestSupport.server(exchange -> BotTestSupport.send(exchange,
                exchange.getRequestURI().getPath().equals("/") ? "<a href=\"/" + "x".repeat(5000) + "\">x</a> <a href=\"/a\">a</a> <a href=\"/b\">b</a>" : "leaf"));
        // Any checklist strategy other than MEMORY keeps the checklist in the database only.
        BotTestSupport.settings("task_id=305", "checklist_strategy=DATABASE", "checked_item_strategy=REMOVE", "web_threads=2");

        assertTrue(BotTestSupport.run("http://127.0.0.1:" + server.getAddress().getPort() + "/"));

        // Each page is fetched exactly once although two threads share the checklist, and only
        // three paths are hit, so the over-long link is never fetched.
        assertEquals(1, BotTestSupport.hits("/"));
        assertEquals(1, BotTestSupport.hits("/a"));
        assertEquals(1, BotTestSupport.hits("/b"));
        assertEquals(3, BotTestSupport.hits.size());
        assertEquals(BotRunStatus.SUCCESS.ordinal(), ((Number) BotTestSupport.runRow()[0]).intValue());
        // BotBase drops the checklist tables after a successful run, so the table for this task
        // must be gone.
        assertFalse(BotTestSupport.tableExists("checklist_1_1_305_chc"));
        server.stop(0);
    }
}
