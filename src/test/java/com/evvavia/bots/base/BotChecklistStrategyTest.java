package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class BotChecklistStrategyTest {

    @Test
    public void theDatabaseChecklistCrawlsThePagesToTheEnd() throws Exception {
        HttpServer server = BotTestSupport.server(exchange -> BotTestSupport.send(exchange,
                exchange.getRequestURI().getPath().equals("/") ? "<a href=\"/a\">a</a> <a href=\"/b\">b</a>" : "leaf"));
        BotTestSupport.settings("task_id=305", "checklist_strategy=DATABASE", "checked_item_strategy=REMOVE", "web_threads=2");

        assertTrue(BotTestSupport.run("http://127.0.0.1:" + server.getAddress().getPort() + "/"));

        assertEquals(1, BotTestSupport.hits("/"));
        assertEquals(1, BotTestSupport.hits("/a"));
        assertEquals(1, BotTestSupport.hits("/b"));
        assertEquals(BotRunStatus.SUCCESS.ordinal(), ((Number) BotTestSupport.runRow()[0]).intValue());
        assertFalse(BotTestSupport.tableExists("checklist_1_1_305_chc"));
        server.stop(0);
    }
}
