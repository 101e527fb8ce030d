/*
 * Runs a TaskRunner while holding the named lock from TaskService, once or with retries and waits;
 * each method returns true only if the runner was invoked.
 */
package com.peltetia.qtest.migrate.task.service;

import com.peltetia.qtest.migrate.task.model.TaskRunner;

import java.util.concurrent.Callable;

public interface TaskWrapperService {

    boolean runTask(String taskId, String taskName, TaskRunner taskRunner);

    boolean runTaskWithRetry(String taskId, String taskName, long waitTime, TaskRunner taskRunner);

    boolean runTaskWithRetry(int times, String taskId, String taskName, long waitTime, TaskRunner taskRunner);

    boolean runTaskWithRetry(Callable<Boolean> condition, String taskId, String taskName, long waitTime, TaskRunner taskRunner);
}
