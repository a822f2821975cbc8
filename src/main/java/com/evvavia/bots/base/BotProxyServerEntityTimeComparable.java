/*
 * Orders proxies by last-use time, earliest first, so under an hourly cap the pool hands out the
 * proxy idle longest; equal times compare as 0.
 */
package com.evvavia.bots.base;

import java.util.Comparator;

public final class BotProxyServerEntityTimeComparable implements Comparator<BotProxyServerEntity>{

    @Override
    public int compare(BotProxyServerEntity o1, BotProxyServerEntity o2) {
        if (o1.getLastUsed() < o2.getLastUsed()) {
            return -1;
        } else if (o1.getLastUsed() > o2.getLastUsed()) {
            return 1;
        } else {
            return 0;
        }
    }
    
}
