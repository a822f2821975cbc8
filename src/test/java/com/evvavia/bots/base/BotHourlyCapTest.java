package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BotHourlyCapTest {

    @Test
    public void theHourlyCapsSpaceTheRequestsAndZeroDoesNotWait() throws Exception {
        List<Long> times = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = BotTestSupport.server(exchange -> {
            times.add(System.currentTimeMillis());
            BotTestSupport.send(exchange, exchange.getRequestURI().getPath().equals("/") ? "<a href=\"/a\">a</a><a href=\"/b\">b</a><a href=\"/c\">c</a>" : "page");
        });
        BotTestSupport.settings("task_id=405", "max_page_hits_per_hour=7200");

        assertTrue(BotTestSupport.run("http://127.0.0.1:" + server.getAddress().getPort() + "/"));

        assertEquals(4, times.size());
        assertTrue(times.toString(), times.get(3) - times.get(0) >= 1500);
        server.stop(0);

        // No cap: no wait. 1 KB at 3600 KB an hour: a second's wait.
        BotConfig.getInstance().maxPageHitsPerHour = 0;
        BotWebStatistic statistic = new BotWebStatistic();
        long start = System.currentTimeMillis();
        statistic.increase(1, 100, 0, 100, 824, 1, false);
        assertTrue(System.currentTimeMillis() - start < 100);
        BotConfig.getInstance().maxKilobytesPerHour = 3600;
        statistic.increase(1, 0, 0, 0, 0, 1, false);
        assertTrue(System.currentTimeMillis() - start >= 900);
    }
}
