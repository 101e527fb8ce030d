/*
 * Creates, drops and checks for tables that hold parsed data for each project. The create
 * statement is built from the table's column list and run through the shared JDBC helper. Column
 * types use HSQL names when the app is set for HSQL and a different set of names otherwise. The
 * existence check does not run SQL; it reads JDBC metadata over a connection taken from the
 * helper's data source.
 */
package com.peltetia.qtest.migrate.hpqc.parser.repository;

import com.google.common.base.Joiner;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcRepository;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcColumn;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcColumnType;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcTable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Repository;

@Configuration
@Repository
public class HpqcTableRepository extends HpqcJdbcRepository {

    private static final Logger LOG = LogUtil.getLogger();

    public void createEmptyTable(String hpqcProjectId, HpqcTable table) {
        LOG.info("Project: {}, create empty table: {}", hpqcProjectId, table);

        createTable(hpqcProjectId, table);
    }

    public void dropTable(String hpqcProjectId, String tableName) {
        LOG.info("Project: {}, drop table: {}", hpqcProjectId, tableName);

        tableName = buildTableName(tableName);
        // Because of "if exists", dropping a table that is not there does nothing instead of
        // failing.
        String query = "drop table if exists " + tableName;

        hpqcJdbcTemplate.execute(hpqcProjectId, query);
    }

    private void createTable(String hpqcProjectId, HpqcTable table) {
        String tableName = buildTableName(table.getName());
        List<HpqcColumn> columns = table.getColumns();
        List<String> columnDefinitions = new ArrayList<>();

        for (HpqcColumn column : columns) {
            String columnDefinition = buildColumnDefinition(column);
            columnDefinitions.add(columnDefinition);
        }

        // For example, columns a (Int) and b (Varchar, size 255) give "create table if not exists
        // T (a int, b varchar(255))". T and the column names are whatever buildTableName and
        // buildColumnName return.
        String tableDefinition = Joiner.on(", ").join(columnDefinitions);
        String query = "create table if not exists " + tableName + " (" + tableDefinition + ")";

        hpqcJdbcTemplate.execute(hpqcProjectId, query);
    }

    private String buildColumnDefinition(HpqcColumn column) {
        String columnName = buildColumnName(column);
        String columnType = buildColumnType(column);

        return columnName + " " + columnType;
    }

    private String buildColumnType(HpqcColumn column) {
        HpqcColumnType hpqcColumnType = column.getColumnType();
        boolean isHsql = appConfig.isHsql();

        // A null column type makes the switch throw NullPointerException. Any type not listed
        // throws IllegalStateException.
        switch (hpqcColumnType) {
            case Int:
            case Short:
                return "int";

            case Varchar:
                int columnSize = column.getColumnSize();

                return "varchar(" + columnSize + ")";

            case Clob:
                return isHsql ? "clob" : "text";

            case Timestamp:
                return isHsql ? "datetime" : "timestamp with time zone";

            case Blob:
                return isHsql ? "blob" : "bytea";

            default:
                throw new IllegalStateException();
        }
    }

    public boolean tableExists(String hpqcProjectId, String tableName) throws SQLException {
        JdbcTemplate jdbcTemplate = hpqcJdbcTemplate.getJdbcTemplate();
        DataSource dataSource = jdbcTemplate.getDataSource();
        Connection connection = null;
        ResultSet resultSet = null;
        try {
        	connection = dataSource.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            // The metadata lookup uses the name translated for the project, not the raw name
            // passed in. getTables treats it as a LIKE pattern, so _ and % are wildcards. The null
            // catalog, schema and type arguments match any value.
            tableName = hpqcJdbcTemplate.translateTableName(hpqcProjectId, tableName);
            
            LOG.info("Project: {}, Check table exists {}", hpqcProjectId, tableName);

            resultSet = metaData.getTables(null, null, tableName, null);
            // Returns true when at least one matching table comes back.
            return resultSet.next();
        } finally {
            // Each cleanup step has its own try, so a failure closing the result set still lets
            // the connection be released. Errors here are logged and not rethrown.
            try {
                JdbcUtils.closeResultSet(resultSet);
            } catch (Exception e) {
                LOG.error("Error in tableExists, while close result set", e);
            }

            try {
                DataSourceUtils.releaseConnection(connection, dataSource);
            } catch (Exception e) {
                LOG.error("Error in tableExists, while release connection", e);
            }
        }
    }
}
