package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One run whose bot uses the helpers that bot programs call from their hooks.
 */
public class BotHooksTest {

    static final ConcurrentHashMap<String, Object> seen = new ConcurrentHashMap<>();
    static HttpServer server;

    static class HookBot extends BotWebThread {
        HookBot() throws InterruptedException {
            super();
        }

        @Override
        protected void parseWebData() throws InterruptedException {
            seen.put("insert new", BotCheckedItems.getInstance().insert(1, 7L, "item-a"));
            seen.put("insert again", BotCheckedItems.getInstance().insert(1, 7L, "item-a"));
            seen.put("insert other item", BotCheckedItems.getInstance().insert(1, 7L, "item-b"));
            try {
                seen.put("checked table during the run", BotTestSupport.tableExists("checked_1_1_604_chc"));
                CallableStatement cs = BotDao.getInstance().getLocalProcedure("double_it");
                cs.setInt(1, 21);
                try (ResultSet rs = cs.executeQuery()) {
                    rs.next();
                    seen.put("procedure", rs.getInt(1));
                }
            } catch (SQLException ex) {
                seen.put("procedure", ex.toString());
            }
            HashMap<String, Pattern> title = new HashMap<>();
            title.put("title", Pattern.compile("<title>(?<title>[^<]+)</title>"));
            title.put("price", Pattern.compile("price: (?<title>\\d+)"));
            seen.put("match", BotRegex.match(title, List.of("title"), webData));
            HashMap<String, Pattern> items = new HashMap<>();
            items.put("item", Pattern.compile("<li id=\"(?<id>\\d+)\">(?<name>[^<]+)</li>"));
            ArrayList<String> names = new ArrayList<>();
            for (Properties p : BotRegex.matches(items, List.of("id", "name"), webData)) {
                names.add(p.getProperty("id") + "=" + p.getProperty("name"));
            }
            seen.put("matches", names);
        }
    }

    @BeforeClass
    public static void run() throws Exception {
        server = BotTestSupport.server(exchange -> BotTestSupport.send(exchange,
                "<title>Shop</title><ul><li id=\"1\">tea</li><li id=\"2\">milk</li></ul>"));
        BotTestSupport.execute("DROP PROCEDURE IF EXISTS double_it");
        BotTestSupport.execute("CREATE PROCEDURE double_it(IN p INT) SELECT p * 2");
        BotTestSupport.settings("task_id=604", "local.double_it={call double_it(?)}");
        new BotCheckedItems(true, false);
        assertTrue(BotTestSupport.run(HookBot::new, "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void checkedItemsHaveTheirTableForTheRun() throws Exception {
        assertEquals(true, seen.get("checked table during the run"));
        assertEquals(true, seen.get("insert new"));
        assertEquals(false, seen.get("insert again"));
        assertEquals(true, seen.get("insert other item"));
        assertFalse(BotTestSupport.tableExists("checked_1_1_604_chc"));
    }

    @Test
    public void aLocalProcedureFromTheSettingsRuns() {
        assertEquals(42, seen.get("procedure"));
    }

    @Test
    public void regexHelpersGiveNamedGroupsAndWarnOfPatternsNeverMatched() throws Exception {
        Properties title = (Properties) seen.get("match");
        assertEquals("Shop", title.getProperty("title"));
        assertEquals(List.of("1=tea", "2=milk"), seen.get("matches"));
        List<String> warnings = new ArrayList<>();
        for (String event : BotTestSupport.events()) {
            if (event.startsWith("WARNING BotBase - pattern never matched")) {
                warnings.add(event);
            }
        }
        assertEquals(List.of("WARNING BotBase - pattern never matched: price"), warnings);
    }
}
