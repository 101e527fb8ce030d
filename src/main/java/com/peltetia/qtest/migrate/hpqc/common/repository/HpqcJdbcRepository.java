/*
 * Base class holding the injected AppConfig and HpqcJdbcTemplate, plus helpers that turn column
 * and table names into SQL names via SqlUtil.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.config.AppConfig;
import com.peltetia.qtest.migrate.common.util.SqlUtil;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcColumn;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class HpqcJdbcRepository {

    @Autowired
    protected AppConfig appConfig;

    @Autowired
    protected HpqcJdbcTemplate hpqcJdbcTemplate;

    protected String buildColumnName(HpqcColumn column) {
        String columnName = column.getColumnName();

        return SqlUtil.buildName(columnName);
    }

    protected String buildTableName(String tableName) {
        // The '#' placeholder is later replaced by the project prefix; on HSQL the built name is
        // also upper-cased.
        tableName = "#" + tableName;
        return appConfig.isHsql() ? SqlUtil.buildName(tableName).toUpperCase() : SqlUtil.buildName(tableName);
    }
}
