/*
 * Five run states: failed, running, success, and failed or successful for a resumed run.
 */
package com.evvavia.bots.base;

public enum BotRunStatus {
    FAILED,
    RESUME_FAILED,
    RUNNING,
    SUCCESS,
    RESUME_SUCCESS
}
