package org.lantetor.taomobile.models;

import java.util.Date;

/**
 * One log entry found by the review: the log's name, when it was saved (seconds) and how much of
 * it is answered.
 */
public class TableDateTuple {

    private String tableName;
    private Date date;
    /**
     * Seconds, not milliseconds.
     */
    private long timestamp;
    private double progress;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The share of answered questions as shown in the list, e.g. 0.67 gives "67%".
     */
    public String getProgress() {
        // Math.round gives a whole number: 1.0 shows "100%" and one of three answered shows "33%".
        return Math.round(progress * 100) + "%";
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
