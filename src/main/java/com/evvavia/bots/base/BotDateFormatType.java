/*
 * Enumerates date and time units: date, hour, minute, second, millisecond, week.
 */
package com.evvavia.bots.base;

public enum BotDateFormatType
{
    DATE,
    HOUR,
    MINUTE,
    SECOND,
    MILLISECOND,
    WEEK;
}
