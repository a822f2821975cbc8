/*
 * Manages a per-run MySQL checklist table in which each row is a request to crawl, keyed by an md5
 * value and carrying a status of -1 (pending), 0 (checking) or 1 (checked). create and drop build
 * and remove the table, and prepareStatements writes the SQL for the run's table. Each checkPs
 * method prepares its statement on BotDao's local connection when it is missing or closed. Callers
 * must therefore call prepareStatements first and the matching checkPs method before using a
 * statement field. The first object constructed becomes the shared instance, and close releases
 * every cached statement.
 */
package com.evvavia.bots.base;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BotChecklistDao {

    /**
     * SQL texts built by prepareStatements; each one feeds the PreparedStatement field with the
     * same suffix.
     */
    protected String sIsChecklistFinished;
    protected String sGetChecklistItem;
    protected String sGetChecklistItemStage;
    protected String sInsertCheckItem;
    protected String sUpdateCheckingItem;
    protected String sUpdateCheckedItem;
    protected String sRemoveCheckedItem;

    /**
     * Cached statements; each stays null until its checkPs method runs, and is prepared again
     * after it has been closed.
     */
    protected PreparedStatement psIsChecklistFinished;
    protected PreparedStatement psGetChecklistItem;
    protected PreparedStatement psGetChecklistItemStage;
    protected PreparedStatement psInsertCheckItem;
    protected PreparedStatement psUpdateCheckingItem;
    protected PreparedStatement psUpdateCheckedItem;
    protected PreparedStatement psRemoveCheckedItem;

    /**
     * Only the first constructor call sets this; getInstance returns null before then.
     */
    protected static BotChecklistDao instance;

    public BotChecklistDao() {
        initialize();
    }

    protected final void initialize() {
        if (instance == null) {
            instance = this;
        }
    }

    public static BotChecklistDao getInstance() {
        return instance;
    }

    /**
     * For example, bot 7, job 3, task 12 gives checklist_7_3_12_chc; BotRunEntity must already
     * hold the run's ids.
     */
    protected String getTableName() {
        return "checklist_" + Long.toString(BotRunEntity.getInstance().getBotId()) + "_" + Long.toString(BotRunEntity.getInstance().getJobId()) + "_" + Long.toString(BotRunEntity.getInstance().getTaskId()) + "_chc";
    }

    public void create() throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException, InterruptedException {
        String table = getTableName();

        // Because chc_md5 is unique, inserting the same key again updates the existing row instead
        // of adding one. The index on status, stage and retry serves the per-stage query ordered
        // by retry.
        final String script = "CREATE TABLE IF NOT EXISTS `" + table + "` (\n"
                + "  `chc_md5` VARCHAR(32) NOT NULL COMMENT 'Md5 key computed from url, post-name-values, and cookies',\n"
                + "  `chc_url` VARCHAR(4096) NOT NULL COMMENT 'URL to be crawled by the run of the job of the bot',\n"
                + "  `chc_name_values` LONGTEXT DEFAULT NULL COMMENT 'Name value pairs for the HTTP POST method, e.g. name=value&name=value',\n"
                + "  `chc_cookies` MEDIUMTEXT DEFAULT NULL COMMENT 'Cookie name-value pairs, e.g.name=value,name=value',\n"
                + "  `chc_http_referer` VARCHAR(4096) DEFAULT NULL COMMENT 'HTTP-Referer header',\n"
                + "  `chc_extra_headers` MEDIUMTEXT DEFAULT NULL COMMENT 'Extra headers name-value pairs, e.g.name=value&name=value',\n"
                + "  `chc_stage` TINYINT UNSIGNED NOT NULL DEFAULT '0' COMMENT 'Stage of the URL, e.g. category stage, product stage',\n"
                + "  `chc_level` TINYINT UNSIGNED NOT NULL DEFAULT '0' COMMENT 'Level of the stage of the URL, e.g. second-level category of category stage',\n"
                + "  `chc_page` SMALLINT UNSIGNED NOT NULL DEFAULT '0' COMMENT 'Page number of the level of the stage of the URL, start from 0', \n"
                + "  `chc_id` BIGINT NULL COMMENT 'Id related to the URL, e.g. product Id, category Id',\n"
                + "  `chc_parent_id` BIGINT NULL COMMENT 'Parent id of the id',\n"
                + "  `chc_key` VARCHAR(256) NULL COMMENT 'Key related to the URL if there is not id', \n"
                + "  `chc_parent_key` VARCHAR(256) NULL COMMENT 'Parent key of the key', \n"
                + "  `chc_status` TINYINT(1) NOT NULL DEFAULT '-1' COMMENT '-1: not checked, 0: checking, 1: checked',\n"
                + "  `chc_retry` TINYINT UNSIGNED NOT NULL DEFAULT '0' COMMENT 'Number of retries for the URL', \n"
                + "  `chc_proxy` TINYINT UNSIGNED NULL COMMENT 'Whether to use specified proxy or proxy pool',\n"
                + "  UNIQUE INDEX (`chc_md5`),\n"
                + "  INDEX (`chc_status`),\n"
                + "  INDEX (`chc_status`, `chc_retry`),\n"
                + "  INDEX (`chc_status`, `chc_stage`, `chc_retry`)\n"
                + ") ENGINE=MyISAM DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci COMMENT='Checklist table';";

        int retry = 0;
        boolean failed = true;
        // At most three attempts. After each SQLException prepareLocal is called and its own
        // errors are ignored. Only the last failure is logged, and create then returns without
        // throwing.
        while (failed && retry <= 2) {
            try ( PreparedStatement ps = BotDao.getInstance().dbLocalConnection.prepareStatement(script)) {
                ps.execute();
                failed = false;
            } catch (SQLException ex) {
                retry++;

                if (retry > 2) {
                    BotBase.logger.warn("Failed to create " + table + " table, retry: " + retry + ex.toString());
                }

                try {
                    BotDao.getInstance().prepareLocal();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SQLException ex1) {
                }
            }
        }
    }

    public final synchronized void prepareStatements() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException, InterruptedException {
        String table = getTableName();

        // Returns a row while any entry is not yet checked, so an empty result means the checklist
        // is finished.
        sIsChecklistFinished = "SELECT chc_md5 FROM `" + table + "` WHERE chc_status<>1 LIMIT 0,1";

        // Picks one pending row with the lowest retry count; sGetChecklistItemStage does the same,
        // limited to the stage bound as its only parameter.
        sGetChecklistItem = "SELECT chc_md5,chc_url,chc_name_values,chc_cookies,chc_http_referer,chc_extra_headers,chc_stage,chc_level,chc_page,chc_id,chc_parent_id,chc_key,chc_parent_key,chc_retry,chc_proxy FROM `" + table + "` WHERE chc_status=-1 ORDER BY chc_retry LIMIT 0,1;";

        sGetChecklistItemStage = "SELECT chc_md5,chc_url,chc_name_values,chc_cookies,chc_http_referer,chc_extra_headers,chc_stage,chc_level,chc_page,chc_id,chc_parent_id,chc_key,chc_parent_key,chc_retry,chc_proxy FROM `" + table + "` WHERE chc_status=-1 AND chc_stage=? ORDER BY chc_retry LIMIT 0,1;";

        // Takes sixteen parameters. Parameters 1 to 13 are md5 through parent key, 14 is retry and
        // 15 is proxy, while status is fixed at -1. Parameter 16 is the retry written when the md5
        // already exists, and that update also resets the row to pending.
        sInsertCheckItem = "INSERT INTO `" + table + "` (`chc_md5`,`chc_url`,`chc_name_values`,`chc_cookies`,`chc_http_referer`,`chc_extra_headers`,`chc_stage`,`chc_level`,`chc_page`,`chc_id`,`chc_parent_id`,`chc_key`,`chc_parent_key`,`chc_status`,`chc_retry`,`chc_proxy`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,-1,?,?) ON DUPLICATE KEY UPDATE chc_status=-1,chc_retry=?;";

        // Status moves only from -1 to 0 here and from 0 to 1 in the next statement. The status
        // test in each WHERE makes a repeated or out-of-order call update zero rows.
        sUpdateCheckingItem = "UPDATE `" + table + "` SET chc_status=0 WHERE chc_md5=? AND chc_status=-1;";

        sUpdateCheckedItem = "UPDATE `" + table + "` SET chc_status=1 WHERE chc_md5=? AND chc_status=0;";

        // Deletes only rows that are checking or checked; a pending row with this md5 stays.
        sRemoveCheckedItem = "DELETE FROM `" + table + "` WHERE chc_md5=? AND chc_status<>-1;";
    }

    /**
     * Each checkPs method prepares only when its statement is null or closed, so calling it
     * repeatedly is harmless. Any SQLException reaches the caller, unlike the retrying create and
     * drop.
     */
    public void checkPsIsChecklistFinished() throws SQLException {
        if (psIsChecklistFinished == null || psIsChecklistFinished.isClosed()) {
            psIsChecklistFinished = BotDao.getInstance().dbLocalConnection.prepareStatement(sIsChecklistFinished);
        }
    }

    public void checkPsGetChecklistItem() throws SQLException {
        if (psGetChecklistItem == null || psGetChecklistItem.isClosed()) {
            psGetChecklistItem = BotDao.getInstance().dbLocalConnection.prepareStatement(sGetChecklistItem);
        }
    }

    public void checkPsGetChecklistItemStage() throws SQLException {
        if (psGetChecklistItemStage == null || psGetChecklistItemStage.isClosed()) {
            psGetChecklistItemStage = BotDao.getInstance().dbLocalConnection.prepareStatement(sGetChecklistItemStage);
        }
    }

    public void checkPsInsertCheckItem() throws SQLException {
        if (psInsertCheckItem == null || psInsertCheckItem.isClosed()) {
            psInsertCheckItem = BotDao.getInstance().dbLocalConnection.prepareStatement(sInsertCheckItem);
        }
    }

    public void checkPsUpdateCheckingItem() throws SQLException {
        if (psUpdateCheckingItem == null || psUpdateCheckingItem.isClosed()) {
            psUpdateCheckingItem = BotDao.getInstance().dbLocalConnection.prepareStatement(sUpdateCheckingItem);
        }
    }

    public void checkPsUpdateCheckedItem() throws SQLException {
        if (psUpdateCheckedItem == null || psUpdateCheckedItem.isClosed()) {
            psUpdateCheckedItem = BotDao.getInstance().dbLocalConnection.prepareStatement(sUpdateCheckedItem);
        }
    }

    public void checkPsRemoveCheckedItem() throws SQLException {
        if (psRemoveCheckedItem == null || psRemoveCheckedItem.isClosed()) {
            psRemoveCheckedItem = BotDao.getInstance().dbLocalConnection.prepareStatement(sRemoveCheckedItem);
        }
    }

    /**
     * Uses the same three-attempt retry as create; IF EXISTS makes dropping a missing table
     * succeed.
     */
    public void drop() throws InterruptedException {
        String table = getTableName();

        int retry = 0;
        boolean failed = true;
        while (failed && retry <= 2) {
            try ( PreparedStatement ps = BotDao.getInstance().dbLocalConnection.prepareStatement("DROP TABLE IF EXISTS `" + table + "`")) {
                ps.execute();
                failed = false;
            } catch (SQLException ex) {
                retry++;

                if (retry > 2) {
                    BotBase.logger.warn("Failed to drop " + table + " table, retry: " + retry + ex.toString());
                }

                try {
                    BotDao.getInstance().prepareLocal();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SQLException ex1) {
                }
            }
        }
    }

    /**
     * Each statement is closed in its own try, so a failure is logged and the remaining statements
     * are still closed; the table is left in place.
     */
    public void close() throws InterruptedException {
        try {
            if (psIsChecklistFinished != null && !psIsChecklistFinished.isClosed()) {
                psIsChecklistFinished.close();
            }
        } catch (SQLException ex) {
            BotBase.logger.warn("Failed to close is_checklist_finished " + ex.toString());
        }

        try {
            if (psGetChecklistItem != null && !psGetChecklistItem.isClosed()) {
                psGetChecklistItem.close();
            }
        } catch (SQLException ex) {
            BotBase.logger.warn("Failed to close get_checklist_item " + ex.toString());
        }

        try {
            if (psGetChecklistItemStage != null && !psGetChecklistItemStage.isClosed()) {
                psGetChecklistItemStage.close();
            }
        } catch (SQLException ex) {
            BotBase.logger.warn("Failed to close get_checklist_item_stage " + ex.toString());
        }

        try {
            if (psInsertCheckItem != null && !psInsertCheckItem.isClosed()) {
                psInsertCheckItem.close();
            }
        } catch (SQLException ex) {
            BotBase.logger.warn("Failed to close insert_checkitem " + ex.toString());
        }

        try {
            if (psUpdateCheckingItem != null && !psUpdateCheckingItem.isClosed()) {
                psUpdateCheckingItem.close();
            }
        } catch (SQLException ex) {
            BotBase.logger.warn("Failed to close update_checkingitem " + ex.toString());
        }

        try {
            if (psUpdateCheckedItem != null && !psUpdateCheckedItem.isClosed()) {
                psUpdateCheckedItem.close();
            }
        } catch (SQLException ex) {
            BotBase.logger.warn("Failed to close update_checkeditem " + ex.toString());
        }

        try {
            if (psRemoveCheckedItem != null && !psRemoveCheckedItem.isClosed()) {
                psRemoveCheckedItem.close();
            }
        } catch (SQLException ex) {
            BotBase.logger.warn("Failed to close remove_checkeditem " + ex.toString());
        }
    }
}
