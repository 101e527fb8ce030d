/*
 * Runs batches of tasks built from items, inline or on a thread pool, and records progress through
 * TaskLogService. Each entry point starts a log and picks the sync or async executor. It then
 * wraps every created task in a runnable that logs start, finish or failure with a percent,
 * updates the request's counters and counts down a latch. All entry points except the single-task
 * executeAsync then block on that latch, so they return once as many runnables have finished as
 * the latch was sized for.
 */
package com.peltetia.qtest.migrate.task.execute;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Numbers;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;
import com.peltetia.qtest.migrate.task.service.TaskLogService;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class TaskExecutorTemplate {
    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    @Qualifier("asyncTaskExecutor")
    private TaskExecutor asyncTaskExecutor;

    @Autowired
    @Qualifier("syncTaskExecutor")
    private TaskExecutor syncTaskExecutor;

    @Autowired
    private TaskLogService taskLogService;

    public <T> void executeSync(ExecuteRequest executeRequest, Iterable<T> items) throws InterruptedException {
        execute(executeRequest, items, true);
    }

    public <T> void executeAsync(ExecuteRequest executeRequest, Iterable<T> items) throws InterruptedException {
        execute(executeRequest, items, false);
    }

    /**
     * Passes sync as true, so each task runs on the caller's thread through syncTaskExecutor.
     */
    public <T> void executeAsyncContinue(String name, Iterable<T> items, TaskCreator<T> taskCreator) throws InterruptedException {
        execute(name, items, taskCreator, true);
    }

    public <T> void execute(final ExecuteRequest<T> executeRequest, ResultSet resultSet, RowMapper<T> mapper, boolean sync)
            throws Exception {
        taskLogService.start(executeRequest.getName());

        TaskExecutor taskExecutor = sync ? syncTaskExecutor : asyncTaskExecutor;

        // Sized from getSize, not from the rows actually read, so await waits for that many
        // countdowns.
        CountDownLatch doneSignal = new CountDownLatch((int) executeRequest.getSize());

        long totalItem = 0L;

        while (resultSet.next()) {
            totalItem ++;
            // The row number given to the mapper is always 0 here.
            T data = mapper.mapRow(resultSet, 0);
            Task task = executeRequest.getTaskCreator().create(data);
            try {
                execute(task, executeRequest, taskExecutor, doneSignal);
            } catch (Exception e) {
                LOG.error("Error while execute task: {}", task.name(), e);
            }
        }

        // busy-wait until every submitted task has been counted as executed
        while (true) {
            if (totalItem == executeRequest.getExecutedItems()) break;
        }

        doneSignal.await();
    }

    public void executeAsync(Task task) {
        String name = task.name();
        // Starts the log at percent 10 and builds a one-item request, so the runnable's progress
        // is computed against size 1.
        taskLogService.start(name, 10);

        ExecuteRequest executeRequest = new ExecuteRequest().setSize(1L).setName(name);
        CountDownLatch doneSignal = new CountDownLatch(1);

        // Nothing awaits the latch here, so this returns as soon as the task is queued.
        try {
            execute(task, executeRequest, asyncTaskExecutor, doneSignal);
        } catch (Exception e) {
            LOG.error("Error while execute task: {}", task.name(), e);
        }
    }

    private <T> void execute(ExecuteRequest executeRequest, Iterable<T> items, boolean sync) throws InterruptedException {
        taskLogService.start(executeRequest.getName());

        TaskExecutor taskExecutor = sync ? syncTaskExecutor : asyncTaskExecutor;

        int total = (int) executeRequest.getSize();
        CountDownLatch doneSignal = new CountDownLatch(total);

        for (T item : items) {
            Task task = executeRequest.getTaskCreator().create(item);
            try {
                execute(task, executeRequest, taskExecutor, doneSignal);
            } catch (Exception e) {
                LOG.error("Error while execute task: {}", task.name(), e);
            }
        }

        doneSignal.await();
    }

    private <T> void execute(String name, Iterable<T> items, TaskCreator<T> taskCreator, boolean sync) throws InterruptedException {
        taskLogService.start(name);

        TaskExecutor taskExecutor = sync ? syncTaskExecutor : asyncTaskExecutor;

        // Only a Collection reports a size. Any other Iterable gives 0, so the latch starts at
        // zero and await does not wait.
        int total = items instanceof Collection ? ((Collection) items).size() : 0;
        ExecuteRequest executeRequest = new ExecuteRequest().setName(name).setSize(total);
        CountDownLatch doneSignal = new CountDownLatch(total);

        for (T item : items) {
            Task task = taskCreator.create(item);
            try {
                execute(task, executeRequest, taskExecutor, doneSignal);
            } catch (Exception e) {
                LOG.error("Error while execute task: {}", task.name(), e);
            }
        }

        doneSignal.await();
    }

    private void execute(final Task task, final ExecuteRequest executeRequest, TaskExecutor taskExecutor, final CountDownLatch doneSignal) {
        LOG.info("Execute task {}", task);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Read when the runnable starts, using executed plus one; with size 4 and one item
                // done it passes 2 and 4. Runnables running at the same time can compute the same
                // value.
                int percent = Numbers.percent(executeRequest.getExecutedItems() + 1, executeRequest.getSize());
                try {
                    taskLogService.start(task, percent);
                    task.execute();
                    taskLogService.finish(task, percent);
                } catch (Exception e) {
                    // A failing task is counted and logged with its exception but not rethrown, so
                    // the rest of the batch keeps running.
                    executeRequest.increaseFailure();
                    taskLogService.fail(task, percent, e);
                } finally {
                    // Runs on success and failure alike, so each runnable bumps executed and
                    // counts down exactly once. The callers' executed-count loop and await depend
                    // on this.
                    executeRequest.increaseExecuted();
                    // A failure updating the batch log is only logged, so countDown still happens.
                    try {
                        taskLogService.finish(executeRequest);
                    } catch (Exception e) {
                        LOG.error("Error when set task finish", e);
                    }
                    doneSignal.countDown();
                }
            }
        };

        // With the sync executor the runnable has finished when this returns; with the async one
        // it has only been queued.
        taskExecutor.execute(runnable);
    }
}
