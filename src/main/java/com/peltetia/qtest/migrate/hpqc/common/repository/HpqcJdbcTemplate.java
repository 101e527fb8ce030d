/*
 * Wraps Spring's JdbcTemplate so that every query written against the '#' placeholder runs on one
 * project's copy of the tables: translate swaps each '#' for a prefix built from the project id
 * and caches the result. Query, count, insert and raw execute calls all translate first and then
 * delegate to JdbcTemplate. The cache is created after injection and is replaced with an empty map
 * whenever a BeforeAnalyzeEvent arrives. The ExecuteRequest overload hands an open result set to a
 * caller-supplied extractor for streaming, rather than building a list.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.config.AppConfig;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.project.event.BeforeAnalyzeEvent;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Component;

@Component
public class HpqcJdbcTemplate implements ApplicationListener<BeforeAnalyzeEvent> {

    private static final Logger log = LogUtil.getLogger();

    /**
     * The key is the prefix plus the raw query and the value is the translated query; a
     * ConcurrentHashMap allows concurrent gets and puts.
     */
    private Map<String, String> translateCache;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    protected AppConfig appConfig;

    @PostConstruct
    private void postConstruct() {
        resetTranslateCache();
    }

    public void execute(String hpqcProjectId, String query) {
        String translatedQuery = translate(hpqcProjectId, query);
        jdbcTemplate.execute(translatedQuery);
    }

    /**
     * Builds a fresh SimpleJdbcInsert on each call against the translated table name; the map's
     * keys name the columns to insert.
     */
    public void save(String hpqcProjectId, String tableName, Map<String, Object> row) {
        log.trace("Save object to table {}_{}, {}", hpqcProjectId, tableName, row);
        String translatedTableName = translate(hpqcProjectId, "#" + tableName);
        SimpleJdbcInsert simpleJdbcInsert = new SimpleJdbcInsert(jdbcTemplate.getDataSource());
        simpleJdbcInsert.setTableName(translatedTableName);
        SqlParameterSource parameters = new MapSqlParameterSource(row);

        simpleJdbcInsert.execute(parameters);
    }

    public <T> List<T> query(String hpqcProjectId, String query, Object[] arguments, RowMapper<T> rowMapper) {
        log.debug("QCproject[{}], query:{}, args:{}", hpqcProjectId, query, Arrays.toString(arguments));
        String translatedQuery = translate(hpqcProjectId, query);
        return jdbcTemplate.query(translatedQuery, arguments, rowMapper);
    }

    public <T> T queryForObject(String hpqcProjectId, String query, Object[] arguments, Class<T> clazz) {
        log.debug("QCProject[{}], query:{}, args:{}", hpqcProjectId, query, Arrays.toString(arguments));
        String translatedQuery = translate(hpqcProjectId, query);
        return jdbcTemplate.queryForObject(translatedQuery, arguments, clazz);
    }

    /**
     * Every '#' in the query, including any inside string literals, becomes the prefix. For
     * example, for project "12" without HSQL, "select * from #bug" becomes "select * from
     * p12_bug". Keying by prefix keeps the same query for different projects apart.
     */
    public String translate(String hpqcProjectId, final String query) {
        // cache entries are keyed by project prefix and query
        final String projectPrefix = getTablePrefix(hpqcProjectId);
        String translatedQuery = translateCache.get(projectPrefix + query);
        if (translatedQuery == null) {
            translatedQuery = query.replace("#", projectPrefix);
            translateCache.put(projectPrefix + query, translatedQuery);
        }

        return translatedQuery;
    }

    private String getTablePrefix(String hpqcProjectId) {
        // The prefix is upper-case "P" on HSQL and lower-case "p" otherwise, followed by the id
        // and an underscore.
        return (appConfig.isHsql() ? "P" : "p") + hpqcProjectId + "_";
    }

    public <T> void query(ExecuteRequest<T> executeRequest, ResultSetExtractor<T> resultSetExtractor) {
        final String translatedQuery = translate(executeRequest.getHpqcProjectId(), executeRequest.getQuery());
        log.debug("Query and process {}", translatedQuery);

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement preparedStatement = con.prepareStatement(translatedQuery);

                // fetch rows in batches instead of loading the whole result
                preparedStatement.setFetchSize(50);

                // Arguments bind to 1-based JDBC parameters in array order; the request's argument
                // array must not be null, even when the query has no parameters.
                int numberOfArguments = executeRequest.getArguments().length;
                for (int i = 0; i < numberOfArguments; i++) {
                    preparedStatement.setObject(i + 1, executeRequest.getArguments()[i]);
                }
                return preparedStatement;
            }
        };
        jdbcTemplate.query(preparedStatementCreator, resultSetExtractor);
    }

    @Override
    public void onApplicationEvent(BeforeAnalyzeEvent event) {
        resetTranslateCache();
    }

    private void resetTranslateCache() {
        // Replacing the whole map drops the translations from an earlier analysis in one step.
        translateCache = new ConcurrentHashMap<String, String>();
    }

    /**
     * Returns a single column as values of clazz, using JdbcTemplate.queryForList.
     */
    public <T> List<T> query(String hpqcProjectId, String query, Object[] arguments, Class<T> clazz) {
        String translatedQuery = translate(hpqcProjectId, query);
        return jdbcTemplate.queryForList(translatedQuery, arguments, clazz);
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /**
     * Prepends only the prefix, with no '#'; for example, project "12" and table "bug" give
     * "p12_bug" outside HSQL.
     */
    public String translateTableName(String hpqcProjectId, String tableName) {
        String tablePrefix = getTablePrefix(hpqcProjectId);
        return tablePrefix + tableName;
    }

    /**
     * The query argument must omit the leading select keyword. With top 5 and "* from #bug", HSQL
     * gets "select top 5 * from #bug" and other databases get "select * from #bug limit 5", before
     * '#' is translated.
     */
    public <T> List<T> selectTop(String hpqcProjectId, int top, String query, Object[] arguments, RowMapper<T> rowMapper) {
        String sql = "select top " + top + " " + query;
        if (!appConfig.isHsql()) {
            sql = "select " + query + " limit " + top;
        }
        log.debug("QCProject[{}], query: {}, args: {}", hpqcProjectId, sql, Arrays.toString(arguments));
        String translatedQuery = translate(hpqcProjectId, sql);
        return jdbcTemplate.query(translatedQuery, arguments, rowMapper);
    }
}
