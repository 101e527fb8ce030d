/*
 * Generic base for table-bound repositories: each subclass names its table and row mapper, and
 * this class builds the find-all query from them and runs reads through HpqcJdbcTemplate. The two
 * queryAndExecute methods stream a result set into TaskExecutorTemplate instead of collecting a
 * list, and they differ only in the flag they pass. The table name and find-all query are set
 * after dependency injection, so findAll and the logged table name depend on postConstruct having
 * run.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.config.AppConfig;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * @param <T> Generic model of HPQC.
 */
public abstract class HpqcJdbcCrudRepository<T> extends HpqcJdbcRepository {

    protected static final Logger LOG = LogUtil.getLogger();

    private String TABLE_NAME;

    private String QUERY_FIND_ALL;

    /**
     * This field is initialized while the base class is being constructed, before subclass fields
     * are assigned, so getRowMapper implementations must not rely on subclass state.
     */
    protected final RowMapper<T> rowMapper = getRowMapper();

    @Autowired
    private TaskExecutorTemplate taskExecutorTemplate;

    @Autowired
    protected AppConfig appConfig;

    @PostConstruct
    public void postConstruct() {
        // buildTableName prepends '#' to the table name; at query time HpqcJdbcTemplate replaces
        // each '#' with the project prefix.
        TABLE_NAME = buildTableName(getTableName());
        QUERY_FIND_ALL = "select * from " + TABLE_NAME;
    }

    public void queryAndExecuteAsync(final ExecuteRequest<T> executeRequest) {
        ResultSetExtractor<T> resultSetExtractor = new ResultSetExtractor<T>() {

            @Override
            public T extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                try {
                    // Any exception from the task run is logged and swallowed, and the result set
                    // is closed in finally; the extractor yields null either way.
                    taskExecutorTemplate.execute(executeRequest, resultSet, rowMapper, false);
                } catch (Exception e) {
                    LOG.error("Error while execute: {}", executeRequest, e);
                    return null;
                } finally {
                    resultSet.close();
                }
                return null;
            }
        };
        hpqcJdbcTemplate.query(executeRequest, resultSetExtractor);
    }

    /**
     * Works the same as the asynchronous variant, except that true is passed as the last argument
     * to TaskExecutorTemplate.execute.
     */
    public void queryAndExecuteSync(final ExecuteRequest<T> executeRequest) {
        ResultSetExtractor<T> resultSetExtractor = new ResultSetExtractor<T>() {

            @Override
            public T extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                try {
                    taskExecutorTemplate.execute(executeRequest, resultSet, rowMapper, true);
                } catch (Exception e) {
                    LOG.error("Error while execute: {}", executeRequest, e);
                    return null;
                } finally {
                    resultSet.close();
                }
                return null;
            }
        };
        hpqcJdbcTemplate.query(executeRequest, resultSetExtractor);
    }

    public List<T> findAll(String hpqcProjectId) {
        LOG.info("Find all {}", TABLE_NAME);
        return hpqcJdbcTemplate.query(hpqcProjectId, QUERY_FIND_ALL, new Object[]{}, rowMapper);
    }

    public List<T> query(String hpqcProjectId, String query, Object... args) {
        LOG.info("Query {}", TABLE_NAME);
        return hpqcJdbcTemplate.query(hpqcProjectId, query, args, rowMapper);
    }

    protected abstract String getTableName();

    protected abstract RowMapper<T> getRowMapper();

    /**
     * Runs the caller's count query, which must return exactly one row for Spring's
     * queryForObject; a null value becomes 0.
     */
    public long count(String hpqcProjectId, String countQuery, Object[] arguments) {
        Long res = hpqcJdbcTemplate.queryForObject(hpqcProjectId, countQuery, arguments, Long.class);
        return res != null ? res : 0;
    }

    public long count(String hpqcProjectId, String countQuery) {
        Long res = hpqcJdbcTemplate.queryForObject(hpqcProjectId, countQuery, new Object[]{}, Long.class);
        return res != null ? res : 0;
    }
}
