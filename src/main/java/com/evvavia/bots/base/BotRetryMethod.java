/*
 * Lists the three growth methods a BotRetryEntity carries, from which BotSleepingTimeFactory picks
 * a delay calculator.
 */
package com.evvavia.bots.base;

public enum BotRetryMethod {
    LINEAR,
    QUADRATIC,
    EXPONENTIAL
}
