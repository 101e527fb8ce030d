/*
 * Plain holder for one progress update: a status, a text and a percentage, filled through setters.
 */
package com.peltetia.qtest.migrate.websocket.model;

/**
 * Progress message sent to the pages on /data.
 */
public class Message {

    private Status status;

    private String content;

    /**
     * An int with no range check; nothing in this class limits it to 0 to 100.
     */
    private int percent;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
