/*
 * Starts a bot process and drives one run from start to end. start builds the shared settings and
 * run entity, handles the licence, and keeps only the start_url entries the licence verifies. run
 * then claims the task in the database, builds the checklist tables (plus an in-memory checklist
 * under the MEMORY strategy), and seeds or resumes them. It starts the proxy pool when a stage
 * uses proxy mode 2 or 3, starts the web threads and waits for every one of them, then records the
 * statistics, the QA report and the run status. The finally block clears the task flag only if
 * this run set it, and closes the database connections.
 */
package com.evvavia.bots.base;

import com.evvavia.bots.qa.QaStatistic;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The start of a bot: reads the settings and the run entity, checks the licence and runs the bot
 * run. A bot program extends this class and overrides createWebThread with its own BotWebThread.
 */
public class BotBase {

    public static final Log logger = LogFactory.getLog(BotBase.class);

    /**
     * The working folder, which holds bot.properties and the dump folder.
     */
    public static String currentPath = System.getProperty("user.dir");

    public static void main(String[] args) throws IOException {
        // The exit status returned by start becomes the process exit code, so a caller sees 0 or
        // 1.
        System.exit(new BotBase().start(args));
    }

    /**
     * Returns the exit status: 0 when the run (or the registration) succeeded, 1 otherwise.
     */
    public int start(String[] args) throws IOException {
        // BotConfig must be built before BotRunEntity, because the BotRunEntity constructor reads
        // its ids through BotConfig.getInstance(); each constructor becomes the shared instance
        // only if none exists yet.
        new BotConfig();
        new BotRunEntity();
        ArrayList<URI> startUrls = new ArrayList<>();
        try {
            BotLicense license = BotLicense.getInstance();
            // A registering invocation ends here with the result of register, without checking the
            // licence or crawling.
            if (license.isRegistering(args)) {
                return license.register() ? 0 : 1;
            }
            license.check();
            // start_url holds URLs separated by whitespace; a missing key gives one empty entry,
            // which the isEmpty test skips, so the list can end up empty. An entry the licence
            // does not verify is dropped without a message, while a malformed one throws and start
            // returns 1.
            for (String url : BotConfig.getInstance().getParams().getProperty("start_url", "").trim().split("\\s+")) {
                if (!url.isEmpty() && license.verify(new URL(url))) {
                    startUrls.add(new URI(url));
                }
            }
        } catch (Exception ex) {
            logger.fatal("BotBase - licence check failed: " + ex.toString());
            return 1;
        }
        return run(startUrls) ? 0 : 1;
    }

    /**
     * Hook for bot programs: the web thread that fetches and parses the pages.
     */
    protected BotWebThread createWebThread() throws InterruptedException {
        // Bot programs return their own thread type here; run calls this once for each configured
        // web thread.
        return new BotWebThread();
    }

    /**
     * Runs one bot run over the start URLs (or the checklist left by the resumed run). Returns
     * true when the run ended well.
     */
    public boolean run(ArrayList<URI> startUrls) {
        boolean isRunning = false;
        boolean isSuccess = false;
        boolean isResume = BotRunEntity.getInstance().getIsResume();
        BotProxyPool proxyPool = null;
        try {
            new BotDao();
            BotDao dao = BotDao.getInstance();
            // A set task status means a run of this task already holds it, so this run returns
            // false; isRunning is still false, so the finally block leaves the status alone.
            if (dao.getTaskStatus()) {
                logger.warn("BotBase - the task is running on this server already");
                return false;
            }
            dao.updateTaskStatus(true);
            // From here on, the finally block clears the task status and a failure writes a failed
            // run status.
            isRunning = true;
            dao.getRun();

            BotChecklistDao.getInstance().create();
            BotChecklistDao.getInstance().prepareStatements();
            // The checked-items store is optional: with no instance, its tables are neither
            // created nor dropped.
            if (BotCheckedItems.getInstance() != null) {
                BotCheckedItems.getInstance().create();
                BotCheckedItems.getInstance().prepareStatements();
            }
            // Only the MEMORY strategy keeps an in-memory copy of the checklist; any other value
            // leaves the checklist in the database only.
            boolean isMemory = BotConfig.getInstance().getChecklistStrategy().equalsIgnoreCase("MEMORY");
            if (isMemory) {
                new BotChecklist();
            }
            // A resumed run reloads the stored checklist and ignores the start URLs;
            // deCheckinglist is called before the list is read into memory.
            if (isResume) {
                dao.deCheckinglist();
                if (isMemory) {
                    BotChecklist.getInstance().addChecklist(dao.getChecklist());
                }
            } else {
                // A start page has no page before it: only the configured referer applies.
                String referer = Boolean.FALSE.equals(BotConfig.getInstance().getHttpRefererUsages().get(0)) ? BotConfig.getInstance().getHttpReferer() : null;
                // The entries are saved to the database before the memory copy receives the same
                // list, so both stores start with the same items.
                ArrayList<BotChecklistEntity> checklist = new ArrayList<>();
                for (URI url : startUrls) {
                    checklist.add(new BotChecklistEntity(url, null, null, referer, 0, 0, 0, null, null, null, null, 0));
                }
                dao.saveChecklist(checklist);
                if (isMemory) {
                    BotChecklist.getInstance().addChecklist(checklist);
                }
            }

            new BotWebStatistic();
            new QaStatistic();
            // With no stage in proxy mode 2 or 3, proxyPool stays null and the finally block has
            // nothing to interrupt.
            if (BotConfig.getInstance().getProxyUsages().containsValue(2) || BotConfig.getInstance().getProxyUsages().containsValue(3)) {
                proxyPool = new BotProxyPool();
                proxyPool.start();
            }
            ArrayList<BotWebThread> threads = new ArrayList<>();
            // Each thread starts as soon as it is created, so the first ones work while the rest
            // are still being built.
            for (int i = 0; i < BotConfig.getInstance().getWebThreads(); i++) {
                threads.add(createWebThread());
                threads.get(i).start();
            }
            // Joining every thread blocks the run until all web threads have ended, so the totals
            // saved below are final.
            for (BotWebThread thread : threads) {
                thread.join();
            }

            BotWebStatistic.getInstance().setTimeEnd(System.currentTimeMillis());
            dao.saveWebStatistic();
            String report = QaStatistic.getInstance().analyze();
            if (report != null) {
                BotWebThread.logEvent(BotEventSeverity.QA, "BotBase - QA report", report);
            }
            // Each pattern key counted by usePattern but never by matchedPattern is logged as one
            // warning event.
            for (String key : BotConfig.getInstance().getUnmatchedPatterns()) {
                BotWebThread.logEvent(BotEventSeverity.WARNING, "BotBase - pattern never matched", key);
            }
            // The success status is written before the checklist tables are dropped; if dropping
            // throws, the catch below overwrites it with a failed status.
            dao.updateRun(isResume ? BotRunStatus.RESUME_SUCCESS : BotRunStatus.SUCCESS);
            BotChecklistDao.getInstance().close();
            BotChecklistDao.getInstance().drop();
            if (BotCheckedItems.getInstance() != null) {
                BotCheckedItems.getInstance().close();
                BotCheckedItems.getInstance().drop();
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.fatal("BotBase - run failed: " + ex.toString() + " " + BotWebThread.getExceptionStack(ex));
            // A failure before the task was claimed leaves the run record untouched.
            if (isRunning) {
                try {
                    BotDao.getInstance().updateRun(isResume ? BotRunStatus.RESUME_FAILED : BotRunStatus.FAILED);
                } catch (Exception ex1) {
                    logger.error("BotBase - updateRun() failed: " + ex1.toString());
                }
            }
        } finally {
            if (proxyPool != null) {
                proxyPool.interrupt();
            }
            try {
                // The status is cleared only when this run set it, so a run refused at the check
                // never frees another run's task.
                if (isRunning) {
                    BotDao.getInstance().updateTaskStatus(false);
                }
                if (BotDao.getInstance() != null) {
                    // All three closes share one try, so if one throws, the closes after it are
                    // skipped and the error is only logged.
                    BotDao.getInstance().closeLocalConnection();
                    BotDao.getInstance().closeCentralConnection();
                    BotDao.getInstance().closeProxyConnection();
                }
            } catch (Exception ex) {
                logger.error("BotBase - closing the run failed: " + ex.toString());
            }
        }
        return isSuccess;
    }

}
