package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BotEmptyProxyPoolTest {

    @Test
    public void anEmptyPoolGivesTheEmptyEventAndTheRunEnds() throws Exception {
        BotTestSupport.settings("task_id=404", "proxy_usages=0:2", "proxy_pool_type=404");

        BotTestSupport.run("http://site.test/");

        assertTrue(BotTestSupport.events().toString(), BotTestSupport.events().contains("ERROR BotProxyPool - getProxy() Failed: Empty"));
        assertFalse(BotTestSupport.logLines.toString(), BotTestSupport.logLines.toString().contains("NullPointerException"));
        assertEquals(0, BotTestSupport.LinkBot.parsed.size());
    }
}
