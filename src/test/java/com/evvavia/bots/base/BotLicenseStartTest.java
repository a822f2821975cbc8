package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class BotLicenseStartTest {

    @Test
    public void theStartWithoutAKeyRefusesWithAndWithoutRegistering() throws Exception {
        HttpServer server = BotTestSupport.server(exchange -> BotTestSupport.send(exchange, "page"));
        BotTestSupport.settings("task_id=300", "start_url=http://127.0.0.1:" + server.getAddress().getPort() + "/");

        assertEquals(1, new BotBase().start(new String[0]));
        assertEquals(1, new BotBase().start(new String[] {"r"}));

        assertTrue(BotTestSupport.logLines.toString(), BotTestSupport.logLines.get(0).startsWith("SEVERE BotBase - licence check failed"));
        assertEquals(0, BotTestSupport.query("SELECT 1 FROM runs_rns WHERE rns_task_id=300").size());
        assertEquals(0, BotTestSupport.hits("/"));
        server.stop(0);
    }
}
