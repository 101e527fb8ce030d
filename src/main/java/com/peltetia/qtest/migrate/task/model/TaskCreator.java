/*
 * A factory that turns one input item into the Task that processes it.
 */
package com.peltetia.qtest.migrate.task.model;

public interface TaskCreator<T> {
    Task create(T obj);
}
