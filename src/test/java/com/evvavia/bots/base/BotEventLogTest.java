package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class BotEventLogTest {

    @Test
    public void storesEventsUpToTheCapAndFallsBackToTheLogger() throws Exception {
        BotTestSupport.settings("task_id=201");
        new BotDao();
        BotRunEntity.getInstance().setRunId(System.currentTimeMillis());
        for (int i = 1; i <= 11; i++) {
            BotWebThread.logEvent(BotEventSeverity.WARNING, "subject 201", "detail " + i);
        }
        List<String> events = BotTestSupport.events();
        assertEquals(10, events.size());
        assertEquals("WARNING subject 201: detail 1", events.get(0));
        assertEquals("WARNING subject 201: detail 10", events.get(9));

        // The central database can't be reached: the event goes to the logger.
        BotConfig.getInstance().dbCentral = new BotDbServerEntity(BotDbServerType.MYSQL, "127.0.0.1", 1, "bots",
                                                                  BotConfig.getInstance().getDbCentral().getProperties());
        BotWebThread.logEvent(BotEventSeverity.ERROR, "unreachable 201", "lost detail");
        assertTrue(BotTestSupport.logLines.toString(), BotTestSupport.logLines.contains("SEVERE unreachable 201: lost detail"));
        assertEquals(10, BotTestSupport.events().size());
    }
}
