/*
 * Carries one batch's settings and progress: name, project id, query and arguments, the creator
 * that turns items into tasks, and the expected size. It also holds counters of executed and
 * failed items that worker threads update. Setters return the raw type, so chained calls lose the
 * type parameter.
 */
package com.peltetia.qtest.migrate.task.model;

import java.util.concurrent.atomic.AtomicInteger;

public class ExecuteRequest<T> {
    private String name;

    private String hpqcProjectId;
    private String query;

    /**
     * Starts as an empty array rather than null.
     */
    private Object[] arguments = new Object[0];
    private TaskCreator<T> taskCreator;
    /**
     * The expected item count. TaskExecutorTemplate uses it both as the latch count and as the
     * denominator for the progress percent.
     */
    private long size;

    /**
     * Atomic because runnables on pool threads increment these at the same time.
     */
    private final AtomicInteger executedItems = new AtomicInteger();
    private final AtomicInteger failedItems = new AtomicInteger();

    public ExecuteRequest() {
    }

    public ExecuteRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ExecuteRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getHpqcProjectId() {
        return hpqcProjectId;
    }

    public ExecuteRequest setHpqcProjectId(String hpqcProjectId) {
        this.hpqcProjectId = hpqcProjectId;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public ExecuteRequest setQuery(String query) {
        this.query = query;
        return this;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public ExecuteRequest setArguments(Object[] arguments) {
        this.arguments = arguments;
        return this;
    }

    public TaskCreator<T> getTaskCreator() {
        return taskCreator;
    }

    public ExecuteRequest setTaskCreator(TaskCreator<T> taskCreator) {
        this.taskCreator = taskCreator;
        return this;
    }

    public long getSize() {
        return size;
    }

    public ExecuteRequest setSize(long size) {
        this.size = size;
        return this;
    }

    public Integer getFailedItems() {
        return failedItems.get();
    }

    public Integer increaseFailure() {
        return this.failedItems.incrementAndGet();
    }

    public Integer getExecutedItems() {
        return executedItems.get();
    }

    public Integer increaseExecuted() {
        return executedItems.incrementAndGet();
    }
}
