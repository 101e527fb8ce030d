/*
 * Wraps task execution in the TaskService lock: runTask acquires a handle, runs the runner, and
 * releases the lock in a finally block. The retry variants call runTask repeatedly, sleeping
 * waitTime milliseconds after each attempt that could not get the lock. Their attempt limit
 * defaults to the async executor thread-max property, 20 when unset.
 */
package com.peltetia.qtest.migrate.task.service;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.task.model.TaskRunner;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("TaskWrapperServiceImpl")
@Configurable
public class TaskWrapperServiceImpl implements TaskWrapperService {

    private static final Logger LOG = LogUtil.getLogger();

    /**
     * Used as the default retry count and as the attempt cap in the condition-based retry.
     */
    @Value("${app.async.executor.thread.max:20}")
    private int asyncExecutorThreadMax;

    @Autowired
    private TaskService taskService;

    @Override
    public boolean runTask(String taskId, String taskName, TaskRunner taskRunner) {
        try {
            LOG.info("Execute task " + taskId + " " + taskName);
            Long handle = null;
            try {
                handle = taskService.lockTask(taskId);
                if (handle == null) {
                    return false;
                }
                try {
                    taskRunner.run();
                } catch (Exception ex) {
                    LOG.error("Error on executing task " + taskId + " " + taskName, ex);
                }
                return true;
            } catch (Exception ignore) {
                LOG.info("Fail to acquire lock");
            } finally {
                if (handle != null) {
                    taskService.unlockTask(taskId, handle);
                }
            }
            return false;
        } catch (Exception e) {
            LOG.error("Cannot execute task", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean runTaskWithRetry(String taskId, String taskName, long waitTime, TaskRunner taskRunner) {
        return runTaskWithRetry(asyncExecutorThreadMax, taskId, taskName, waitTime, taskRunner);
    }

    @Override
    public boolean runTaskWithRetry(int times, String taskId, String taskName, long waitTime, TaskRunner taskRunner) {
        try {
            for (int i = 0; i < times; i++) {
                LOG.info("Execute task with retry " + i + " id=" + taskId + ", name=" + taskName);
                boolean hasRun = runTask(taskId, taskName, taskRunner);
                if (hasRun) {
                    return true;
                }
                Thread.sleep(waitTime);
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.error("Cannot run task with retry", e);
        }
        return false;
    }

    @Override
    public boolean runTaskWithRetry(Callable<Boolean> condition, String taskId, String taskName, long waitTime, TaskRunner taskRunner) {
        try {
            int i = 0;
            while (condition.call() == false) {
                i++;
                if (i > asyncExecutorThreadMax) {
                    return false;
                }
                LOG.info("Execute task with retry " + i + " id=" + taskId + ", name=" + taskName);
                boolean hasRun = runTask(taskId, taskName, taskRunner);
                if (hasRun) {
                    return true;
                }
                Thread.sleep(waitTime);
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.error("Cannot run task with retry", e);
        }
        return false;
    }


}
