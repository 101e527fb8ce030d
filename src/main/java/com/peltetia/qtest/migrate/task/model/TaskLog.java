/*
 * Plain holder for one row of the task lock table, with a getter and a setter per column. It
 * enforces no rules of its own.
 */
package com.peltetia.qtest.migrate.task.model;

/**
 * A task lock row of qtest_task_log. date is the expiry time in milliseconds; handle proves who
 * holds the lock.
 */
public class TaskLog {

    private String id;

    private String name;

    private long date;

    private boolean lock;

    private long handle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public long getHandle() {
        return handle;
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    @Override
    public String toString() {
        // The text shows id, name, date and lock, but not handle.
        return "TaskLog{id='" + id + "', name='" + name + "', date=" + date + ", lock=" + lock + '}';
    }
}
