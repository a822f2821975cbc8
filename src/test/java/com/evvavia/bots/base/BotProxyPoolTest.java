/*
 * Checks that a bot run with one working and one failing local proxy still parses every page,
 * marks each proxy per response and logs the 403 as an error event. One server acts as the good
 * proxy and serves a root page of 40 links, while a second answers 403 twice and then shuts down.
 * The test stores both as pool proxies, runs LinkBot, then reads back parsed pages, request
 * counts, marks and events.
 */
package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;

public class BotProxyPoolTest {

    @Test
    public void aBadPoolProxyIsMarkedAndDroppedAndItsItemsGoThroughTheGoodOne() throws Exception {
        StringBuilder links = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            links.append("<a href=\"/p").append(i).append("\">p</a>");
        }
        HttpServer good = BotTestSupport.server(exchange -> BotTestSupport.send(exchange,
                exchange.getRequestURI().getPath().equals("/") ? links.toString() : "page"));
        // The bad proxy answers 403 twice, then refuses connections.
        HttpServer[] bad = new HttpServer[1];
        // Built directly rather than through BotTestSupport.server, so its requests are not added
        // to the hits counts.
        bad[0] = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        int[] badHits = new int[1];
        bad[0].createContext("/", exchange -> {
            // Stops on another thread after the second request, which still gets its 403; later
            // connections are refused.
            if (++badHits[0] == 2) {
                new Thread(() -> bad[0].stop(0)).start();
            }
            BotTestSupport.send(exchange, 403, "text/html", "forbidden".getBytes());
        });
        bad[0].start();
        // Clears type 402 proxies left by an earlier run so the pool holds just these two.
        BotTestSupport.execute("DELETE FROM proxies_prx WHERE prx_type=402");
        BotTestSupport.execute("INSERT INTO proxies_prx (prx_server, prx_port, prx_scheme, prx_type) VALUES ('127.0.0.1', ?, 'http', 402), ('127.0.0.1', ?, 'http', 402)",
                               good.getAddress().getPort(), bad[0].getAddress().getPort());
        BotTestSupport.settings("task_id=402", "proxy_usages=0:2,1:2", "proxy_pool_type=402", "proxy_pool_restriction=402", "web_retry=3,LINEAR,1,1");

        assertTrue(BotTestSupport.run("http://site.test/"));

        // 41 is the root page plus its 40 links, each fetched once through the good proxy.
        assertEquals(41, BotTestSupport.LinkBot.parsed.size());
        assertEquals(41, BotTestSupport.hits.values().stream().mapToInt(n -> n.get()).sum());
        List<Object[]> marks = BotTestSupport.query("SELECT prx_port, prm_good, COUNT(*) FROM proxy_marks_prm JOIN proxies_prx ON prm_prx_id=prx_id"
                + " WHERE prx_type=402 AND prm_restriction=402 GROUP BY prx_port, prm_good ORDER BY prm_good");
        // Ordering by prm_good puts the bad proxy's row first.
        assertEquals(2, marks.size());
        // Bad: the two 403 answers and the refused connections until its failures passed 3.
        assertEquals(bad[0].getAddress().getPort(), ((Number) marks.get(0)[0]).intValue());
        assertEquals(4, ((Number) marks.get(0)[2]).intValue());
        assertEquals(good.getAddress().getPort(), ((Number) marks.get(1)[0]).intValue());
        assertEquals(41, ((Number) marks.get(1)[2]).intValue());
        assertTrue(BotTestSupport.events().toString(), BotTestSupport.events().stream().anyMatch(e -> e.startsWith("ERROR parseErrorMessage(): http://site.test/") && e.contains(" 403 ")));
        good.stop(0);
    }
}
