package com.evvavia.bots.base;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Test helpers: settings from the sample bot.properties with overrides, an in-process HTTP server,
 * SQL on the test database and the lines that BotBase.logger writes.
 */
public final class BotTestSupport {

    public static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/bots";

    /** Requests per path of the in-process server. */
    public static final ConcurrentHashMap<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    /** Lines written through BotBase.logger. */
    public static final List<String> logLines = java.util.Collections.synchronizedList(new ArrayList<>());

    /**
     * Writes the sample settings with the overrides ("key=value") into a new working folder, and
     * reads them with the run entity as the start does before the licence.
     */
    public static void settings(String... overrides) throws IOException {
        File dir = Files.createTempDirectory("bot").toFile();
        StringBuilder sb = new StringBuilder(Files.readString(new File("bot.properties").toPath()));
        sb.append("\nweb_retry=2,LINEAR,10,10\ndb_retry=1,LINEAR,10,10\nweb_threads=1\n");
        for (String override : overrides) {
            sb.append(override).append("\n");
        }
        Files.writeString(new File(dir, "bot.properties").toPath(), sb.toString());
        BotBase.currentPath = dir.getPath();
        new BotConfig();
        new BotRunEntity();
        // Tables and task state a failed earlier test run may have left.
        String ids = "_" + BotRunEntity.getInstance().getBotId() + "_" + BotRunEntity.getInstance().getJobId() + "_" + BotRunEntity.getInstance().getTaskId() + "_chc";
        try {
            execute("DROP TABLE IF EXISTS checklist" + ids);
            execute("DROP TABLE IF EXISTS checked" + ids);
            execute("DELETE FROM tasks_tsk WHERE tsk_bot_id=? AND tsk_job_id=? AND tsk_task_id=?", BotRunEntity.getInstance().getBotId(),
                    BotRunEntity.getInstance().getJobId(), BotRunEntity.getInstance().getTaskId());
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
        Logger.getLogger(BotBase.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logLines.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * A bot that follows the links of each page with BotRegex.matches and resolveUrl, at stage 1,
     * and records the pages it parsed. The pattern "never" matches no page.
     */
    public static class LinkBot extends BotWebThread {
        public static final HashMap<String, Pattern> LINKS = new HashMap<>();
        public static final List<String> parsed = java.util.Collections.synchronizedList(new ArrayList<>());

        static {
            LINKS.put("link", Pattern.compile("href=\"(?<href>[^\"]+)\""));
            LINKS.put("never", Pattern.compile("<never (?<href>[^>]+)>"));
        }

        public LinkBot() throws InterruptedException {
            super();
        }

        @Override
        protected void parseWebData() throws InterruptedException {
            parsed.add(item.getUrl().getPath() + " " + webData);
            checklist = new ArrayList<>();
            for (Properties link : BotRegex.matches(LINKS, List.of("href"), webData)) {
                checklist.add(new BotChecklistEntity(resolveUrl(link.getProperty("href")), null, null, getHttpReferer(1),
                                                     1, 0, 0, null, null, null, null, 0));
            }
        }
    }

    public interface BotFactory {
        BotWebThread create() throws InterruptedException;
    }

    /** Runs the bot run behind the licence with LinkBot threads. */
    public static boolean run(String... startUrls) throws Exception {
        return run(LinkBot::new, startUrls);
    }

    /** Runs the bot run behind the licence with the factory's threads. */
    public static boolean run(BotFactory factory, String... startUrls) throws Exception {
        ArrayList<URI> urls = new ArrayList<>();
        for (String url : startUrls) {
            urls.add(new URI(url));
        }
        return new BotBase() {
            @Override
            protected BotWebThread createWebThread() throws InterruptedException {
                return factory.create();
            }
        }.run(urls);
    }

    /** The status ordinal and end time of the current run. */
    public static Object[] runRow() throws SQLException {
        return query("SELECT rns_status, rns_end FROM runs_rns WHERE rns_id=?", BotRunEntity.getInstance().getRunId()).get(0);
    }

    public static boolean tableExists(String table) throws SQLException {
        return !query("SHOW TABLES LIKE '" + table + "'").isEmpty();
    }

    public interface Page {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** An HTTP server on 127.0.0.1 that counts requests per path. */
    public static HttpServer server(Page page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
            page.handle(exchange);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void send(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(DB_URL, "bots", "bots");
    }

    public static void execute(String sql, Object... params) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /** The rows of a query, each as an array of its columns. */
    public static List<Object[]> query(String sql, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The events of the current run, as "severity subject: detail". */
    public static List<String> events() throws SQLException {
        List<String> events = new ArrayList<>();
        for (Object[] row : query("SELECT evt_severity, evt_subject, evt_detail FROM events_evt WHERE evt_rns_id=? AND evt_task_id=? ORDER BY evt_id",
                                  BotRunEntity.getInstance().getRunId(), BotRunEntity.getInstance().getTaskId())) {
            events.add(BotEventSeverity.values()[((Number) row[0]).intValue()] + " " + row[1] + ": " + row[2]);
        }
        return events;
    }
}
