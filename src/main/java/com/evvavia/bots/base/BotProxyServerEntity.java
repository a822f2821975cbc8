/*
 * Describes one proxy server and keeps its own pacing and failure state. canUse sleeps until
 * enough time has passed since lastUsed to stay within the hourly page-hit cap. success resets the
 * count of consecutive failures, fail adds one, and isFailed compares that count with the web
 * retry count.
 */
package com.evvavia.bots.base;

/**
 * One proxy server. lastUsed and the consecutive failure count let the pool pace and drop it.
 */
public class BotProxyServerEntity {

    protected long id;
    protected String scheme;
    protected String server;
    protected int port;
    protected String user;
    protected String password;
    /**
     * lastUsed is 0 until it is set, so the first canUse computes a due time long past and does
     * not sleep.
     */
    protected long lastUsed;
    protected int failed;

    public BotProxyServerEntity(long id, String scheme, String server, int port, String user, String password) {
        this.id = id;
        this.scheme = scheme;
        this.server = server;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public long getId() {
        return this.id;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getServer() {
        return this.server;
    }

    public int getPort() {
        return this.port;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    public long getLastUsed() {
        return this.lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * Waits until 3600000 / max_page_hits_per_hour ms have passed since the last use; no wait
     * when the cap is 0.
     */
    public void canUse() throws InterruptedException {
        int maxPageHitsPerHour = BotConfig.getInstance().getMaxPageHitsPerHour();
        if (maxPageHitsPerHour > 0) {
            // Example: at 120 hits per hour the spacing is 30000 ms, so a proxy last used 10000 ms
            // ago waits 20000 ms.
            long wait = this.lastUsed + 3600000L / maxPageHitsPerHour - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
        }
    }

    public void success() {
        this.failed = 0;
    }

    public void fail() {
        this.failed++;
    }

    public boolean isFailed() {
        // With a retry count of 3, a proxy counts as failed from its fourth failure in a row.
        return this.failed > BotConfig.getInstance().getWebRetry().getRetry();
    }

    public int getFailed() {
        return this.failed;
    }

}
