package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class BotHttpsFetchTest {

    static final ConcurrentHashMap<String, String> bodies = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, String> parsed = new ConcurrentHashMap<>();

    static class HttpsBot extends BotWebThread {
        HttpsBot() throws InterruptedException {
            super();
        }

        @Override
        protected void parseWebData() throws InterruptedException {
            StringBuilder cookies = new StringBuilder();
            for (Cookie cookie : cookieStore.getCookies()) {
                cookies.append(cookie.getName()).append("=").append(cookie.getValue());
            }
            parsed.put(item.getUrl().getPath(), webData + " cookies:" + cookies);
            if (item.getStage() == 0) {
                ArrayList<NameValuePair> form = new ArrayList<>(List.of(new BasicNameValuePair("q", "x y")));
                checklist = new ArrayList<>(List.of(new BotChecklistEntity(item.getUrl().resolve("/post"), form, null, null, 1, 0, 0, null, null, null, null, 0)));
            }
        }
    }

    @Test
    public void fetchesHttpsPagesThroughWget() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        File keystore = new File(dir, "server.p12");
        File certificate = new File(dir, "server.pem");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor());
        assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", keystore.getPath(), "-storepass", "secret",
                "-file", certificate.getPath()).inheritIO().start().waitFor());
        Files.writeString(new File(System.getenv("WGETRC")).toPath(), "ca_certificate = " + certificate.getPath() + "\n");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            bodies.put(path, exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/")) {
                exchange.getResponseHeaders().add("Set-Cookie", "s=42; Path=/");
            }
            if (path.equals("/large")) {
                // Some 95 KB of wget progress lines, more than a pipe holds.
                BotTestSupport.send(exchange, "x".repeat(64_000_000));
            } else if (path.equals("/corrupt")) {
                // gzip's magic number and then no gzip data: gzip -d leaves no page file.
                BotTestSupport.send(exchange, 200, "text/html", new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, 3, 'x', 'y', 'z', 'x', 'y', 'z'});
            } else {
                BotTestSupport.send(exchange, path + " over tls");
            }
            exchange.close();
        });
        server.start();
        BotTestSupport.settings("task_id=502");

        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        assertTrue(BotTestSupport.run(HttpsBot::new, url, url + "large", url + "corrupt"));

        assertEquals("/ over tls cookies:s=42", parsed.get("/"));
        assertEquals("POST q=x+y", bodies.get("/post"));
        assertTrue(parsed.get("/post"), parsed.get("/post").startsWith("/post over tls"));
        assertEquals(64_000_000, parsed.get("/large").indexOf(" cookies:"));
        assertTrue(BotTestSupport.events().toString(), BotTestSupport.events().stream().anyMatch(e -> e.startsWith("ERROR parseExceptions(): " + url + "corrupt java.io.FileNotFoundException")));
        server.stop(0);
    }
}
