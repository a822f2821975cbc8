/*
 * Builds QA tables for bot 61 with five constrains and eight comparators and seeds an earlier bot
 * run whose statistic holds 10 for key 002_00_07. It then runs RowBot on three CSV lines. It
 * checks each stored value and report code, that the statistic row is invalid, and the colours in
 * the HTML QA event.
 */
package com.evvavia.bots.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvavia.bots.base.BotRunEntity;
import com.evvavia.bots.base.BotTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;

public class QaReportTest {

    @Test
    public void aRunSavesItsQaStatisticAndReportsWarningsAndErrors() throws Exception {
        // Constrain 3 groups price rows by category, and constrain 4 takes the minimum price per
        // name, as the matching QaGroup types 20 and 23 do in QaRulesTest. Each key is the
        // constrain id, value type and math type of its comparator, for example {2, 0, 7} gives
        // 002_00_07.
        QaTestSupport.createTables(61,
                new Object[][] {{1, "price", 0, null, null}, {2, "name", 0, null, null}, {3, "category", 5, "price", 20},
                                {4, "name", 5, "price", 23}, {5, "price", 1, null, 0}},
                new Object[][] {
                    {1, 0, 0, 0, 0, -1, 2},   // passes: 3 prices, not fewer than 2
                    {1, 1, 3, 0, 0, 0, 1},    // warns: 1 null price
                    {2, 2, 0, 0, 0, -1, 5},   // fails: 3 names, fewer than 5
                    {3, 4, 2, 0, 0, -1, 10},  // group: the largest category has 2 prices, not more than 10
                    {2, 0, 7, 0, 0, 0, 0.5},  // previous run: 10 names then 3 now, a decrease over 50%
                    {4, 3, 0, 0, 0, -1, 1},   // group: the smallest of the names' smallest prices, 5 (name b has none), not below 1
                    {5, 3, 0, 0, 0, 0, 1},    // the null prices have no minimum: warns
                    {5, 3, 8, 1, 0, 0, 1}},   // nor a ratio to the prices' total: warns
                "001_00_00", "001_01_03", "002_02_00", "003_04_02", "002_00_07", "004_03_00", "005_03_00", "005_03_08");
        // This earlier run gives the decrease comparator its previous value. The names fall from
        // 10 to 3, a 70% drop, which is over the 0.5 limit, so that comparator stores its report
        // 0.
        BotTestSupport.execute("INSERT INTO bot_runs_btrns (btrns_bot_id, btrns_job_id, btrns_task_id, btrns_rns_id, btrns_rns_start) VALUES (61, 1, 601, 0, '2026-01-02 03:04:05')");
        long earlier = ((Number) BotTestSupport.query("SELECT MAX(btrns_id) FROM bot_runs_btrns").get(0)[0]).longValue();
        BotTestSupport.execute("INSERT INTO qa_statistic_61_1_qst (qst_btrns_id, qst_is_valid, qst_002_00_07) VALUES (?, 1, 10)", earlier);
        HttpServer server = BotTestSupport.server(exchange -> BotTestSupport.send(exchange, "a,5,x\nb,,x\nc,7,y"));
        BotTestSupport.settings("bot_id=61", "task_id=601");

        assertTrue(BotTestSupport.run(QaTestSupport.RowBot::new, "http://127.0.0.1:" + server.getAddress().getPort() + "/"));

        Object[] row = BotTestSupport.query("SELECT qst_is_valid, qst_001_00_00, qst_001_00_00_report, qst_001_01_03, qst_001_01_03_report, qst_002_02_00, qst_002_02_00_report,"
                + " qst_003_04_02, qst_003_04_02_report, qst_002_00_07, qst_002_00_07_report FROM qa_statistic_61_1_qst WHERE qst_btrns_id=?",
                BotRunEntity.getInstance().getBotRunId()).get(0);
        // A passing comparator stores 1, and a failing or warning one stores its own report code
        // (-1 or 0). The name count of 3 falls below 5 and stores -1, which makes qst_is_valid
        // false. The largest category, x, holds 2 rows.
        assertEquals("[false, 3.0, 1, 1.0, 0, 3.0, -1, 2.0, 1, 3.0, 0]", java.util.Arrays.toString(row));
        // The minimum over the names' minimum prices is 5, from a's 5 and c's 7. The null-price
        // constrain has no values for a minimum or a ratio, so it stores null with report 0.
        assertEquals("[5.0, 1, null, 0, null, 0]", java.util.Arrays.toString(BotTestSupport.query("SELECT qst_004_03_00, qst_004_03_00_report,"
                + " qst_005_03_00, qst_005_03_00_report, qst_005_03_08, qst_005_03_08_report FROM qa_statistic_61_1_qst WHERE qst_btrns_id=?",
                BotRunEntity.getInstance().getBotRunId()).get(0)));
        List<String> events = BotTestSupport.events();
        // The first event whose severity is QA carries the HTML report.
        String report = events.stream().filter(e -> e.startsWith("QA ")).findFirst().get();
        assertTrue(report, report.contains("<td style=\"background-color:red\">3.0</td>"));
        assertTrue(report, report.contains("<td style=\"background-color:yellow\">1.0</td>"));
        // The earlier run's start time must appear in a green row.
        assertTrue(report, report.contains("<tr style=\"background-color:green\"><td>2026-01-02 03:04:05</td>"));
        server.stop(0);
    }
}
