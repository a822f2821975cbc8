/*
 * Builds a new SimpleDateFormat for the requested precision, from the day down to the millisecond;
 * any other type falls back to a year and week-of-year pattern.
 */
package com.evvavia.bots.base;

import java.text.SimpleDateFormat;

/**
 * A new SimpleDateFormat each call, since SimpleDateFormat is not safe to share between threads.
 */
public final class BotDateFormat {

    public static SimpleDateFormat getDateFormat(BotDateFormatType type) {
        switch (type) {
            case DATE:
                return new SimpleDateFormat("yyyy-MM-dd");
            case HOUR:
                return new SimpleDateFormat("yyyy-MM-dd HH");
            case MINUTE:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm");
            case SECOND:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            case MILLISECOND:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            default:
                // yyyy is the calendar year while ww is the week of the year, so near New Year a
                // date can be shown with the week of the other year.
                return new SimpleDateFormat("yyyy-ww");
        }
    }

}
