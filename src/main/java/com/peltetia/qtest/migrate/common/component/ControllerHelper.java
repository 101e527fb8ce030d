/*
 * Wraps a task so that once it finishes on the async executor, a redirect status carrying a
 * context-relative URL goes out through the message sender. The HTTP request is read only for its
 * context path, before the task is queued.
 */
package com.peltetia.qtest.migrate.common.component;

import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.websocket.model.Status;
import com.peltetia.qtest.migrate.websocket.service.MessageSender;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper for executing task and redirect.
 */
@Component
public class ControllerHelper {

    @Autowired
    private TaskExecutorTemplate taskExecutorTemplate;

    @Autowired
    private MessageSender messageSender;


    /**
     * Execute async task. Redirect to specified url.
     *
     * @param request
     * @param task
     * @param redirectUrl
     */
    public void executeAsync(final HttpServletRequest request, final Task task, final String redirectUrl) {
        String context = request.getContextPath();
        // A null context path falls back to "/"; with a context path of "/app" and a redirectUrl
        // of "/done", the URL becomes "/app/done".
        if (context == null) {
            context = "/";
        }

        // Built here on the request thread, because the wrapper captures only this string and not
        // the request.
        final String url = context + redirectUrl;

        final String taskName = task.name();
        // The wrapper keeps the wrapped task's name, so the executor sees the same name.
        Task taskAndRedirect = new Task() {

            @Override
            public String name() {
                return taskName;
            }

            @Override
            public void execute() throws Exception {
                task.execute();
                // Sent only if execute returns normally; an exception from the task skips the
                // redirect message.
                messageSender.send(url, Status.REDIRECT);
            }

        };

        taskExecutorTemplate.executeAsync(taskAndRedirect);
    }

}
