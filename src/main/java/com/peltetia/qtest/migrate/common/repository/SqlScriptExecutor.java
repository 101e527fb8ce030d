/*
 * Runs a SQL script from the classpath against one HPQC project. The script's lines are split into
 * statements by SqlUtil, and each statement is executed in order through the project-scoped
 * template. An exception from one statement stops the loop, so later statements do not run, and
 * earlier ones are not undone here.
 */
package com.peltetia.qtest.migrate.common.repository;

import com.peltetia.qtest.migrate.common.util.FileUtil;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.SqlUtil;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcRepository;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.stereotype.Repository;

@Repository
public class SqlScriptExecutor  extends HpqcJdbcRepository{
    private static final Logger LOG = LogUtil.getLogger();

    public void executeScript(String hpqcProjectId, String path) throws IOException {
        List<String> lines = FileUtil.readFileFromClassPath(path);
        List<String>  statements = SqlUtil.getStatements(lines);

        LOG.debug("Execute queries in path {}, {}", path, statements);

        for (String statement : statements) {
            hpqcJdbcTemplate.execute(hpqcProjectId,statement);
        }
    }
}
