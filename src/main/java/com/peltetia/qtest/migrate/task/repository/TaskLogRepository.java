/*
 * JDBC repository for TaskLog rows in the qtest_task_log table. It maps columns onto TaskLog
 * properties by name and adds a lookup of a single row by id.
 */
package com.peltetia.qtest.migrate.task.repository;

import com.peltetia.qtest.migrate.common.repository.JdbcCrudRepository;
import com.peltetia.qtest.migrate.task.model.TaskLog;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class TaskLogRepository extends JdbcCrudRepository<TaskLog> {
    @Override
    protected String getTableName() {
        return "qtest_task_log";
    }

    /**
     * Public access to the protected table name for callers outside the class hierarchy.
     */
    public String tableName() {
        return getTableName();
    }

    @Override
    protected BeanPropertyRowMapper<TaskLog> getRowMapper() {
        return new BeanPropertyRowMapper<>(TaskLog.class); // create row mapper with map by name
    }

    public TaskLog findByTask(String taskId) {
        List<TaskLog> os = jdbcTemplate.query("select * from " + getTableName() + " where id = ?",
                new Object[]{taskId}, rowMapper);
        // Returns null when no row matches, and only the first row when several share the id.
        if (os.isEmpty()) return null;
        return os.get(0);
    }
}
