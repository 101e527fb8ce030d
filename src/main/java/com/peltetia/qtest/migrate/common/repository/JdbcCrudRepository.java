/*
 * Provides the generic list, find, insert and delete operations over one table for a subclass that
 * supplies the table name and row mapper. The SQL strings and the SimpleJdbcInsert are built in
 * postConstruct, after Spring injects jdbcTemplate and appConfig. Every operation depends on them,
 * so no method may be called before that callback runs.
 */
package com.peltetia.qtest.migrate.common.repository;

import com.peltetia.qtest.migrate.common.util.LogUtil;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

@Repository
public abstract  class JdbcCrudRepository <T>  extends  JdbcRepository {
    private static final Logger LOG = LogUtil.getLogger();

    private  String TABLE_NAME;

    private String QUERY_FIND_ALL;

    private String QUERY_DELETE_ALL;

    private String QUERY_FIND_BY_ID;

    private String DELETE_BY_ID;

    private SimpleJdbcInsert simpleJdbcInsert;

    /**
     * Filled during superclass construction, before subclass field initializers run, so a
     * getRowMapper implementation must not rely on subclass instance fields.
     */
    protected final RowMapper<T> rowMapper = getRowMapper();

    @PostConstruct
    public void postConstruct() {
        // HSQL folds unquoted identifiers to uppercase, so "qtest_key_value" becomes
        // "QTEST_KEY_VALUE" there and stays lowercase elsewhere.
        TABLE_NAME = appConfig.isHsql() ? getTableName().toUpperCase() : getTableName().toLowerCase();
        LOG.debug("Init repository for table {}", TABLE_NAME);
        simpleJdbcInsert = new SimpleJdbcInsert(jdbcTemplate.getDataSource());
        simpleJdbcInsert.setTableName(TABLE_NAME);
        QUERY_FIND_ALL = "select * from " + TABLE_NAME;
        QUERY_DELETE_ALL = "delete from " + TABLE_NAME;
        QUERY_FIND_BY_ID = "select * from " + TABLE_NAME + " where id = ?";
        DELETE_BY_ID = "delete from " + TABLE_NAME + " where id = ?";
    }

    protected abstract String getTableName();

    protected abstract RowMapper<T> getRowMapper();

    public List<T> findAll() {
        LOG.info("Find all rows of table #{}", TABLE_NAME);
        return jdbcTemplate.query(translateQuery(QUERY_FIND_ALL), rowMapper);
    }

    public void deleteAll() {
        LOG.info("Delete all rows of table #{}", TABLE_NAME);
        jdbcTemplate.execute(translateQuery(QUERY_DELETE_ALL));
    }

    /**
     * BeanPropertySqlParameterSource matches bean properties to column names, and SimpleJdbcInsert
     * reads the table's column metadata on its first execute. The same object is returned
     * unchanged.
     */
    public T save(T o) {
        LOG.info("Save object to #{}, {}", TABLE_NAME, o);
        SqlParameterSource sqlParameterSource = new BeanPropertySqlParameterSource(o);
        simpleJdbcInsert.execute(sqlParameterSource);
        return o;
    }

    /**
     * Inserts one row at a time in list order, and rows saved before a failure are not removed
     * here.
     */
    public List<T> save(List<T> os) {
        LOG.info("Save {} objects to table #{}", os.size(), TABLE_NAME);

        for (T o : os) {
            save(o);
        }
        return os;
    }

    /**
     * Looks up the id in every row of the table and returns the first match, or null when nothing
     * matches.
     */
    public T findById(String id) {
        LOG.info("Find by ID {}, id={}", QUERY_FIND_BY_ID, id);

        Object[] arguments = new Object[]{id};
        List<T> os = jdbcTemplate.query(translateQuery(QUERY_FIND_BY_ID), arguments, rowMapper);
        if (os.isEmpty()) {
            return null;
        } else {
            return os.get(0);
        }
    }

    /**
     * Returns true whatever the number of rows deleted, including zero.
     */
    public boolean deleteById(Object id) {
        LOG.info("Delete object in table #{}, {}", TABLE_NAME, id);
        jdbcTemplate.update(translateQuery(DELETE_BY_ID), id);
        return true;
    }


    private String translateQuery(String s) {
        return s;
    }
}
