/*
 * Crawls an in-process site whose root links to two pages with LinkBot on two threads. It then
 * checks that each page was fetched once and that the run row, its bot-run link and the web
 * statistic were recorded. It also checks the QA and pattern events, that the task is no longer
 * marked running and that the checklist table was dropped.
 */
package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;

public class BotRunTest {

    @Test
    public void crawlsTheLinkedPagesAndRecordsTheRun() throws Exception {
        // The root's second link is relative ("b"), so resolveUrl must turn it into "/b" for the
        // hit count on "/b" to be 1.
        HttpServer server = BotTestSupport.server(exchange -> BotTestSupport.send(exchange,
                exchange.getRequestURI().getPath().equals("/") ? "<a href=\"/a\">a</a> <a href=\"b\">b</a>" : "leaf"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Two threads must still fetch each page exactly once, so a link found twice must not be
        // queued twice.
        BotTestSupport.settings("task_id=302", "web_threads=2");

        assertTrue(BotTestSupport.run(url));

        assertEquals(1, BotTestSupport.hits("/"));
        assertEquals(1, BotTestSupport.hits("/a"));
        assertEquals(1, BotTestSupport.hits("/b"));
        Object[] run = BotTestSupport.runRow();
        assertEquals(BotRunStatus.SUCCESS.ordinal(), ((Number) run[0]).intValue());
        assertNotNull(run[1]);
        assertEquals(1, BotTestSupport.query("SELECT 1 FROM bot_runs_btrns WHERE btrns_id=? AND btrns_rns_id=?",
                                             BotRunEntity.getInstance().getBotRunId(), BotRunEntity.getInstance().getRunId()).size());
        Object[] statistic = BotTestSupport.query("SELECT wst_page_hits, wst_request_header_bytes, wst_response_content_bytes FROM web_statistics_wst WHERE wst_btrns_id=?",
                                                  BotRunEntity.getInstance().getBotRunId()).get(0);
        // Three page hits: "/", "/a" and "/b".
        assertEquals(3, ((Number) statistic[0]).intValue());
        assertTrue(((Number) statistic[1]).longValue() > 0);
        assertTrue(((Number) statistic[2]).longValue() > 0);
        List<String> events = BotTestSupport.events();
        assertTrue(events.toString(), events.contains("QA BotBase - QA report: No QA data-comparators are configured."));
        // The "never" pattern matches no page and gets a warning, while "link" matched on the root
        // page and must not get one.
        assertTrue(events.toString(), events.contains("WARNING BotBase - pattern never matched: never"));
        assertFalse(events.toString(), events.toString().contains("pattern never matched: link"));
        assertEquals(0, BotTestSupport.query("SELECT 1 FROM tasks_tsk WHERE tsk_task_id=302 AND tsk_running").size());
        assertFalse(BotTestSupport.tableExists("checklist_1_1_302_chc"));
        server.stop(0);
    }
}
