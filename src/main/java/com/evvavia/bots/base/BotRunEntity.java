/*
 * Holds the identity of the current run: the bot, job, task and server ids and the resume flag,
 * all parsed from the settings, plus run ids and a run date that setters fill in later. BotConfig
 * must be constructed first, because the constructor reads BotConfig.getInstance(). As with the
 * settings, the first instance built is the shared one.
 */
package com.evvavia.bots.base;

/**
 * The ids of the bot run, shared through a static instance. The ids and the resume flag come from
 * the settings; the run date is the start time of a new run until getRun reads a resumed one.
 */
public class BotRunEntity {

    protected long botId;
    protected long jobId;
    protected long taskId;
    protected long serverId;
    protected boolean isResume;
    /**
     * runId and botRunId stay 0 until their setters are called.
     */
    protected long runId;
    protected long botRunId;
    protected long runDate;

    protected static BotRunEntity instance;

    public BotRunEntity() {
        initialize();
        // A missing id key makes getProperty return null, and trim then throws
        // NullPointerException; a value that is not a number throws NumberFormatException.
        this.botId = Long.parseLong(BotConfig.getInstance().getParams().getProperty("bot_id").trim());
        this.jobId = Long.parseLong(BotConfig.getInstance().getParams().getProperty("job_id").trim());
        this.taskId = Long.parseLong(BotConfig.getInstance().getParams().getProperty("task_id").trim());
        this.serverId = Long.parseLong(BotConfig.getInstance().getParams().getProperty("server_id").trim());
        // is_resume defaults to false; only the text true in any case turns it on.
        this.isResume = Boolean.parseBoolean(BotConfig.getInstance().getParams().getProperty("is_resume", "false").trim());
        this.runDate = System.currentTimeMillis();
    }

    protected final void initialize() {
        if (instance == null) {
            instance = this;
        }
    }

    public static BotRunEntity getInstance() {
        return instance;
    }

    public long getBotId() {
        return this.botId;
    }

    public long getJobId() {
        return this.jobId;
    }

    public long getTaskId() {
        return this.taskId;
    }

    public long getServerId() {
        return this.serverId;
    }

    public boolean getIsResume() {
        return this.isResume;
    }

    public long getRunId() {
        return this.runId;
    }

    public void setRunId(long runId) {
        this.runId = runId;
    }

    public long getBotRunId() {
        return this.botRunId;
    }

    public void setBotRunId(long botRunId) {
        this.botRunId = botRunId;
    }

    public long getRunDate() {
        return this.runDate;
    }

    public void setRunDate(long runDate) {
        this.runDate = runDate;
    }

}
