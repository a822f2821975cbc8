/*
 * Stores and reads a bot's run bookkeeping over three JDBC connections. A central database holds
 * run records, task status and events. A local database holds the run link, the crawl checklist,
 * web statistics and the QA tables. A proxy database holds the proxy pools. The constructor
 * registers the first instance as the shared one, builds the connection back-off from
 * configuration and opens the local connection, which then stays open, while the methods that use
 * the central or proxy connection open it at their start and close it once they succeed. Most
 * database calls run in a loop of up to three attempts that reconnects between attempts, and run
 * identifiers come from the shared BotRunEntity, so getRun has to fill them before the run, event,
 * statistic and QA writes use them.
 */
package com.evvavia.bots.base;

import com.evvavia.bots.qa.QaComparator;
import com.evvavia.bots.qa.QaConstrain;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds the three connections and a cache of local callable statements; SQL text is looked up in
 * BotConfig maps by procedure name, and run identifiers are read from BotRunEntity on each call.
 */
public class BotDao {

    /**
     * Per-subject cap used by saveEvent: at most this many events with the same subject are
     * written during the life of this object, and later ones are only counted.
     */
    public static final int MAX_EVENTS = 10;

    /**
     * Opened by prepareCentral at the start of each central operation and closed by
     * closeCentralConnection when it finishes successfully, so it is normally closed between
     * calls.
     */
    protected Connection dbCentralConnection;
    /**
     * Opened in the constructor and kept open; local operations use it directly and only reconnect
     * through prepareLocal after a failed attempt.
     */
    protected Connection dbLocalConnection;
    /**
     * Opened by prepareProxy in getProxies and markProxy and closed again at the end of each of
     * them.
     */
    protected Connection dbProxyConnection;
    /**
     * Callable statements prepared on the local connection, keyed by the names of the configured
     * local procedure map; each statement is closed and the map emptied whenever prepareLocal or
     * closeLocalConnection runs.
     */
    protected HashMap<String, CallableStatement> localProcedures;
    /**
     * Number of saveEvent calls per subject, including calls that were dropped for exceeding
     * MAX_EVENTS; entries are never removed or reset.
     */
    protected HashMap<String, Integer> eventCounter;

    /**
     * Shared instance returned by getInstance; set by the first constructor call and kept
     * afterwards, even when more objects are built.
     */
    protected static BotDao instance;

    /**
     * Back-off policy used only by the three prepare methods to decide how long to sleep between
     * connection attempts.
     */
    protected BotSleepingTime sleepingTime;

    public BotDao() throws ClassNotFoundException,
                           InstantiationException,
                           IllegalAccessException,
                           SQLException,
                           InterruptedException {
        // Registration comes first, so getInstance already returns this object even if a later
        // step of the constructor throws.
        initialize();
        // Builds the back-off from the configured method, base and step; prepareLocal below sleeps
        // through it on failure, so it has to exist before that call.
        sleepingTime = BotSleepingTimeFactory.getSleepingTimeMethod(BotConfig.getInstance().getDbRetry().getMethod(),
                                                                    BotConfig.getInstance().getDbRetry().getBase(),
                                                                    BotConfig.getInstance().getDbRetry().getStep());
        // Both maps must exist before prepareLocal, which reads localProcedures on every call.
        eventCounter = new HashMap<String, Integer>();
        localProcedures = new HashMap<String, CallableStatement>();
        // Opens the local connection under the connection retry policy; if all retries fail, the
        // SQLException leaves the constructor.
        prepareLocal();
        // The new object is not kept here; the checklist methods below reach a checklist DAO only
        // through BotChecklistDao.getInstance(), and this construction happens after the local
        // connection exists.
        new BotChecklistDao();
    }

    // *************************************************************************
    // Initialize class (singleton pattern)
    // *************************************************************************
    protected final void initialize() {
        // Only the first constructed object is registered; later constructions leave instance
        // unchanged.
        if (instance == null) {
            instance = this;
        }
    }

    // *************************************************************************
    // Return instance (singleton pattern)
    // *************************************************************************
    public static BotDao getInstance() {
        // Returns null until a BotDao has been constructed.
        return instance;
    }

    // *************************************************************************
    // Prepare central connection
    // *************************************************************************
    protected final void prepareCentral() throws ClassNotFoundException,
                                                    InstantiationException,
                                                    IllegalAccessException,
                                                    SQLException,
                                                    InterruptedException {
        // Connection retry loop: the counter grows on each failed attempt, a warning is logged
        // only when it equals the configured retry count, and the exception is rethrown once it
        // exceeds that count. With a configured count of 3 there are four attempts in all: a
        // warning after the third failure and a throw on the fourth. With 0 the first failure is
        // thrown at once, without sleeping.
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                // An open connection is kept as it is, so calling this while connected costs only
                // the isClosed check.
                if ((dbCentralConnection == null) || dbCentralConnection.isClosed()) {
                    dbCentralConnection = BotDbConnection.getConnection(BotConfig.getInstance().getDbCentral());
                }
                failed = false;
            } catch (SQLException sex) {
                retry++;
                if (retry > BotConfig.getInstance().getDbRetry().getRetry()) {
                    throw sex;
                }
                if (retry == BotConfig.getInstance().getDbRetry().getRetry()) {
                    BotBase.logger.warn("Central database connection retry: " + retry);
                }
                // The sleep length comes from the back-off for this retry number; an interrupt
                // ends the loop with InterruptedException.
                Thread.sleep(sleepingTime.getSleepingTime(retry));
            }
        }
    }

    // *************************************************************************
    // Close cached local procedures and prepare local connection
    // *************************************************************************
    protected final void prepareLocal() throws ClassNotFoundException,
                                                    InstantiationException,
                                                    IllegalAccessException,
                                                    SQLException,
                                                    InterruptedException {
        // Every cached statement is closed on each call, even when the connection is still open
        // and gets reused, so a CallableStatement obtained earlier from getLocalProcedure cannot
        // be used after this runs.
        if (!localProcedures.isEmpty()) {
            for (String key : localProcedures.keySet()) {
                CallableStatement cs = localProcedures.get(key);
                // Close failures are swallowed, so one bad statement cannot stop the others from
                // being closed or the reconnect from running.
                try {
                    if ((cs != null) && !cs.isClosed()) {
                        cs.close();
                    }
                } catch (SQLException ex) {}
            }
            // Clearing after the loop, not inside it, keeps the map unchanged while its key set is
            // iterated; getLocalProcedure prepares new statements on demand afterwards.
            localProcedures.clear();
        }
        // Same retry, warning and back-off rules as prepareCentral, applied to the local
        // connection.
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                if ((dbLocalConnection == null) || dbLocalConnection.isClosed()) {
                    dbLocalConnection = BotDbConnection.getConnection(BotConfig.getInstance().getDbLocal());
                }
                failed = false;
            } catch (SQLException sex) {
                retry++;
                if (retry > BotConfig.getInstance().getDbRetry().getRetry()) {
                    throw sex;
                }
                if (retry == BotConfig.getInstance().getDbRetry().getRetry()) {
                    BotBase.logger.warn("Local database connection retry: " + retry);
                }
                Thread.sleep(sleepingTime.getSleepingTime(retry));
            }
        }
    }

    // *************************************************************************
    // Prepare proxy connection
    // *************************************************************************
    protected final void prepareProxy() throws ClassNotFoundException,
                                                    InstantiationException,
                                                    IllegalAccessException,
                                                    SQLException,
                                                    InterruptedException {
        // Same retry, warning and back-off rules as prepareCentral, applied to the proxy
        // connection.
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                if ((dbProxyConnection == null) || dbProxyConnection.isClosed()) {
                    dbProxyConnection = BotDbConnection.getConnection(BotConfig.getInstance().getDbProxy());
                }
                failed = false;
            } catch (SQLException sex) {
                retry++;
                if (retry > BotConfig.getInstance().getDbRetry().getRetry()) {
                    throw sex;
                }
                if (retry == BotConfig.getInstance().getDbRetry().getRetry()) {
                    BotBase.logger.warn("Proxy database connection retry: " + retry);
                }
                Thread.sleep(sleepingTime.getSleepingTime(retry));
            }
        }
    }

    // *************************************************************************
    // Return local procedure
    // *************************************************************************
    public final CallableStatement getLocalProcedure(String key) throws SQLException {
        // The cache is checked first, so repeated calls with one key share a single
        // CallableStatement, and parameter values set by an earlier caller stay in force until
        // overwritten.
        CallableStatement cs = localProcedures.get(key);
        if ((cs == null) || cs.isClosed()) {
            // A missing or closed entry is prepared on the current local connection from the
            // configured SQL for the key and cached; there is no retry here, so a failing
            // connection reaches the caller as SQLException.
            cs = dbLocalConnection.prepareCall((String) BotConfig.getInstance().getLocalProcedures().get(key));
            localProcedures.put(key, cs);
        }
        return cs;
    }

    // *************************************************************************
    // Close central connection
    // *************************************************************************
    public final void closeCentralConnection() throws SQLException {
        // A null or already closed connection is skipped, so closing twice does nothing.
        if ((dbCentralConnection != null) && !dbCentralConnection.isClosed()) {
            dbCentralConnection.close();
        }
    }

    // *************************************************************************
    // Close proxy connection
    // *************************************************************************
    public final void closeProxyConnection() throws SQLException {
        // A null or already closed connection is skipped, so closing twice does nothing.
        if ((dbProxyConnection != null) && !dbProxyConnection.isClosed()) {
            dbProxyConnection.close();
        }
    }

    // *************************************************************************
    // Close local connection and procedures
    // *************************************************************************
    public final void closeLocalConnection() throws SQLException {
        // Cached statements are closed before the connection, ignoring per-statement errors, and
        // the cache is emptied so later getLocalProcedure calls prepare new ones.
        if (!localProcedures.isEmpty()) {
            for (String key : localProcedures.keySet()) {
                CallableStatement cs = localProcedures.get(key);
                try {
                    if ((cs != null) && !cs.isClosed()) {
                        cs.close();
                    }
                } catch (SQLException ex) {}
            }
            localProcedures.clear();
        }
        if ((dbLocalConnection != null) && !dbLocalConnection.isClosed()) {
            dbLocalConnection.close();
        }
    }
    
    // *************************************************************************
    // Get actual/resumed run details
    // *************************************************************************
    public final void getRun() throws ClassNotFoundException,
                                      InstantiationException,
                                      IllegalAccessException,
                                      SQLException,
                                      InterruptedException {
        // A resumed run reloads its ids and start time from the local database. A new run first
        // gets a run id from the central database and then a bot-run id from the local one, in
        // that order because insert_bot_run takes the central run id as a parameter.
        if (BotRunEntity.getInstance().getIsResume()) {
            // Operation retry: up to three attempts. A warning is logged after the second failure
            // and the exception is rethrown after the third, and between attempts prepareLocal
            // reopens the connection if it is closed, which also empties the procedure cache.
            int retry = 0;
            boolean failed = true;
            while (failed) {
                try {
                    // A new statement is prepared for each attempt and closed by
                    // try-with-resources instead of using the cached one from getLocalProcedure.
                    try (CallableStatement cs = dbLocalConnection.prepareCall((String) BotConfig.getInstance().getLocalProcedures().get("get_resumed_run"));) {
                    	// Parameters 1 to 3 identify the run by bot, job and task id.
                    	cs.setLong(1, BotRunEntity.getInstance().getBotId());
                        cs.setLong(2, BotRunEntity.getInstance().getJobId());
                        cs.setLong(3, BotRunEntity.getInstance().getTaskId());
                        try (ResultSet rs = cs.executeQuery();) {
                            // Only the first row is read. If there is none, the entity keeps its
                            // previous values and the call still counts as a success. The third
                            // column must hold a non-null timestamp, which is stored as epoch
                            // milliseconds.
                            if (rs.next()) {
                                BotRunEntity.getInstance().setBotRunId(rs.getLong(1));
                                BotRunEntity.getInstance().setRunId(rs.getLong(2));
                                BotRunEntity.getInstance().setRunDate(rs.getTimestamp(3).getTime());
                            }
                            // Set only after the query and the row handling ran without error, so
                            // any SQLException before it leads to another attempt.
                            failed = false;
                        }
                    }
                } catch (SQLException sex) {
                    retry++;
                    if (retry > 2) {
                        throw sex;
                    }
                    if (retry == 2) {
                        BotBase.logger.warn("Local database get_resumed_run failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                    }
                    prepareLocal();
                }
            }
        } else {
            // The central connection is opened before the loop because the insert uses it
            // directly; the prepareCentral call in the catch only reconnects.
            prepareCentral();
            int retry = 0;
            boolean failed = true;
            while (failed) {
                try {
                    try (CallableStatement cs = dbCentralConnection.prepareCall((String) BotConfig.getInstance().getCentralProcedures().get("insert_run"));) {
	                    cs.setLong(1, BotRunEntity.getInstance().getBotId());
	                    cs.setLong(2, BotRunEntity.getInstance().getJobId());
	                    cs.setLong(3, BotRunEntity.getInstance().getTaskId());
	                    // The run start is passed as a java.util.Date built from the entity's
	                    // epoch milliseconds.
	                    cs.setObject(4, new Date(BotRunEntity.getInstance().getRunDate()));
	                    cs.setLong(5, BotRunEntity.getInstance().getServerId());
	                    try (ResultSet rs = cs.executeQuery();) {
	                        // Without a returned row, runId keeps whatever value the entity
	                        // already held, and insert_bot_run below still uses it.
	                        if (rs.next()) {
	                                BotRunEntity.getInstance().setRunId(rs.getLong(1));
	                        }
	                        failed = false;
	                    }
                    }
                } catch (SQLException sex) {
                    retry++;
                    if (retry > 2) {
                        throw sex;
                    }
                    if (retry == 2) {
                        BotBase.logger.warn("Central database insert_run failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                    }
                    // prepareCentral has its own back-off loop, so a single failed attempt here
                    // can wait through several connection retries before the next insert attempt.
                    prepareCentral();
                }
            }
            // Closed as soon as the run id is known, because only the local insert follows.
            closeCentralConnection();
            
            // Both counters are reset, so the local insert gets its own three attempts.
            retry = 0;
            failed = true;
            while (failed) {
                try {
                    try (CallableStatement cs = dbLocalConnection.prepareCall((String) BotConfig.getInstance().getLocalProcedures().get("insert_bot_run"));) {
	                    cs.setLong(1, BotRunEntity.getInstance().getBotId());
	                    cs.setLong(2, BotRunEntity.getInstance().getJobId());
	                    cs.setLong(3, BotRunEntity.getInstance().getTaskId());
	                    // Links the local bot run to the central run id obtained above.
	                    cs.setLong(4, BotRunEntity.getInstance().getRunId());
	                    cs.setObject(5, new Date(BotRunEntity.getInstance().getRunDate()));
	                    try (ResultSet rs = cs.executeQuery();) {
	                        if (rs.next()) {
	                            // This id is the bot-run id that saveWebStatistic and qaSaveData
	                            // later write with their rows.
	                            BotRunEntity.getInstance().setBotRunId(rs.getLong(1));
	                        }
	                        failed = false;
	                    }
                    }
                } catch (SQLException sex) {
                    retry++;
                    if (retry > 2) {
                        throw sex;
                    }
                    if (retry == 2) {
                        BotBase.logger.warn("Local database insert_bot_run failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                    }
                    prepareLocal();
                }
            }
        }
    }
    
    // *************************************************************************
    // Update run
    // *************************************************************************
    public final void updateRun(BotRunStatus status) throws ClassNotFoundException,
                                                            InstantiationException,
                                                            IllegalAccessException,
                                                            SQLException,
                                                            InterruptedException {
        // Opened per call; if all three attempts fail, the exception skips the close at the end
        // and the connection stays as it is.
        prepareCentral();
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (CallableStatement cs = dbCentralConnection.prepareCall((String) BotConfig.getInstance().getCentralProcedures().get("update_run"));) {
                    cs.setLong(1, BotRunEntity.getInstance().getBotId());
                    cs.setLong(2, BotRunEntity.getInstance().getJobId());
                    cs.setLong(3, BotRunEntity.getInstance().getTaskId());
                    cs.setLong(4, BotRunEntity.getInstance().getRunId());
                    // The end time is taken inside each attempt, so a retried update reports the
                    // time of its own attempt.
                    long endDatetime = System.currentTimeMillis();
                    // The end time is sent as a string formatted to seconds by BotDateFormat,
                    // while getRun passes the start as a Date object.
                    cs.setObject(5, BotDateFormat.getDateFormat(BotDateFormatType.SECOND).format(new Date(endDatetime)));
                    // Duration in hours: elapsed milliseconds divided by 3,600,000. A run that
                    // started 5,400,000 ms before the end is stored as 1.5.
                    double duration = (endDatetime - BotRunEntity.getInstance().getRunDate()) / 3600000d;
                    cs.setDouble(6, duration);
                    // The status is stored by enum position, so reordering BotRunStatus changes
                    // the meaning of stored codes.
                    cs.setInt(7, status.ordinal());
                    cs.execute();
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Central database updateRun failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareCentral();
            }
        }
        // Reached only when the update succeeded.
        closeCentralConnection();
    }

    // *************************************************************************
    // Get task status
    // *************************************************************************
    public final boolean getTaskStatus() throws ClassNotFoundException,
                                                      InstantiationException,
                                                      IllegalAccessException,
                                                      SQLException,
                                                      InterruptedException {
        prepareCentral();
        // Stays false when no returned row belongs to this server.
        boolean running = false;
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (CallableStatement cs = dbCentralConnection.prepareCall((String) BotConfig.getInstance().getCentralProcedures().get("get_task_status"));) {
                    cs.setLong(1, BotRunEntity.getInstance().getBotId());
                    cs.setLong(2, BotRunEntity.getInstance().getJobId());
                    cs.setLong(3, BotRunEntity.getInstance().getTaskId());
                    try (ResultSet rs = cs.executeQuery();) {
                        // All rows are scanned; the flag comes from the row whose second column
                        // equals this server's id, and if several rows match, the last one wins.
                        while (rs.next()) {
                            if (rs.getLong(2) == BotRunEntity.getInstance().getServerId()) {
                                running = rs.getBoolean(1);
                            }
                        }
                        failed = false;
                    }
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Central database getTaskStatus failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareCentral();
            }
        }
        // The connection is closed before the result is returned, as in the other central methods.
        closeCentralConnection();
        return running;
    }

    // *************************************************************************
    // Update task status
    // *************************************************************************
    public final void updateTaskStatus(boolean running) throws ClassNotFoundException,
                                                               InstantiationException,
                                                               IllegalAccessException,
                                                               SQLException,
                                                               InterruptedException {
        prepareCentral();
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (CallableStatement cs = dbCentralConnection.prepareCall((String) BotConfig.getInstance().getCentralProcedures().get("update_task_status"));) {
                    cs.setLong(1, BotRunEntity.getInstance().getBotId());
                    cs.setLong(2, BotRunEntity.getInstance().getJobId());
                    cs.setLong(3, BotRunEntity.getInstance().getTaskId());
                    // The running flag is written for this server only, identified by parameter 5.
                    cs.setBoolean(4, running);
                    cs.setLong(5, BotRunEntity.getInstance().getServerId());
                    cs.execute();
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Central database updateTaskStatus failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareCentral();
            }
        }
        closeCentralConnection();
    }

    // *************************************************************************
    // Save event
    // *************************************************************************
    public final synchronized void saveEvent(BotEventEntity event) throws ClassNotFoundException,
                                                                          InstantiationException,
                                                                          IllegalAccessException,
                                                                          SQLException,
                                                                          InterruptedException {
        // Counting comes before the cap check, so every call is counted, even when it is dropped.
        // With MAX_EVENTS at 10, the first call stores 1 and goes on, calls two to ten see counts
        // 1 to 9 and go on, and the eleventh sees 10 and returns, so at most ten events per
        // subject reach the database.
        Integer count = eventCounter.get(event.getSubject());
        if (count == null) {
            eventCounter.put(event.getSubject(), 1);
        } else {
            eventCounter.put(event.getSubject(), count + 1);
            if (count >= MAX_EVENTS) {
                return;
            }
        }
        // The method is synchronized, which keeps the plain HashMap counter consistent between
        // threads and lets only one event write at a time use the central connection.
        prepareCentral();
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (CallableStatement cs = dbCentralConnection.prepareCall((String) BotConfig.getInstance().getCentralProcedures().get("insert_event"));) {
                    // Parameters 1 to 4 place the event under the current run, so getRun has to
                    // have set the run id first.
                    cs.setLong(1, BotRunEntity.getInstance().getBotId());
                    cs.setLong(2, BotRunEntity.getInstance().getJobId());
                    cs.setLong(3, BotRunEntity.getInstance().getTaskId());
                    cs.setLong(4, BotRunEntity.getInstance().getRunId());
                    // The event time is formatted to milliseconds, finer than the seconds used for
                    // run end and proxy timestamps.
                    cs.setObject(5, BotDateFormat.getDateFormat(BotDateFormatType.MILLISECOND).format(new Date(event.getEventTime())));
                    cs.setString(6, event.getSubject());
                    cs.setString(7, event.getDetail());
                    // Severity is stored by enum position, like the run status.
                    cs.setInt(8, event.getSeverity().ordinal());
                    cs.execute();
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Central database saveEnvent failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareCentral();
            }
        }
        closeCentralConnection();
    }

    // *************************************************************************
    // Check if checklist is finished
    // *************************************************************************
    public final synchronized boolean isChecklistFinished() throws ClassNotFoundException,
                                                                   InstantiationException,
                                                                   IllegalAccessException,
                                                                   SQLException,
                                                                   InterruptedException {
        // The initial true is overwritten by every successful query.
        boolean isFinished = true;
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                // The checklist DAO's check runs on every attempt, before its shared prepared
                // statement field is read and executed.
                BotChecklistDao.getInstance().checkPsIsChecklistFinished();
                try (ResultSet rs = BotChecklistDao.getInstance().psIsChecklistFinished.executeQuery();) {
                    // The checklist counts as finished when the query returns no row at all; the
                    // row contents are not read.
                    isFinished = !(rs.next());
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database isChecklistFinished failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                // Reconnecting only affects this object's connection and procedure cache; the
                // checklist DAO's statements are handled by its check call on the next attempt.
                prepareLocal();
            }
        }
        return isFinished;
    }

    // *************************************************************************
    // Return checklist item
    // *************************************************************************
    public final synchronized BotChecklistEntity getChecklistItem(int stage) throws ClassNotFoundException,
                                                                                    InstantiationException,
                                                                                    IllegalAccessException,
                                                                                    SQLException,
                                                                                    InterruptedException,
                                                                                    URISyntaxException {
        BotChecklistEntity item = null;
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                PreparedStatement ps;
                // A stage of -1 selects the item with the statement that has no stage filter; any
                // other value is bound as the first parameter of the stage statement.
                if (stage == -1) {
                    BotChecklistDao.getInstance().checkPsGetChecklistItem();
                    ps = BotChecklistDao.getInstance().psGetChecklistItem;
                } else {
                    BotChecklistDao.getInstance().checkPsGetChecklistItemStage();
                    ps = BotChecklistDao.getInstance().psGetChecklistItemStage;
                    ps.setInt(1, stage);
                }
                // Only the first row becomes an item; null is returned when the query gives no
                // row.
                try (ResultSet rs = ps.executeQuery();) {
                    if (rs.next()) {
                        // The same 15-column order as the SELECT in getChecklist is expected.
                        // Columns 10, 11 and 15 are checked with getObject because getLong and
                        // getInt return 0 for SQL NULL, and the entity needs a real null there. An
                        // unparsable URL throws URISyntaxException, which is not caught by the
                        // retry loop.
                        item = new BotChecklistEntity(rs.getString(1), new URI(rs.getString(2)),
                                                            BotChecklistEntity.parseNameValues(rs.getString(3)),
                                                            BotChecklistEntity.parseCookies(rs.getString(4)),
                                                            rs.getString(5),
                                                            BotChecklistEntity.parseNameValues(rs.getString(6)),
                                                            rs.getInt(7), rs.getInt(8), rs.getInt(9),
                                                            rs.getObject(10) == null ? null : rs.getLong(10),
                                                            rs.getObject(11) == null ? null : rs.getLong(11),
                                                            rs.getString(12), rs.getString(13), rs.getInt(14),
                                                            rs.getObject(15) == null ? null : rs.getInt(15));
                    }
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database getChecklistItem failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
        return item;
    }

    // *************************************************************************
    // Return all unchecked checklist items
    // *************************************************************************
    public final synchronized ArrayList<BotChecklistEntity> getChecklist() throws ClassNotFoundException,
                                                                              InstantiationException,
                                                                              IllegalAccessException,
                                                                              SQLException,
                                                                              InterruptedException,
                                                                              URISyntaxException {
        ArrayList<BotChecklistEntity> checklist = new ArrayList<BotChecklistEntity>();
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                // Selects every item whose chc_status is -1, the value that deCheckinglist sets.
                // The table name comes from the checklist DAO and is placed between backticks in
                // the SQL text, not bound as a parameter.
                try (PreparedStatement ps = dbLocalConnection.prepareStatement("SELECT chc_md5,chc_url,chc_name_values,chc_cookies,chc_http_referer,chc_extra_headers,chc_stage,chc_level,chc_page,chc_id,chc_parent_id,chc_key,chc_parent_key,chc_retry,chc_proxy FROM `" + BotChecklistDao.getInstance().getTableName() +  "` WHERE chc_status=-1;");) {
                    try (ResultSet rs = ps.executeQuery();) {
                        while (rs.next()) {
                            // Same column mapping and null handling as getChecklistItem.
                            checklist.add(new BotChecklistEntity(rs.getString(1), new URI(rs.getString(2)),
                                                                 BotChecklistEntity.parseNameValues(rs.getString(3)),
                                                                 BotChecklistEntity.parseCookies(rs.getString(4)),
                                                                 rs.getString(5),
                                                                 BotChecklistEntity.parseNameValues(rs.getString(6)),
                                                                 rs.getInt(7), rs.getInt(8), rs.getInt(9),
                                                                 rs.getObject(10) == null ? null : rs.getLong(10),
                                                                 rs.getObject(11) == null ? null : rs.getLong(11),
                                                                 rs.getString(12), rs.getString(13), rs.getInt(14),
                                                                 rs.getObject(15) == null ? null : rs.getInt(15)));
                        }
                    }
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database getChecklist failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                // Items gathered before a failure are discarded, so the next attempt does not add
                // them twice.
                checklist.clear();
                prepareLocal();
            }
        }
        // An empty result is returned as null rather than an empty list, so callers have to check
        // for null.
        return (checklist.isEmpty() ? null : checklist);
    }

    // *************************************************************************
    // Save checklist items
    // *************************************************************************
    public final synchronized void saveChecklist(ArrayList<BotChecklistEntity> checklist) throws ClassNotFoundException,
                                                                                                 InstantiationException,
                                                                                                 IllegalAccessException,
                                                                                                 SQLException,
                                                                                                 InterruptedException {
        // Null or empty input writes nothing and does not touch the connection.
        if (checklist == null || checklist.isEmpty()) {
            return;
        }
        for (BotChecklistEntity item : checklist) {
            // Each item has its own counter, so failures on one item do not reduce the attempts
            // left for the next one.
            int retry = 0;
            boolean failed = true;
            while (failed) {
                try {
                    // As with the other checklist statements, the DAO check runs before the shared
                    // insert statement is taken, on every attempt.
                    BotChecklistDao.getInstance().checkPsInsertCheckItem();
                    PreparedStatement ps = BotChecklistDao.getInstance().psInsertCheckItem;
                    String url = item.getUrl().toString();
                    // A URL longer than 4096 characters is skipped: the break leaves only this
                    // item's retry loop, nothing is written, and the for loop moves on to the next
                    // item.
                    if (url.length() > 4096) { break; /*cannot be saved*/}
                    String nameValuePairs = BotChecklistEntity.toStringNameValues(item.getNameValues());
                    if (nameValuePairs != null && nameValuePairs.length() > (Integer.MAX_VALUE)) {
                        nameValuePairs = nameValuePairs.substring(0, (Integer.MAX_VALUE));
                    }
                    String cookies = BotChecklistEntity.toStringCookies(item.getCookies());
                    // Serialized cookies and extra headers are cut to at most 16,777,215
                    // characters; null values are passed on unchanged.
                    if (cookies != null && cookies.length() > 16777215) {
                        cookies = cookies.substring(0, 16777215);
                    }
                    String extraHeaders = BotChecklistEntity.toStringNameValues(item.getExtraHeaders());
                    if (extraHeaders != null && extraHeaders.length() > 16777215) {
                        extraHeaders = extraHeaders.substring(0, 16777215);
                    }
                    String key = item.getKey();
                    // Key and parent key are cut to their first 256 characters; shorter values and
                    // null are left as they are.
                    if (key != null && key.length() > 256) {
                        key = key.substring(0, 256);
                    }
                    String parentKey = item.getParentKey();
                    if (parentKey != null && parentKey.length() > 256) {
                        parentKey = parentKey.substring(0, 256);
                    }
                    // Parameter 1 is the item identity, the same value that the checking, done and
                    // remove methods use to find the row.
                    ps.setString(1, item.getIdentity());
                    ps.setString(2, url);
                    ps.setString(3, nameValuePairs);
                    ps.setString(4, cookies);
                    ps.setString(5, item.getHttpReferer());
                    ps.setString(6, extraHeaders);
                    ps.setInt(7, item.getStage());
                    ps.setInt(8, item.getLevel());
                    ps.setInt(9, item.getPage());
                    // Id, parent id and proxy may be null, so they go through setObject instead of
                    // typed setters.
                    ps.setObject(10, item.getId());
                    ps.setObject(11, item.getParentId());
                    ps.setString(12, key);
                    ps.setString(13, parentKey);
                    ps.setInt(14, item.getRetry());
                    ps.setObject(15, item.getProxy());
                    ps.setInt(16, item.getRetry());
                    ps.execute();
                    failed = false;
                } catch (SQLException sex) {
                    // An error whose message contains "Incorrect string value" ends this item's
                    // loop without another attempt. failed is cleared, yet the counter, the
                    // warning check and prepareLocal still run once before the for loop continues
                    // with the next item.
                    if (sex.getMessage().contains("Incorrect string value")) {
                        failed = false;
                    }
                    retry++;
                    if (retry > 2) {
                        throw sex;
                    }
                    if (retry == 2) {
                        BotBase.logger.warn("Local database saveChecklist failed - retried "
                                + Integer.toString(retry) + " - " + sex.toString());
                    }
                    prepareLocal();
                }
            }
        }
    }

    // *************************************************************************
    // Set checklist item to checking status
    // *************************************************************************
    public final synchronized void checkingChecklistItem(BotChecklistEntity item) throws ClassNotFoundException,
                                                                            InstantiationException,
                                                                            IllegalAccessException,
                                                                            SQLException,
                                                                            InterruptedException {
        // Marks one item as being checked, found by its identity string. The update runs on a
        // statement shared through the checklist DAO, and because these methods are synchronized
        // on this object, one caller's parameter setting and execute cannot interleave with
        // another's.
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                BotChecklistDao.getInstance().checkPsUpdateCheckingItem();
                PreparedStatement ps = BotChecklistDao.getInstance().psUpdateCheckingItem;
                ps.setString(1, item.getIdentity());
                ps.execute();
                failed = false;
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database checkingChecklistItem failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
    }

    // *************************************************************************
    // Set item to done
    // *************************************************************************
    public final synchronized void doneChecklistItem(BotChecklistEntity item) throws ClassNotFoundException,
                                                                                     InstantiationException,
                                                                                     IllegalAccessException,
                                                                                     SQLException,
                                                                                     InterruptedException {
        // Same pattern as checkingChecklistItem, using the checked-item update statement of the
        // checklist DAO.
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                BotChecklistDao.getInstance().checkPsUpdateCheckedItem();
                PreparedStatement ps = BotChecklistDao.getInstance().psUpdateCheckedItem;
                ps.setString(1, item.getIdentity());
                ps.execute();
                failed = false;
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database doneChecklistItem failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
    }

    // *************************************************************************
    // Remove item from checklist
    // *************************************************************************
    public final synchronized void removeChecklistItem(BotChecklistEntity item) throws ClassNotFoundException,
                                                                                       InstantiationException,
                                                                                       IllegalAccessException,
                                                                                       SQLException,
                                                                                       InterruptedException {
        // Deletes the item by identity through the checklist DAO's remove statement, with the same
        // three-attempt retry.
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                BotChecklistDao.getInstance().checkPsRemoveCheckedItem();
                PreparedStatement ps = BotChecklistDao.getInstance().psRemoveCheckedItem;
                ps.setString(1, item.getIdentity());
                ps.execute();
                failed = false;
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database removeChecklistItem failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
    }

    // *************************************************************************
    // Reset items in checking status to unchecked
    // *************************************************************************
    public final synchronized void deCheckinglist() throws ClassNotFoundException,
                                                                                     InstantiationException,
                                                                                     IllegalAccessException,
                                                                                     SQLException,
                                                                                     InterruptedException {
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                // Puts every item in status 0 back to -1, so items that were left mid-check are
                // returned again by getChecklist; the table name is built into the SQL text as in
                // getChecklist.
                try (PreparedStatement ps = dbLocalConnection.prepareStatement("UPDATE `" + BotChecklistDao.getInstance().getTableName() +  "` SET chc_status=-1 WHERE chc_status=0;");) {
                    ps.execute();
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database deCheckinglist failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
    }

    // *************************************************************************
    // Return proxies
    // *************************************************************************
    public final ArrayList<BotProxyServerEntity> getProxies() throws ClassNotFoundException,
                                                                   InstantiationException,
                                                                   IllegalAccessException,
                                                                   SQLException,
                                                                   InterruptedException {
        // The proxy connection is opened for this call only and closed after the list is read.
        prepareProxy();
        ArrayList<BotProxyServerEntity> proxies = new ArrayList<BotProxyServerEntity>();
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (CallableStatement cs = dbProxyConnection.prepareCall((String) BotConfig.getInstance().getProxyProcedures().get("get_proxies"));) {
                    // Pool restriction, pool type and pool size come from configuration, so the
                    // same settings always select the same kind of pool.
                    cs.setInt(1, BotConfig.getInstance().getProxyPoolRestriction());
                    cs.setInt(2, BotConfig.getInstance().getProxyPoolType());
                    cs.setInt(3, BotConfig.getInstance().getProxyPoolSize());
                    try (ResultSet rs = cs.executeQuery();) {
                        while (rs.next()) {
                            // The constructor takes the columns in the order 1, 4, 2, 3, 5, 6,
                            // that is the long id first and column 4 before columns 2 and 3; a
                            // change in the procedure's result layout has to be matched here.
                            proxies.add(new BotProxyServerEntity(rs.getLong(1), rs.getString(4),
                                                                 rs.getString(2), rs.getInt(3),
                                                                 rs.getString(5), rs.getString(6)));
                        }
                        failed = false;
                    }
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Proxy database getProxies failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareProxy();
            }
        }
        closeProxyConnection();
        // An empty pool is reported as null, not as an empty list.
        return (proxies.isEmpty() ? null : proxies);
    }

    // *************************************************************************
    // Mark proxy
    // *************************************************************************
    public final void markProxy(BotProxyServerEntity proxy, boolean isGood) throws ClassNotFoundException,
                                                                                      InstantiationException,
                                                                                      IllegalAccessException,
                                                                                      SQLException,
                                                                                      InterruptedException {
        prepareProxy();
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (CallableStatement cs = dbProxyConnection.prepareCall((String) BotConfig.getInstance().getProxyProcedures().get("mark_proxy"));) {
                    // The proxy is marked good or bad under the configured pool restriction and
                    // stamped with the current time formatted to seconds.
                    cs.setLong(1, proxy.getId());
                    cs.setInt(2, BotConfig.getInstance().getProxyPoolRestriction());
                    cs.setBoolean(3, isGood);
                    cs.setObject(4, BotDateFormat.getDateFormat(BotDateFormatType.SECOND).format(new Date(System.currentTimeMillis())));
                    cs.execute();
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Proxy database markProxy failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareProxy();
            }
        }
        // Reached only after a successful update; on failure the exception skips the close.
        closeProxyConnection();
    }

    // *************************************************************************
    // Save web statistic data
    // *************************************************************************
    public final void saveWebStatistic() throws ClassNotFoundException,
                                                InstantiationException,
                                                IllegalAccessException,
                                                SQLException,
                                                InterruptedException {
        // The local connection is used as it is, without a prepareLocal call first, so this relies
        // on the connection opened by the constructor or by an earlier reconnect.
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (CallableStatement cs = dbLocalConnection.prepareCall((String) BotConfig.getInstance().getLocalProcedures().get("insert_web_statistic"));) {
                    // The row is keyed by the bot-run id that getRun stored in BotRunEntity.
                    cs.setLong(1, BotRunEntity.getInstance().getBotRunId());
                    cs.setBoolean(2, BotRunEntity.getInstance().getIsResume());
                    cs.setObject(3, new Date(BotWebStatistic.getInstance().getTimeStart()));
                    cs.setObject(4, new Date(BotWebStatistic.getInstance().getTimeEnd()));
                    // Length of the statistic window in hours: 7,200,000 ms becomes 2.0. Parameter
                    // 6 applies the same conversion to the accumulated actual web time.
                    cs.setDouble(5, (BotWebStatistic.getInstance().getTimeEnd()
                                    - BotWebStatistic.getInstance().getTimeStart()) / 3600000d);
                    cs.setDouble(6, BotWebStatistic.getInstance().getActualWebTime() / 3600000d);
                    cs.setLong(7, BotWebStatistic.getInstance().getPageHitsTotal());
                    cs.setLong(8, BotWebStatistic.getInstance().getKilobytesTotal());
                    // Request bytes are turned into whole kilobytes with rounding: 1,536 bytes is
                    // 1.5 and is stored as 2, while 1,535 bytes is stored as 1.
                    cs.setLong(9, Math.round(BotWebStatistic.getInstance().getBytesTotalRequest()
                                    / 1024d));
                    cs.setLong(10, BotWebStatistic.getInstance().getBytesTotalRequestHeader());
                    cs.setLong(11, BotWebStatistic.getInstance().getBytesTotalRequestContent());
                    cs.setLong(12, BotWebStatistic.getInstance().getBytesTotalResponseHeader());
                    cs.setLong(13, BotWebStatistic.getInstance().getBytesTotalResponseContent());
                    // The configured page-hit, kilobyte and thread limits are written in the same
                    // row, next to the measured totals.
                    cs.setInt(14, BotConfig.getInstance().getMaxPageHitsPerHour());
                    cs.setInt(15, BotConfig.getInstance().getMaxKilobytesPerHour());
                    cs.setInt(16, BotConfig.getInstance().getWebThreads());
                    cs.execute();
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database saveWebStatistic failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
    }

    // *************************************************************************
    // QA read comparators
    // *************************************************************************
    public final void qaReadComparators(HashMap<Integer, ArrayList<QaComparator>> comparators) throws ClassNotFoundException,
                                                                                                      InstantiationException,
                                                                                                      IllegalAccessException,
                                                                                                      SQLException,
                                                                                                      InterruptedException {
        // Per-bot table: a bot id of 7 gives qa_comparators_7_qcmp; the name is appended to the
        // SQL text directly.
        String table = "qa_comparators_" + Long.toString(BotRunEntity.getInstance().getBotId()) + "_qcmp";
        StringBuilder sb = new StringBuilder("SELECT qcmp_qcns_id,qcmp_cmpvt_id,qcmp_cmpmt_id,qcmp_cmpcn_id,qcmp_cmpcnvt_id,qcmp_cmprp_id,qcmp_value FROM ");
        sb = sb.append(table).append(";");
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (PreparedStatement ps = dbLocalConnection.prepareStatement(sb.toString());) {
                    try (ResultSet rs = ps.executeQuery();) {
                        while (rs.next()) {
                            // The first column is the constraint id used as the map key; the other
                            // six go into a QaComparator.
                            Integer cid = rs.getInt(1);
                            int vtid = rs.getInt(2);
                            int mtid = rs.getInt(3);
                            int cnid = rs.getInt(4);
                            int cnmtid = rs.getInt(5);
                            int rpid = rs.getInt(6);
                            double value = rs.getDouble(7);
                            ArrayList<QaComparator> qcmp;
                            // Rows are grouped by constraint id: the first row for an id creates
                            // its list and later rows append to it, so lists already in the
                            // caller's map are extended, not replaced.
                            if (comparators.containsKey(cid)) {
                                qcmp = comparators.get(cid);
                            } else {
                                qcmp = new ArrayList<QaComparator>();
                                comparators.put(cid, qcmp);
                            }
                            qcmp.add(new QaComparator(vtid, mtid, cnid, cnmtid, rpid, value));
                        }
                        failed = false;
                    }
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database qa_comparators_qcmp failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
    }

    // *************************************************************************
    // QA read constrains
    // *************************************************************************
    public final void qaReadConstrains(HashMap<Integer, QaConstrain> constrains) throws ClassNotFoundException,
                                                                                            InstantiationException,
                                                                                            IllegalAccessException,
                                                                                            SQLException,
                                                                                            InterruptedException {
        // Per-bot table: a bot id of 7 gives qa_constrains_7_qcns.
        String table = "qa_constrains_" + Long.toString(BotRunEntity.getInstance().getBotId()) + "_qcns";
        StringBuilder sb = new StringBuilder("SELECT qcns_id,qcns_column,qcns_cnst_id,qcns_clm_2,qcns_clm_3,qcns_clm_4,qcns_clm_5,qcns_cnsmt_id,qcns_value,qcns_id_c,qcns_id_r FROM ");
        sb = sb.append(table).append(";");
        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (PreparedStatement ps = dbLocalConnection.prepareStatement(sb.toString());) {
                    try (ResultSet rs = ps.executeQuery();) {
                        while (rs.next()) {
                            // getInt gives 0 for SQL NULL; the id is boxed to serve as the map
                            // key.
                            Integer cid = rs.getInt(1);
                            String column = rs.getString(2);
                            Integer type = rs.getInt(3);
                            String column2 = rs.getString(4);
                            String column3 = rs.getString(5);
                            String column4 = rs.getString(6);
                            String column5 = rs.getString(7);
                            // Columns 8 to 11 may be NULL and are read through getObject first, so
                            // SQL NULL stays null instead of becoming 0.
                            Integer mathType = rs.getObject(8) == null ? null : rs.getInt(8);
                            Double value = rs.getObject(9) == null ? null : rs.getDouble(9);
                            Integer condition = rs.getObject(10) == null ? null : rs.getInt(10);
                            Integer result = rs.getObject(11) == null ? null : rs.getInt(11);
                            // The four optional column names are kept in order, with nulls
                            // skipped: if only the second and fourth are set, the list holds those
                            // two. If none is set, null is passed instead of an empty list.
                            ArrayList<String> columns = new ArrayList<String>();
                            if (column2 != null) { columns.add(column2); }
                            if (column3 != null) { columns.add(column3); }
                            if (column4 != null) { columns.add(column4); }
                            if (column5 != null) { columns.add(column5); }
                            if (columns.isEmpty()) { columns = null; }
                            // A later row with the same id replaces the earlier constraint in the
                            // caller's map.
                            constrains.put(cid, new QaConstrain(column, type, columns, mathType, value, condition, result));
                        }
                        failed = false;
                    }
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database qa_constrains_qcns failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
    }

    // *************************************************************************
    // QA - get table name
    // *************************************************************************
    protected final String getQaStatisticTableName() {
        // One table per bot and job: bot 7 and job 3 give qa_statistic_7_3_qst. Both read methods
        // and qaSaveData use this name.
        return "qa_statistic_" + Long.toString(BotRunEntity.getInstance().getBotId()) + "_"
                + Long.toString(BotRunEntity.getInstance().getJobId()) + "_qst";
    }

    // *************************************************************************
    // QA read previous data
    // *************************************************************************
    public final void qaReadPreviousData(HashMap<String, Double> preData) throws ClassNotFoundException,
                                                                                      InstantiationException,
                                                                                      IllegalAccessException,
                                                                                      SQLException,
                                                                                      InterruptedException {
        // The caller's keys name the columns to read, so with no keys there is nothing to select.
        if (preData == null || preData.isEmpty()) {
            return;
        }

        String table = getQaStatisticTableName();
        StringBuilder sb = new StringBuilder("SELECT ");
        // The keys are copied and sorted so the column order is stable; the values are written
        // back into the map below.
        ArrayList<String> columns = new ArrayList<String>(preData.keySet());
        Collections.sort(columns);
        for (String column : columns) {
            sb = sb.append("qst_").append(column).append(",");
        }
        // The substring drops the trailing comma. For keys b and a, with bot 7 and job 3, this
        // gives SELECT qst_a,qst_b FROM qa_statistic_7_3_qst WHERE qst_is_valid = 1 ORDER BY
        // qst_btrns_id DESC LIMIT 0,1, the newest valid row by bot-run id.
        String statement = sb.substring(0, sb.length() - 1) + " FROM " + table
                + " WHERE qst_is_valid = 1 ORDER BY qst_btrns_id DESC LIMIT 0,1";

        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (PreparedStatement ps = dbLocalConnection.prepareStatement(statement);) {
                    try (ResultSet rs = ps.executeQuery();) {
                        // With no valid row, the map keeps its incoming values. Otherwise every
                        // key is overwritten, and SQL NULL becomes a null value; only existing
                        // keys are put, so the map's size does not change.
                        if (rs.next()) {
                            for (String column : columns) {
                                preData.put(column, rs.getObject("qst_" + column) == null ? null : rs.getDouble("qst_" + column));
                            }
                        }
                    }
                    // Counts as a success even when no row matched.
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database " + table + " read previous data failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
    }

    // *************************************************************************
    // QA read previous data
    // *************************************************************************
    public final ArrayList<HashMap<String, String>> qaReadPreviousData(ArrayList<String> columns, int n) throws ClassNotFoundException,
                                                                                                                    InstantiationException,
                                                                                                                    IllegalAccessException,
                                                                                                                    SQLException,
                                                                                                                    InterruptedException {

        // Returns null when no columns are requested.
        if (columns == null || columns.isEmpty()) {
            return null;
        }

        String table = getQaStatisticTableName();
        ArrayList<HashMap<String, String>> preData = new ArrayList<HashMap<String, String>>();
        // Also reads the run start and the validity flag; unlike the map variant, rows marked
        // invalid are included.
        StringBuilder sb = new StringBuilder("SELECT btrns_rns_start,qst_is_valid,");
        // Sorts the caller's list in place, so the caller sees the new order after the call.
        Collections.sort(columns);
        for (String column : columns) {
            sb = sb.append("qst_").append(column).append(",");
        }
        // Fetches up to n + 1 rows, newest first, joined to bot_runs_btrns for the run start; one
        // row is dropped below.
        String statement = sb.substring(0, sb.length() - 1) + " FROM " + table
                + " LEFT JOIN bot_runs_btrns ON qst_btrns_id=btrns_id ORDER BY qst_btrns_id DESC LIMIT 0,"
                + Integer.toString(n + 1);

        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (PreparedStatement ps = dbLocalConnection.prepareStatement(statement);) {
                    try (ResultSet rs = ps.executeQuery();) {
                        while (rs.next()) {
                            HashMap<String, String> data = new HashMap<String, String>();
                            // The run start is formatted as yyyy-MM-dd HH:mm:ss, with a new
                            // formatter for each row.
                            data.put("run_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rs.getTimestamp("btrns_rns_start")));
                            // Validity becomes "1", "0" or null; each requested value becomes
                            // Double.toString text such as "2.0", or null for SQL NULL.
                            data.put("is_valid", rs.getObject("qst_is_valid") == null ? null : (rs.getBoolean("qst_is_valid") ? "1" : "0"));
                            for (String column : columns) {
                                data.put(column, rs.getObject("qst_" + column) == null ? null : Double.toString(rs.getDouble("qst_" + column)));
                            }
                            // Inserting at index 0 reverses the descending order, so the list ends
                            // up oldest first.
                            preData.add(0, data);
                        }
                    }
                    // The newest row, now last, is removed. With n = 3 and stored ids 10, 9, 8 and
                    // 7, the list becomes 7, 8, 9 once 10 is removed; with fewer than two rows the
                    // result is null.
                    if (preData.size() >= 2) {
                        preData.remove(preData.size() - 1);
                    } else {
                        preData = null;
                    }
                    // Returning from inside the try ends the loop on success, and a SQLException
                    // goes to the retry handler instead.
                    return preData;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database " + table + " read previous data failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
        // The loop above ends only by return or throw, so this return exists only to meet Java's
        // rule that the method must return a value.
        return null;
    }

    // *************************************************************************
    // QA save data
    // *************************************************************************
    public final void qaSaveData(HashMap<String, Double> data, HashMap<String, Integer> result, boolean isValid) throws ClassNotFoundException,
                                                                                                                                InstantiationException,
                                                                                                                                IllegalAccessException,
                                                                                                                                SQLException,
                                                                                                                                InterruptedException {
        // Nothing is written unless both maps hold entries. The column list comes from the keys of
        // data alone, and a key missing from result binds null for its report column.
        if (data == null || data.isEmpty() || result == null || result.isEmpty()) {
            return;
        }

        String table = getQaStatisticTableName();
        StringBuilder sb = new StringBuilder("INSERT INTO " + table + " (qst_btrns_id,qst_is_valid");
        StringBuilder values = new StringBuilder();
        ArrayList<String> columns = new ArrayList<String>(data.keySet());
        Collections.sort(columns);
        for (String column : columns) {
            // Each key adds two columns, the value and its _report column, and two placeholders.
            // For keys a and b this gives INSERT INTO qa_statistic_7_3_qst
            // (qst_btrns_id,qst_is_valid,qst_a,qst_a_report,qst_b,qst_b_report) VALUES
            // (?,?,?,?,?,?).
            sb = sb.append(",qst_").append(column).append(",qst_").append(column).append("_report");
            values = values.append(",?,?");
        }
        String statement = sb.append(") VALUES (?,?").append(values).append(")").toString();

        int retry = 0;
        boolean failed = true;
        while (failed) {
            try {
                try (PreparedStatement ps = dbLocalConnection.prepareStatement(statement);) {
                    ps.setLong(1, BotRunEntity.getInstance().getBotRunId());
                    ps.setBoolean(2, isValid);
                    // Placeholders 1 and 2 are the bot-run id and validity, so the pairs start at
                    // 3: key a uses 3 and 4 and key b uses 5 and 6, in the same sorted order as
                    // the columns.
                    int index = 3;
                    for (String column : columns) {
                        ps.setObject(index, data.get(column));
                        index++;
                        ps.setObject(index, result.get(column));
                        index++;
                    }
                    ps.execute();
                    failed = false;
                }
            } catch (SQLException sex) {
                retry++;
                if (retry > 2) {
                    throw sex;
                }
                if (retry == 2) {
                    BotBase.logger.warn("Local database " + table + " save data failed - retried "
                            + Integer.toString(retry) + " - " + sex.toString());
                }
                prepareLocal();
            }
        }
    }

    // *************************************************************************
    // Return MD5 hash
    // *************************************************************************
    public final String getMd5(String text) throws NoSuchAlgorithmException,
                                                   UnsupportedEncodingException {
        // Produces the 16-byte MD5 digest of the text's UTF-8 bytes, not a hex string.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(text.getBytes("UTF-8"));
        byte[] md5hash = md.digest();
        // ISO-8859-1 maps each byte to exactly one char, so the result has 16 characters and
        // getBytes("ISO-8859-1") returns the original digest bytes.
        return new String(md5hash, "ISO-8859-1");
    }
}
