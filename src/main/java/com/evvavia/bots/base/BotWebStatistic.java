/*
 * Accumulates run-wide web totals shared through the first instance built: page hits, bytes of
 * request and response headers and content, and network time. Callers report their work through
 * increase. When the proxy pool is not in use, increase also works out how long the caller must
 * sleep so that the hits and kilobytes counted since the first hit stay within the hourly caps.
 * The sleep happens outside the lock, so other threads can keep adding. The run sets timeEnd once
 * all threads have ended.
 */
package com.evvavia.bots.base;

/**
 * Sums the web work of the run. Without the proxy pool, increase sleeps until the totals fit the
 * hourly caps of the settings.
 */
public class BotWebStatistic {

    protected long timeStart;
    protected long timeEnd;
    protected long actualWebTime;
    protected long pageHitsTotal;
    protected long bytesTotalRequestHeader;
    protected long bytesTotalRequestContent;
    protected long bytesTotalResponseHeader;
    protected long bytesTotalResponseContent;

    protected static BotWebStatistic instance;

    public BotWebStatistic() {
        initialize();
        this.timeStart = System.currentTimeMillis();
        this.timeEnd = this.timeStart;
    }

    protected final void initialize() {
        if (instance == null) {
            instance = this;
        }
    }

    public static BotWebStatistic getInstance() {
        return instance;
    }

    public void increase(long pageHits, long requestHeader, long requestContent, long responseHeader, long responseContent, long networkTime, boolean useProxyPool) throws InterruptedException {
        long wait = 0;
        synchronized (this) {
            // The web work starts with the first answer, which the hourly caps are measured from.
            if (this.pageHitsTotal == 0) {
                // If earlier calls reported no hits, the total is still 0, so timeStart moves
                // forward again on this call.
                this.timeStart = System.currentTimeMillis();
            }
            this.pageHitsTotal += pageHits;
            this.bytesTotalRequestHeader += requestHeader;
            this.bytesTotalRequestContent += requestContent;
            this.bytesTotalResponseHeader += responseHeader;
            this.bytesTotalResponseContent += responseContent;
            this.actualWebTime += networkTime;
            if (!useProxyPool) {
                long elapsed = System.currentTimeMillis() - this.timeStart;
                int maxPageHitsPerHour = BotConfig.getInstance().getMaxPageHitsPerHour();
                int maxKilobytesPerHour = BotConfig.getInstance().getMaxKilobytesPerHour();
                if (maxPageHitsPerHour > 0) {
                    // Example: at a cap of 120 hits per hour, the tenth hit is due at 10 * 30000 =
                    // 300000 ms; if 200000 ms have passed, the caller sleeps 100000 ms.
                    wait = Math.max(wait, this.pageHitsTotal * 3600000L / maxPageHitsPerHour - elapsed);
                }
                if (maxKilobytesPerHour > 0) {
                    // Bytes are multiplied into milliseconds before the division by 1024, which
                    // keeps precision; 2048000 bytes at 1000 kilobytes per hour give 7200000 ms.
                    wait = Math.max(wait, getBytesTotal() * 3600000L / 1024 / maxKilobytesPerHour - elapsed);
                }
            }
        }
        // Sleeping after leaving the synchronized block lets other threads add their totals
        // meanwhile; each caller sleeps only for the wait it computed itself.
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    public long getTimeStart() {
        return this.timeStart;
    }

    public long getTimeEnd() {
        return this.timeEnd;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public long getActualWebTime() {
        return this.actualWebTime;
    }

    public long getPageHitsTotal() {
        return this.pageHitsTotal;
    }

    public long getKilobytesTotal() {
        // Rounded to the nearest kilobyte, so 1536 bytes give 2.
        return Math.round(getBytesTotal() / 1024d);
    }

    protected long getBytesTotal() {
        // Covers both directions, headers and content alike, which is the total the kilobyte cap
        // checks.
        return getBytesTotalRequest() + this.bytesTotalResponseHeader + this.bytesTotalResponseContent;
    }

    public long getBytesTotalRequest() {
        return this.bytesTotalRequestHeader + this.bytesTotalRequestContent;
    }

    public long getBytesTotalRequestHeader() {
        return this.bytesTotalRequestHeader;
    }

    public long getBytesTotalRequestContent() {
        return this.bytesTotalRequestContent;
    }

    public long getBytesTotalResponseHeader() {
        return this.bytesTotalResponseHeader;
    }

    public long getBytesTotalResponseContent() {
        return this.bytesTotalResponseContent;
    }

}
