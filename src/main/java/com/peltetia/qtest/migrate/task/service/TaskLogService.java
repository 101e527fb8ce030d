/*
 * Publishes task lifecycle events (start, progress, finish, fail, skip) both to websocket clients
 * through MessageSender and to the application log, and separately keeps the execute requests of
 * each HPQC project for a closing summary. Every status method funnels into log with a Status and
 * a percent, passing -1 when the caller gives none. Execute requests are grouped by project id as
 * they are added, and report walks those groups to log per-request counts.
 */
package com.peltetia.qtest.migrate.task.service;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Numbers;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.AnalyzeProjectRequest;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.websocket.model.Status;
import com.peltetia.qtest.migrate.websocket.service.MessageSender;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskLogService {

    private static final Logger LOG = LogUtil.getLogger();

    /**
     * Keyed by HPQC project id; the LinkedHashMap keeps projects in first-added order for
     * report(), while each HashSet stores an equal request only once and has no fixed order.
     */
    private Map<String, Set<ExecuteRequest>> executeRequestMap = new LinkedHashMap<>();

    @Autowired
    private MessageSender messageSender;

    /**
     * Progress is sent with Status.PROJECT, not a separate progress status.
     */
    public void progress(Object task, int percent) {
        log(task, Status.PROJECT, percent, null);
    }

    public void start(Object task) {
        log(task, Status.START, 0, null);
    }

    public void start(Object task, int percent) {
        log(task, Status.START, percent, null);
    }

    public void finish(Object task, int percent) {
        log(task, Status.FINISH, percent, null);
    }

    /**
     * The -1 percent goes out unchanged in the websocket message and the log line.
     */
    public void finish(Object task) {
        log(task, Status.FINISH, -1, null);
    }

    public void fail(Object task, Exception e) {
        log(task, Status.FAIL, -1, e);
    }

    public void fail(Object task, int percent, Exception e) {
        log(task, Status.FAIL, percent, e);
    }

    public void skip(Object task, int percent) {
        log(task, Status.SKIP, percent, null);
    }

    /**
     * Unlike the other finish overloads, this one only records the request; nothing is sent or
     * logged.
     */
    public void finish(ExecuteRequest executeRequest) {
        add(executeRequest);
    }

    /**
     * The websocket send runs first, so if it throws, no log line is written. For task "import",
     * START and 0 the text is "[START] import, percent:0".
     */
    private void log(Object task, Status status, int percent, Exception e) {
        messageSender.send(task, status, percent);
        String message = String.format("[%s] %s, percent:%s", status, task, percent);
        if (e == null) {
            LOG.info(message);
        } else {
            LOG.error(message, e);
        }
    }

    /**
     * Replaces any existing set with an empty one, dropping requests already recorded for that
     * project. Because this overload takes String, start("name") with a String argument resolves
     * here rather than to the logging start(Object).
     */
    public void start(String hpqcProjectId) {
        executeRequestMap.put(hpqcProjectId, new HashSet<>());
    }

    /**
     * The project's set is created on first use, so callers need not call start(String)
     * beforehand.
     */
    public void add(ExecuteRequest executeRequest) {
        Set<ExecuteRequest> executeRequests = executeRequestMap.get(executeRequest.getHpqcProjectId());
        if (null == executeRequests) {
            start(executeRequest.getHpqcProjectId());
            executeRequests = executeRequestMap.get(executeRequest.getHpqcProjectId());
        }
        executeRequests.add(executeRequest);
    }

    /**
     * Advances the request's step counter before reading it, so each call reports one step further
     * along.
     */
    public void reportStatus(AnalyzeProjectRequest request) {
        int currentStep = request.increase();
        int totalStep = request.getTotalStep();
        progress(request.getName(), Numbers.percent(currentStep, totalStep));
    }

    public void report() {
        for (Map.Entry<String, Set<ExecuteRequest>> entry : executeRequestMap.entrySet()) {

            for (ExecuteRequest request : entry.getValue()) {
                LOG.info("HPQCProjectId:{}, [{}], hpqc items: {}, executed: {}, failures: {}",
                        entry.getKey(),
                        request.getName(),
                        request.getSize(),
                        request.getExecutedItems(),
                        request.getFailedItems());
            }
        }
    }

}
