package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BotProxyPoolHourlyTest {

    // Two web threads share the one pool proxy: a thread that finds it out waits for it, so a
    // stopped thread would leave the run unfinished.
    @Test(timeout = 60000)
    public void withAnHourlyCapThePoolProxyComesBackAfterEachUse() throws Exception {
        List<Long> uses = java.util.Collections.synchronizedList(new ArrayList<>());
        HttpServer proxy = BotTestSupport.server(exchange -> {
            uses.add(System.currentTimeMillis());
            BotTestSupport.send(exchange,
                    exchange.getRequestURI().getPath().equals("/") ? "<a href=\"/a\">a</a><a href=\"/b\">b</a><a href=\"/c\">c</a>" : "page");
        });
        BotTestSupport.execute("DELETE FROM proxies_prx WHERE prx_type=403");
        BotTestSupport.execute("INSERT INTO proxies_prx (prx_server, prx_port, prx_scheme, prx_type) VALUES ('127.0.0.1', ?, 'http', 403)", proxy.getAddress().getPort());
        BotTestSupport.settings("task_id=403", "proxy_usages=0:2,1:2", "proxy_pool_type=403", "proxy_pool_restriction=403", "max_page_hits_per_hour=7200",
                "web_threads=2");

        assertTrue(BotTestSupport.run("http://site.test/"));

        assertEquals(4, BotTestSupport.LinkBot.parsed.size());
        assertEquals(4, BotTestSupport.query("SELECT 1 FROM proxy_marks_prm JOIN proxies_prx ON prm_prx_id=prx_id WHERE prx_type=403 AND prm_good"
                + " AND prm_time >= NOW() - INTERVAL 1 MINUTE").size());
        for (int i = 1; i < uses.size(); i++) {
            assertTrue(uses.get(i) - uses.get(i - 1) >= 450);
        }
        proxy.stop(0);

        // One entry per proxy while one is out and the list is reloaded, and after it is back.
        BotTestSupport.execute("INSERT INTO proxies_prx (prx_server, prx_port, prx_scheme, prx_type) VALUES ('127.0.0.1', 1, 'http', 403)");
        BotProxyPool pool = new BotProxyPool();
        BotProxyServerEntity out = pool.getProxy();
        assertEquals(1, out.getPort());
        pool.mergeProxies(BotDao.getInstance().getProxies());
        out.setLastUsed(System.currentTimeMillis());
        pool.markProxy(out, true);
        assertTrue(pool.hasProxy(out));
        pool.mergeProxies(BotDao.getInstance().getProxies());
        assertEquals(2, pool.proxies.size());
        assertEquals(proxy.getAddress().getPort(), pool.getProxy().getPort());
    }
}
