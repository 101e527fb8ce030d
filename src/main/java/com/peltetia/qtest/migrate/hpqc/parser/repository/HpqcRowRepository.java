/*
 * Writes one parsed row into a project's table, setting the letter case of the table name from the
 * database setting and handing the insert to the shared JDBC helper.
 */
package com.peltetia.qtest.migrate.hpqc.parser.repository;

import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcRepository;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcRow;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcTable;

import org.springframework.stereotype.Repository;

@Repository
public class HpqcRowRepository extends HpqcJdbcRepository {

    public void save(String hpqcProjectId, HpqcTable table, HpqcRow row) {

        // HSQL: upper case table name, otherwise lower case
        String tableName = appConfig.isHsql() ? table.getName().toUpperCase() : table.getName().toLowerCase();

        hpqcJdbcTemplate.save(hpqcProjectId, tableName, row);
    }
}
