/*
 * Checks that a resumed run of task 304 carries on the run a failed run left behind. It seeds a
 * FAILED run row, its bot-run row and a three-item checklist, then runs the bot with no start
 * URLs. It expects only the unfinished items to be fetched, the old run id to be kept and the run
 * to end as RESUME_SUCCESS.
 */
package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.ArrayList;

import org.junit.Test;

public class BotResumeTest {

    @Test
    public void aResumedRunFetchesWhatTheFailedRunLeftAndEndsOnTheSameRun() throws Exception {
        // Every path answers "leaf", which has no href for LinkBot to follow, so the hit counts
        // come only from the checklist items.
        HttpServer server = BotTestSupport.server(exchange -> BotTestSupport.send(exchange, "leaf"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // settings must run before the seeding, because it drops the checklist table for these ids
        // and would erase the items saved below.
        BotTestSupport.settings("task_id=304", "is_resume=true");
        // What the failed run left: its run rows and a checklist with one item checked, one
        // checking and one unchecked.
        BotTestSupport.execute("INSERT INTO runs_rns (rns_bot_id, rns_job_id, rns_task_id, rns_server_id, rns_start, rns_status) VALUES (1, 1, 304, 1, NOW(), ?)",
                               BotRunStatus.FAILED.ordinal());
        // The largest run id for task 304 is taken to be the failed run, which the resumed run
        // must reuse, as the getRunId assertion checks.
        long runId = ((Number) BotTestSupport.query("SELECT MAX(rns_id) FROM runs_rns WHERE rns_task_id=304").get(0)[0]).longValue();
        BotTestSupport.execute("INSERT INTO bot_runs_btrns (btrns_bot_id, btrns_job_id, btrns_task_id, btrns_rns_id, btrns_rns_start) VALUES (1, 1, 304, ?, NOW())", runId);
        new BotDao();
        // The checklist table is created and its statements prepared before saveChecklist writes
        // the three items.
        BotChecklistDao.getInstance().create();
        BotChecklistDao.getInstance().prepareStatements();
        ArrayList<BotChecklistEntity> checklist = new ArrayList<>();
        for (String path : new String[] {"/checked", "/checking", "/unchecked"}) {
            checklist.add(new BotChecklistEntity(new URI(url + path), null, null, null, 0, 0, 0, null, null, null, null, 0));
        }
        BotDao.getInstance().saveChecklist(checklist);
        // The table name is built from bot 1, job 1 and task 304. An item with status 1 is
        // expected to be skipped, while status 0 is fetched again like the untouched /unchecked.
        BotTestSupport.execute("UPDATE checklist_1_1_304_chc SET chc_status=1 WHERE chc_url LIKE '%/checked'");
        BotTestSupport.execute("UPDATE checklist_1_1_304_chc SET chc_status=0 WHERE chc_url LIKE '%/checking'");

        assertTrue(BotTestSupport.run());

        assertEquals(runId, BotRunEntity.getInstance().getRunId());
        assertEquals(0, BotTestSupport.hits("/checked"));
        assertEquals(1, BotTestSupport.hits("/checking"));
        assertEquals(1, BotTestSupport.hits("/unchecked"));
        // runRow looks the row up by the current run id, which is the failed run's own id here.
        assertEquals(BotRunStatus.RESUME_SUCCESS.ordinal(), ((Number) BotTestSupport.runRow()[0]).intValue());
        server.stop(0);
    }
}
