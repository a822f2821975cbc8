/*
 * Returns a BotSleepingTime whose wait grows with the failure count n according to the retry
 * method: base plus step times n, times n squared, or times 2 to the n. Any method other than
 * QUADRATIC and EXPONENTIAL gets the linear form.
 */
package com.evvavia.bots.base;

/**
 * One BotSleepingTime for each BotRetryMethod; the failure count is n.
 */
public final class BotSleepingTimeFactory {

    public static BotSleepingTime getSleepingTimeMethod(BotRetryMethod method, long base, long step) {
        switch (method) {
            case QUADRATIC:
                return new BotSleepingTime(base, step) {
                    @Override
                    public long getSleepingTime(int failed) {
                        // Example: base 1000, step 500 and n 3 give 1000 + 500 * 9 = 5500.
                        return this.base + this.step * failed * failed;
                    }
                };
            case EXPONENTIAL:
                return new BotSleepingTime(base, step) {
                    @Override
                    public long getSleepingTime(int failed) {
                        // Example: base 1000, step 500 and n 3 give 1000 + 500 * 8 = 5000; Java
                        // masks a long shift count to six bits, so 1L << 64 is 1.
                        return this.base + this.step * (1L << failed);
                    }
                };
            default:
                return new BotSleepingTime(base, step) {
                    @Override
                    public long getSleepingTime(int failed) {
                        return this.base + this.step * failed;
                    }
                };
        }
    }

}
