/*
 * Holds one event with a severity, subject, detail text and time value. The no-argument
 * constructor gives INFO, no text and time 0, and detail is capped at 8000 characters.
 */
package com.evvavia.bots.base;

public final class BotEventEntity
{
    private BotEventSeverity severity;
    private String subject;
    private String detail;
    private long eventTime;

    public BotEventEntity()
    {
        severity = BotEventSeverity.INFO;
        subject = null;
        detail = null;
        eventTime = 0;
    }
    
    public BotEventEntity(BotEventSeverity severity, String subject, String detail, long eventTime)
    {
        this.severity = severity;
        this.subject = subject;
        this.detail = detail;
        // E.g. a 9000-character detail keeps characters 0 to 7999.
        if (this.detail != null && this.detail.length() > 8000)
        {
            this.detail = this.detail.substring(0, 8000);
        }
        this.eventTime = eventTime;
    }
   
    public BotEventSeverity getSeverity()
    {
        return severity;
    }

    public void setSeverity(BotEventSeverity severity)
    {
        this.severity = severity;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getDetail()
    {
        // truncate detail set through the setter to 8000 characters
        if (detail != null && detail.length() > 8000)
        {
            // The shortened text is stored back, so every later read returns the same cut value.
            detail = detail.substring(0, 8000);
        }
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public long getEventTime()
    {
        return eventTime;
    }

    public void setEventTime(long eventTime)
    {
        this.eventTime = eventTime;
    }
}
