package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BotConfiguredProxyTest {

    @Test
    public void everyRequestGoesThroughTheConfiguredProxyWithItsCredentials() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer proxy = BotTestSupport.server(exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            BotTestSupport.send(exchange, exchange.getRequestURI().getPath().equals("/") ? "<a href=\"/next\">next</a>" : "next page");
        });
        BotTestSupport.settings("task_id=401", "proxy=http://user:secret@127.0.0.1:" + proxy.getAddress().getPort(), "proxy_usages=0:1,1:1");

        assertTrue(BotTestSupport.run("http://site.test/"));

        String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
        assertEquals(List.of("http://site.test/ " + auth, "http://site.test/next " + auth), requests);
        assertEquals(List.of("/ <a href=\"/next\">next</a>", "/next next page"), BotTestSupport.LinkBot.parsed);
        proxy.stop(0);
    }
}
