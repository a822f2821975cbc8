/*
 * Creates per-bot QA tables by copying bot 1's table layouts, adds a value column and a report
 * column for each statistic key, and fills in the constrain and comparator rows. RowBot splits
 * each fetched page into CSV lines and passes each line to QaStatistic as a map of name, price and
 * category.
 */
package com.evvavia.bots.qa;

import com.evvavia.bots.base.BotTestSupport;
import com.evvavia.bots.base.BotWebThread;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * QA tables of a test bot of its own (job 1), and a bot that feeds the QA statistic one row per
 * page line "name,price,category" (an empty field is null).
 */
public final class QaTestSupport {

    /** Comparator rows: constrain id, value type, math type, ratio constrain, its value type, report, value. */
    public static void createTables(long bot, Object[][] constrains, Object[][] comparators, String... keys) throws SQLException {
        // The constrain and comparator tables are per bot, and the statistic table is per bot and
        // job 1.
        String cns = "qa_constrains_" + bot + "_qcns", cmp = "qa_comparators_" + bot + "_qcmp", qst = "qa_statistic_" + bot + "_1_qst";
        // The tables are dropped first because CREATE TABLE ... LIKE fails when the table already
        // exists.
        for (String table : new String[] {cns, cmp, qst}) {
            BotTestSupport.execute("DROP TABLE IF EXISTS " + table);
        }
        BotTestSupport.execute("CREATE TABLE " + cns + " LIKE qa_constrains_1_qcns");
        BotTestSupport.execute("CREATE TABLE " + cmp + " LIKE qa_comparators_1_qcmp");
        BotTestSupport.execute("CREATE TABLE " + qst + " LIKE qa_statistic_1_1_qst");
        for (String key : keys) {
            // A key such as 001_01_03 adds qst_001_01_03 as a DOUBLE and qst_001_01_03_report as
            // an INT, the columns the tests read back.
            BotTestSupport.execute("ALTER TABLE " + qst + " ADD qst_" + key + " DOUBLE NULL, ADD qst_" + key + "_report INT NULL");
        }
        for (Object[] row : constrains) {
            // Each row array becomes the statement's parameters, bound in the order of the five
            // listed columns.
            BotTestSupport.execute("INSERT INTO " + cns + " (qcns_id, qcns_column, qcns_cnst_id, qcns_clm_2, qcns_cnsmt_id) VALUES (?,?,?,?,?)", row);
        }
        for (Object[] row : comparators) {
            BotTestSupport.execute("INSERT INTO " + cmp + " (qcmp_qcns_id, qcmp_cmpvt_id, qcmp_cmpmt_id, qcmp_cmpcn_id, qcmp_cmpcnvt_id, qcmp_cmprp_id, qcmp_value) VALUES (?,?,?,?,?,?,?)", row);
        }
    }

    public static class RowBot extends BotWebThread {
        public RowBot() throws InterruptedException {
            super();
        }

        @Override
        protected void parseWebData() throws InterruptedException {
            for (String line : webData.split("\n")) {
                // The -1 limit keeps trailing empty fields: "b,," splits to three fields instead
                // of one, so fields[2] stays in range.
                String[] fields = line.split(",", -1);
                HashMap<String, Object> row = new HashMap<>();
                row.put("name", fields[0].isEmpty() ? null : fields[0]);
                // An empty price becomes null. Any other text must parse as an integer, or
                // Integer.valueOf throws.
                row.put("price", fields[1].isEmpty() ? null : Integer.valueOf(fields[1]));
                row.put("category", fields[2].isEmpty() ? null : fields[2]);
                // The three-line page gives three rows, and b's price is null.
                QaStatistic.getInstance().read(row);
            }
        }
    }
}
