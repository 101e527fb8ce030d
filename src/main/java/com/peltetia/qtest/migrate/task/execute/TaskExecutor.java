/*
 * A strategy for running a Runnable, so callers can swap inline and pooled execution.
 */
package com.peltetia.qtest.migrate.task.execute;

public interface TaskExecutor {
    void execute(Runnable runnable);
}
