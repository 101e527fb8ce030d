/*
 * Exposes two GET endpoints under tasks. Each takes a task id in the request parameter n and
 * passes it to TaskService to lock or unlock that task.
 */
package com.peltetia.qtest.migrate.task.controller;

import com.peltetia.qtest.migrate.task.model.TaskLog;
import com.peltetia.qtest.migrate.task.repository.TaskLogRepository;
import com.peltetia.qtest.migrate.task.service.TaskService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("tasks")
public class TaskLogController {
    @Autowired
    private TaskService taskService;

    @Autowired
    private TaskLogRepository taskLogRepository;

    @RequestMapping(value = "/lock", method = RequestMethod.GET)
    @ResponseBody
    public String lock(@RequestParam ("n") String taskId) {
        taskService.lockTask(taskId);
        // The body is empty whatever lockTask does. An exception from it is left to Spring's
        // handling.
        return "";
    }

    @RequestMapping(value = "/unlock", method = RequestMethod.GET)
    @ResponseBody
    public String unlock(@RequestParam("n") String taskId) {
        // Unlocking needs the handle stored in the task's log row, so the row is looked up first.
        // An unknown id returns Fail without calling the service.
        TaskLog taskLog = taskLogRepository.findById(taskId);
        if (null == taskLog) {
            return "Fail";
        }
        taskService.unlockTask(taskId, taskLog.getHandle());
        return "OK";
    }
}
