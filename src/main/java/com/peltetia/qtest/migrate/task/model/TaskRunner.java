/*
 * Shaped like Runnable, but run may throw checked exceptions.
 */
package com.peltetia.qtest.migrate.task.model;

public interface TaskRunner {
    void run() throws Exception;
}
