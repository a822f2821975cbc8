/*
 * Serves the same three CSV lines as the report test, with a single comparator that passes because
 * 3 prices are not fewer than 2. It expects a valid statistic row holding 3 and no QA event.
 */
package com.evvavia.bots.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvavia.bots.base.BotRunEntity;
import com.evvavia.bots.base.BotTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class QaValidRunTest {

    @Test
    public void aRunWhereEveryComparatorPassesIsValidAndHasNoReport() throws Exception {
        QaTestSupport.createTables(62, new Object[][] {{1, "price", 0, null, null}}, new Object[][] {{1, 0, 0, 0, 0, -1, 2}}, "001_00_00");
        HttpServer server = BotTestSupport.server(exchange -> BotTestSupport.send(exchange, "a,5,x\nb,,x\nc,7,y"));
        BotTestSupport.settings("bot_id=62", "task_id=602");

        assertTrue(BotTestSupport.run(QaTestSupport.RowBot::new, "http://127.0.0.1:" + server.getAddress().getPort() + "/"));

        // The value 3 is the total of rows read, including b's null price.
        assertEquals(1, BotTestSupport.query("SELECT 1 FROM qa_statistic_62_1_qst WHERE qst_btrns_id=? AND qst_is_valid AND qst_001_00_00=3",
                                             BotRunEntity.getInstance().getBotRunId()).size());
        // A run where every comparator passes must not write a QA report event.
        assertTrue(BotTestSupport.events().toString(), BotTestSupport.events().stream().noneMatch(e -> e.startsWith("QA ")));
        server.stop(0);
    }
}
