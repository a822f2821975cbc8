package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class BotFetchErrorTest {

    static final List<String> parsed = java.util.Collections.synchronizedList(new ArrayList<>());

    static class RetryBot extends BotWebThread {
        RetryBot() throws InterruptedException {
            super();
        }

        @Override
        protected void parseWebData() throws InterruptedException {
            parsed.add(item.getUrl().getPath());
            checklist = new ArrayList<>();
            if (item.getUrl().getPath().equals("/nodata")) {
                retry(true, BotEventSeverity.WARNING, "no data");
            }
        }
    }

    @Test
    public void retriesWhatMaySucceedLaterAndReportsTheRest() throws Exception {
        int[] flaky = new int[1];
        HttpServer server = BotTestSupport.server(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/flaky") && ++flaky[0] <= 2) {
                BotTestSupport.send(exchange, 503, "text/html", "busy".getBytes());
            } else if (path.equals("/forbidden")) {
                BotTestSupport.send(exchange, 403, "text/html", "forbidden".getBytes());
            } else {
                BotTestSupport.send(exchange, "page");
            }
        });
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        String refused = "http://127.0.0.1:" + closedPort + "/refused";
        // web_retry=2: an item is fetched again while its retry count is at most 2.
        BotTestSupport.settings("task_id=503");

        assertTrue(BotTestSupport.run(RetryBot::new, url + "/flaky", url + "/forbidden", refused, url + "/nodata"));

        assertEquals(3, BotTestSupport.hits("/flaky"));
        assertEquals(1, parsed.stream().filter(p -> p.equals("/flaky")).count());
        assertEquals(1, BotTestSupport.hits("/forbidden"));
        assertEquals(4, BotTestSupport.hits("/nodata"));
        List<String> errors = BotTestSupport.events().stream().filter(e -> e.startsWith("ERROR") || e.startsWith("WARNING Stage")).collect(Collectors.toList());
        assertEquals(3, errors.size());
        assertTrue(errors.toString(), errors.contains("ERROR parseErrorMessage(): " + url + "/forbidden 403 forbidden"));
        assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.startsWith("ERROR parseExceptions(): " + refused + " java.net.ConnectException")));
        assertTrue(errors.toString(), errors.contains("WARNING Stage 0 level 0 no data: " + url + "/nodata"));
        File dump = new File(BotBase.currentPath, "dump/1-1-503-" + BotRunEntity.getInstance().getRunId() + "-0-0.dmp");
        assertEquals(url + "/nodata", Files.readAllLines(dump.toPath()).get(0));
        server.stop(0);
    }
}
