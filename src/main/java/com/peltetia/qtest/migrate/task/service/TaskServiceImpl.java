/*
 * Implements named locks as TaskLog rows saved through TaskLogRepository, keyed by the name or a
 * hash of a long name. Each row holds a random handle and an expiry one hour ahead. lockTask is
 * synchronized, so on this instance lookup, expiry check and creation do not interleave; an
 * expired row is deleted and replaced. unlockTask deletes a row only when the caller presents its
 * handle, and cleanUp drops the whole task table.
 */
package com.peltetia.qtest.migrate.task.service;

import com.peltetia.qtest.migrate.common.util.DateUtil;
import com.peltetia.qtest.migrate.hpqc.parser.repository.HpqcTableRepository;
import com.peltetia.qtest.migrate.task.model.TaskLog;
import com.peltetia.qtest.migrate.task.repository.TaskLogRepository;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("TaskServiceImpl")
public class TaskServiceImpl implements TaskService {

    private static final Logger LOG = LoggerFactory.getLogger(TaskServiceImpl.class);

    /**
     * Source of lock handles; the handle is what proves ownership when unlocking.
     */
    private Random random = new Random();

    @Autowired
    private TaskLogRepository taskRepository;

    @Autowired
    private HpqcTableRepository hpqcTableRepository;

    /**
     * Returns the new handle, or null when an unexpired lock exists or any error occurs;
     * exceptions are logged, never thrown. A lock created at 10:00 expires at 11:00, so a call at
     * 10:30 gets null and one at 11:05 deletes and recreates it.
     */
    @Override
    public synchronized Long lockTask(String name) {
        LOG.info("Try to acquire lock " + name);
        try {
            String id = hashTaskId(name);
            TaskLog taskLog = findByTaskId(id);
            if (taskLog == null) {
                LOG.info("Create lock [{}]", name);
                return createLock(name);
            }
            LOG.info("Lock exists [{}]", name);
            // The stored date is the expiry time in milliseconds, set by createLock, not the
            // creation time.
            Date expirationDate = new Date(taskLog.getDate());
            Date now = new Date();
            if (now.after(expirationDate)) {
                LOG.info("Lock has expired, release it");
                deleteLockObject(taskLog);
                return createLock(name);
            }
            LOG.info("Lock has not expired, could not acquire lock");
            return null;
        } catch (IllegalStateException e) {
            LOG.warn("Lock exists: {}", e.getMessage());
        } catch (Exception e) {
            LOG.warn("Error on acquiring lock: {}", e);
        }
        return null;
    }

    private TaskLog findByTaskId(String taskId) {
        return taskRepository.findByTask(taskId);
    }

    private long createLock(String name) {
        Date now = new Date();
        TaskLog taskLog = new TaskLog();
        taskLog.setId(hashTaskId(name));
        taskLog.setName(name);
        // Expiry is one hour after creation.
        taskLog.setDate(DateUtil.addHours(now, 1).getTime());
        taskLog.setLock(true);
        // Any long value is possible, including zero or negative; the caller must keep it to
        // unlock.
        long handle = random.nextLong();
        taskLog.setHandle(handle);
        if (findByTaskId(taskLog.getId()) != null) {
            throw new IllegalStateException("Task exists:" + name);
        }
        return taskRepository.save(taskLog).getHandle();
    }

    /**
     * A missing row or a non-matching handle leaves the lock untouched, and any failure is only
     * logged, so the caller cannot tell whether the release happened.
     */
    @Override
    public void unlockTask(String name, long handle) {
        try {
            String id = hashTaskId(name);
            TaskLog taskLog = findByTaskId(id);
            if (taskLog != null) {
                long existingHandle = taskLog.getHandle();
                if (existingHandle == handle) {
                    deleteLockObject(taskLog);
                }
            }
        } catch (Exception e) {
            LOG.error("Cannot release lock", e);
        }
    }

    private void deleteLockObject(TaskLog taskLog) {
        taskRepository.deleteById(taskLog.getId());
    }

    /**
     * Names of up to 255 characters are used as the id unchanged; longer ones become a SHA-256
     * digest (32 bytes) in Base64, a 44-character string. On any hashing error the raw name is
     * returned.
     */
    private String hashTaskId(String name) {
        try {
            if (name.length() <= 255) {
                return name;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(name.getBytes("UTF-8"));
            return Base64.encodeBase64String(md.digest());
        } catch (Exception e) {
            LOG.error("cannot hash task Id", e);
            return name;
        }
    }

    /**
     * drop task table
     */
    @Override
    public void cleanUp() {
        hpqcTableRepository.dropTable("", taskRepository.tableName());
    }
}
