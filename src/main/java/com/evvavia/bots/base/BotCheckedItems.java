/*
 * Keeps a per-run MySQL table of (group, parent, item) keys so a bot can record which items it has
 * already handled and tell when one repeats. The first object constructed becomes the shared
 * instance. create builds the table, and prepareStatements must run before insert because insert
 * prepares its statement from sInsert. Each database step uses BotDao's local connection and
 * retries up to three times, calling prepareLocal between attempts.
 */
package com.evvavia.bots.base;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BotCheckedItems {

    /**
     * Chooses BIGINT UNSIGNED (true) or VARCHAR(166) (false) for the parent and item columns, and
     * which kind of zero insert puts in place of a null id.
     */
    protected boolean isParentIdLong;
    protected boolean isItemIdLong;

    protected String sInsert;
    
    protected PreparedStatement psInsert;
    
    /**
     * Only the first constructor call sets this; later objects do not replace it, and getInstance
     * returns null until one exists.
     */
    protected static BotCheckedItems instance;
    
    public BotCheckedItems(boolean isParentIdLong, boolean isItemIdLong) {
        initialize();
        
        this.isParentIdLong = isParentIdLong;
        this.isItemIdLong = isItemIdLong;
    }
    
    protected final void initialize() {
        if(instance == null) {
            instance = this;
        }
    }
    
    public static BotCheckedItems getInstance() {
        return instance;
    }
    
    /**
     * Built from the current run's ids, so bot 7, job 3, task 12 gives checked_7_3_12_chc;
     * BotRunEntity must already be set.
     */
    protected String getTableName() {
        return "checked_" + Long.toString(BotRunEntity.getInstance().getBotId()) + "_" + Long.toString(BotRunEntity.getInstance().getJobId()) + "_" + Long.toString(BotRunEntity.getInstance().getTaskId()) + "_chc";
    }
    
    public void create() throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException, InterruptedException {
        String table = getTableName();

        // The composite primary key makes a repeated (group, parent, item) triple a duplicate,
        // which is what lets insert report whether an item is new.
        final String script = 
                "CREATE TABLE IF NOT EXISTS `" + table + "` ("
                + "`chc_group` INT UNSIGNED NOT NULL DEFAULT 1,"
                + "`chc_parent` " + (isParentIdLong ? "BIGINT UNSIGNED" : "VARCHAR(166)") + " NOT NULL,"
                + "`chc_item` " + (isItemIdLong ? "BIGINT UNSIGNED" : "VARCHAR(166)") + " NOT NULL,"
                + "PRIMARY KEY (`chc_group`,`chc_parent`,`chc_item`)"
                + ") ENGINE=MyISAM DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";

        int retry = 0;
        boolean failed = true;
        // At most three attempts, each SQLException counting as one retry; only the third failure
        // is logged, prepareLocal errors are ignored, and after the last failure the method
        // returns without throwing.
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

        // Only the SQL text is built here; INSERT IGNORE turns a duplicate key into zero affected
        // rows instead of an error.
        sInsert = "INSERT IGNORE INTO `" + table + "` (chc_group, chc_parent, chc_item) VALUES (?,?,?)";
    }
    
    public synchronized boolean insert(Integer groupId, Object parentId, Object itemId) throws InterruptedException {
        // Both columns are NOT NULL, so a null id becomes 0L or "0" to match the column type.
        if(parentId == null) {
            if(isParentIdLong) {
                parentId = 0l;
            } else {
                parentId = "0";
            }
        }
        if(itemId == null) {
            if(isItemIdLong) {
                itemId = 0l;
            } else {
                itemId = "0";
            }
        }
        boolean inserted = false;

        int retry = 0;
        boolean failed = true;
        while (failed && retry <= 2) {
            try {
                if (psInsert == null || psInsert.isClosed()) {
                    psInsert = BotDao.getInstance().dbLocalConnection.prepareStatement(sInsert);
                }

                // A null groupId fails unboxing inside the try and is caught as a
                // NullPointerException, so it is retried like a database error and ends with
                // false.
                psInsert.setInt(1, groupId);
                psInsert.setObject(2, parentId);
                psInsert.setObject(3, itemId);
                // True only when a row was added; a triple that is already stored gives 0 rows and
                // false.
                inserted = psInsert.executeUpdate() > 0;
                failed = false;
            } catch (SQLException | NullPointerException ex) {
                retry++;

                if (retry > 2) {
                    BotBase.logger.warn("Failed to insert item in " + getTableName() + " table, retry: " + retry + " " + ex.toString());
                }

                try {
                    BotDao.getInstance().prepareLocal();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SQLException ex1) {
                }
            }
        }

        return inserted;
    }
    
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
     * Closes only the cached insert statement; the table stays until drop, and a failure to close
     * is logged rather than thrown.
     */
    public void close() throws InterruptedException {
        try {
            if (psInsert != null && !psInsert.isClosed()) {
                psInsert.close();
            }
        } catch (SQLException ex) {
            BotBase.logger.warn("Failed to close insert statement " + ex.toString());
        }
    }
}
