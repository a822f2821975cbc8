package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BotChecklistTest {

    static BotChecklistEntity item(String id, int stage, int retry) {
        return new BotChecklistEntity(id, URI.create("http://site.test/" + id), null, null, null, stage, 0, 0, null, null, null, null, retry, 0);
    }

    @Test
    public void stagesAreServedInPriorityOrder() throws Exception {
        BotTestSupport.settings("task_id=606", "stage_priority=1,0");
        BotChecklist checklist = new BotChecklist();
        checklist.addChecklist(new ArrayList<>(List.of(item("a", 0, 0), item("b", 1, 0), item("c", 2, 0))));

        // Stage 1 first; while it is being crawled, stage 0 waits.
        BotChecklistEntity first = checklist.getChecklistItem();
        assertEquals("b", first.getIdentity());
        assertNull(checklist.getChecklistItem());
        // A crawling item comes back with a higher retry count, not with the same one.
        checklist.addChecklist(new ArrayList<>(List.of(item("b", 1, 1))));
        assertEquals(1, checklist.getChecklistItem().getRetry());
        checklist.doneChecklistItem(item("b", 1, 1));
        assertEquals("a", checklist.getChecklistItem().getIdentity());
        checklist.doneChecklistItem(item("a", 0, 0));
        // A checked item is not queued again; a stage outside the priority list is never served.
        checklist.addChecklist(new ArrayList<>(List.of(item("a", 0, 1))));
        assertNull(checklist.getChecklistItem());
        assertFalse(checklist.isFinished());

        BotChecklist done = new BotChecklist();
        done.addChecklist(new ArrayList<>(List.of(item("d", 0, 0))));
        done.removeChecklistItem(done.getChecklistItem());
        assertTrue(done.isFinished());
        // A crawling item added again with the same retry count leaves crawling and the run ends.
        done.addChecklist(new ArrayList<>(List.of(item("e", 0, 0))));
        done.addChecklist(new ArrayList<>(List.of(done.getChecklistItem())));
        assertTrue(done.isFinished());
    }
}
