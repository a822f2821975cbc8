package com.evvavia.bots.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class BotHttpFetchTest {

    static final String RUSSIAN = "Привет, мир! Это страница в кодировке windows-1251, и бот должен прочитать её правильно.";
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', (byte) 0xff, 0};
    /** What the server got, per path: method, headers and body. */
    static final ConcurrentHashMap<String, String> requests = new ConcurrentHashMap<>();
    /** What the bot got, per path. */
    static final ConcurrentHashMap<String, Object> parsed = new ConcurrentHashMap<>();

    static class FetchBot extends BotWebThread {
        FetchBot() throws InterruptedException {
            super();
        }

        @Override
        protected void parseWebData() throws InterruptedException {
            parsed.put(item.getUrl().getPath(), webData + (currentUrl == null ? "" : " @" + currentUrl));
            if (item.getStage() == 0) {
                String base = item.getUrl().toString();
                checklist = new ArrayList<>();
                ArrayList<NameValuePair> form = new ArrayList<>(List.of(new BasicNameValuePair("q", "café"), new BasicNameValuePair("n", "1")));
                ArrayList<BasicClientCookie> cookies = new ArrayList<>(List.of(new BasicClientCookie("c", "1")));
                ArrayList<NameValuePair> headers = new ArrayList<>(List.of(new BasicNameValuePair("X-Test", "yes")));
                checklist.add(new BotChecklistEntity(URI.create(base + "post"), form, null, null, 1, 0, 0, null, null, null, null, 0));
                checklist.add(new BotChecklistEntity(URI.create(base + "cookie"), null, cookies, null, headers, 1, 0, 0, null, null, null, null, 0));
                checklist.add(new BotChecklistEntity(URI.create(base + "loop"), null, null, null, headers, 1, 0, 0, null, null, null, null, 0));
                for (String path : new String[] {"redirect", "back", "gzip", "cp1251", "png"}) {
                    checklist.add(new BotChecklistEntity(URI.create(base + path), null, null, null, 1, 0, 0, null, null, null, null, 0));
                }
            }
        }

        @Override
        protected void parseBinData() throws InterruptedException {
            parsed.put(item.getUrl().getPath(), binData);
        }
    }

    @Test
    public void fetchesHttpPagesWithHeadersFormsCookiesRedirectsAndEncodings() throws Exception {
        HttpServer server = BotTestSupport.server(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.put(path, exchange.getRequestMethod() + " " + new java.util.TreeMap<>(exchange.getRequestHeaders()) + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            switch (path) {
                case "/redirect":
                    exchange.getResponseHeaders().add("Set-Cookie", "r=2; Path=/");
                    exchange.getResponseHeaders().add("Set-Cookie", "old=1; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
                    exchange.getResponseHeaders().add("Location", "/target");
                    exchange.sendResponseHeaders(302, -1);
                    break;
                case "/back":
                    exchange.getResponseHeaders().add("Location", "/landing?from=http%3A%2F%2Fsite.test%2F");
                    exchange.sendResponseHeaders(302, -1);
                    break;
                case "/loop":
                    // Redirects past the limit bring no page, so the item is tried again.
                    exchange.getResponseHeaders().add("Location", "/loop");
                    exchange.sendResponseHeaders(302, -1);
                    break;
                case "/gzip":
                    ByteArrayOutputStream gzip = new ByteArrayOutputStream();
                    try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
                        out.write("unzipped text".getBytes(StandardCharsets.UTF_8));
                    }
                    exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                    BotTestSupport.send(exchange, 200, "text/html", gzip.toByteArray());
                    break;
                case "/cp1251":
                    BotTestSupport.send(exchange, 200, "text/html", ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"></head><body>"
                            + RUSSIAN + "</body></html>").getBytes(Charset.forName("windows-1251")));
                    break;
                case "/png":
                    BotTestSupport.send(exchange, 200, "image/png", PNG);
                    break;
                default:
                    BotTestSupport.send(exchange, path.substring(1) + " text");
            }
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        BotTestSupport.settings("task_id=501", "accept_charset=iso-8859-1", "http_referer=http://referer.test/");

        assertTrue(BotTestSupport.run(FetchBot::new, url));

        String start = requests.get("/");
        for (String header : new String[] {"User-agent=[Mozilla/5.0 (X11; Linux x86_64)]", "Accept-language=[en-US,en;q=0.5]",
                                           "Accept-charset=[iso-8859-1]", "Accept-encoding=[gzip, deflate]", "Referer=[http://referer.test/]"}) {
            assertTrue(header + " in " + start, start.contains(header));
        }
        assertTrue(requests.get("/post").startsWith("POST "));
        assertEquals("q=café&n=1", URLDecoder.decode(requests.get("/post").replaceAll("(?s).* ", ""), StandardCharsets.ISO_8859_1));
        assertTrue(requests.get("/cookie"), requests.get("/cookie").contains("Cookie=[c=1]") && requests.get("/cookie").contains("X-test=[yes]"));
        assertTrue(requests.get("/target"), requests.get("/target").contains("Cookie=[r=2]"));
        assertEquals("target text @" + url + "target", parsed.get("/redirect"));
        assertEquals("landing text @" + url + "landing?from=http%3A%2F%2Fsite.test%2F", parsed.get("/back"));
        assertEquals(16, BotTestSupport.hits("/loop"));
        assertTrue(requests.get("/loop"), requests.get("/loop").contains("X-test=[yes]"));
        assertEquals("unzipped text", parsed.get("/gzip"));
        assertTrue((String) parsed.get("/cp1251"), ((String) parsed.get("/cp1251")).contains(RUSSIAN));
        assertArrayEquals(PNG, (byte[]) parsed.get("/png"));
        server.stop(0);
    }
}
