/*
 * Holds retry settings: an attempt count, a growth method, a base and a step. BotProxyPool passes
 * the method, base and step to BotSleepingTimeFactory to get the delay it adds to a failed proxy's
 * last-use time.
 */
package com.evvavia.bots.base;

public class BotRetryEntity {

    protected int retry;
    protected BotRetryMethod method;
    protected long base;
    protected long step;

    public BotRetryEntity(int retry, BotRetryMethod method, long base, long step) {
        this.retry = retry;
        this.method = method;
        this.base = base;
        this.step = step;
    }

    public int getRetry() {
        return this.retry;
    }

    public BotRetryMethod getMethod() {
        return this.method;
    }

    public long getBase() {
        return this.base;
    }

    public long getStep() {
        return this.step;
    }

}
