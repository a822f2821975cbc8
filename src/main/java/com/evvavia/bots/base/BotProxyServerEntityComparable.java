/*
 * Orders proxies by scheme, then server name, then port, which gives the fixed server order that
 * the pool's sorting, binary searches and sorted inserts depend on. Two proxies that compare equal
 * count as the same server.
 */
package com.evvavia.bots.base;

import java.util.Comparator;

public final class BotProxyServerEntityComparable implements Comparator<BotProxyServerEntity> {

    @Override
    public int compare(BotProxyServerEntity o1, BotProxyServerEntity o2) {
        int rst = o1.getScheme().compareTo(o2.getScheme());
        if (rst == 0) {
            rst = o1.getServer().compareTo(o2.getServer());
            if (rst == 0) {
                // Compares ports directly, without subtraction; for example 80 against 8080 gives
                // -1.
                rst = (o1.getPort() == o2.getPort()) ? 0
                                                     : ((o1.getPort() > o2.getPort()) ? 1
                                                                                      : -1);
            }
        }
        return rst;
    }

}
