/*
 * Turns each JDBC result row into a DataObject. Its keys are the lower-cased column labels and its
 * values are read by Spring's JdbcUtils.getResultSetValue.
 */
package com.peltetia.qtest.migrate.common.component;

import com.peltetia.qtest.migrate.common.model.DataObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Maps a row to a DataObject keyed by the lower-case column labels.
 */
public class DataObjectRowMapper implements RowMapper<DataObject> {

    @Override
    public DataObject mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        DataObject dataObject = new DataObject(columnCount);
        // JDBC column indexes start at 1, so the loop runs from 1 to columnCount inclusive.
        for (int i = 1; i <= columnCount; i++) {
            // Lower-casing lets callers read a column as, for example, "ms_name" whatever case the
            // database reports.
            String column = JdbcUtils.lookupColumnName(metaData, i).toLowerCase();
            dataObject.put(column, JdbcUtils.getResultSetValue(resultSet, i));
        }
        return dataObject;
    }
}
