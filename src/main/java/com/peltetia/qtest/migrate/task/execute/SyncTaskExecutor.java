/*
 * Runs each Runnable directly on the caller's thread and returns only after it completes.
 */
package com.peltetia.qtest.migrate.task.execute;

import org.springframework.stereotype.Component;

@Component
public class SyncTaskExecutor implements TaskExecutor {
    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
