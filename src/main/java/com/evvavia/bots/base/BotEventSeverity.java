/*
 * Lists event severity levels, VERBOSE through FATAL, plus QA.
 */
package com.evvavia.bots.base;

public enum BotEventSeverity
{
    VERBOSE,
    INFO,
    WARNING,
    ERROR,
    FATAL,
    QA;
}
