/*
 * Base for delay calculators: subclasses use the stored base and step to turn a failure count into
 * a delay, which BotProxyPool adds to a proxy's last-use time.
 */
package com.evvavia.bots.base;

public abstract class BotSleepingTime {

    protected long base;
    protected long step;

    public BotSleepingTime(long base, long step) {
        this.base = base;
        this.step = step;
    }

    public abstract long getSleepingTime(int failed);

}
